/*
 * Stand-in for the maker's OFD handle: an OFD package opened as a zip file, the executes that
 * change it, and the writing of signature values.
 */
package com.kgofd.ofd;

import com.kgofd.ofd.executes.DeleteSignature;

import net.lingala.zip4j.core.ZipFile;

public class KGOfdHummer {

    public ZipFile getZipFile() {
        throw new UnsupportedOperationException();
    }

    public void addExecute(DeleteSignature execute) {
        throw new UnsupportedOperationException();
    }

    public void doExecute() throws Exception {
        throw new UnsupportedOperationException();
    }

    /** Writes a Base64 signature value into the signature at signDirPath of the file. */
    public void doSignature(String signData, String signDirPath, String ofdFile) throws Exception {
        throw new UnsupportedOperationException();
    }

    /** Writes an encoded SES_Signature into the signature at signDirPath of the file. */
    public void doSignature(byte[] sesSignature, String signDirPath, String ofdFile) throws Exception {
        throw new UnsupportedOperationException();
    }
}
