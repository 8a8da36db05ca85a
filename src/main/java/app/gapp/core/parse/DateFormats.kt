/*
 * Returns the shared formatter instances of app.cyravia.parse, so every caller of the ticket
 * filter parses and shows dates with the same objects.
 */
package app.gapp.core.parse

import app.cyravia.parse.FORMATTER
import app.cyravia.parse.dayMonthYearFormatter
import org.threeten.bp.format.DateTimeFormatter

/**
 * Date formats of the ticket filter: parser reads "yyyy-MM-dd HH:mm:ss", display shows the
 * chosen day as "dd-MM-yyyy".
 */
object DateFormats {
    @JvmStatic
    fun parser(): DateTimeFormatter = FORMATTER

    @JvmStatic
    fun display(): DateTimeFormatter = dayMonthYearFormatter
}
