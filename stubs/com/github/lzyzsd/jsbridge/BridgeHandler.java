/*
 * Stand-in for the lzyzsd JsBridge library (com.github.lzyzsd.jsbridge), not served by any registry;
 * written from the app's calls. See BridgeWebView for the JavaScript protocol.
 */
package com.github.lzyzsd.jsbridge;

/** Handles one named message from the page, on the main thread; answers through function. */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
