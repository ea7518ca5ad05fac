package rx.disposables;

import java.util.concurrent.atomic.AtomicReference;

import rx.disposables.b_2;

/**
 * Holds a single disposable in this reference; every method delegates to b_2 on it.
 */
public final class ReplaceableDisposable extends AtomicReference<pa.b_2> implements pa.b_2 {

    public boolean replace(pa.b_2 next) {
        return b_2.y(this, next);
    }

    public boolean update(pa.b_2 next) {
        return b_2.A(this, next);
    }

    @Override
    public void o() {
        b_2.r(this);
    }

    @Override
    public boolean f() {
        return b_2.w(get());
    }

}
