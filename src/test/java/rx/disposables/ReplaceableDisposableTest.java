/*
 * Tests ReplaceableDisposable. replace swaps the held disposable without disposing the old one,
 * and update swaps and disposes it. Once the holder is disposed, its current value is disposed
 * with it.
 */
package rx.disposables;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import org.junit.Test;

public class ReplaceableDisposableTest {

    @Test
    public void replaceUpdateDispose() {
        ReplaceableDisposable holder = new ReplaceableDisposable();
        Disposable a = Disposables.empty(), b = Disposables.empty(), c = Disposables.empty(),
                late = Disposables.empty();

        assertTrue(holder.replace(a));
        assertTrue(holder.replace(b));
        assertFalse(a.isDisposed());
        assertSame(b, holder.get());

        assertTrue(holder.update(c));
        assertTrue(b.isDisposed());
        assertSame(c, holder.get());
        assertFalse(holder.isDisposed());

        holder.dispose();
        assertTrue(c.isDisposed());
        assertTrue(holder.isDisposed());

        // After disposal, update returns false and disposes late at once instead of holding it.
        assertFalse(holder.update(late));
        assertTrue(late.isDisposed());
    }
}
