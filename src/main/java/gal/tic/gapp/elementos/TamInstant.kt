/*
 * Carries a work-time snapshot: two flags, two Long durations and a list of Details entries, one
 * per recorded interval.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker
import java.util.ArrayList
import kotlin.jvm.JvmOverloads
import org.threeten.bp.LocalDateTime

@RuntimeMarker
data class TamInstant(
    val status: Boolean,
    val workingDay: Boolean,
    val activeTime: Long,
    val totalWorked: Long,
    val datails: ArrayList<Details>
) {
    data class Details @JvmOverloads constructor(
        val id: Int,
        val tam_days: Int,
        val dateStart: LocalDateTime,
        val ipStart: String,
        val originStart: Int,
        val dateEnd: LocalDateTime? = null,
        val ipEnd: String? = null,
        val originEnd: Int? = null,
        val workingTime: Int? = null
    )

}
