/*
 * Stand-in for the lzyzsd JsBridge library (com.github.lzyzsd.jsbridge), not served by any registry;
 * written from the app's calls (utils/JsBrigeUtils: registerHandler, BridgeHandler, CallBackFunction).
 * It is a WebView with a JavaScript bridge of its own, described here.
 *
 * JavaScript protocol
 * -------------------
 * The constructor enables JavaScript and adds ONE entry object with
 * addJavascriptInterface(entry, "_jsbridge"). Its method
 *
 *     void _jsbridge.send(String handlerName, String data, String callbackId)
 *
 * hands data to the BridgeHandler registered under handlerName, on the main thread. When the
 * handler calls function.onCallBack(answer), and the page gave a callbackId (not null, not empty),
 * the answer goes back by evaluateJavascript on the main thread:
 *
 *     window.WebViewJavascriptBridge._handleMessageFromNative({"responseId":"<callbackId>","responseData":"<answer>"})
 *
 * (responseData is a JSON string, or null). A handlerName with no handler is answered, when a
 * callbackId is given, with {"responseId":"<callbackId>","error":"no handler <handlerName>"}.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    /** Name of the entry object the page calls. */
    public static final String BRIDGE_NAME = "_jsbridge";

    private final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsEntry(), BRIDGE_NAME);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void respond(String callbackId, String key, String value) {
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put("responseId", callbackId);
            message.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String script = "window.WebViewJavascriptBridge._handleMessageFromNative(" + message + ")";
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    /** The object the page calls, added as "_jsbridge". */
    public class JsEntry {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            final BridgeHandler handler = handlerName == null ? null : handlers.get(handlerName);
            if (handler == null) {
                Log.w(TAG, "no handler " + handlerName);
                respond(callbackId, "error", "no handler " + handlerName);
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            respond(callbackId, "responseData", answer);
                        }
                    });
                }
            });
        }
    }
}
