/*
 * Wraps the activity's calendar frame so callers can show or hide it; refresh, clearEvents and
 * reload do nothing.
 */
package app.cyravia.calendar

import android.view.View
import android.widget.FrameLayout
import gal.tic.gapp.selfservice.R
import gal.tic.gapp.vista.MainActivityNew

class CalendarPanel(private val activity: MainActivityNew) {

    /**
     * This is looked up on first use, so the activity's layout must be set before setHidden is
     * first called.
     */
    private val calendarView: FrameLayout by lazy {
        activity.findViewById(R.id.calendar_view) as FrameLayout
    }

    fun setHidden(isHidden: Boolean) {
        // GONE removes the frame from layout instead of only making it invisible.
        val visibility = if (isHidden) View.GONE else View.VISIBLE
        calendarView.visibility = visibility
    }

    fun refresh() {
        // Nothing to do
    }

    fun clearEvents() {
        // Nothing to do
    }

    fun reload() {
        // Nothing to do
    }
}
