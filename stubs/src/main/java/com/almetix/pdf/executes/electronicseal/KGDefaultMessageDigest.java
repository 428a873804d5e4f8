/*
 * Stand-in for the maker's default seal digest: MD5.
 */
package com.almetix.pdf.executes.electronicseal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KGDefaultMessageDigest implements KGMessageDigest {

    @Override
    public byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
