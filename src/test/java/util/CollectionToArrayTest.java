/*
 * Tests CollectionToArrayKt's two toArray functions: one builds a new array, the other fills a
 * given one. The changing helper makes a collection whose reported size disagrees with what its
 * iterator yields. With it, the tests check that the copy follows the iterator, trimming or
 * growing the result, rather than trusting size.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import org.junit.Test;

public class CollectionToArrayTest {

    /** Reports one size but yields other elements, as if changed while it is copied. */
    static Collection<String> changing(int reportedSize, String... items) {
        // AbstractCollection derives every other method from just iterator and size.
        return new AbstractCollection<String>() {
            @Override
            public Iterator<String> iterator() {
                return Arrays.asList(items).iterator();
            }

            @Override
            public int size() {
                return reportedSize;
            }
        };
    }

    @Test
    public void toArray() {
        assertEquals(0, CollectionToArrayKt.toArray(Collections.emptyList()).length);
        assertArrayEquals(new Object[]{"a"}, CollectionToArrayKt.toArray(Collections.singletonList("a")));
        assertArrayEquals(new Object[]{"a", "b", "c", "d", "e"},
                CollectionToArrayKt.toArray(Arrays.asList("a", "b", "c", "d", "e")));

        // Reported size 3 with no elements gives an empty array, not three nulls.
        assertEquals(0, CollectionToArrayKt.toArray(changing(3)).length);
        assertArrayEquals(new Object[]{"a"}, CollectionToArrayKt.toArray(changing(3, "a")));
        // Reported size 2 with five elements still gives all five.
        assertArrayEquals(new Object[]{"a", "b", "c", "d", "e"},
                CollectionToArrayKt.toArray(changing(2, "a", "b", "c", "d", "e")));
    }

    @Test
    public void toArrayIntoGivenArray() {
        String[] given = {"x", "y", "z"};
        assertSame(given, CollectionToArrayKt.toArray(Collections.<String>emptyList(), given));
        // A given array longer than the content gets one null right after the last element and
        // keeps the rest. Here index 0 becomes null and y, z stay.
        assertArrayEquals(new String[]{null, "y", "z"}, given);

        given = new String[]{"x", "y", "z"};
        assertSame(given, CollectionToArrayKt.toArray(Collections.singletonList("a"), given));
        // With one element in three slots, a goes into index 0, null into index 1, and z is
        // untouched.
        assertArrayEquals(new String[]{"a", null, "z"}, given);

        given = new String[]{"x", "y", "z"};
        assertSame(given, CollectionToArrayKt.toArray(Arrays.asList("a", "b", "c"), given));
        // An exact fit writes no null marker.
        assertArrayEquals(new String[]{"a", "b", "c"}, given);

        String[] small = new String[1];
        // A too-small array is left as it was, and a new array of the right size is returned.
        String[] result = CollectionToArrayKt.toArray(Arrays.asList("a", "b", "c"), small);
        assertNotSame(small, result);
        assertArrayEquals(new String[]{"a", "b", "c"}, result);
        assertNull(small[0]);
    }

    @Test
    public void toArrayIntoGivenArrayWhileChanging() {
        String[] given = {"x", "y", "z"};
        // Reported 3 but one element: the given array is filled as for size 1, with a then null,
        // and z stays.
        assertSame(given, CollectionToArrayKt.toArray(changing(3, "a"), given));
        assertArrayEquals(new String[]{"a", null, "z"}, given);

        // Two elements overflow the length-1 array, so a new array of length 2 is returned.
        String[] result = CollectionToArrayKt.toArray(changing(3, "a", "b"), new String[1]);
        assertArrayEquals(new String[]{"a", "b"}, result);

        given = new String[]{"x", "y"};
        result = CollectionToArrayKt.toArray(changing(2, "a", "b", "c", "d"), given);
        // The new array keeps the given array's component type, String, even when it has to grow.
        assertEquals(String[].class, result.getClass());
        assertArrayEquals(new String[]{"a", "b", "c", "d"}, result);
    }
}
