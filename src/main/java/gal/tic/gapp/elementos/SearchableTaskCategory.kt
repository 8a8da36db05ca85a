/*
 * Searchable tree node that adds nothing to SearchableItem.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

@RuntimeMarker
class SearchableTaskCategory(name: String) : SearchableItem(name)
