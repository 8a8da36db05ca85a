/*
 * Opens a ticket screen after fetching the ticket in the background, keeping a blocking loading
 * dialog up while it waits. show displays that dialog and passes a TicketRequestCallback to
 * TaskLauncher.startFetchTicket. The callback then starts TicketActivity, shows a missing-right
 * prompt or shows an error dialog, and it dismisses the loading dialog in every case.
 */
package app.gapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import app.callback.ApiCallback
import androidx.appcompat.app.AlertDialog
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.selfservice.R
import gal.tic.gapp.vista.TicketActivity

class TicketLauncher {
    companion object {
        @JvmStatic
        fun show(
            context: Activity,
            ticketId: Int,
            configGapp: ConfigGapp,
            userGapp: GlpiUser
        ) {
            val dialog = CustomDialog.createLoadingDialog(context)
            dialog.show()

            TaskLauncher.startFetchTicket(
                ticketId,
                TicketRequestCallback(context, ticketId, configGapp, userGapp, dialog),
                0,
                userGapp,
                configGapp
            )
        }
    }

    class TicketRequestCallback(
        private val activity: Activity,
        private val ticketId: Int,
        private val configGapp: ConfigGapp,
        private val userGapp: GlpiUser,
        private val dialog: AlertDialog
    ) : ApiCallback {
        /**
         * The data argument is not read; TicketActivity gets only the id, config and user as
         * extras.
         */
        override fun onResult(code: Int, success: Boolean, error: GlpiApiError, data: Any?) {
            if (success) {
                val intent = Intent(activity, TicketActivity::class.java)
                intent.putExtra("id", ticketId)
                intent.putExtra("starting_point", 3)
                intent.putExtra("CONFIG", configGapp)
                intent.putExtra("USER", userGapp)
                // The exact class comparison means only a TicketActivity itself, not a subclass,
                // finishes before the new ticket screen starts with request code 10.
                if (activity.javaClass == TicketActivity::class.java)
                    activity.finish()
                activity.startActivityForResult(intent, 10)
            } else if ((error.getHeaderOrDefault("") == "ERROR_RIGHT_MISSING") and BuildFlavor.isSelfServiceFull()) {
                GappTasks.UserResolver.showMissingRight(activity, ticketId)
            } else {
                // Passing the GlpiApiError as the message makes showDialog display its
                // errorMessage.
                CustomDialog()
                    .setPositiveButton(
                        activity.getString(R.string.ok),
                        DismissClickListener.DISMISS_LISTENER
                    )
                    .setCancellable(false)
                    .showDialog(
                        activity,
                        activity.getString(R.string.error),
                        error,
                        CustomDialog.TYPE_ERROR
                    )
            }
            dialog.dismiss()
        }

        class DismissClickListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                di.dismiss()
            }

            companion object {
                /**
                 * One shared stateless instance serves every error dialog.
                 */
                @JvmField
                val DISMISS_LISTENER: DismissClickListener =
                    DismissClickListener()
            }
        }
    }
}
