/*
 * Sorts CacheEntry items newest mtime first by swapping compareValues arguments.
 */
package app.media

import java.util.Comparator

internal class DescendingKeyComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues((o2 as NativeMediaModule.CacheEntry).mtime, (o1 as NativeMediaModule.CacheEntry).mtime)
}
