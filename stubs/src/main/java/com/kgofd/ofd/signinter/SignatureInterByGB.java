/*
 * Stand-in for the maker's signer of an OFD signature: given the SM3 digest of Signature.xml and
 * its path (map entry "xmlPath"), it gives the signature value to store.
 */
package com.kgofd.ofd.signinter;

import java.util.Map;

public abstract class SignatureInterByGB {

    public abstract byte[] sign(byte[] hashDigestValue, Map<String, Object> map);
}
