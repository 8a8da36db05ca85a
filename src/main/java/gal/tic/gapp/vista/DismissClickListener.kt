/*
 * Stateless button handler that dismisses its dialog for any button index.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface

object DismissClickListener: DialogInterface.OnClickListener{
  override fun onClick(dialog: DialogInterface, button: Int) {
    dialog.dismiss()
  }
}
