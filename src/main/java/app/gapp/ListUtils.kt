package app.gapp

class ListUtils {
    companion object {
        // Takes the first element out and puts it before the rest, sorted by their text
        @JvmStatic
        fun <T> keepFirstSortRest(array: ArrayList<T>): List<T> {
            // Mutates the caller's list, and throws NoSuchElementException when the list is empty.
            val first = array.removeFirst()
            val items = array.sortedWith(StringValueComparator())
            return ArrayList<T>().apply {
                add(first)
                addAll(items)
            }
        }
    }

    /**
     * Compares toString() values, so ordering is case-sensitive and follows String.compareTo.
     */
    class StringValueComparator<T>: Comparator<T> {
        override fun compare(o1: T, o2: T): Int = compareValues(
            o1.toString(),
            o2.toString()
        )
    }
}
