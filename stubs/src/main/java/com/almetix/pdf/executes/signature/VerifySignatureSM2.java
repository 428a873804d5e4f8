/*
 * Stand-in for the maker's check of a /GM.PkiLite PDF signature.
 */
package com.almetix.pdf.executes.signature;

import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.pdf.executes.signature.sm2.SesSignatureStructure;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;

public class VerifySignatureSM2 {

    public VerifySignatureSM2(PdfDictionary v, String provider, PdfReader reader) {
        throw new UnsupportedOperationException();
    }

    public void verify() throws KGErrorSm2VerifyException, IOException {
        throw new UnsupportedOperationException();
    }

    public SesSignatureStructure getSignatureInfo() {
        throw new UnsupportedOperationException();
    }
}
