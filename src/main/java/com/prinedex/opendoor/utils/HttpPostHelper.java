/*
 * Posts a URL-encoded form to Constants.SERVER_URL plus a path and returns the reply body as UTF-8
 * text. The call blocks, so callers such as LoginActivity run it on a worker thread. Any exception
 * or non-200 status gives "", which callers treat as failure.
 */
package com.prinedex.opendoor.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpPostHelper {

    /**
     * 以表单方式POST到服务器地址+path, 返回应答内容; 出错时返回""
     */
    public static String download2(String path, Map<String, Object> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // Joins key=value pairs with & in the map's iteration order; values pass through
            // String.valueOf, so null becomes "null", and {username=a b} gives username=a+b.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            // The path is appended unchanged, so it must begin with a slash.
            conn = (HttpURLConnection) new URL(Constants.SERVER_URL + path).openConnection();
            // Ten-second limits apply both to connecting and to each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Writing the body sends the request; getResponseCode then waits for the reply.
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any other status, even another 2xx, returns "" without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads 4 KB chunks until the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // The finally block disconnects on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
