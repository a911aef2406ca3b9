package farms.io.models;

/**
 * Base for request callbacks. ApiService picks exactly one method per response, based on the
 * StatusCode the server returns.
 */
public abstract class Callback<T> {
    /**
     * Designates a success callback.
     *
     * @param result The resulting object of the request.
     */
    public abstract void onSuccess(T result);

    /**
     * Designates an error callback
     * with an object that explains what went wrong.
     *
     * @param error The object that encapsulates the error.
     */
    public void onError(T error) {
    }

    /**
     * Designates a failure callback
     * with an exception in case an exception was caught.
     *
     * @param exception The exception that occurred.
     */
    public void onError(Throwable exception) {
    }

    /**
     * Called instead of onSuccess or onError when the response body carries StatusCode 401.
     */
    public abstract void onAuthExpired();
}
