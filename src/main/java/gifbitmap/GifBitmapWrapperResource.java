/*
 * Adapts a GifBitmapWrapper to the resource interface: size is delegated to the wrapper, and
 * recycling is forwarded to whichever inner resource it holds.
 */
package gifbitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * Resource that wraps a {@link GifBitmapWrapper}.
 */
public class GifBitmapWrapperResource implements Resource<GifBitmapWrapper> {

    private final GifBitmapWrapper data;

    public GifBitmapWrapperResource(GifBitmapWrapper data) {
        // Rejects null up front so getSize and recycle never face a missing wrapper.
        if (data == null) {
            throw new NullPointerException("Data must not be null");
        }

        this.data = data;
    }

    @Override
    public int getSize() {
        return data.getSize();
    }

    @Override
    public void recycle() {
        // Both are checked for null because a wrapper holds exactly one of the two.
        final Resource<Bitmap> bitmapResource = data.getBitmapResource();
        if (bitmapResource != null) {
            bitmapResource.recycle();
        }
        final Resource<GifDrawable> gifResource = data.getGifResource();
        if (gifResource != null) {
            gifResource.recycle();
        }
    }

    @Override
    public GifBitmapWrapper get() {
        return data;
    }
}
