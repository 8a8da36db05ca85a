/*
 * Handles the ticket dialog's positive button. Non-numeric text sets an error and leaves the
 * dialog open. A number refreshes the ticket view, closes whichever drawers are open, shows a
 * stored loading dialog and dismisses the input dialog. One second later, while the activity is
 * resumed, the number becomes the pending ticket id and the fetch starts.
 */
package gal.tic.gapp.vista

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import androidx.lifecycle.whenResumed
import app.gapp.CustomDialog
import app.gapp.TaskLauncher
import gal.tic.gapp.selfservice.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ValidateInputClickListener(val listener: TicketDialogClickListener, val dialog: CustomDialog, val alertDialog: AlertDialog) : View.OnClickListener {
  override fun onClick(view : View) {
    val view = dialog.getCustomView()
    val numericTextInput = view?.findViewById<TextInputLayout>(R.id.numeric_textinput)
    val editText = numericTextInput?.editText
    val mainActivity = listener.mainActivity
    // Text that is not a number, such as empty or whitespace-only text, is rejected.
    when (editText?.text.toString().toIntOrNull()) {
      null -> {
        numericTextInput?.error = mainActivity.getString(R.string.error_empty_field)
      }
      else -> {
        MainActivityNew.refreshTicketView(mainActivity)
        if (MainActivityNew.getDrawer(mainActivity).isDrawerOpen(GravityCompat.START))
          MainActivityNew.getDrawer(mainActivity).closeDrawer(GravityCompat.START)
        if (MainActivityNew.getDrawer(mainActivity).isDrawerOpen(GravityCompat.END))
          MainActivityNew.getDrawer(mainActivity).closeDrawer(GravityCompat.END)
        MainActivityNew.setLoadingDialog(mainActivity, CustomDialog.FACTORY.createLoadingDialog(mainActivity))
        MainActivityNew.getLoadingDialog(mainActivity).show()
        mainActivity.lifecycleScope.launch{
          // whenResumed holds the block while the activity is not resumed, so the delay and fetch
          // wait for the foreground, and it is cancelled when the lifecycle is destroyed.
          mainActivity.whenResumed {
            delay(1000)
            // The text is read only after the delay; it was checked to be a number above.
            MainActivityNew.setPendingTicketId(mainActivity,Integer.parseInt(editText?.text.toString()))
            TaskLauncher.startFetchTicket(MainActivityNew.getPendingTicketId(mainActivity),mainActivity, 12, mainActivity.userGapp, mainActivity.configGapp)
          }
        }
        // Runs right away, so the launched block reads editText only after this dialog has been
        // dismissed.
        alertDialog.dismiss()
      }
    }
  }
}
