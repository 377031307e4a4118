/*
 * Sends OkHttp requests asynchronously and turns a 200 response into a Gson-built bean of the
 * given class, reported through a GetDataListener. The two post methods share one client and the
 * validate check, and they differ only in how they rewrite the raw JSON text before parsing. Every
 * listener call happens on OkHttp's callback thread, not the main thread, so listeners that touch
 * views must switch threads themselves.
 */
package com.midevia.magicBox.http;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OKhttp {
    /**
     * One client per OKhttp object, reused by every request that object sends.
     */
    OkHttpClient http = new OkHttpClient();

    /**
     * Outcomes: a parsed bean gives onSuccess("true", bean); text that is not a JSON object gives
     * onFailure(null, "200"); a Gson parse error gives onFailure(null, ""); any other status gives
     * onFailure(null, that code); a network error passes the IOException with an empty code.
     */
    public <T> void postServer(final Context context, Request request, final GetDataListener<?> listener, final Class clazz) {
        http.newCall(request).enqueue(new Callback() {

            private T bean;

            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(e, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200 && response.body() != null) {
                    // An empty "val" ([] or "") becomes an object, and each bare null value of a
                    // key becomes an empty string. Text inside strings and other empty lists stay
                    // as they are.
                    String json = response.body().string().replace("\"val\":[]", "\"val\":{}").replace("\"val\":\"\"", "\"val\":{}").replaceAll("((?<!\\\\)\"\\s*:\\s*)null(?=\\s*[,}])", "$1\"\"");
                    Log.e("wzcsendMessagesss", json);
                    // With a null clazz the body is still read and logged, but the listener is
                    // never called.
                    if (clazz != null) {
                        if (validate(json)) {
                            Gson gson;
                            try {
                                gson = new Gson();
                                // T is the method's own type parameter and is not tied to clazz,
                                // so this cast is unchecked and the bean is whatever clazz Gson
                                // built.
                                bean = (T) gson.fromJson(json, clazz);
                                listener.onSuccess("true", bean);
                            } catch (JsonSyntaxException e) {
                                listener.onFailure(null, "");
                            } catch (JsonParseException e) {
                                listener.onFailure(null, "");
                            }
                        } else {
                            listener.onFailure(null, response.code() + "");
                        }
                    }
                } else {
                    // On this path the body is not read, so it is closed here to release the
                    // connection.
                    response.close();
                    listener.onFailure(null, response.code() + "");
                }
            }
        });
    }



    /**
     * Same flow and outcomes as postServer; only the text rewrite before validation differs.
     */
    public <T> void postPhotoServer(final Context context, Request request, final GetDataListener<?> listener, final Class clazz) {
        http.newCall(request).enqueue(new Callback() {

            private T bean;

            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(e, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200 && response.body() != null) {
                    // This rewrite differs from postServer. A quoted "null" becomes empty, a
                    // "val":[] entry is dropped only when a comma follows it, and a bare null value
                    // of a key becomes an empty string; other text inside strings stays.
                    String json = response.body().string().replace("\"null\"", "\"\"").replace("\"val\":[],", "").replaceAll("((?<!\\\\)\"\\s*:\\s*)null(?=\\s*[,}])", "$1\"\"");
                    Log.e("wzcsendMessagex", json);
                    if (clazz != null) {
                        if (validate(json)) {
                            Gson gson;
                            try {
                                gson = new Gson();
                                bean = (T) gson.fromJson(json, clazz);
                                listener.onSuccess("true", bean);
                            } catch (JsonSyntaxException e) {
                                listener.onFailure(null, "");
                            } catch (JsonParseException e) {
                                listener.onFailure(null, "");
                            }
                        } else {
                            listener.onFailure(null, response.code() + "");
                        }
                    }
                } else {
                    response.close();
                    listener.onFailure(null, response.code() + "");
                }
            }
        });
    }



    /**
     * Returns true only when the text parses as a top-level JSON object. Malformed text, where the
     * parser throws, and arrays or primitives all return false, so a response of [1] is reported
     * as a failure.
     */
    public boolean validate(String jsonStr) {
        JsonElement jse;
        try {
            jse = new JsonParser().parse(jsonStr);
        } catch (Exception e) {
            return false;
        }
        if (jse == null) {
            return false;
        } else if (jse.isJsonObject()) {
            return true;
        } else {
            return false;
        }
    }
}
