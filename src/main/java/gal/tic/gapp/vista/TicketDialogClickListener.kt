/*
 * On click, opens a non-cancellable ticket-number dialog and routes its positive button through
 * input validation.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface
import android.view.View
import app.gapp.CustomDialog
import gal.tic.gapp.selfservice.R

class TicketDialogClickListener(val mainActivity: MainActivityNew): View.OnClickListener {
  override fun onClick(view: View) {
    val dialog = CustomDialog()
    val alertDialog = dialog
          .setCancellable(false, null)
          .setNegativeButton(mainActivity.getString(R.string.cancel), CancelDialogClickListener)
          .setPositiveButton(mainActivity.getString(R.string.go),null)
          .showDialog(mainActivity,mainActivity.getString(R.string.gototicket), null, 3)
    // Fetched after showDialog because the button exists only once shown; the View listener
    // replaces AlertDialog's default handling, which would dismiss the dialog even on invalid
    // input.
    val buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
    buttonPositive.setOnClickListener(ValidateInputClickListener(this,dialog,alertDialog))
  }
}
