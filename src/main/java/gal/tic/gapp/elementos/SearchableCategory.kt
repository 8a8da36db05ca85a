/*
 * Searchable tree node with expanded and selected flags, both starting false.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

@RuntimeMarker
class SearchableCategory(name: String) : SearchableItem(name) {
    var isExpanded: Boolean = false
    var isSelected: Boolean = false
}
