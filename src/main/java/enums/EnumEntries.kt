package enums

import kotlin.enums.EnumEntries

/**
 * Returns a new enum entries to statically access the array of enum entries.
 *
 * The returned value acts as a List<E> containing all enum entries from [entries] array
 * and has the same contract as standard [Enum.values] function would return.
 */
@OptIn(ExperimentalStdlibApi::class)
public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
