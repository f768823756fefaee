/*
 * Assembles the four load components for the gif-or-bitmap wrapper from a bitmap provider and a
 * GIF provider, all created once in the constructor and returned unchanged by the getters. One
 * GifBitmapWrapperDecoder serves as the source decoder and, behind a file-to-stream adapter, as
 * the cache decoder, so cached files and fresh sources pass through the same GIF-or-bitmap choice.
 */
package gifbitmap;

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
 * {@link GifBitmapWrapper}s from {@link ImageVideoWrapper}s.
 */
public class GifBitmapWrapperLoaderFactory implements DataLoadProvider<ImageVideoWrapper, GifBitmapWrapper> {
    private final ResourceDecoder<File, GifBitmapWrapper> fileDecoder;
    private final ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> streamDecoder;
    private final ResourceEncoder<GifBitmapWrapper> encoder;
    private final Encoder<ImageVideoWrapper> sourceEncoder;

    public GifBitmapWrapperLoaderFactory(DataLoadProvider<ImageVideoWrapper, Bitmap> bitmapLoaderFactory,
                                         DataLoadProvider<InputStream, GifDrawable> gifLoaderFactory,
                                         BitmapPool bitmapPool) {
        GifBitmapWrapperDecoder wrapperDecoder = new GifBitmapWrapperDecoder(bitmapLoaderFactory.getSourceDecoder(),
                gifLoaderFactory.getSourceDecoder(), bitmapPool);
        // Cache files are opened as streams and handed to the stream adapter, which wraps the same
        // wrapperDecoder used for sources.
        fileDecoder = new FileToStreamDecoder<>(new GifBitmapWrapperStreamResourceDecoder(wrapperDecoder));
        streamDecoder = wrapperDecoder;
        // The combined encoder writes with the bitmap encoder when the wrapper holds a bitmap and
        // with the GIF encoder otherwise.
        encoder = new GifBitmapWrapperEncoder(bitmapLoaderFactory.getEncoder(), gifLoaderFactory.getEncoder());
        // Raw source data is written the same way the bitmap provider writes it.
        sourceEncoder = bitmapLoaderFactory.getSourceEncoder();
    }

    @Override
    public ResourceDecoder<File, GifBitmapWrapper> getCacheDecoder() {
        return fileDecoder;
    }

    @Override
    public ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> getSourceDecoder() {
        return streamDecoder;
    }

    @Override
    public Encoder<ImageVideoWrapper> getSourceEncoder() {
        return sourceEncoder;
    }

    @Override
    public ResourceEncoder<GifBitmapWrapper> getEncoder() {
        return encoder;
    }
}
