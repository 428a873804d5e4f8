/*
 * Part of the stand-ins: the POST that the stand-in clients (KGHttpUtils, ConnectStampSystemUtil)
 * send to the stand-in servers.
 */
package com.almetix.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class HttpPost {

    /** The answer's body; an answer other than 200 throws. */
    public static byte[] post(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return IOUtils.toByteArray(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
