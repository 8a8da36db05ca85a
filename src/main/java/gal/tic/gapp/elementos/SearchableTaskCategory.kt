package gal.tic.gapp.elementos

import app.callback.c_2

/**
 * This adds nothing of its own and inherits name equality and tree links.
 */
@c_2
class SearchableTaskCategory(name: String) : SearchableItem(name)
