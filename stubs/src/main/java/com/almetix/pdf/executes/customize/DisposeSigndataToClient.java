/*
 * Stand-in for the maker's unpacking of the signature text that a client's key returns.
 */
package com.almetix.pdf.executes.customize;

public class DisposeSigndataToClient {

    public static byte[] dismantleSigndata(byte[] signData) {
        throw new UnsupportedOperationException();
    }
}
