/*
 * Stand-in for the dsbridge library (wendu.dsbridge), not served by any registry; written from the
 * app's calls (addJavascriptObject, callHandler, CompletionHandler, OnReturnValue). It is a WebView
 * with a JavaScript bridge of its own, described here.
 *
 * JavaScript protocol
 * -------------------
 * The constructor enables JavaScript and adds ONE entry object with
 * addJavascriptInterface(entry, "_dsbridge"). The entry object (DWebView.JsEntry) has two methods:
 *
 * 1. Page -> Java:  String _dsbridge.call(String methodName, String argStr)
 *    - methodName: "method" (namespace "") or "namespace.method" (split at the last dot); the
 *      namespace selects the object given to addJavascriptObject(object, namespace) (null = "").
 *    - argStr: JSON {"data": <value>, "_dscbstub": "<name of a global JS callback function>"};
 *      "_dscbstub" is left out for a synchronous call. The Java method gets <value> converted:
 *      a JSON string as a String, null/absent as null, any other JSON value (number, boolean,
 *      object, array) as its JSON text String.
 *    - The Java method is found by name among the @JavascriptInterface methods of the object's class
 *      and its superclasses (a subclass declaration wins; private classes work). Allowed forms:
 *        R name(Object)                                (synchronous; R = String, void or other)
 *        void name(Object, CompletionHandler<String>)  (asynchronous)
 *      When both forms exist, the asynchronous one is taken when "_dscbstub" is given.
 *    - Answer (the return value of call):
 *        synchronous method returning a value: {"code":0,"data":<return value as JSON>}
 *        void method, or asynchronous method:   {"code":0}
 *        no such object/method, bad argStr, or the method threw: {"code":-1,"data":"<reason>"}
 *      (errors are answered, never thrown to the page).
 *    - Asynchronous results: the CompletionHandler given to the method sends each value by
 *      evaluateJavascript on the main thread:
 *        setProgressData(v): "<cb>(<v as JSON>);"                       (the call stays open)
 *        complete(v):        "<cb>(<v as JSON>);delete window.<cb>;"    (the call ends)
 *        complete():         "<cb>(null);delete window.<cb>;"
 *      where <cb> is the "_dscbstub" name; a String value is sent as a JSON string. Without
 *      "_dscbstub", or after the call ended, values are dropped.
 *
 * 2. Java -> page:  callHandler(method, args, handler) runs, on the main thread,
 *        window._handleMessageFromNative({"method":"<method>","args":[...],"callbackId":N})
 *    (args null -> []; N counts up from 1). The page answers with
 *        _dsbridge.returnValue(String json)   json = {"id":N,"data":<value>}
 *    and the handler registered for N receives <value> (converted as above) through onValue on the
 *    main thread, once.
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DWebView extends WebView {
    private static final String TAG = "DWebView";
    /** Name of the entry object the page calls. */
    public static final String BRIDGE_NAME = "_dsbridge";

    private final Map<String, Object> javascriptObjects = new ConcurrentHashMap<>();
    private final Map<Integer, OnReturnValue> returnHandlers = new ConcurrentHashMap<>();
    private final AtomicInteger callbackIds = new AtomicInteger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsEntry(), BRIDGE_NAME);
    }

    /** Makes the @JavascriptInterface methods of object callable from the page under namespace. */
    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        if (object != null) {
            javascriptObjects.put(namespace, object);
        }
    }

    /** Calls the page's handler method with args; its return reaches handler.onValue. */
    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        int id = callbackIds.incrementAndGet();
        if (handler != null) {
            returnHandlers.put(id, handler);
        }
        JSONArray arguments = new JSONArray();
        if (args != null) {
            for (Object arg : args) {
                arguments.put(JSONObject.wrap(arg));
            }
        }
        JSONObject message = new JSONObject();
        try {
            message.put("method", method);
            message.put("args", arguments);
            message.put("callbackId", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        evaluateOnMainThread("window._handleMessageFromNative(" + message + ")");
    }

    public <T> void callHandler(String method, OnReturnValue<T> handler) {
        callHandler(method, null, handler);
    }

    private void evaluateOnMainThread(final String script) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** A JSON value from the page as the app's methods take it (see the protocol above). */
    private static Object toJavaValue(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof String) {
            return json;
        }
        return json.toString();
    }

    /** A Java value as JSON text, a String as a JSON string. */
    private static String toJsonText(Object value) {
        if (value == null) {
            return "null";
        }
        Object wrapped = JSONObject.wrap(value);
        if (wrapped == null || wrapped instanceof String) {
            return JSONObject.quote(value.toString());
        }
        return wrapped.toString();
    }

    private static String answer(int code, Object data, boolean withData) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            if (withData) {
                Object wrapped = JSONObject.wrap(data);
                result.put("data", wrapped == null ? String.valueOf(data) : wrapped);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    private static String error(String reason) {
        Log.w(TAG, reason);
        return answer(-1, reason, true);
    }

    /**
     * The @JavascriptInterface method called name: the most derived declaration of each form;
     * asynchronous preferred when the page gave a callback.
     */
    private static Method findMethod(Class<?> cls, String name, boolean preferAsync) {
        Method sync = null;
        Method async = null;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                Class<?>[] params = m.getParameterTypes();
                if (sync == null && params.length == 1 && params[0] == Object.class) {
                    sync = m;
                } else if (async == null && params.length == 2 && params[0] == Object.class
                        && params[1] == CompletionHandler.class) {
                    async = m;
                }
            }
        }
        if (preferAsync) {
            return async != null ? async : sync;
        }
        return sync != null ? sync : async;
    }

    /** The handler given to an asynchronous method; it answers the page's callback. */
    private class Completion implements CompletionHandler<Object> {
        private final String callback;
        private boolean ended;

        Completion(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        private synchronized void send(Object value, boolean end) {
            if (callback == null || ended) {
                return;
            }
            ended = end;
            String script = callback + "(" + toJsonText(value) + ");";
            if (end) {
                script += "delete window." + callback + ";";
            }
            evaluateOnMainThread(script);
        }
    }

    /** The object the page calls, added as "_dsbridge". */
    public class JsEntry {

        @JavascriptInterface
        public String call(String methodName, String argStr) {
            if (methodName == null) {
                return error("no method name");
            }
            String namespace = "";
            String name = methodName;
            int dot = methodName.lastIndexOf('.');
            if (dot >= 0) {
                namespace = methodName.substring(0, dot);
                name = methodName.substring(dot + 1);
            }
            Object object = javascriptObjects.get(namespace);
            if (object == null) {
                return error("no Java object for namespace \"" + namespace + "\"");
            }
            Object data;
            String callback = null;
            try {
                JSONObject args = argStr == null || argStr.isEmpty() ? new JSONObject() : new JSONObject(argStr);
                data = toJavaValue(args.opt("data"));
                if (args.has("_dscbstub") && !args.isNull("_dscbstub")) {
                    callback = args.getString("_dscbstub");
                }
            } catch (JSONException e) {
                return error("arguments of " + methodName + " are not a JSON object: " + argStr);
            }
            Method method = findMethod(object.getClass(), name, callback != null);
            if (method == null) {
                return error("no @JavascriptInterface method " + methodName
                        + "(Object) or " + methodName + "(Object, CompletionHandler)");
            }
            try {
                method.setAccessible(true);
                if (method.getParameterTypes().length == 2) {
                    method.invoke(object, data, new Completion(callback));
                    return answer(0, null, false);
                }
                Object result = method.invoke(object, data);
                return answer(0, result, method.getReturnType() != void.class);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "JavaScript call " + methodName + " failed", e.getCause());
                return error(methodName + " failed: " + e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                return error("cannot call " + methodName + ": " + e);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unchecked")
        public void returnValue(String json) {
            final Object data;
            final OnReturnValue handler;
            try {
                JSONObject message = new JSONObject(json);
                handler = returnHandlers.remove(message.getInt("id"));
                data = toJavaValue(message.opt("data"));
            } catch (JSONException | NullPointerException e) {
                Log.w(TAG, "returnValue: not {\"id\":N,\"data\":...}: " + json);
                return;
            }
            if (handler == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handler.onValue(data);
                }
            });
        }
    }
}
