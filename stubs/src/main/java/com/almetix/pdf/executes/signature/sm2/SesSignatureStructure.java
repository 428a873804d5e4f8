/*
 * Stand-in for the maker's reading of a GB/T 38540 SES_Signature in a /GM.PkiLite signature.
 */
package com.almetix.pdf.executes.signature.sm2;

public class SesSignatureStructure {

    public byte[] getCert() {
        throw new UnsupportedOperationException();
    }

    public String getTimeInfo() {
        throw new UnsupportedOperationException();
    }
}
