package alnelio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.image.CircleCropTransformation
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.model.ImageVideoWrapper
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDataLoadProvider
import com.bumptech.glide.load.resource.bitmap.ImageVideoDataLoadProvider
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDataLoadProvider
import com.bumptech.glide.load.resource.gif.GifDrawableLoadProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlneLioWrapperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pool = BitmapPoolAdapter()
    private val factory = AlneLioWrapperLoaderFactory(
        ImageVideoDataLoadProvider(StreamBitmapDataLoadProvider(pool, DecodeFormat.DEFAULT),
            FileDescriptorBitmapDataLoadProvider(pool, DecodeFormat.DEFAULT)),
        GifDrawableLoadProvider(context, pool), pool)

    /** A 1x1 GIF, a frame per colour index (0 red, 1 blue). */
    private fun gif(vararg frames: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("GIF89a".toByteArray())
        out.write(byteArrayOf(1, 0, 1, 0, 0x80.toByte(), 0, 0, -1, 0, 0, 0, 0, -1))
        for (index in frames) {
            out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0, 10, 0, 0, 0))
            out.write(byteArrayOf(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, (0x44 or (index shl 3)).toByte(), 1, 0))
        }
        out.write(0x3B)
        return out.toByteArray()
    }

    private fun png() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun decode(bytes: ByteArray): Resource<AlneLioWrapper> =
        factory.sourceDecoder.decode(ImageVideoWrapper(bytes.inputStream(), null), 200, 100)

    private fun encode(resource: Resource<AlneLioWrapper>) =
        ByteArrayOutputStream().also { assertTrue(factory.encoder.encode(resource, it)) }.toByteArray()

    @Test
    fun animatedGifStaysAGifAndIsEncodedAsOne() {
        val animated = decode(gif(0, 1)).get()
        assertNull(animated.bitmapResource)
        assertEquals(2, animated.gifResource.get().frameCount)
        assertEquals("GIF8", String(encode(AlneLioWrapperResource(animated)), 0, 4))
    }

    @Test
    fun pngAndOneFrameGifAreBitmapsEncodedAsBitmaps() {
        val fromPng = decode(png())
        assertNull(fromPng.get().gifResource)
        assertEquals(200, fromPng.get().bitmapResource.get().width)
        val encoded = encode(fromPng)
        assertEquals(200, BitmapFactory.decodeByteArray(encoded, 0, encoded.size).width)

        val cached = File.createTempFile("one", ".gif").apply { writeBytes(gif(0)); deleteOnExit() }
        val fromGif = factory.cacheDecoder.decode(cached, 1, 1).get()
        assertNull(fromGif.gifResource)
        assertEquals(Color.RED, fromGif.bitmapResource.get().getPixel(0, 0))
    }

    @Test
    fun transformationTouchesOnlyTheSideTheWrapperHolds() {
        val crop = CircleCropTransformation(context, false)
        val transformation = AlneLioWrapperTransformation(pool, crop)
        val bitmap = transformation.transform(decode(png()), 100, 100).get()
        assertNull(bitmap.gifResource)
        assertEquals(100, bitmap.bitmapResource.get().width)

        val gif = transformation.transform(decode(gif(0, 1)), 100, 100).get()
        assertNull(gif.bitmapResource)
        assertNotNull(gif.gifResource)
        assertSame(crop, gif.gifResource.get().frameTransformation)
    }
}
