package rx.disposables;

import gb.g_2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.disposables.a_2;

/**
 * Holds disposables until o() runs. After that the list is dropped and stays null.
 */
public final class CompositeDisposable implements pa.b_2, a_2 {

    List<pa.b_2> disposables;

    volatile boolean disposed;

    @Override
    public boolean b(pa.b_2 d) {
        ua.b_2.d(d, "d is null");
        // The volatile read skips the lock once disposed, and the check is repeated under the
        // lock.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    List<pa.b_2> ds = disposables;
                    if (ds == null) {
                        ds = new LinkedList<pa.b_2>();
                        disposables = ds;
                    }
                    ds.add(d);
                    return true;
                }
            }
        }

        // Adding after disposal disposes d at once and returns false, so nothing added late is
        // kept.
        d.o();

        return false;
    }

    @Override
    public boolean a(pa.b_2 d) {
        ua.b_2.d(d, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            List<pa.b_2> ds = disposables;
            // Returns false when disposed, when the list was never created, or when d is absent. d
            // itself is never disposed here.
            if (ds == null || !ds.remove(d)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean c(pa.b_2 disposable) {
        // d is disposed only if it was actually removed.
        if (a(disposable)) {
            disposable.o();
            return true;
        }
        return false;
    }

    @Override
    public void o() {
        if (disposed) {
            return;
        }
        List<pa.b_2> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag is set and the list detached under the lock. disposeAll then runs outside
            // it, so disposing never holds this lock.
            disposed = true;
            set = disposables;
            disposables = null;
        }

        disposeAll(set);
    }

    @Override
    public boolean f() {
        return disposed;
    }

    void disposeAll(List<pa.b_2> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // Every item is disposed even if earlier ones throw. One error is rethrown through g_2.d,
        // and two or more go together into qa.a_2.
        for (pa.b_2 o : set) {
            try {
                o.o();
            } catch (Throwable ex) {
                qa.b_2.b(ex);
                if (errors == null) {
                    errors = new ArrayList<Throwable>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw g_2.d(errors.get(0));
            }
            throw new qa.a_2(errors);
        }
    }

}
