/*
 * Sends UTF-8 POST bodies and downloads files over HttpURLConnection with fixed timeouts. post
 * gets a connection from openConnection, copies cookies stored for the URL into request headers,
 * writes the body and reads the reply; it reports non-200 codes to ReportLogger when asked.
 * downloadFile streams a URL into a file and reports progress chunk by chunk.
 */
package com.sensetime.sensear.codec;

import android.text.TextUtils;

import com.sensetime.sensear.ReportLogger;
import com.sensetime.sensear.cache.DownloadTask.ProgressListener;
import com.sensetime.sensear.util.LogUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ApiHttpClient {
    /**
     * Milliseconds; used by post only, while downloadFile uses readTimeout for both its connect
     * and read timeouts.
     */
    private static int connectTimeout = 5000;
    private static int readTimeout = 10000;
    private static String logTag = "ApiHttpUrlConnection";

    /**
     * Returns null if no connection could be made or any exception is thrown, an empty string for
     * any non-200 code, and otherwise the body with each line prefixed by a newline, so lines "a"
     * and "b" give "\na\nb".
     */
    public static String post(String url, String content,
                              final CookieManager cookieManager, boolean reportFailed) {
        HttpURLConnection conn = null;
        try {

            conn = openConnection(url);
            if (conn == null) {
                LogUtil.error(logTag, "create http failed");
                return null;
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            if (cookieManager != null) {
                // The empty HashMap stands for the request's headers; the result maps header names
                // to the cookie values stored for this URI, and a malformed URL makes new URI
                // throw, which ends in the catch and a null result.
                Map<String, List<String>> cookie = cookieManager.get(new URI(url), new HashMap<>());
                if (cookie != null && cookie.size() > 0) {
                    Iterator<String> iterator = cookie.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // All values for one header are joined into a single value, so cookies x=1
                        // and y=2 become "x=1; y=2".
                        conn.setRequestProperty(key, TextUtils.join("; ", cookie.get(key)));
                    }
                }
            }

            // Headers must all be set before this call, since HttpURLConnection rejects
            // setRequestProperty once connected.
            conn.connect();
            OutputStream os = conn.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // A null content throws NullPointerException here, which the catch turns into a null
            // result.
            dos.write(content.getBytes("UTF-8"));
            dos.flush();
            dos.close();
            // Blocks until the status line arrives or readTimeout elapses, which throws and yields
            // null.
            int responseCode = conn.getResponseCode();
            String response = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // InputStreamReader without a charset decodes with the platform default, unlike
                // the UTF-8 used for the request body.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = "";
                while ((line = br.readLine()) != null) {
                    response += "\n" + line;
                }
                br.close();
            } else {
                // report the failed request url
                if (ReportLogger.enabled && reportFailed) {

                    String failedRequest;
                    // The body is cut to 300 characters for the report, so a 500-character body is
                    // reported as url + "?" + its first 300 characters.
                    if (content != null && content.length() > 300) {
                        failedRequest = url + "?" + content.substring(0, 300);
                    } else {
                        failedRequest = url + "?" + content;
                    }

                    ReportLogger.reportDownloadFailure(failedRequest, responseCode);
                }
            }

            conn.disconnect();
            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Returns null for a null url or when URL parsing or opening fails with an IOException; the
     * prefix check is case-sensitive.
     */
    private static HttpURLConnection openConnection(String url) {
        HttpURLConnection conn = null;
        if (url == null) {
            return null;
        }
        try {
            if (url.startsWith("https")) {
                conn = (HttpsURLConnection) new URL(url)
                        .openConnection();
            } else {
                conn = (HttpURLConnection) new URL(url)
                        .openConnection();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * Returns false on any exception and true once the stream ends; the response code is never
     * checked.
     */
    public static boolean downloadFile(URL url, File destination, ProgressListener listener) {
        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(readTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("GET");
            connection.connect();
            // getContentLength returns -1 when the server sends no length, and that value is then
            // passed as-is to the listener.
            int contentLength = connection.getContentLength();

            // FileOutputStream creates the file or truncates an existing one before any bytes
            // arrive.
            out = new FileOutputStream(destination);
            in = connection.getInputStream();
            byte[] data = new byte[4096];
            int byteRead;
            // read returns -1 at end of stream; it cannot return 0 here because the buffer is
            // never empty.
            while ((byteRead = in.read(data)) > 0) {
                out.write(data, 0, byteRead);
                if (listener != null) {
                    // The second argument is only this chunk's size, not a running total: a
                    // 10000-byte body read as 4096, 4096 and 1808 gives three calls, each with
                    // 10000 and that chunk's size.
                    listener.onProgress(contentLength, byteRead);
                }
            }

            in.close();
            connection.disconnect();
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            // Closing here also covers the exception path; closing in again after the earlier
            // close is harmless for a stream.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
