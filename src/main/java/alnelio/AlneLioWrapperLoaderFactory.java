package alnelio;

import android.graphics.Bitmap;

import java.io.File;
import java.io.InputStream;

import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.provider.DataLoadProvider;

/**
 * A provider of the decoders and encoders for loading
 * {@link AlneLioWrapper}s from {@link ImageVideoWrapper}s.
 */
public class AlneLioWrapperLoaderFactory implements DataLoadProvider<ImageVideoWrapper, AlneLioWrapper> {
    private final ResourceDecoder<File, AlneLioWrapper> fileDecoder;
    private final ResourceDecoder<ImageVideoWrapper, AlneLioWrapper> streamDecoder;
    private final ResourceEncoder<AlneLioWrapper> encoder;
    private final Encoder<ImageVideoWrapper> sourceEncoder;

    public AlneLioWrapperLoaderFactory(DataLoadProvider<ImageVideoWrapper, Bitmap> bitmapLoaderFactory,
                                         DataLoadProvider<InputStream, GifDrawable> gifLoaderFactory,
                                         BitmapPool bitmapPool) {
        // One wrapper decoder serves source data. The cache decoder wraps the same instance, so
        // both paths share the GIF-or-bitmap detection.
        AlneLioWrapperDecoder wrapperDecoder = new AlneLioWrapperDecoder(bitmapLoaderFactory.getSourceDecoder(),
                gifLoaderFactory.getSourceDecoder(), bitmapPool);
        fileDecoder = new FileToStreamDecoder<>(new AlneLioWrapperStreamResourceDecoder(wrapperDecoder));
        streamDecoder = wrapperDecoder;
        // Cached results go to the bitmap or the gif encoder, depending on which resource the
        // wrapper holds.
        encoder = new AlneLioWrapperEncoder(bitmapLoaderFactory.getEncoder(), gifLoaderFactory.getEncoder());
        // Source data is written with the bitmap provider's source encoder, whatever its image
        // type.
        sourceEncoder = bitmapLoaderFactory.getSourceEncoder();
    }

    @Override
    public ResourceDecoder<File, AlneLioWrapper> getCacheDecoder() {
        return fileDecoder;
    }

    @Override
    public ResourceDecoder<ImageVideoWrapper, AlneLioWrapper> getSourceDecoder() {
        return streamDecoder;
    }

    @Override
    public Encoder<ImageVideoWrapper> getSourceEncoder() {
        return sourceEncoder;
    }

    @Override
    public ResourceEncoder<AlneLioWrapper> getEncoder() {
        return encoder;
    }
}
