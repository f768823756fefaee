package app.image

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTransformationTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun apply(t: Transformation<Bitmap>): Bitmap {
        val source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return t.transform(BitmapResource(source, BitmapPoolAdapter()), 100, 100).get()
    }

    @Test
    fun circleCropIsACentredSquareWithTransparentCornersAndAnOptionalRing() {
        val plain = apply(CircleCropTransformation(context, false))
        assertEquals(100, plain.width)
        assertEquals(100, plain.height)
        assertEquals(Color.TRANSPARENT, plain.getPixel(0, 0))
        assertEquals(Color.RED, plain.getPixel(50, 50))
        assertEquals(Color.RED, plain.getPixel(50, 2))

        val ringed = apply(CircleCropTransformation(context, true))
        assertEquals(Color.TRANSPARENT, ringed.getPixel(99, 99))
        assertEquals(Color.WHITE, ringed.getPixel(50, 2))
        assertEquals(Color.RED, ringed.getPixel(50, 50))
    }

    @Test
    fun roundedCornersLeaveTheCornersTransparent() {
        val rounded = apply(RoundedCornersTransformation(context))
        assertEquals(100, rounded.width)
        assertEquals(100, rounded.height)
        assertEquals(Color.TRANSPARENT, rounded.getPixel(0, 0))
        assertEquals(Color.TRANSPARENT, rounded.getPixel(99, 0))
        assertEquals(Color.RED, rounded.getPixel(0, 50))
        assertEquals(Color.RED, rounded.getPixel(50, 0))
    }
}
