/*
 * Stand-in for the dsbridge library (wendu.dsbridge), not served by any registry; written from the
 * app's calls. See DWebView for the JavaScript protocol.
 */
package wendu.dsbridge;

/**
 * Handed to an asynchronous JavaScript method (one declared as {@code (Object, CompletionHandler<String>)}).
 * Each call sends a value back to the page's callback function; see DWebView.
 */
public interface CompletionHandler<T> {
    /** Sends the value to the page's callback and ends the call (the callback is deleted). */
    void complete(T retValue);

    /** Ends the call without a value (the page's callback receives null and is deleted). */
    void complete();

    /** Sends the value to the page's callback and keeps the call open for more values. */
    void setProgressData(T value);
}
