/*
 * Orders map entries by their string keys alone, in ascending natural order.
 */
package com.fennonix.botkey

class HistoryEntryKeyComparator<T> : Comparator<MutableMap.MutableEntry<String, T>> {
    override fun compare(
        a: MutableMap.MutableEntry<String, T>,
        b: MutableMap.MutableEntry<String, T>
    ): Int = compareValues(a.key, b.key)
}
