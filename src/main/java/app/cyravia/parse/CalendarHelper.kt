/*
 * Calendar-event helpers live on a companion object, so callers need no instance; createBuilder
 * returns a new empty StringBuilder whatever event it is given, and the other two methods return
 * without using their arguments.
 */
package app.cyravia.parse

import android.app.Activity
import android.content.Context
import app.cyravia.calendar.CalendarEvent
import com.google.gson.JsonArray
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser

class CalendarHelper {
    companion object {

        fun createBuilder(item: CalendarEvent): StringBuilder {
            return StringBuilder()
        }

        fun showItem(activity: Activity, item: CalendarEvent, userGapp: GlpiUser, configGapp: ConfigGapp) {
        }

        fun populateCalendar(context: Context, calendarList: ArrayList<CalendarEvent>, array: JsonArray) {
        }
    }
}
