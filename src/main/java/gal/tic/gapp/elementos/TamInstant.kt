package gal.tic.gapp.elementos

import app.callback.c_2
import java.util.ArrayList
import kotlin.jvm.JvmOverloads
import l.c.a.g_2

@c_2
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
        val dateStart: g_2,
        val ipStart: String,
        val originStart: Int,
        val dateEnd: g_2? = null,
        val ipEnd: String? = null,
        val originEnd: Int? = null,
        val workingTime: Int? = null
    )

}
