/*
 * Stand-in for the maker's signature check: a raw signature over data with a certificate's key.
 */
package com.almetix.encrypt;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class KGSignature {

    public static boolean verify(X509Certificate cert, byte[] signature, byte[] data, String digestAlgorithm) throws GeneralSecurityException {
        throw new UnsupportedOperationException();
    }
}
