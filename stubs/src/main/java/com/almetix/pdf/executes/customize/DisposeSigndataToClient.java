/*
 * Stand-in for the maker's unpacking of the signature text that a client's key returns.
 */
package com.almetix.pdf.executes.customize;

import java.util.Base64;

public class DisposeSigndataToClient {

    /** The bytes of the client's Base64 text -> the signature (64 bytes r||s, or DER). */
    public static byte[] dismantleSigndata(byte[] signData) {
        return Base64.getMimeDecoder().decode(signData);
    }
}
