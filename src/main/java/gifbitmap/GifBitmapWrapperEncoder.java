package gifbitmap;

import android.graphics.Bitmap;

import java.io.OutputStream;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.ResourceEncoder;

/**
 * An {@link ResourceEncoder} that can encode either a wrapped gif or a
 * wrapped {@link android.graphics.Bitmap}.
 */
public class GifBitmapWrapperEncoder implements ResourceEncoder<GifBitmapWrapper> {
    private final ResourceEncoder<Bitmap> bitmapEncoder;
    private final ResourceEncoder<GifDrawable> gifEncoder;
    /**
     * Computed on the first getId call and reused after that, so later changes to a child
     * encoder's id are not reflected.
     */
    private String id;

    /**
     * Constructor for an Encoder that can write either a wrapped GIF or a
     * wrapped Bitmap.
     *
     * @param bitmapEncoder Encoder to use for writing a wrapped Bitmap.
     * @param gifEncoder    Encoder to use for writing a wrapped GIF.
     */
    public GifBitmapWrapperEncoder(ResourceEncoder<Bitmap> bitmapEncoder,
                                   ResourceEncoder<GifDrawable> gifEncoder) {
        // Both encoders are needed, because each wrapper encoded may hold either kind of resource.
        this.bitmapEncoder = bitmapEncoder;
        this.gifEncoder = gifEncoder;
    }

    @Override
    public boolean encode(Resource<GifBitmapWrapper> data, OutputStream os) {
        // GifBitmapWrapperResource rejects null, so the wrapper from data.get() is non-null.
        final GifBitmapWrapper wrapper = data.get();
        final Resource<Bitmap> bitmapResource = wrapper.getBitmapResource();
        final boolean success;
        // The wrapper holds exactly one resource, so a null bitmap means the gif resource is set.
        if (bitmapResource != null) {
            success = bitmapEncoder.encode(bitmapResource, os);
        } else {
            success = gifEncoder.encode(wrapper.getGifResource(), os);
        }
        // The chosen child encoder's own result is returned, and the other encoder is never
        // called.
        return success;
    }

    @Override
    public String getId() {
        if (id == null) {
            // The id is built once and changes when either child encoder's id changes. The order
            // is bitmap then gif, the reverse of the decoder's id.
            id = bitmapEncoder.getId() + gifEncoder.getId();
        }

        return id;
    }
}
