package gifbitmap;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.ImageVideoWrapper;

/**
 * A {@link ResourceDecoder} that hands an {@link InputStream} to the wrapper decoder as an
 * {@link ImageVideoWrapper} without a file descriptor.
 */
public class GifBitmapWrapperStreamResourceDecoder implements ResourceDecoder<InputStream, GifBitmapWrapper> {
    private final ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> wrapperDecoder;

    public GifBitmapWrapperStreamResourceDecoder(ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> wrapperDecoder) {
        this.wrapperDecoder = wrapperDecoder;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(InputStream source, int width, int height) throws IOException {
        // The file descriptor is always null, so only the stream path applies. A null source
        // reaches the bitmap decoder with neither a stream nor a descriptor.
        return wrapperDecoder.decode(new ImageVideoWrapper(source, null), width, height);
    }

    @Override
    public String getId() {
        // Reports the wrapper decoder's id, so both decoders identify themselves the same way.
        return wrapperDecoder.getId();
    }
}
