/*
 * Models a task template as a Parcelable data class that sorts and prints by its name. It can also
 * be built from a SearchableTaskTemplate by unwrapping that item's nullable fields.
 */
package gal.tic.gapp.elementos

import android.os.Parcelable
import app.callback.RuntimeMarker
import kotlinx.android.parcel.Parcelize
import org.threeten.bp.LocalDateTime

@RuntimeMarker
@Parcelize
data class TaskTemplate(
    val isPrivate: Boolean,
    val taskCategories: GlpiExpand,
    val actionTime: Int,
    val idTech: GlpiExpand,
    val content: String,
    val dateCreation: LocalDateTime,
    val dateMod: LocalDateTime,
    val entityId: GlpiExpand,
    val name: String,
    val comment: String,
    val id: Int,
    val state: Int,
    val groupIdTech: GlpiExpand
) : Parcelable, Comparable<TaskTemplate> {

    /**
     * Ordering uses String.compareTo on name, so it is case-sensitive and lexicographic: "Zeta"
     * sorts before "alpha" because uppercase code units are smaller.
     */
    override fun compareTo(other: TaskTemplate): Int = name.compareTo(other.name)

    /**
     * Returning only the name makes any string conversion, such as a string template, show just
     * that name.
     */
    override fun toString() = name

    /**
     * Each !! throws NullPointerException when that field of the searchable item is null.
     */
    constructor(searchableItem: SearchableTaskTemplate): this(
        isPrivate = searchableItem.isPrivate,
        taskCategories = searchableItem.taskCategoryExpand!!,
        actionTime = searchableItem.actionTime,
        idTech = searchableItem.techExpand!!,
        content = searchableItem.content!!,
        dateCreation = searchableItem.dateCreation!!,
        dateMod = searchableItem.dateMod!!,
        entityId = searchableItem.entityExpand!!,
        name = searchableItem.name,
        comment = searchableItem.comment!!,
        id = searchableItem.numericId!!,
        state = searchableItem.state,
        groupIdTech = searchableItem.groupTechExpand!!
    )
}
