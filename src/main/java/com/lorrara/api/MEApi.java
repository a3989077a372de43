/*
 * Builds and runs one blocking HTTP call as an RxJava Single. call joins the base from getEndpoint
 * with path, lets ServerSetting.rewrite swap the server, adds the where-values as query parameters
 * and reads the JSON body into clazz. Nothing is sent until the Single is subscribed, and each
 * subscription sends its own request.
 */
package com.lorrara.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Single;

/**
 * One call to a REST endpoint: getEndpoint() + "/" + path, the where-values as query parameters,
 * the JSON answer read into clazz.
 */
public class MEApi<T> {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    private final String path;
    private final String method;
    private final Class<T> clazz;
    /**
     * Keeps insertion order; putting a key again replaces its value in place, and a null value is
     * stored as the text null.
     */
    private final Map<String, String> where = new LinkedHashMap<>();

    public MEApi(String path, String method, Class<T> clazz) {
        this.path = path;
        this.method = method;
        this.clazz = clazz;
    }

    public void whereEqualTo(String key, Object value) {
        where.put(key, String.valueOf(value));
    }

    public Single<T> execute() {
        return Single.fromCallable(this::call);
    }

    protected String getEndpoint() {
        return "";
    }

    private T call() throws IOException {
        HttpUrl url = HttpUrl.get(ServerSetting.rewrite(getEndpoint() + "/" + path));
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> entry : where.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Request.Builder request = new Request.Builder().url(builder.build());
        if ("GET".equalsIgnoreCase(method)) {
            request.get();
        } else {
            // OkHttp needs a body for methods such as POST, so every non-GET method sends an empty
            // one.
            request.method(method, RequestBody.create(null, new byte[0]));
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                // The message holds the URL without its query parameters.
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return GSON.fromJson(response.body().charStream(), clazz);
        }
    }
}
