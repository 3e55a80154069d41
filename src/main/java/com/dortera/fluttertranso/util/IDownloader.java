/*
 * Contract for fetching a URL either as text delivered to a callback or as a raw stream.
 */
package com.dortera.fluttertranso.util;

import com.dortera.fluttertranso.ICallback;

import java.io.IOException;
import java.io.InputStream;

public interface IDownloader {


    void downloadText(String url, ICallback<String> callback);

    InputStream getStream(String url) throws IOException;

}
