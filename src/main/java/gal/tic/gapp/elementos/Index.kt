package gal.tic.gapp.elementos

import android.text.Spanned
import app.callback.RuntimeMarker
import org.threeten.bp.LocalDateTime

/**
 * Almacena la información parseada para cada index.
 *
 */
@RuntimeMarker
data class Index(
    val dateTime: LocalDateTime,
    val owner: String,
    val desc: Spanned,
    val idUser: Int,
    val title: String,
) : Event(owner, dateTime, desc, idUser) {

    override fun equals(other: Any?) = other is Index

    /**
     * Every Index equals every other (DataCache.getSortedEvents finds the ticket's entry with a
     * blank one), so all share one hash.
     */
    override fun hashCode() = Index::class.java.hashCode()

}
