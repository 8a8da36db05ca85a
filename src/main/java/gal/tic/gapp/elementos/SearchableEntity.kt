package gal.tic.gapp.elementos

import app.callback.c_2

@c_2
class SearchableEntity(name: String) : SearchableItem(name) {
    /**
     * A new entity starts disabled until isEnabled is set.
     */
    var isEnabled: Boolean = false
}
