/*
 * Stand-in for the maker's document hash of version-10 seals: a digest over every page's content
 * in page order, so annotations (seals, signatures) leave it alone and an edited page changes it.
 */
package com.almetix.pdf.utils;

import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

public class HashPDFDoc10 {

    /** The hex digest of the pages' contents; refsMap gets each page's reference by page number. */
    public static String getHash(PdfReader reader, KGMessageDigest messageDigest, boolean upper, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        String hash = new String(Hex.encode(messageDigest.digest(pagesContent(reader, refsMap))));
        return upper ? hash.toUpperCase() : hash;
    }

    static byte[] pagesContent(PdfReader reader, Map<Integer, PdfIndirectReference> refsMap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            out.write(reader.getPageContent(i));
            if (refsMap != null) {
                refsMap.put(i, reader.getPageOrigRef(i));
            }
        }
        return out.toByteArray();
    }
}
