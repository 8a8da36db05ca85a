package app.util

fun Long.formatMillis(withSeconds: Boolean): String =
    formatHoursMinutes(this, withSeconds)

private fun formatHoursMinutes(startingTime: Long, withSeconds:Boolean): String {

    val hours = (startingTime / 3600000)
    val minutes = (startingTime - hours * 3600000) / 60000
    val seconds = (startingTime - hours * 3600000 - minutes * 60000) / 1000

    val displayHours = if (hours < 10) "0$hours" else "$hours"
    val displayMinutes = if (minutes < 10) "0$minutes" else "$minutes"
    val displaySeconds = if (seconds < 10) "0$seconds" else "$seconds"

    return "${displayHours}h : ${displayMinutes}m" +
            (if (withSeconds) " : ${displaySeconds}s"
            else "")
}

/**
 * Example: 3725 seconds becomes 3725000 ms, shown as "01h : 02m : 05s". Hours do not wrap at 24
 * and can exceed two digits.
 */
fun Int.formatSeconds(withSeconds: Boolean): String =
    formatHoursMinutes(this.toLong() * 1000, withSeconds)
