/*
 * Produces, on each call, a new Calendar holding the current time.
 */
package gal.tic.gapp.vista

import java.util.Calendar

internal object CalendarFactory : () -> Calendar {
    override fun invoke(): Calendar {
      return Calendar.getInstance()
    }
}
