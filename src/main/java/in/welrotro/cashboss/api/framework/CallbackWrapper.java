/*
 * Delegating ApiCallback that overrides every method to call the same method on the wrapped
 * callback. Because of this, the base class's forwarding between failure methods never runs in the
 * wrapper, and only the inner callback's own routing applies, once.
 */
package in.welrotro.cashboss.api.framework;

/**
 * Hands every outcome on to the callback it wraps.
 */
public class CallbackWrapper<T> extends ApiCallback<T> {

    /**
     * Must not be null, since every method dereferences it.
     */
    private final ApiCallback<T> inner;

    public CallbackWrapper(ApiCallback<T> inner) {
        this.inner = inner;
    }

    @Override
    public void onSuccess(int statusCode, T response) {
        inner.onSuccess(statusCode, response);
    }

    @Override
    public void onFailure(int errorCode, Throwable t) {
        inner.onFailure(errorCode, t);
    }

    @Override
    public void onError(int errorCode, Throwable t) {
        inner.onError(errorCode, t);
    }

    @Override
    public void onError(int statusCode, String message) {
        inner.onError(statusCode, message);
    }

    @Override
    public void onHttpError(int statusCode, String body) {
        inner.onHttpError(statusCode, body);
    }
}
