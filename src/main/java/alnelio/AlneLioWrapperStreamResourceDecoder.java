package alnelio;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.ImageVideoWrapper;

/**
 * A {@link ResourceDecoder} that hands an {@link InputStream} to the wrapper decoder as an
 * {@link ImageVideoWrapper} without a file descriptor.
 */
public class AlneLioWrapperStreamResourceDecoder implements ResourceDecoder<InputStream, AlneLioWrapper> {
    private final ResourceDecoder<ImageVideoWrapper, AlneLioWrapper> wrapperDecoder;

    public AlneLioWrapperStreamResourceDecoder(ResourceDecoder<ImageVideoWrapper, AlneLioWrapper> wrapperDecoder) {
        this.wrapperDecoder = wrapperDecoder;
    }

    @Override
    public Resource<AlneLioWrapper> decode(InputStream source, int width, int height) throws IOException {
        return wrapperDecoder.decode(new ImageVideoWrapper(source, null), width, height);
    }

    @Override
    public String getId() {
        return wrapperDecoder.getId();
    }
}
