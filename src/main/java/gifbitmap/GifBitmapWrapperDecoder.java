/*
 * Decodes an image-or-video source into a wrapper holding either a bitmap or an animated GIF. When
 * the source has a stream, it is buffered with a pooled byte array, and its header is sniffed and
 * then rewound. GIF data goes to the GIF decoder; anything else, or a GIF that fails to decode,
 * goes to the bitmap decoder. A GIF with at most one frame becomes a bitmap from its first frame.
 * Sources with no stream go straight to the bitmap decoder.
 */
package gifbitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.ByteArrayPool;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * A class for decoding to a
 * {@link GifBitmapWrapper}
 * object containing a either a new {@link Bitmap} or a new
 * {@link GifDrawable} from an {@link ImageVideoWrapper}
 * by inspecting the header of the data and delegating to the appropriate
 * {@link ResourceDecoder} for the given resource type.
 */
public class GifBitmapWrapperDecoder implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
    /**
     * Shared defaults used by the public constructor; neither class holds fields, so one instance
     * can serve every decoder.
     */
    private static final HeaderTypeDetector DEFAULT_TYPE_DETECTOR = new HeaderTypeDetector();
    private static final BufferedStreamFactory DEFAULT_STREAM_FACTORY = new BufferedStreamFactory();

    private final ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder;
    private final ResourceDecoder<InputStream, GifDrawable> gifDecoder;
    private final BitmapPool bitmapPool;
    private final HeaderTypeDetector typeDetector;
    private final BufferedStreamFactory streamFactory;
    /**
     * Built lazily by getId and then reused.
     */
    private String id;

    public GifBitmapWrapperDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder,
                                   ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, DEFAULT_TYPE_DETECTOR, DEFAULT_STREAM_FACTORY);
    }

    /**
     * Package-private so callers in this package can supply their own header detector and stream
     * factory.
     */
    GifBitmapWrapperDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder,
                            ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool,
                            HeaderTypeDetector typeDetector, BufferedStreamFactory streamFactory) {
        this.bitmapDecoder = bitmapDecoder;
        this.gifDecoder = gifDecoder;
        this.bitmapPool = bitmapPool;
        this.typeDetector = typeDetector;
        this.streamFactory = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        // The borrowed array backs the buffered stream during decoding and is handed back in
        // finally, even when a decoder throws.
        final ByteArrayPool pool = ByteArrayPool.get();
        final byte[] tempBytes = pool.getBytes();
        final GifBitmapWrapper wrapper;
        try {
            wrapper = decodeSource(source, width, height, tempBytes);
        } finally {
            pool.releaseBytes(tempBytes);
        }
        // A null wrapper means neither decoder produced anything, and the caller gets null instead
        // of a resource.
        return wrapper != null ? new GifBitmapWrapperResource(wrapper) : null;
    }

    private GifBitmapWrapper decodeSource(ImageVideoWrapper source, int width, int height,
                                          byte[] bytes)
            throws IOException {
        return source.getStream() != null ? decodeStream(source, width, height, bytes)
                : decodeBitmap(source, width, height);
    }

    /**
     * Used both for stream-less sources and as the fallback; a null result from the bitmap decoder
     * passes through as null.
     */
    private GifBitmapWrapper decodeBitmap(ImageVideoWrapper source, int width, int height) throws IOException {
        final Resource<Bitmap> bitmapResource = bitmapDecoder.decode(source, width, height);
        return bitmapResource != null ? new GifBitmapWrapper(bitmapResource, null /*gifResource*/) : null;
    }

    private GifBitmapWrapper decodeGif(InputStream is, int width, int height) throws IOException {
        final Resource<GifDrawable> gifResource = gifDecoder.decode(is, width, height);
        GifBitmapWrapper result = null;
        if (gifResource != null) {
            final GifDrawable gifData = gifResource.get();
            // Only animated GIFs stay GIFs: a frame count of 1 or less yields a BitmapResource
            // over the first frame, backed by bitmapPool.
            if (gifData.getFrameCount() > 1) {
                result = new GifBitmapWrapper(null /*bitmapResource*/, gifResource);
            } else {
                final Resource<Bitmap> bitmapResource = new BitmapResource(gifData.getFirstFrame(),
                        bitmapPool);
                result = new GifBitmapWrapper(bitmapResource, null /*gifResource*/);
            }
        }
        return result;
    }

    private GifBitmapWrapper decodeStream(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        final InputStream bis = streamFactory.wrapStream(source.getStream(), bytes);
        // Marking before sniffing lets reset rewind to the first byte; by the InputStream
        // contract, the rewind is only assured if the header parser reads at most 2048 bytes.
        bis.mark(2048);
        final ImageHeaderParser.ImageType type = typeDetector.detectImageType(bis);
        bis.reset();
        GifBitmapWrapper result = null;
        if (type == ImageHeaderParser.ImageType.GIF) {
            result = decodeGif(bis, width, height);
        }

        // Decoding the gif failed or the input stream is not a gif.
        if (result == null) {
            // The fallback reuses the buffered stream rather than source.getStream(), and it keeps
            // the source's file descriptor.
            final ImageVideoWrapper forBitmapDecoder = new ImageVideoWrapper(bis, source.getFileDescriptor());
            result = decodeBitmap(forBitmapDecoder, width, height);
        }

        return result;
    }

    @Override
    public String getId() {
        if (id == null) {
            // Combines both decoders' ids, GIF first, so a change to either decoder changes this
            // id.
            id = gifDecoder.getId() + bitmapDecoder.getId();
        }

        return id;
    }

    /**
     * A class for sniffing an {@link ImageHeaderParser.ImageType} from
     * an {@link InputStream}.
     */
    static class HeaderTypeDetector {
        public ImageHeaderParser.ImageType detectImageType(InputStream is) throws IOException {
            return new ImageHeaderParser(is).getType();
        }
    }

    /**
     * A class for creating new {@link RecyclableBufferedInputStream}s from existing
     * {@link InputStream}s.
     */
    static class BufferedStreamFactory {
        public InputStream wrapStream(InputStream is, byte[] buffer) {
            return new RecyclableBufferedInputStream(is, buffer);
        }
    }
}
