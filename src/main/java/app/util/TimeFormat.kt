/*
 * Formats a duration given in milliseconds or seconds as hours and minutes, with optional seconds,
 * by splitting it into whole units and putting a leading zero before any unit below 10.
 */
package app.util

import android.text.format.DateUtils

fun Long.formatMillis(withSeconds: Boolean): String =
    formatHoursMinutes(this, withSeconds)

private fun formatHoursMinutes(startingTime: Long, withSeconds:Boolean): String {

    // For example, 3723000 ms gives 1 h, 2 m and 3 s and prints 01h : 02m : 03s; hours are not
    // capped at 24.
    val hours = (startingTime / DateUtils.HOUR_IN_MILLIS)
    val minutes = (startingTime - hours * DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS
    val seconds = (startingTime - hours * DateUtils.HOUR_IN_MILLIS - minutes * DateUtils.MINUTE_IN_MILLIS) / DateUtils.SECOND_IN_MILLIS

    val displayHours = if (hours < 10) "0$hours" else "$hours"
    val displayMinutes = if (minutes < 10) "0$minutes" else "$minutes"
    val displaySeconds = if (seconds < 10) "0$seconds" else "$seconds"

    return "${displayHours}h : ${displayMinutes}m" +
            (if (withSeconds) " : ${displaySeconds}s"
            else "")
}

fun Int.formatSeconds(withSeconds: Boolean): String =
    formatHoursMinutes(this.toLong() * DateUtils.SECOND_IN_MILLIS, withSeconds)
