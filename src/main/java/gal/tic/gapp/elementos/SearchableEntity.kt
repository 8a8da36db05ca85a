/*
 * Searchable tree node with an enabled flag that starts false.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

@RuntimeMarker
class SearchableEntity(name: String) : SearchableItem(name) {
    var isEnabled: Boolean = false
}
