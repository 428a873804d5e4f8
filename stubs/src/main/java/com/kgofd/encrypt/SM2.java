/*
 * Stand-in for the maker's SM2: signature verification with SM3 and the default user ID
 * (GM/T 0003), on BouncyCastle's curve arithmetic.
 */
package com.kgofd.encrypt;

import java.math.BigInteger;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public class SM2 {

    private static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    private static final BigInteger B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    private static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    private static final BigInteger GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    private static final BigInteger GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

    private static final ECCurve CURVE = new ECCurve.Fp(P, A, B);
    private static final ECPoint G = CURVE.createPoint(GX, GY);

    private final boolean withId;

    /** withId: the message is prefixed with Z, the digest of the default user ID and the key. */
    public SM2(boolean withId) {
        this.withId = withId;
    }

    /**
     * @param msg the signed data
     * @param signature r||s, 64 bytes
     * @param publicKey x||y, 64 bytes
     */
    public boolean Verify(byte[] msg, byte[] signature, byte[] publicKey) {
        BigInteger r = new BigInteger(1, copy(signature, 0));
        BigInteger s = new BigInteger(1, copy(signature, 32));
        if (r.signum() <= 0 || r.compareTo(N) >= 0 || s.signum() <= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger x = new BigInteger(1, copy(publicKey, 0));
        BigInteger y = new BigInteger(1, copy(publicKey, 32));
        ECPoint pa = CURVE.createPoint(x, y);

        SM3Digest digest = new SM3Digest();
        if (withId) {
            byte[] z = userZ(x, y);
            digest.update(z, 0, z.length);
        }
        digest.update(msg, 0, msg.length);
        byte[] eb = new byte[32];
        digest.doFinal(eb, 0);
        BigInteger e = new BigInteger(1, eb);

        BigInteger t = r.add(s).mod(N);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = G.multiply(s).add(pa.multiply(t)).normalize();
        BigInteger rr = e.add(point.getAffineXCoord().toBigInteger()).mod(N);
        return rr.equals(r);
    }

    private static byte[] userZ(BigInteger x, BigInteger y) {
        SM3Digest digest = new SM3Digest();
        int bits = DEFAULT_ID.length * 8;
        digest.update((byte) (bits >> 8));
        digest.update((byte) bits);
        digest.update(DEFAULT_ID, 0, DEFAULT_ID.length);
        for (BigInteger v : new BigInteger[] {A, B, GX, GY, x, y}) {
            byte[] b = to32(v);
            digest.update(b, 0, b.length);
        }
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        return z;
    }

    private static byte[] copy(byte[] data, int from) {
        byte[] b = new byte[32];
        System.arraycopy(data, from, b, 0, 32);
        return b;
    }

    private static byte[] to32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        if (b.length > 32) {
            System.arraycopy(b, b.length - 32, out, 0, 32);
        } else {
            System.arraycopy(b, 0, out, 32 - b.length, b.length);
        }
        return out;
    }
}
