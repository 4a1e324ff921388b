/*
 * Runs blocking GET requests with OkHttp and wraps the status code and body text in Response.
 * Plain requests share one static client; authenticated ones get a client derived from it that
 * adds basic auth to every request. A failed call is logged and becomes a Response with code -1
 * and null content instead of an exception.
 */
package com.obnomex.util;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * HTTP requests of the app, through OkHttp.
 */
public class HttpHelper {

    private static final String TAG = "HttpHelper";

    private static final OkHttpClient sClient = new OkHttpClient();

    /** A request's answer: status and content. */
    public static class Response<T> {

        private final int mCode;
        private final T mContent;

        Response(int code, T content) {
            mCode = code;
            mContent = content;
        }

        /**
         * Only 2xx counts; the -1 of a failed call is never ok.
         */
        public boolean commStatusOk() {
            return mCode >= 200 && mCode < 300;
        }

        public T getContent() {
            return mContent;
        }
    }

    public static Response<String> RequestGet(String url) {
        return requestGet(sClient, url);
    }

    public static Response<String> RequestGet(String url, String user, String password) {
        return requestGet(getAuthorizedHttpClient(user, password), url);
    }

    private static Response<String> requestGet(OkHttpClient client, String url) {
        try {
            // execute blocks the calling thread; a malformed url makes the builder throw
            // IllegalArgumentException, caught below.
            okhttp3.Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                return new Response<>(response.code(), response.body().string());
            } finally {
                // Closing releases the connection; the body has already been read into a string.
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            FLog.log(TAG, "GET " + url + " failed: " + e);
            return new Response<>(-1, null);
        }
    }

    /** A client that sends HTTP basic auth with every request. */
    public static OkHttpClient getAuthorizedHttpClient(final String user, final String password) {
        // newBuilder shares the static client's connection pool and settings; header replaces any
        // Authorization the request already carries.
        return sClient.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", Credentials.basic(user, password)).build());
            }
        }).build();
    }
}
