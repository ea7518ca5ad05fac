/*
 * Copies a collection into an array by iterating it, using size only as a first guess. If the
 * iterator yields more elements, the array grows by about half; if it yields fewer, the result is
 * trimmed. The typed form reuses the caller's array when it is large enough and puts null after
 * the last element.
 */
package util

import java.util.Arrays

/**
 * One shared zero-length array is returned for every empty collection; it has no slots to write
 * into.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

public fun Collection<*>.toArray(): Array<Any?> {
    val size = size
    if (size == 0) return EMPTY_ARRAY
    val it = iterator()
    // The size is nonzero but the iterator is already empty.
    if (!it.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // Check for comodification.
            if (!it.hasNext()) return result
            // (i*3+1) ushr 1 grows the array by about half: for i = 10, 31 ushr 1 gives 15. If
            // i*3+1 overflows, the unsigned shift can fall at or below i, and the check below
            // catches that.
            var newSize = i * 3 + 1 ushr 1
            if (newSize <= i) {
                if (i >= Integer.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Integer.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else {
            if (!it.hasNext()) {
                // Fewer elements than size arrived, so the array is cut to the i that were filled.
                return Arrays.copyOf(result, i)
            }
        }
    }
}

@Suppress("UNCHECKED_CAST")
public fun <T> Collection<T>.toArray(array: Array<T>): Array<T> {
    val size = size
    if (size == 0) {
        if (array.isNotEmpty()) {
            // For an empty collection, the first slot of a non-empty array is set to null to mark
            // the end.
            array[0] = null as T
        }
        return array
    } else {
        val it = iterator()
        if (!it.hasNext()) {
            if (array.isNotEmpty()) {
                array[0] = null as T
            }
            return array
        } else {
            var toPut: Array<T>? = array
            if (size > array.size) {
                // A new array with the caller's runtime component type is created by reflection.
                toPut = java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T>
            }

            var i = 0
            while (true) {
                toPut!![i++] = it.next()
                if (i >= toPut.size) {
                    // Check for comodification.
                    if (!it.hasNext()) {
                        return toPut
                    }

                    var newSize = i * 3 + 1 ushr 1
                    if (newSize <= i) {
                        if (i >= Integer.MAX_VALUE - 2) throw OutOfMemoryError()
                        newSize = Integer.MAX_VALUE - 2
                    }
                    toPut = Arrays.copyOf(toPut, newSize)
                }
                else if (!it.hasNext()) {
                    // When the elements fit the caller's array, the slot after the last one is set
                    // to null. For 3 elements in an array of 5, slots 0 to 2 are filled, slot 3
                    // becomes null and slot 4 is unchanged.
                    if (toPut === array) {
                        array[i] = null as T
                        return array
                    } else {
                        return Arrays.copyOf(toPut, i) as Array<T>
                    }
                }
            }
        }
    }
}
