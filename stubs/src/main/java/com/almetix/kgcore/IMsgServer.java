/*
 * Stand-in for the maker's seal server packet: named values, sent and read as lines
 * NAME=<Base64 of the value in the packet's charset>; ERROR carries the server's error.
 * A first line CHARSET names the charset, so the other side reads and answers in it.
 */
package com.almetix.kgcore;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class IMsgServer {

    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private Charset charset = Charset.forName("GBK");

    public void setCharset(String charset) {
        this.charset = Charset.forName(charset);
    }

    /** A null value leaves the name out. */
    public void SetMsgByName(String name, String value) {
        if (value != null) {
            values.put(name, value);
        }
    }

    public String GetMsgByName(String name) {
        return values.get(name);
    }

    public String getError() {
        return values.get("ERROR");
    }

    public byte[] MsgVariant() {
        StringBuilder text = new StringBuilder(line("CHARSET", charset.name().getBytes(StandardCharsets.US_ASCII)));
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text.append(line(entry.getKey(), entry.getValue().getBytes(charset)));
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    public void MsgVariant(byte[] data) {
        for (String line : new String(data, StandardCharsets.US_ASCII).split("\n")) {
            int idx = line.indexOf('=');
            if (idx < 0) {
                continue;
            }
            String name = line.substring(0, idx);
            byte[] value = Base64.getDecoder().decode(line.substring(idx + 1).trim());
            if ("CHARSET".equals(name)) {
                charset = Charset.forName(new String(value, StandardCharsets.US_ASCII));
            } else {
                values.put(name, new String(value, charset));
            }
        }
    }

    public void MsgTextClear() {
        values.clear();
    }

    public String DecodeBase64(String text) {
        return new String(Base64.getDecoder().decode(text), charset);
    }

    private static String line(String name, byte[] value) {
        return name + "=" + Base64.getEncoder().encodeToString(value) + "\n";
    }
}
