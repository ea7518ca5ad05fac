/*
 * Tests CompositeDisposable with a Counting disposable that records each dispose call and can
 * throw a preset error. The first test checks three things: remove disposes while delete only
 * detaches, a second dispose is harmless, and adds after disposal are refused. The second checks
 * how dispose reports one or several thrown errors while still reaching every member.
 */
package rx.disposables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import org.junit.Test;

public class CompositeDisposableTest {

    /**
     * isDisposed turns true on the first dispose call, so the counter tells a real disposal apart
     * from a mere detach.
     */
    static class Counting implements Disposable {
        int disposals;
        RuntimeException error;

        @Override
        public void dispose() {
            disposals++;
            // The count goes up before the throw, so a failing disposal still shows it was
            // reached.
            if (error != null) {
                throw error;
            }
        }

        @Override
        public boolean isDisposed() {
            return disposals > 0;
        }
    }

    @Test
    public void addRemoveDeleteDispose() {
        CompositeDisposable composite = new CompositeDisposable();
        Counting a = new Counting(), b = new Counting(), c = new Counting(), late = new Counting();
        assertTrue(composite.add(a));
        assertTrue(composite.add(b));
        assertTrue(composite.add(c));

        assertTrue(composite.remove(a));
        assertEquals(1, a.disposals);
        assertTrue(composite.delete(b));
        assertEquals(0, b.disposals);
        // b is already gone, so a second delete finds nothing and returns false.
        assertFalse(composite.delete(b));

        composite.dispose();
        composite.dispose();
        assertTrue(composite.isDisposed());
        assertEquals(1, c.disposals);
        // b was deleted before the composite was disposed, so it is left out of that disposal.
        assertEquals(0, b.disposals);

        // A disposed composite refuses the newcomer and disposes it at once, so late's count
        // becomes 1.
        assertFalse(composite.add(late));
        assertEquals(1, late.disposals);
        assertFalse(composite.remove(c));
    }

    @Test
    public void disposeGathersErrors() {
        CompositeDisposable one = new CompositeDisposable();
        Counting bad = new Counting(), good = new Counting();
        bad.error = new IllegalStateException("one");
        one.add(bad);
        one.add(good);
        try {
            one.dispose();
            fail();
        } catch (IllegalStateException e) {
            // A single failure is rethrown as the same exception, not wrapped, and good is still
            // disposed.
            assertSame(bad.error, e);
        }
        assertEquals(1, good.disposals);

        CompositeDisposable two = new CompositeDisposable();
        Counting first = new Counting(), second = new Counting();
        first.error = new IllegalStateException("first");
        second.error = new IllegalArgumentException("second");
        two.add(first);
        two.add(second);
        try {
            two.dispose();
            fail();
        } catch (CompositeException e) {
            assertEquals(2, e.size());
            assertSame(first.error, e.getExceptions().get(0));
            assertSame(second.error, e.getExceptions().get(1));
        }
    }
}
