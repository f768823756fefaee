package app.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import q0.c_2;

/**
 * Shared singleton whose a() adds nothing to the digest; obtain it only through getInstance().
 */
public final class NullDigestUpdater implements c_2 {

    private static final NullDigestUpdater INSTANCE = new NullDigestUpdater();

    private NullDigestUpdater() {
    }

    public static NullDigestUpdater getInstance() {
        return INSTANCE;
    }

    @Override
    public void a(MessageDigest messageDigest) throws UnsupportedEncodingException {
    }

}
