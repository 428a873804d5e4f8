/*
 * Stand-in for the maker's PDF seal helpers: reading a seal's texts and its digests.
 */
package com.almetix.pdf.utils;

import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class KGPdfUtils {

    public static Map<String, String> parseSeal(PdfDictionary annot) {
        throw new UnsupportedOperationException();
    }

    public static String calc10NewHash(PdfDictionary annot, String hash, KGMessageDigest messageDigest) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static String calc10NewHash(PdfReader reader, PdfDictionary annot, String hash, KGMessageDigest messageDigest, boolean withPage, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static byte[] calculatePdfHash4Elec(PdfReader reader, KGMessageDigest messageDigest) throws IOException {
        throw new UnsupportedOperationException();
    }
}
