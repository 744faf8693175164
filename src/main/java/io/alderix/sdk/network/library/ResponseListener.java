package io.alderix.sdk.network.library;

/**
 * Receives a successful response: its HTTP status and the parsed body (null when there is none).
 */
public interface ResponseListener<T> {
    /**
     * Called only for successful responses; failures reach the Volley ErrorListener instead.
     */
    void onResponse(int responseCode, T model);
}
