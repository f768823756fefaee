package app.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/**
 * Shared singleton whose updateDiskCacheKey() adds nothing to the digest; obtain it only through getInstance().
 */
public final class NullDigestUpdater implements Key {

    private static final NullDigestUpdater INSTANCE = new NullDigestUpdater();

    private NullDigestUpdater() {
    }

    public static NullDigestUpdater getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
    }

}
