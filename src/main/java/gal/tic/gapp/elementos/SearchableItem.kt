/*
 * Builds a tree of named nodes, each with an optional number and alias, and searches it by number,
 * name or alias. The searches walk the children depth-first and write each hit into a single match
 * field held in the companion. Each public find clears that field before walking and reads it
 * afterwards. Equality and hashing use only the name.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

@RuntimeMarker
open class SearchableItem(
    val name: String
) {
    var numericId: Int? = null
    var parent : SearchableItem? = null
    var children : ArrayList<SearchableItem> = ArrayList()
    var alias : String? = null
    /**
     * Every numbered node below this one, depth-first, as SearchableDialog lists them.
     */
    val items : ArrayList<SearchableItem>
        get() = ArrayList<SearchableItem>().also { collectNumbered(this, it) }
    val id : Int?
        get() = numericId

    /**
     * Two nodes with the same name are equal even when their numbers, aliases or subclasses
     * differ, so a HashSet keeps only one of them.
     */
    override fun equals(other: Any?): Boolean {
        return (other is SearchableItem) && (other.name == name)
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return name
    }

    companion object {

        // Last item found by the recursive searches
        private var match: SearchableItem? = null

        /**
         * The walk covers the whole subtree and does not stop at the first hit. When several nodes
         * carry the value, the last one in depth-first order is kept. The starting node itself is
         * never compared.
         */
        private fun searchIdRecursive(value: Int, sItem: SearchableItem) {
            sItem.children.forEach { item: SearchableItem ->
                if (item.numericId == value) {
                    match = item
                }
                if (item.children.isNotEmpty()) {
                    searchIdRecursive(value, item)
                }
            }
        }

        /**
         * A node without a number is left out, but its children are still visited. For example,
         * root → A(1) → B(null) → C(3) yields [A, C].
         */
        private fun collectNumbered(sItem: SearchableItem, found: ArrayList<SearchableItem>) {
            sItem.children.forEach { item: SearchableItem ->
                if (item.numericId != null) {
                    found.add(item)
                }
                if (item.children.isNotEmpty()) {
                    collectNumbered(item, found)
                }
            }
        }

        private fun searchNameRecursive(value: String, sItem: SearchableItem) {
            sItem.children.forEach { item: SearchableItem ->
                if (item.name == value) {
                    match = item
                }
                if (item.children.isNotEmpty()) {
                    searchNameRecursive(value, item)
                }
            }
        }

        private fun searchAliasRecursive(value: String, sItem: SearchableItem) {
            sItem.children.forEach { item: SearchableItem ->
                if (item.alias != null && item.alias == value) {
                    match = item
                }
                if (item.children.isNotEmpty()) {
                    searchAliasRecursive(value, item)
                }
            }
        }

        @JvmStatic
        fun findById(id : Int, item: SearchableItem) : SearchableItem? {
            match = null
            searchIdRecursive(id, item)
            return match
        }

        @JvmStatic
        fun findItemById(id : Int, item: SearchableItem) : SearchableItem? = findById(id, item)

        @JvmStatic
        fun findByName(name : String, item: SearchableItem) : SearchableItem? {
            match = null
            searchNameRecursive(name, item)
            // Aliases are searched only when no node anywhere in the tree matched by name, so a
            // name match always wins over an alias match.
            if (match == null) {
                searchAliasRecursive(name, item)
            }
            return match
        }
    }
}
