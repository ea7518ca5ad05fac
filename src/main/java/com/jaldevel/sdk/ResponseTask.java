/*
 * Runs one HTTP call on an AsyncTask background thread and hands a successful body back on the
 * main thread. A subclass sets postParams or requestHeader before execute, writes onResponse, and
 * passes the URL as the first execute argument. doInBackground builds, sends and reads the
 * request, returning null on any failure. onPostExecute then calls onResponse only when a body
 * came back, so non-200 answers and I/O errors end in a log line and never reach the subclass.
 */
package com.jaldevel.sdk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the URL given to execute: a form POST of postParams when they are set, otherwise a GET
 * with requestHeader. A 200 reply's body reaches onResponse on the main thread; failures are only
 * logged.
 */
abstract class ResponseTask extends AsyncTask<String, Void, String> {
    /**
     * Form fields; when non-null the request becomes a POST whose body is these pairs URL-encoded,
     * and a null value is sent as the text "null" because of String.valueOf.
     */
    Map<String, String> postParams;
    /**
     * Extra request headers, applied whenever non-null, to the POST as well as to the GET.
     */
    HashMap<String, String> requestHeader;

    public abstract void onResponse(String response);

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only urls[0] is used; any further execute arguments are ignored.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Both limits are 20 seconds; running past one surfaces as an IOException, which is
            // logged in the catch below.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (requestHeader != null) {
                for (Map.Entry<String, String> header : requestHeader.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (postParams != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : postParams.entrySet()) {
                    // The separator goes only between pairs, e.g. {a=1, b="x y"} becomes
                    // a=1&b=x+y, in whatever order the map iterates.
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Enabling output switches HttpURLConnection's default method to POST, and the
                // Content-Type has to be set before getOutputStream starts the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including other 2xx codes such as 204, counts as failure
            // and yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SdkUtils.log("ResponseTask : " + urls[0] + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream; the > 0 test also ends the loop on a
                // zero-length read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The whole body is decoded as UTF-8 whatever charset the server declares.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            SdkUtils.logException("ResponseTask : " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Null is how doInBackground signals every failure, so onResponse only ever receives a 200
        // body.
        if (response != null) {
            onResponse(response);
        }
    }
}
