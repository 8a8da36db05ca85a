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
     * Mixes all five constructor fields in declaration order, multiplying the running value by 31
     * at each step.
     */
    override fun hashCode(): Int {
        var result = dateTime.hashCode()
        result = 31 * result + owner.hashCode()
        result = 31 * result + desc.hashCode()
        result = 31 * result + idUser
        result = 31 * result + title.hashCode()
        return result
    }

}
