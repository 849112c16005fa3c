/*
 * Wraps OkHttp so that every GET, POST and PUT is built the same way and sent asynchronously. Each
 * public method builds through request, which adds the optional headers, and then hands off to
 * send.
 */
package kr.co.milaro.http;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous requests on one shared client. The (csrf, cookie) forms send the web session's
 * token as X-CSRF-TOKEN and its cookie as Cookie; a null value sends no header.
 */
public class Http {
    /**
     * One client for all calls, so connections and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void get(String url, Callback callback) {
        get(url, null, null, callback);
    }

    public static void get(String url, String csrf, String cookie, Callback callback) {
        // Returns at once; the callback runs later on an OkHttp thread, not the UI thread.
        send(request(url, csrf, cookie).get(), callback);
    }

    public static void post(String url, RequestBody body, Callback callback) {
        post(url, body, null, null, callback);
    }

    public static void post(String url, RequestBody body, String csrf, String cookie, Callback callback) {
        send(request(url, csrf, cookie).post(body), callback);
    }

    public static void put(String url, RequestBody body, Callback callback) {
        put(url, body, null, null, callback);
    }

    public static void put(String url, RequestBody body, String csrf, String cookie, Callback callback) {
        send(request(url, csrf, cookie).put(body), callback);
    }

    private static Request.Builder request(String url, String csrf, String cookie) {
        Request.Builder builder = new Request.Builder().url(url);
        if (csrf != null) {
            // header replaces any earlier value with the same name.
            builder.header("X-CSRF-TOKEN", csrf);
        }
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        return builder;
    }

    private static void send(Request.Builder builder, Callback callback) {
        // enqueue returns immediately; failures reach the callback's onFailure.
        client.newCall(builder.build()).enqueue(callback);
    }
}
