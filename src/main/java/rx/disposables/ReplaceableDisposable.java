/*
 * Lets one slot's disposable be swapped atomically.
 */
package rx.disposables;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Holds a single disposable in this reference; every method delegates to DisposableHelper on it.
 */
public final class ReplaceableDisposable extends AtomicReference<Disposable> implements Disposable {

    /**
     * replace drops the old value without disposing it, while update disposes it; once the slot is
     * disposed, either call disposes the new value and returns false.
     */
    public boolean replace(Disposable next) {
        return DisposableHelper.replace(this, next);
    }

    public boolean update(Disposable next) {
        return DisposableHelper.set(this, next);
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return DisposableHelper.isDisposed(get());
    }

}
