/*
 * Stand-in for the maker's document hash of version-10 seals.
 */
package com.almetix.pdf.utils;

import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;
import java.util.LinkedHashMap;

public class HashPDFDoc10 {

    public static String getHash(PdfReader reader, KGMessageDigest messageDigest, boolean upper, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        throw new UnsupportedOperationException();
    }
}
