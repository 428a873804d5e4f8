/*
 * Stand-in for the maker's OFD library's Base64 codec: Base64 under a table of 64 characters followed by the pad
 * character; the default table is the standard one.
 */
package com.kgofd.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class KGBase64 {

    private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private String table = STANDARD;

    public void setBase64Table(String table) {
        this.table = table;
    }

    public String encode(byte[] data) {
        return translate(Base64.getEncoder().encodeToString(data), STANDARD, table);
    }

    /** Characters outside the table, such as line breaks, are skipped. */
    public byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(translate(data, table, STANDARD).getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String translate(String text, String from, String to) {
        if (from.equals(to)) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            int idx = from.indexOf(text.charAt(i));
            if (idx >= 0) {
                builder.append(to.charAt(idx));
            }
        }
        return builder.toString();
    }
}
