package rx.disposables;

import ma.l_2;
import ma.q_2;
import ma.t_2;

/**
 * Shared stateless instances. The queue is always empty, and f() is true only for INSTANCE.
 */
public enum EmptyDisposable implements va.e_2<Object> {
    INSTANCE,
    NEVER;

    @Override
    public boolean offer(Object value) {
        // Nothing may be offered to an always-empty queue.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public Object poll() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void clear() {
    }

    @Override
    public int w(int requestedFusion) {
        // Keeps only bit 2 of the request, e.g. 3 gives 2 and 1 gives 0.
        return requestedFusion & 2;
    }

    @Override
    public void o() {
    }

    @Override
    public boolean f() {
        return this == INSTANCE;
    }

    /**
     * Each helper passes INSTANCE to c before the terminal call, so the observer receives it
     * first.
     */
    public static void errorCompletable(Throwable e, ma.c_2 observer) {
        observer.c(INSTANCE);
        observer.onError(e);
    }

    public static void errorObserver(Throwable e, l_2<?> observer) {
        observer.c(INSTANCE);
        observer.onError(e);
    }

    public static void errorSingle(Throwable e, q_2<?> observer) {
        observer.c(INSTANCE);
        observer.onError(e);
    }

    public static void errorMaybe(Throwable e, t_2<?> observer) {
        observer.c(INSTANCE);
        observer.onError(e);
    }

    public static void completeCompletable(ma.c_2 observer) {
        observer.c(INSTANCE);
        observer.b();
    }

    public static void completeObserver(l_2<?> observer) {
        observer.c(INSTANCE);
        observer.b();
    }

    public static void completeSingle(q_2<?> observer) {
        observer.c(INSTANCE);
        observer.b();
    }

}
