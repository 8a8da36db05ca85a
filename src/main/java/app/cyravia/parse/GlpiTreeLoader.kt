/*
 * Turns flat GLPI JSON rows into trees of Searchable nodes by splitting each row's path string on
 * " > ", walking or creating one intermediate node per leading segment, then attaching a leaf that
 * carries the row's id, full path and type-specific fields. Categories, solution templates, task
 * categories and task templates are added to roots held by GLPIClass, so repeated or combined
 * calls add to the same tree. Entities and profiles each get a fresh root named "root", which is
 * returned. Reusing an existing child depends on the node types' equality through contains and
 * indexOf, and a row whose leaf name is blank is not attached.
 */
package app.cyravia.parse

import app.gapp.AppUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.GlpiExpand
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.SearchableCategory
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.elementos.SearchableProfile
import gal.tic.gapp.elementos.SearchableSolutionTemplate
import gal.tic.gapp.elementos.SearchableTaskCategory
import gal.tic.gapp.elementos.SearchableTaskTemplate
import kotlin.jvm.JvmStatic
import org.threeten.bp.LocalDateTime

/**
 * Builds the hierarchical GLPI trees from flat JSON rows, folding the `" > "`-separated
 * `completename`/`name` strings into nested nodes.
 */
class GlpiTreeLoader {

    companion object {

        /**
         * Adds rows to the shared GLPIClass.category tree rather than a new root, so nothing is
         * cleared between calls, and loadItilCategories writes into the same tree. Each row needs
         * completename, id, is_request and is_incident; a missing one makes the Gson accessor
         * fail.
         */
        @JvmStatic
        fun loadCategories(array: JsonArray) {
            val root: SearchableItem = GLPIClass.category
            for (element in array) {
                // Each array element must be a JSON object, otherwise this cast throws
                // ClassCastException.
                val row = element as JsonObject
                var cnode: SearchableItem = root
                // Example: "Network > WiFi > Guest" yields three parts; the loop below handles
                // "Network" and "WiFi" and the leaf becomes "Guest". A path without separators
                // gives one part, so the loop is skipped and the leaf hangs directly off root.
                val parts = row["completename"].asString.split(" > ")
                // find or create the intermediate nodes named by all but the last part
                for (j in 1 until parts.size) {
                    // A probe node: if an equal child already exists it is reused and the probe
                    // discarded, so shared prefixes across rows map to a single branch.
                    val aux: SearchableItem = SearchableCategory(parts[j - 1])
                    aux.parent = cnode
                    if (cnode.children.contains(aux)) {
                        // The cast assumes a matching child on this level is a SearchableCategory;
                        // a child of another type that compares equal would throw here.
                        cnode = cnode.children[cnode.children.indexOf(aux)] as SearchableCategory
                    } else {
                        cnode.children.add(aux)
                        cnode = aux
                    }
                }
                // substringAfterLast returns the whole string when "> " is absent, so
                // single-segment paths keep their full name.
                val son = SearchableCategory(row["completename"].asString.substringAfterLast("> "))
                son.numericId = row["id"].asInt
                son.parent = cnode
                son.alias = row["completename"].asString
                // is_request is stored in isExpanded and is_incident in isSelected, each true only
                // for the value 1.
                son.isExpanded = row["is_request"].asInt == 1
                son.isSelected = row["is_incident"].asInt == 1
                // An empty completename gives a blank leaf that is not attached. When an equal
                // leaf already exists, as with a duplicate row or a path first created as an
                // intermediate node, only its numericId is replaced; the other fields just set on
                // son are discarded.
                if (!son.name.isBlank()) {
                    if (!cnode.children.contains(son)) cnode.children.add(son) else cnode.children[cnode.children.indexOf(son)].numericId =
                        row["id"].asInt
                }
            }
        }

        /**
         * Builds a standalone entity tree from each row's name path and returns its new root,
         * which gets no id itself.
         */
        @JvmStatic
        fun loadEntities(array: JsonArray): SearchableEntity {
            val root = SearchableEntity("root")
            for (element in array) {
                val row = element as JsonObject
                var cnode: SearchableItem = root
                val parts = row["name"].asString.split(" > ")
                // find or create the intermediate nodes named by all but the last part
                for (j in 1 until parts.size) {
                    val aux: SearchableItem = SearchableEntity(parts[j - 1])
                    aux.parent = cnode
                    if (cnode.children.contains(aux)) {
                        cnode = cnode.children[cnode.children.indexOf(aux)] as SearchableEntity
                    } else {
                        cnode.children.add(aux)
                        cnode = aux
                    }
                }
                // Entity leaves keep only id, parent and the full path as alias.
                val son: SearchableItem = SearchableEntity(row["name"].asString.substringAfterLast("> "))
                son.numericId = row["id"].asInt
                son.parent = cnode
                son.alias = row["name"].asString
                if (!son.name.isBlank()) {
                    if (!cnode.children.contains(son)) cnode.children.add(son) else cnode.children[cnode.children.indexOf(son)].numericId =
                        row["id"].asInt
                }
            }
            // The returned root is the only reference to this tree; the loader keeps no copy of
            // it.
            return root
        }

        /**
         * Same path folding as entities, returning a fresh profile root; each row also needs a
         * non-empty entities array because its first element is read unconditionally.
         */
        @JvmStatic
        fun loadProfiles(array: JsonArray): SearchableProfile {
            val root = SearchableProfile("root")
            for (element in array) {
                val row = element as JsonObject
                var cnode: SearchableItem = root
                val parts = row["name"].asString.split(" > ")
                // find or create the intermediate nodes named by all but the last part
                for (j in 1 until parts.size) {
                    val aux: SearchableItem = SearchableProfile(parts[j - 1])
                    aux.parent = cnode
                    if (cnode.children.contains(aux)) {
                        cnode = cnode.children[cnode.children.indexOf(aux)] as SearchableProfile
                    } else {
                        cnode.children.add(aux)
                        cnode = aux
                    }
                }
                val son = SearchableProfile(row["name"].asString.substringAfterLast("> "))
                son.numericId = row["id"].asInt
                son.parent = cnode
                son.alias = row["name"].asString
                // Only the first entity of the row is used: its id goes into level, its name into
                // imagePath and its is_recursive flag into isLocked. An empty entities array makes
                // the index access throw.
                son.level = row["entities"].asJsonArray[0].asJsonObject["id"].asInt
                son.imagePath = row["entities"].asJsonArray[0].asJsonObject["name"].asString
                son.isLocked = row["entities"].asJsonArray[0].asJsonObject["is_recursive"].asInt == 1
                if (!son.name.isBlank()) {
                    if (!cnode.children.contains(son)) cnode.children.add(son) else cnode.children[cnode.children.indexOf(son)].numericId =
                        row["id"].asInt
                }
            }
            return root
        }

        /**
         * Fills the shared GLPIClass.solutionTemplate tree; each row needs solutiontypes_id,
         * entities_id, content, comment and a links array besides name and id.
         */
        @JvmStatic
        fun loadSolutionTemplates(array: JsonArray) {
            val root: SearchableItem = GLPIClass.solutionTemplate
            for (element in array) {
                val row = element as JsonObject
                var cnode: SearchableItem = root
                val parts = row["name"].asString.split(" > ")
                // find or create the intermediate nodes named by all but the last part
                for (j in 1 until parts.size) {
                    val aux: SearchableItem = SearchableSolutionTemplate(parts[j - 1])
                    aux.parent = cnode
                    if (cnode.children.contains(aux)) {
                        cnode = cnode.children[cnode.children.indexOf(aux)] as SearchableSolutionTemplate
                    } else {
                        cnode.children.add(aux)
                        cnode = aux
                    }
                }
                val son = SearchableSolutionTemplate(row["name"].asString.substringAfterLast("> "))
                son.numericId = row["id"].asInt
                son.parent = cnode
                son.alias = row["name"].asString
                // GlpiExpand.fromLinks is handed the raw foreign-key string, the linked item type
                // name and the row's links array; solution type becomes the primary pair with
                // content, entity the secondary pair with comment.
                son.primaryExpand = GlpiExpand.fromLinks(row["solutiontypes_id"].asString, "SolutionType", row["links"].asJsonArray)
                son.primaryLabel = row["content"].asString
                son.secondaryExpand = GlpiExpand.fromLinks(row["entities_id"].asString, "Entity", row["links"].asJsonArray)
                son.secondaryLabel = row["comment"].asString
                if (!son.name.isBlank()) {
                    if (!cnode.children.contains(son)) cnode.children.add(son) else cnode.children[cnode.children.indexOf(son)].numericId =
                        row["id"].asInt
                }
            }
        }

        /**
         * Works like loadCategories on the same shared category tree, but reads fields prefixed
         * with ITILCategory. and hides rows for helpdesk users.
         */
        @JvmStatic
        fun loadItilCategories(array: JsonArray, userGapp: GlpiUser) {
            val root: SearchableItem = GLPIClass.category
            for (element in array) {
                val row = element as JsonObject
                // Kotlin's infix and does not short-circuit, so is_helpdeskvisible is read for
                // every row even when the user is not helpdesk, and must be present. A row is
                // skipped only when the user is helpdesk and the flag is 0.
                if (AppUtils.isHelpdesk(userGapp) and (row["ITILCategory.is_helpdeskvisible"].asInt == 0)) continue
                var cnode: SearchableItem = root
                val parts = row["ITILCategory.completename"].asString.split(" > ")
                // find or create the intermediate nodes named by all but the last part
                for (j in 1 until parts.size) {
                    val aux: SearchableItem = SearchableCategory(parts[j - 1])
                    aux.parent = cnode
                    if (cnode.children.contains(aux)) {
                        cnode = cnode.children[cnode.children.indexOf(aux)] as SearchableCategory
                    } else {
                        cnode.children.add(aux)
                        cnode = aux
                    }
                }
                val son = SearchableCategory(row["ITILCategory.completename"].asString.substringAfterLast("> "))
                son.numericId = row["ITILCategory.id"].asInt
                son.parent = cnode
                son.alias = row["ITILCategory.completename"].asString
                son.isExpanded = row["ITILCategory.is_request"].asInt == 1
                son.isSelected = row["ITILCategory.is_incident"].asInt == 1
                if (!son.name.isBlank()) {
                    if (!cnode.children.contains(son)) cnode.children.add(son) else cnode.children[cnode.children.indexOf(son)].numericId =
                        row["ITILCategory.id"].asInt
                }
            }
        }

        /**
         * Fills the shared GLPIClass.taskCategory tree, with the same helpdesk visibility filter
         * as loadItilCategories but on unprefixed field names.
         */
        @JvmStatic
        fun loadTaskCategories(array: JsonArray, userGapp: GlpiUser) {
            val root: SearchableItem = GLPIClass.taskCategory
            for (element in array) {
                val row = element as JsonObject
                if (AppUtils.isHelpdesk(userGapp) and (row["is_helpdeskvisible"].asInt == 0)) continue
                var cnode: SearchableItem = root
                val parts = row["completename"].asString.split(" > ")
                // find or create the intermediate nodes named by all but the last part
                for (j in 1 until parts.size) {
                    val aux: SearchableItem = SearchableTaskCategory(parts[j - 1])
                    aux.parent = cnode
                    if (cnode.children.contains(aux)) {
                        cnode = cnode.children[cnode.children.indexOf(aux)] as SearchableTaskCategory
                    } else {
                        cnode.children.add(aux)
                        cnode = aux
                    }
                }
                // Like entities, task category leaves carry only id, parent and alias.
                val son: SearchableItem = SearchableTaskCategory(row["completename"].asString.substringAfterLast("> "))
                son.numericId = row["id"].asInt
                son.parent = cnode
                son.alias = row["completename"].asString
                if (!son.name.isBlank()) {
                    if (!cnode.children.contains(son)) cnode.children.add(son) else cnode.children[cnode.children.indexOf(son)].numericId =
                        row["id"].asInt
                }
            }
        }

        /**
         * Fills the shared GLPIClass.taskTemplate tree; each row needs every field read below plus
         * a links array.
         */
        @JvmStatic
        fun loadTaskTemplates(array: JsonArray) {
            val root: SearchableItem = GLPIClass.taskTemplate
            for (element in array) {
                val row = element as JsonObject
                var cnode: SearchableItem = root
                val parts = row["name"].asString.split(" > ")
                // find or create the intermediate nodes named by all but the last part
                for (j in 1 until parts.size) {
                    val aux: SearchableItem = SearchableTaskTemplate(parts[j - 1])
                    aux.parent = cnode
                    if (cnode.children.contains(aux)) {
                        cnode = cnode.children[cnode.children.indexOf(aux)] as SearchableTaskTemplate
                    } else {
                        cnode.children.add(aux)
                        cnode = aux
                    }
                }
                val son = SearchableTaskTemplate(row["name"].asString.substringAfterLast("> "))
                son.numericId = row["id"].asInt
                son.parent = cnode
                son.alias = row["name"].asString
                son.isPrivate = row["is_private"].asInt == 1
                son.actionTime = row["actiontime"].asInt
                // Four foreign keys, task category, technician user, entity and technician group,
                // are each resolved through GlpiExpand.fromLinks against the same links array.
                son.taskCategoryExpand = GlpiExpand.fromLinks(row["taskcategories_id"].asString, "TaskCategory", row["links"].asJsonArray)
                son.techExpand = GlpiExpand.fromLinks(row["users_id_tech"].asString, "User", row["links"].asJsonArray)
                son.content = row["content"].asString
                // Both timestamps are parsed with TicketParser.formatter; a string that does not
                // match it makes LocalDateTime.parse throw DateTimeParseException and aborts the
                // whole load, leaving earlier rows already attached to the shared tree.
                son.dateCreation = LocalDateTime.parse(row["date_creation"].asString, TicketParser.formatter)
                son.dateMod = LocalDateTime.parse(row["date_mod"].asString, TicketParser.formatter)
                son.entityExpand = GlpiExpand.fromLinks(row["entities_id"].asString, "Entity", row["links"].asJsonArray)
                son.comment = row["comment"].asString
                son.state = row["state"].asInt
                son.groupTechExpand = GlpiExpand.fromLinks(row["groups_id_tech"].asString, "Group", row["links"].asJsonArray)
                // As in the other loaders, a duplicate leaf only gets its numericId refreshed, so
                // the template fields of the later row are not applied.
                if (!son.name.isBlank()) {
                    if (!cnode.children.contains(son)) cnode.children.add(son) else cnode.children[cnode.children.indexOf(son)].numericId =
                        row["id"].asInt
                }
            }
        }
    }
}
