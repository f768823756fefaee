package gifbitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * A wrapper for a gif or bitmap resource.
 */
public class GifBitmapWrapper {
    /**
     * Exactly one of bitmapResource and gifResource is non-null. The constructor enforces this,
     * and getSize and every caller rely on it.
     */
    private final Resource<Bitmap> bitmapResource;
    private final Resource<GifDrawable> gifResource;

    /**
     * Constructor for a GifBitmapWrapper containing either a
     * {@link Resource } containing a {@link Bitmap}
     * or a {@link Resource} containing a {@link GifDrawable}.
     *
     * @param bitmapResource A resource wrapping an {@link Bitmap}
     *                       object or null.
     * @param gifResource    A resource wrapping an
     *                       {@link GifDrawable} object or null.
     */
    public GifBitmapWrapper(Resource<Bitmap> bitmapResource,
                            Resource<GifDrawable> gifResource) {
        // Both set or both null is rejected, so a reader can branch on a single null check.
        if (bitmapResource != null && gifResource != null) {
            throw new IllegalArgumentException("Can only contain either a bitmap resource or a gif resource, not both");
        }
        if (bitmapResource == null && gifResource == null) {
            throw new IllegalArgumentException("Must contain either a bitmap resource or a gif resource");
        }
        // Both fields are final, so the one-resource rule holds for the wrapper's whole life.
        this.bitmapResource = bitmapResource;
        this.gifResource = gifResource;
    }

    /**
     * Returns the wrapped resource containing a {@link Bitmap}
     * if one exists or null.
     */
    public Resource<Bitmap> getBitmapResource() {
        // Null exactly when getGifResource is non-null.
        return bitmapResource;
    }

    /**
     * Returns the wrapped resource containing a
     * {@link GifDrawable} if one exists or null.
     */
    public Resource<GifDrawable> getGifResource() {
        // Null exactly when getBitmapResource is non-null.
        return gifResource;
    }

    /**
     * Returns the size of wrapped resource.
     */
    public int getSize() {
        // gifResource cannot be null here, because the constructor forbids both being null.
        if (bitmapResource != null) {
            // The reported size is that of the single held resource. A one-frame GIF stored as a
            // bitmap reports the bitmap's size.
            return bitmapResource.getSize();
        } else {
            return gifResource.getSize();
        }
    }
}
