package app.media

import java.io.File
import java.util.Comparator

/**
 * Comparator lexicographically comparing the name of two file instances.
 */
internal class FileNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as File).name, (o2 as File).name)
}
