package gal.tic.gapp.elementos

import app.callback.c_2

@c_2
class SearchableCategory(name: String) : SearchableItem(name) {
    /**
     * Both flags start false. Equality between categories still compares names only.
     */
    var isExpanded: Boolean = false
    var isSelected: Boolean = false
}
