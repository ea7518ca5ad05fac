/*
 * Provides two shared no-op disposables that also act as permanently empty fusable queues, plus
 * helpers that end an observer right away with an error or completion without running any source.
 */
package rx.disposables;

import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.internal.fuseable.QueueDisposable;

/**
 * Shared stateless instances. The queue is always empty; isDisposed() is true only for INSTANCE.
 */
public enum EmptyDisposable implements QueueDisposable<Object> {
    INSTANCE,
    NEVER;

    /**
     * Nothing may be pushed into this queue; both offer methods throw.
     */
    @Override
    public boolean offer(Object value) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public boolean offer(Object v1, Object v2) {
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

    /**
     * Grants only the mode bit with value 2 from the request; e.g. a request of 3 returns 2 and a
     * request of 1 returns 0.
     */
    @Override
    public int requestFusion(int requestedFusion) {
        return requestedFusion & 2;
    }

    /**
     * A no-op, so disposing never changes isDisposed; NEVER stays not disposed.
     */
    @Override
    public void dispose() {
    }

    @Override
    public boolean isDisposed() {
        return this == INSTANCE;
    }

    /**
     * Each helper passes INSTANCE to onSubscribe before the terminal call, so the observer gets it
     * first.
     */
    public static void errorCompletable(Throwable e, CompletableObserver observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void errorObserver(Throwable e, MaybeObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void errorSingle(Throwable e, Observer<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void errorMaybe(Throwable e, SingleObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void completeCompletable(CompletableObserver observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void completeObserver(MaybeObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void completeSingle(Observer<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

}
