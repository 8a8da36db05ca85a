/*
 * Shared button handler that closes its dialog whichever button was pressed.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface

object CancelDialogClickListener : DialogInterface.OnClickListener{
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
