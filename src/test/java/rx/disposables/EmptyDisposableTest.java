/*
 * Tests EmptyDisposable's static helpers and its queue side. Each error and complete helper must
 * give the observer its subscription before the terminal signal, which assertSubscribed checks.
 * The second test checks that INSTANCE acts as a queue that is always empty and refuses offers. It
 * also checks that INSTANCE reports disposed while NEVER does not.
 */
package rx.disposables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.reactivex.observers.TestObserver;
import org.junit.Test;

public class EmptyDisposableTest {

    @Test
    public void helpersSignalTheObserver() {
        IllegalStateException error = new IllegalStateException();
        TestObserver<Object> completable = new TestObserver<>();
        // One TestObserver type serves for the completable, single and maybe cases, since RxJava's
        // TestObserver implements all those observer interfaces.
        EmptyDisposable.errorCompletable(error, completable);
        completable.assertSubscribed().assertError(error);

        TestObserver<Object> observer = new TestObserver<>();
        EmptyDisposable.errorObserver(error, observer);
        observer.assertSubscribed().assertError(error);

        TestObserver<Object> single = new TestObserver<>();
        EmptyDisposable.errorSingle(error, single);
        single.assertSubscribed().assertError(error);

        TestObserver<Object> maybe = new TestObserver<>();
        EmptyDisposable.errorMaybe(error, maybe);
        maybe.assertSubscribed().assertError(error);

        TestObserver<Object> done = new TestObserver<>();
        EmptyDisposable.completeCompletable(done);
        done.assertSubscribed().assertComplete().assertNoErrors();

        TestObserver<Object> doneObserver = new TestObserver<>();
        EmptyDisposable.completeObserver(doneObserver);
        doneObserver.assertSubscribed().assertComplete().assertNoErrors();

        TestObserver<Object> doneSingle = new TestObserver<>();
        EmptyDisposable.completeSingle(doneSingle);
        doneSingle.assertSubscribed().assertComplete().assertNoErrors();
    }

    @Test
    public void alwaysEmptyQueue() {
        EmptyDisposable queue = EmptyDisposable.INSTANCE;
        assertNull(queue.poll());
        assertTrue(queue.isEmpty());
        queue.clear();
        assertTrue(queue.isEmpty());
        // Asking for mode 3 grants 2, while asking for 1 grants 0, meaning no fusion.
        assertEquals(2, queue.requestFusion(3));
        assertEquals(0, queue.requestFusion(1));
        // Both offer forms must throw UnsupportedOperationException, since this queue takes no
        // items.
        try {
            queue.offer("x");
            throw new AssertionError();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            queue.offer("x", "y");
            throw new AssertionError();
        } catch (UnsupportedOperationException expected) {
        }
        assertTrue(EmptyDisposable.INSTANCE.isDisposed());
        assertFalse(EmptyDisposable.NEVER.isDisposed());
    }
}
