/*
 * Stand-in for the lzyzsd JsBridge library (com.github.lzyzsd.jsbridge), not served by any registry;
 * written from the app's calls. See BridgeWebView for the JavaScript protocol.
 */
package com.github.lzyzsd.jsbridge;

/** Sends a handler's answer back to the page's callback. */
public interface CallBackFunction {
    void onCallBack(String data);
}
