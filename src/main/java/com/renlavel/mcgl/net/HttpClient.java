/*
 * Sends form-style HTTP requests through a lazily created shared instance. Each request call
 * starts a new thread, builds a query string from the payload with QueryBuilder, and either
 * appends it to the URL for GET or writes it as the body for POST. The outcome goes to the
 * listener on that worker thread. The connection and streams are closed once the callback returns.
 */
package com.renlavel.mcgl.net;

import com.renlavel.mcgl.query.QueryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpClient {

    private static HttpClient instance = null;

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }

        return instance;
    }

    public void request(final int requestCode, final String urlString,
            final HashMap<String, String> payload, final boolean isGetRequest,
            final int responseFormat, final ResponseListener listener) {

        // The listener runs on this new thread, not on the caller's thread, so UI work inside it
        // must be posted back.
        new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                OutputStream os = null;
                HttpURLConnection conn = null;

                try {
                    QueryBuilder qb = new QueryBuilder(payload, "utf-8");
                    String query = qb.getQuery();

                    // A null query leaves the URL without a '?' for GET and sends no body for
                    // POST.
                    if (isGetRequest) {
                        conn = openConnection(urlString + (query != null ? "?" + query : ""), isGetRequest);
                    } else {
                        conn = openConnection(urlString, isGetRequest);
                        if (query != null) {
                            os = conn.getOutputStream();
                            os.write(query.getBytes());
                            os.flush();
                            os.close();
                        }
                    }

                    int responseCode = conn.getResponseCode();
                    // Only 200 passes a stream; any other status, including other 2xx codes,
                    // reaches the listener with a null stream.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        if (listener != null) {
                            // The stream is closed and the connection disconnected in finally
                            // right after this call, so the listener must read it before
                            // returning.
                            listener.onResponse(requestCode, responseCode, conn.getResponseMessage(), is);
                        }
                    } else {
                        if (listener != null) {
                            listener.onResponse(requestCode, responseCode, conn.getResponseMessage(), null);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onResponse(requestCode, -1, e.getMessage(), null);
                    }
                } finally {

                    if (conn != null) {
                        conn.disconnect();
                    }

                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    private static HttpURLConnection openConnection(final String urlString,
            final boolean isGetRequest) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(isGetRequest ? "GET" : "POST");
        connection.setDoInput(true);
        // Output is enabled only for POST, which is what lets the body be written through
        // getOutputStream.
        connection.setDoOutput(!isGetRequest);
        // Both timeouts are in milliseconds, so they are 30 seconds each.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        return connection;
    }

}
