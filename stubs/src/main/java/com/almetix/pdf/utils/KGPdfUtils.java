/*
 * Stand-in for the maker's PDF seal helpers: reading a seal's texts and its digests.
 */
package com.almetix.pdf.utils;

import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.util.encoders.Hex;

public class KGPdfUtils {

    /** The text strings of the seal's /Info by name. */
    public static Map<String, String> parseSeal(PdfDictionary annot) {
        Map<String, String> map = new TreeMap<String, String>();
        PdfDictionary info = annot.getAsDict(PdfName.INFO);
        if (info != null) {
            for (PdfName key : info.getKeys()) {
                PdfString value = info.getAsString(key);
                if (value != null) {
                    map.put(PdfName.decodeName(key.toString()), value.toUnicodeString());
                }
            }
        }
        return map;
    }

    /** The hex digest over the document hash, the seal's /Info texts but NewHash, and its /Rect. */
    public static String calc10NewHash(PdfDictionary annot, String hash, KGMessageDigest messageDigest) throws IOException {
        return digest(newHashText(annot, hash), messageDigest);
    }

    /** As calc10NewHash(annot, hash, messageDigest), with the number of the seal's page when withPage. */
    public static String calc10NewHash(PdfReader reader, PdfDictionary annot, String hash, KGMessageDigest messageDigest, boolean withPage, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        StringBuilder text = newHashText(annot, hash);
        PdfIndirectReference pageRef = annot.getAsIndirectObject(PdfName.P);
        if (withPage && pageRef != null) {
            for (Map.Entry<Integer, PdfIndirectReference> entry : refsMap.entrySet()) {
                if (entry.getValue().getNumber() == pageRef.getNumber()) {
                    text.append(entry.getKey());
                }
            }
        }
        return digest(text, messageDigest);
    }

    /** The digest of the pages' contents, for seals before version 10. */
    public static byte[] calculatePdfHash4Elec(PdfReader reader, KGMessageDigest messageDigest) throws IOException {
        return messageDigest.digest(HashPDFDoc10.pagesContent(reader, null));
    }

    private static StringBuilder newHashText(PdfDictionary annot, String hash) {
        StringBuilder text = new StringBuilder(hash);
        for (Map.Entry<String, String> entry : parseSeal(annot).entrySet()) {
            if (!KGElectronicSealName.NEWHASH.equals(new PdfName(entry.getKey()))) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
        }
        PdfArray rect = annot.getAsArray(PdfName.RECT);
        for (int i = 0; i < rect.size(); i++) {
            text.append(rect.getPdfObject(i)).append(' ');
        }
        return text;
    }

    private static String digest(CharSequence text, KGMessageDigest messageDigest) {
        return new String(Hex.encode(messageDigest.digest(text.toString().getBytes(StandardCharsets.UTF_8))));
    }
}
