/*
 * Stand-in for the maker's SM3 digest (GB/T 32905), computed with BouncyCastle's SM3Digest.
 */
package com.kgofd.encrypt;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto.digests.SM3Digest;

public class KGSM3Digest {

    public static byte[] getSm3Digest(InputStream in) throws IOException {
        SM3Digest digest = new SM3Digest();
        byte[] buff = new byte[8192];
        int len;
        while ((len = in.read(buff)) != -1) {
            digest.update(buff, 0, len);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
