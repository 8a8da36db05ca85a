/*
 * Forwards each message straight to AppUtils, so Java callers reach both kinds through one object;
 * nothing is kept between calls.
 */
package app.gapp.core.api

import android.content.Context
import android.view.View
import app.gapp.AppUtils

/**
 * Messages for the user: a long toast, or a long snackbar on the given view.
 */
object Messages {
    @JvmStatic
    fun toast(context: Context, message: String) = AppUtils.showToast(context, message)

    @JvmStatic
    fun snackbar(view: View, message: String) = AppUtils.showSnackbar(view, message)
}
