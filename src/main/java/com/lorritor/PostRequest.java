/*
 * Sends one JSON body by HTTP POST and returns the reply text, blocking the caller for up to the
 * connect and read timeouts.
 */
package com.lorritor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP POST of a JSON body; send() gives back the answer's text.
 */
public class PostRequest {
    private final String url;
    private final String body;

    public PostRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public String send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // 10 s to connect and 30 s for each read; hitting either throws
            // SocketTimeoutException, an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The request body and the reply are both treated as UTF-8, matching the
                // Content-Type header.
                out.write(body.getBytes("UTF-8"));
            }
            // getInputStream throws for an HTTP error status.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KB chunks until end of stream, so replies of any length are collected.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } finally {
            // Runs after success and after any exception alike.
            connection.disconnect();
        }
    }
}
