/*
 * Tests image transformations and the GIF-or-bitmap loader factory under Robolectric's native
 * graphics, with every input built in memory: a solid red 200x100 bitmap, a PNG of it, and small
 * GIFs with a chosen number of frames. Each input goes through the factory's source or cache
 * decoder, may be transformed, and is then checked for which side of the wrapper is filled and how
 * it encodes. One bitmap pool adapter is shared by the factory, the transformations and every
 * bitmap resource the tests create.
 */
package gifbitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.image.CircleCropTransformation
import app.image.RoundedCornersTransformation
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.model.ImageVideoWrapper
import com.bumptech.glide.load.resource.bitmap.*
import com.bumptech.glide.load.resource.gif.GifDrawableLoadProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pool = BitmapPoolAdapter()
    /**
     * Pairs a bitmap provider for streams and file descriptors with a GIF drawable provider; the
     * tests drive its sourceDecoder, cacheDecoder and encoder.
     */
    private val factory = GifBitmapWrapperLoaderFactory(
        ImageVideoDataLoadProvider(StreamBitmapDataLoadProvider(pool, DecodeFormat.DEFAULT),
            FileDescriptorBitmapDataLoadProvider(pool, DecodeFormat.DEFAULT)),
        GifDrawableLoadProvider(context, pool), pool)

    /**
     * A new bitmap on each call, so no assertion sees a bitmap that an earlier transformation was
     * given. Its 2:1 shape means a square output shows that cropping happened.
     */
    private fun red() = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /**
     * Asks for a 100x100 target from the 200x100 source and returns the transformed bitmap itself.
     */
    private fun apply(t: Transformation<Bitmap>) = t.transform(BitmapResource(red(), pool), 100, 100).get()

    /** A 1x1 GIF, a frame per colour index (0 red, 1 blue). */
    private fun gif(vararg frames: Int) = ByteArrayOutputStream().apply {
        write("GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, -128, 0, 0, -1, 0, 0, 0, 0, -1))
        // One frame block is appended per vararg entry, with the entry shifted into a single byte
        // of it, so gif(0, 1) has two frames and gif(0) has one.
        for (i in frames) write(byteArrayOf(0x21, -7, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, (0x44 or (i shl 3)).toByte(), 1, 0))
        write(0x3B)
    }.toByteArray()

    private fun png() = ByteArrayOutputStream().also { red().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Decodes at 200x100, the red bitmap's own size. The file descriptor is null, so the stream is
     * the only source passed in.
     */
    private fun decode(bytes: ByteArray) = factory.sourceDecoder.decode(ImageVideoWrapper(bytes.inputStream(), null), 200, 100)

    /**
     * Fails the test at once if the encoder returns false, and otherwise returns the bytes it
     * wrote.
     */
    private fun encode(resource: Resource<GifBitmapWrapper>) =
        ByteArrayOutputStream().also { assertTrue(factory.encoder.encode(resource, it)) }.toByteArray()

    @Test
    fun circleCropIsACentredSquareWithTransparentCornersAndAnOptionalRing() {
        // For the 200x100 input the expected result is 100x100. The corner is transparent, while a
        // point 2 px below the top centre lies inside the circle: red with no ring, white when the
        // ring is on.
        val plain = apply(CircleCropTransformation(context, false))
        assertEquals(100, plain.width)
        assertEquals(100, plain.height)
        assertEquals(Color.TRANSPARENT, plain.getPixel(0, 0))
        assertEquals(Color.RED, plain.getPixel(50, 2))
        val ringed = apply(CircleCropTransformation(context, true))
        assertEquals(Color.TRANSPARENT, ringed.getPixel(99, 99))
        assertEquals(Color.WHITE, ringed.getPixel(50, 2))
        // The ring only changes the edge, so the centre stays red.
        assertEquals(Color.RED, ringed.getPixel(50, 50))
    }

    @Test
    fun roundedCornersLeaveTheCornersTransparent() {
        val rounded = apply(RoundedCornersTransformation(context))
        assertEquals(100, rounded.height)
        assertEquals(Color.TRANSPARENT, rounded.getPixel(99, 0))
        assertEquals(Color.RED, rounded.getPixel(0, 50))
    }

    @Test
    fun animatedGifStaysAGifAndIsEncodedAsOne() {
        // With two frames the result stays a GIF with no bitmap side, and its encoding starts with
        // the GIF signature bytes.
        val animated = decode(gif(0, 1)).get()
        assertNull(animated.bitmapResource)
        assertEquals(2, animated.gifResource.get().frameCount)
        assertEquals("GIF8", String(encode(GifBitmapWrapperResource(animated)), 0, 4))
    }

    @Test
    fun pngAndOneFrameGifAreBitmapsEncodedAsBitmaps() {
        val fromPng = decode(png())
        assertNull(fromPng.get().gifResource)
        // A PNG-decoded wrapper is re-encoded as an image that BitmapFactory reads back at the
        // full 200 px width.
        val encoded = encode(fromPng)
        assertEquals(200, BitmapFactory.decodeByteArray(encoded, 0, encoded.size).width)

        // The one-frame GIF is read from a file through cacheDecoder. deleteOnExit removes the
        // file when the JVM exits.
        val cached = File.createTempFile("one", ".gif").apply { writeBytes(gif(0)); deleteOnExit() }
        val fromGif = factory.cacheDecoder.decode(cached, 1, 1).get()
        assertNull(fromGif.gifResource)
        assertEquals(Color.RED, fromGif.bitmapResource.get().getPixel(0, 0))
    }

    @Test
    fun transformationTouchesOnlyTheSideTheWrapperHolds() {
        val crop = CircleCropTransformation(context, false)
        // Wraps the bitmap-only crop so it can be applied to a decoded wrapper of either kind.
        val transformation = GifBitmapWrapperTransformation(pool, crop)
        val bitmap = transformation.transform(decode(png()), 100, 100).get()
        assertNull(bitmap.gifResource)
        assertEquals(100, bitmap.bitmapResource.get().width)
        val gif = transformation.transform(decode(gif(0, 1)), 100, 100).get()
        assertNull(gif.bitmapResource)
        // For an animated GIF the crop is not applied to pixels. Instead it is stored, as the very
        // same instance, as the drawable's frame transformation.
        assertSame(crop, gif.gifResource.get().frameTransformation)
    }
}
