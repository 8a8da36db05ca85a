package gal.tic.gapp.elementos

import android.os.Parcelable
import app.callback.RuntimeMarker
import com.google.gson.JsonArray
import kotlinx.android.parcel.Parcelize

/**
 * Almacena el nombre y el valor de una expansión.
 *
 */
@RuntimeMarker
@Parcelize
data class GlpiExpand(
    val name: String,
    val value: Int,
) : Parcelable {

    val id: Int
        get() = value

    /**
     * Devuelve el nombre.
     *
     * @return El nombre.
     */
    override fun toString() =
        name

    /**
     * Dos GLPIExpand son iguales si sus nombres y valores son iguales.
     * @param other Otro GLPIExpand
     * @return true si son iguales, falso en caso contrario.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other !is GlpiExpand) false
        else this.name == other.name && this.value == other.value
    }

    /**
     * Uses the same two fields as equals, so equal expansions hash alike.
     */
    override fun hashCode() =
        31 * name.hashCode() + value


    companion object {

        /**
         * Toma el id del último tramo del "href" del enlace cuyo "rel" coincide con [link].
         */
        @JvmStatic
        fun fromLinks(name: String, link: String, array: JsonArray): GlpiExpand {
            // Stays 0 when no link has a matching "rel".
            var realValue = 0
            array.forEach {
                val jObj = it.asJsonObject
                val linkRel = jObj["rel"]
                // Every link is checked, so if several match, the last one's id wins.
                if (linkRel.asString == link) {
                    val text = jObj["href"].asString
                    // For example, an href ending in "/Ticket/42" gives 42. A non-numeric last
                    // segment throws NumberFormatException.
                    realValue = text.substringAfterLast("/").toInt()
                }
            }
            return GlpiExpand(name, realValue)
        }
    }

}
