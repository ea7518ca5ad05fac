/*
 * Callback base whose default failure methods pass each failure on until it reaches a method the
 * subclass overrides. A per-instance forwarding flag keeps onFailure and onError(int, Throwable)
 * from calling each other forever when neither is overridden. The flag is a plain field that is
 * reset in finally, so each top-level failure call starts clear.
 */
package in.welrotro.cashboss.api.framework;

/**
 * The outcome of a request. Only onSuccess must be written; by default every failure is routed on
 * until it reaches the handler the caller overrides: onError(int, String) goes to onHttpError,
 * that goes to onError(int, Throwable), and onError(int, Throwable) and onFailure hand on to each
 * other once, so the overridden one of the two fires exactly once.
 */
public abstract class ApiCallback<T> {

    private boolean forwarding = false;

    public abstract void onSuccess(int statusCode, T response);

    public void onFailure(int errorCode, Throwable t) {
        forward(errorCode, t, true);
    }

    public void onError(int errorCode, Throwable t) {
        forward(errorCode, t, false);
    }

    public void onError(int statusCode, String message) {
        onHttpError(statusCode, message);
    }

    public void onHttpError(int statusCode, String body) {
        onError(statusCode, (Throwable) null);
    }

    private void forward(int errorCode, Throwable t, boolean toError) {
        // Trace with neither overridden: onFailure(500, e) sets the flag and calls onError(500,
        // e), whose forward finds the flag set and returns; finally then clears the flag.
        if (forwarding) {
            return;
        }
        forwarding = true;
        try {
            if (toError) {
                onError(errorCode, t);
            } else {
                onFailure(errorCode, t);
            }
        } finally {
            forwarding = false;
        }
    }
}
