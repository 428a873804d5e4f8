/*
 * Stand-in for the maker's signature check: a raw signature over data with a certificate's key.
 */
package com.almetix.encrypt;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class KGSignature {

    /** digestAlgorithm names the whole signature algorithm, such as SHA256withRSA. */
    public static boolean verify(X509Certificate cert, byte[] signature, byte[] data, String digestAlgorithm) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance(digestAlgorithm);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }
}
