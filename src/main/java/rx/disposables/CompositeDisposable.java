/*
 * Collects disposables so they can be disposed together from any thread. Changes to the list
 * happen under the object's lock, while the volatile disposed flag lets add and delete return
 * early without locking. Once dispose runs, the list is taken out under the lock and disposed
 * outside it, and any later add disposes its argument at once.
 */
package rx.disposables;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableContainer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds disposables until dispose() runs. After that the list is dropped and stays null.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {

    /**
     * Created lazily on the first add; null both before that and after dispose.
     */
    List<Disposable> disposables;

    volatile boolean disposed;

    @Override
    public boolean add(Disposable d) {
        ObjectHelper.requireNonNull(d, "d is null");
        // The flag is checked again inside the lock, since dispose may run between the two checks.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    List<Disposable> ds = disposables;
                    if (ds == null) {
                        ds = new LinkedList<Disposable>();
                        disposables = ds;
                    }
                    ds.add(d);
                    return true;
                }
            }
        }

        // Reached only when already disposed: the argument is disposed now rather than kept, and
        // false tells the caller it was not added.
        d.dispose();

        return false;
    }

    @Override
    public boolean delete(Disposable d) {
        ObjectHelper.requireNonNull(d, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            List<Disposable> ds = disposables;
            if (ds == null || !ds.remove(d)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean remove(Disposable disposable) {
        // Disposes only what delete actually removed, so a disposable this container does not hold
        // is left running.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        List<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = disposables;
            disposables = null;
        }

        // Runs outside the lock so slow or re-entrant dispose calls do not hold this object's
        // lock.
        disposeAll(set);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    void disposeAll(List<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // Every item is disposed even if earlier ones throw. One error is rethrown via wrapOrThrow,
        // and two or more go together into CompositeException.
        for (Disposable o : set) {
            try {
                o.dispose();
            } catch (Throwable ex) {
                // Fatal errors are rethrown at once, leaving the remaining items undisposed.
                Exceptions.throwIfFatal(ex);
                if (errors == null) {
                    errors = new ArrayList<Throwable>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

}
