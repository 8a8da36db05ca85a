/*
 * Each call hands its array to GlpiTreeLoader and returns the one SearchableEntity or
 * SearchableProfile built from it; this object keeps nothing between calls.
 */
package app.gapp.core.parse

import app.cyravia.parse.GlpiTreeLoader
import com.google.gson.JsonArray
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableProfile

/**
 * Builds the entity and profile trees from the ENTITYLIST / PROFILELIST JSON arrays.
 */
object SearchableParser {
    @JvmStatic
    fun parseEntities(array: JsonArray): SearchableEntity = GlpiTreeLoader.loadEntities(array)

    @JvmStatic
    fun parseProfiles(array: JsonArray): SearchableProfile = GlpiTreeLoader.loadProfiles(array)
}
