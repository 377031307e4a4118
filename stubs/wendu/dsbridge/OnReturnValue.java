/*
 * Stand-in for the dsbridge library (wendu.dsbridge), not served by any registry; written from the
 * app's calls. See DWebView for the JavaScript protocol.
 */
package wendu.dsbridge;

/**
 * Receives, on the main thread, the value the page returned for DWebView.callHandler. The value is
 * a String (a JSON string as itself, any other JSON value as its JSON text) or null.
 */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
