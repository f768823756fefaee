/*
 * Applies a bitmap transformation to whichever content a GifBitmapWrapper resource holds: a bitmap
 * is transformed directly, and a GIF goes through a GIF transformation. A new wrapper resource is
 * built only when the inner transformation returns a different resource; otherwise the caller's
 * resource is returned as is.
 */
package gifbitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * A wrapper transformation that applies the bitmap transformation to a
 * wrapped bitmap, or the gif transformation to a wrapped gif.
 */
public class GifBitmapWrapperTransformation implements Transformation<GifBitmapWrapper> {
    private final Transformation<Bitmap> bitmapTransformation;
    private final Transformation<GifDrawable> gifTransformation;

    public GifBitmapWrapperTransformation(BitmapPool bitmapPool,
                                          Transformation<Bitmap> bitmapTransformation) {
        // The GIF transformation is created from the same bitmap transformation and pool.
        this(bitmapTransformation, new GifDrawableTransformation(bitmapTransformation, bitmapPool));
    }

    GifBitmapWrapperTransformation(Transformation<Bitmap> bitmapTransformation,
                                          Transformation<GifDrawable> gifTransformation) {
        this.bitmapTransformation = bitmapTransformation;
        this.gifTransformation = gifTransformation;
    }

    @Override
    public Resource<GifBitmapWrapper> transform(Resource<GifBitmapWrapper> wrapper, int outWidth, int outHeight) {
        final Resource<Bitmap> bitmapResourceToTransform = wrapper.get().getBitmapResource();
        final Resource<GifDrawable> gifResource = wrapper.get().getGifResource();
        final Resource<GifBitmapWrapper> result;

        if (bitmapResourceToTransform != null && bitmapTransformation != null) {
            final Resource<Bitmap> transformed = bitmapTransformation.transform(bitmapResourceToTransform, outWidth, outHeight);
            // equals decides whether anything changed; since a bitmap wrapper has a null GIF
            // resource, the new wrapper still holds just one resource.
            if (!bitmapResourceToTransform.equals(transformed)) {
                final GifBitmapWrapper transformedWrapper = new GifBitmapWrapper(transformed,
                        wrapper.get().getGifResource());
                result = new GifBitmapWrapperResource(transformedWrapper);
            } else {
                result = wrapper;
            }
        } else if (gifResource != null && gifTransformation != null) {
            final Resource<GifDrawable> transformed = gifTransformation.transform(gifResource, outWidth, outHeight);
            if (!gifResource.equals(transformed)) {
                // The bitmap resource is null whenever this branch runs, so the new wrapper holds
                // only the transformed GIF.
                final GifBitmapWrapper transformedWrapper = new GifBitmapWrapper(wrapper.get().getBitmapResource(), transformed);
                result = new GifBitmapWrapperResource(transformedWrapper);
            } else {
                result = wrapper;
            }
        } else {
            // Reached when the held content has no matching transformation, for example a bitmap
            // with a null bitmapTransformation.
            result = wrapper;
        }

        return result;
    }

    @Override
    public String getId() {
        // The id comes from the bitmap transformation alone; the GIF transformation adds nothing
        // to it.
        return bitmapTransformation.getId();
    }
}
