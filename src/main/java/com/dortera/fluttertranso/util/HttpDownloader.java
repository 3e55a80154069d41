/*
 * Fetches a URL with a plain GET: getStream opens the connection, and downloadText reads the body
 * through it and reports to the callback on the calling thread.
 */
package com.dortera.fluttertranso.util;

import com.dortera.fluttertranso.ICallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader implements IDownloader {

    @Override
    public void downloadText(String url, ICallback<String> callback) {

        try {
            InputStream is = getStream(url);

            if (is == null) {
                callback.onError(new Error("unknown exception received while trying to download the file"), null);
                return;
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuilder buffer = new StringBuilder();
            String line = "";

            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }

            callback.onResult(buffer.toString());

            is.close();
        } catch (IOException e) {
            callback.onError(e, null);
        }

    }

    @Override
    public InputStream getStream(String path) throws IOException {

        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        conn.connect();
        if (conn.getResponseCode() == 200) {
            return conn.getInputStream();
        }
        return null;
    }
}
