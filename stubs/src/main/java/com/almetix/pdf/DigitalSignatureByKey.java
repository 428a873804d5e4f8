/*
 * Stand-in for the maker's completion of a key-signed PDF digital signature: builds the PKCS#7
 * from the client's signature and writes it into the prepared field's /Contents.
 */
package com.almetix.pdf;

import java.security.cert.X509Certificate;

public class DigitalSignatureByKey {

    public void setSigKeepData(String sigKeepData) {
        throw new UnsupportedOperationException();
    }

    public void setChain(X509Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    public String reversalContents(String hex) {
        throw new UnsupportedOperationException();
    }

    public void setExtSignature(byte[] extSignature) {
        throw new UnsupportedOperationException();
    }

    public void rewriteContentsPKCS7(String pdfFile, byte[] password) throws Exception {
        throw new UnsupportedOperationException();
    }
}
