/*
 * Gives Java callers the Activity.showToast extension from app.util as one static method.
 */
package app.gapp.core.util

import android.app.Activity
import app.util.showToast

/**
 * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
 */
object ToastHelper {
    @JvmStatic
    fun show(activity: Activity, message: String, duration: Int) = activity.showToast(message, duration)
}
