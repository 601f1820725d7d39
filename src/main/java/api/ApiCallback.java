package api;

/**
 * Receives the outcome of an ApiRequest sent through WebClient. Calls arrive on the worker thread
 * that ran the request.
 */
public interface ApiCallback {
    /**
     * The server answered with HTTP 200; body is the response text.
     */
    void onComplete(int id, String body);

    /**
     * The request failed; body is the error response text (or a placeholder when nothing was
     * read) and message the HTTP status message or exception text.
     */
    void onError(int id, String body, String message);
}
