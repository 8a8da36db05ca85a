/*
 * Builds and styles AppCompat alert dialogs from settings gathered by chained setters. It also
 * offers companion helpers for a blocking loading dialog and a rate-the-app prompt. Callers get an
 * instance from create() or the constructor, chain the button and cancel setters, and finish with
 * showDialog. showDialog copies the stored state into an AlertDialog.Builder, shows the dialog,
 * then recolours its buttons and title according to the condition code. The rate prompt's three
 * listeners share the "perfil" preferences file, writing the rating_due_day and rating_ask keys.
 */
package app.gapp

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.DialogTitle
import androidx.appcompat.app.AlertDialog
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.selfservice.R
import org.threeten.bp.LocalDateTime

/**
 * Chainable holder for button texts, listeners, cancel behaviour and views. Each setter returns
 * this, and showDialog builds an AlertDialog from whatever was set.
 */
class CustomDialog : DialogInterface.OnClickListener {
    /**
     * True only after setCancellable(false); showDialog then makes the dialog non-cancelable and
     * ignores any cancel listener.
     */
    private var cancelDisabled = false
    /**
     * Each has*Button flag is set by the same setter that fills the matching lateinit text and
     * listener, so showDialog reads those fields only when they are initialized.
     */
    private var hasPositiveButton = false
    private var hasNegativeButton = false
    private var hasNeutralButton = false

    private lateinit var positiveButtonText: String
    private lateinit var negativeButtonText: String
    private lateinit var neutralButtonText: String

    private lateinit var positiveListenner: DialogInterface.OnClickListener
    private lateinit var neutralListenner: DialogInterface.OnClickListener
    private lateinit var negativeListenner: DialogInterface.OnClickListener

    /**
     * Attached only for TYPE_NUMERIC. showDialog overwrites it with a freshly inflated numeric
     * layout, so a view given to setCustomView is replaced; read the new one back with
     * getCustomView after showing.
     */
    private var customView: View? = null
    /**
     * Attached only when the condition is TYPE_NEUTRAL; otherwise it is kept but not shown.
     */
    private var extraView: View? = null

    /**
     * Stays uninitialized unless setCancellable receives a non-null listener, which is why
     * showDialog checks isInitialized before using it.
     */
    private lateinit var cancellListenner: DialogInterface.OnCancelListener

    fun setPositiveButton(
        text: String,
        listener: DialogInterface.OnClickListener?
    ): CustomDialog {
        hasPositiveButton = true
        positiveButtonText = text
        // A null listener falls back to this object, whose onClick just dismisses the dialog.
        positiveListenner = listener ?: this

        return this
    }

    fun setNegativeButton(
        text: String,
        listener: DialogInterface.OnClickListener
    ): CustomDialog {
        hasNegativeButton = true
        negativeButtonText = text
        negativeListenner = listener
        return this
    }

    fun setNeutralButton(
        text: String,
        listener: DialogInterface.OnClickListener
    ): CustomDialog {
        hasNeutralButton = true
        neutralButtonText = text
        neutralListenner = listener
        return this
    }

    fun setCancellable(
        isCancellable: Boolean,
        listener: DialogInterface.OnCancelListener? = null
    ): CustomDialog {
        // A later call with a null listener keeps any listener set earlier.
        cancelDisabled = !isCancellable
        if (listener != null)
            cancellListenner = listener
        return this
    }

    /**
     * Precondition: context must be an Activity, since it is cast to one for inflating and for the
     * isFinishing check; any other Context throws ClassCastException. The dialog is returned even
     * when the activity is finishing, but then it is neither shown nor styled.
     */
    fun showDialog(
        context: Context,
        titulo: String,
        mensaje: Any?,
        condition: Int
    ): AlertDialog {
        val builder: AlertDialog.Builder
        if (condition == TYPE_NUMERIC) {
            customView =
                (context as Activity).layoutInflater.inflate(R.layout.alert_dialog_numeric, null)
        }

        builder = AlertDialog.Builder(context)
        builder.setTitle(titulo)

        // Spanned is tested first so formatting and links survive. The other branches compare
        // exact classes, so a subclass of GlpiApiError falls through to toString() instead of
        // errorMessage. A null message sets no text and skips the link setup further down.
        if (mensaje != null) {
            val msg = mensaje.javaClass
            when {
                mensaje is Spanned -> builder.setMessage(mensaje)
                msg == String::class.java -> builder.setMessage(mensaje as String)
                msg == GlpiApiError::class.java -> builder.setMessage((mensaje as GlpiApiError).errorMessage)
                else -> builder.setMessage(mensaje.toString())
            }

        }
        if (condition == TYPE_NEUTRAL) {
            builder.setView(extraView)
        }
        if (condition == TYPE_NUMERIC) {
            builder.setView(customView)
        }
        if (hasNeutralButton) {
            builder.setNeutralButton(neutralButtonText, neutralListenner)
        }
        if (hasPositiveButton) {
            builder.setPositiveButton(positiveButtonText, positiveListenner)
        }
        if (hasNegativeButton) {
            builder.setNegativeButton(negativeButtonText, negativeListenner)
        }
        if (cancelDisabled) {
            builder.setCancelable(false)
        } else if (this::cancellListenner.isInitialized)
            builder.setOnCancelListener(cancellListenner)

        val alertDialog = builder.create()
        // Button and title views exist only after show(), which is why all restyling happens
        // inside this block and after that call.
        if (!(context as Activity).isFinishing) {
            alertDialog.show()

            // TYPE_GOLDEN swaps colours: positive gets the golden colour and neutral the accept
            // colour, while negative keeps the cancel colour as in the other modes.
            if (condition == TYPE_GOLDEN) {
                if (hasPositiveButton)
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(context.getColor(R.color.alertdialog_button_golden))
                if (hasNegativeButton)
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(context.getColor(R.color.alertdialog_button_cancel))
                if (hasNeutralButton)
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setTextColor(context.getColor(R.color.alertdialog_button_accept))
            } else {
                if (hasPositiveButton)
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(context.getColor(R.color.alertdialog_button_accept))
                if (hasNegativeButton)
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(context.getColor(R.color.alertdialog_button_cancel))
                // A neutral button gets the neutral colour only beside a negative one; alone it
                // takes the cancel colour instead.
                if (hasNeutralButton && hasNegativeButton)
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setTextColor(context.getColor(R.color.alertdialog_button_neutral))
                else if (hasNeutralButton)
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setTextColor(context.getColor(R.color.alertdialog_button_cancel))
            }

            // LinkMovementMethod makes links in a Spanned message clickable. The result of
            // findViewById is cast directly, so a message view must exist whenever a message was
            // set.
            if (mensaje != null) {
                val message = alertDialog.findViewById<View>(android.R.id.message) as TextView
                message.movementMethod = LinkMovementMethod.getInstance()
                message.setLinkTextColor(context.getColor(R.color.ticgal_logo_lightblue))
            }

            // The !! assumes the AppCompat layout provides alertTitle; if that view is missing,
            // this line throws.
            val title = alertDialog.findViewById<DialogTitle>(R.id.alertTitle)!!
            title.setTypeface(null, Typeface.BOLD)
            title.setPadding(0, 0, 0, 30)
            title.textSize = 24f

            // Title colour is chosen by condition, with TYPE_NUMERIC checked first. Among values
            // below TYPE_ACCEPT or above TYPE_GOLDEN, only TYPE_INCIDENT (0) and TYPE_ERROR (1)
            // get a colour: 1 gives the cancel colour, while 7 leaves the default. The remaining
            // codes 2, 4 and 5 take the accept colour.
            if (condition == TYPE_NUMERIC)
                title.setTextColor(context.getColor(R.color.numeric_alertdialog_title))
            else if (TYPE_ACCEPT > condition || TYPE_GOLDEN < condition) {
                if (condition == TYPE_INCIDENT)
                    title.setTextColor(context.getColor(R.color.orange_incident_dark))
                else if (condition == TYPE_ERROR)
                    title.setTextColor(context.getColor(R.color.alertdialog_button_cancel))
            } else title.setTextColor(context.getColor(R.color.alertdialog_button_accept))
        }

        return alertDialog
    }

    /**
     * Default positive listener; the dismiss is skipped when the callback receives no dialog.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (dialog != null)
            dialog.dismiss()
    }

    fun getCustomView(): View? = customView

    fun getExtraView(): View? = extraView

    fun setCustomView(view: View?) {
        customView = view
    }

    fun setExtraView(view: View?) {
        extraView = view
    }

    companion object {
        /** The companion under the name Java callers use (CustomDialog.FACTORY.create()). */
        @JvmField val FACTORY = this

        /**
         * Condition codes for showDialog. The title logic relies on their numeric order, with
         * TYPE_ACCEPT through TYPE_GOLDEN treated as one range.
         */
        const val TYPE_INCIDENT = 0
        const val TYPE_ERROR = 1
        const val TYPE_ACCEPT = 2
        const val TYPE_NUMERIC = 3
        const val TYPE_NEUTRAL = 4
        const val TYPE_GOLDEN = 5

        fun create(): CustomDialog {
            return CustomDialog()
        }

        /**
         * Non-cancelable, so back presses and outside touches do not close it; the caller must
         * dismiss it.
         */
        fun createLoadingDialog(context: Context): AlertDialog {
            return AlertDialog.Builder(context, R.style.CustomLoadingDialog)
                .setView(R.layout.loading_screen)
                .setCancelable(false)
                .create()
        }

        /**
         * Three-button prompt that cannot be cancelled, so the user must pick one, and every
         * choice stores rating_ask as false.
         */
        fun showRatePrompt(context: Context) {
            val dialog = create()
                .setPositiveButton(
                    context.getString(R.string.rate_us),
                    OpenStoreClickListener(context)
                )
                .setNegativeButton(
                    context.getString(R.string.dont_ask),
                    NeverAskClickListener(context)
                )
                .setNeutralButton(
                    context.getString(R.string.remind_later),
                    RemindLaterClickListener(context)
                )
                .setCancellable(false)

            dialog.showDialog(
                context,
                context.getString(R.string.rate_us),
                context.getString(R.string.rate_us_message),
                TYPE_GOLDEN
            )
        }

        /**
         * Marks rating as settled for good by storing LocalDateTime.MAX as the due day, then opens
         * the app's store page.
         */
        class OpenStoreClickListener(private val context: Context) :
            DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                val marketUri = Uri.parse("https://play.google.com/store/apps/details?id=gal.tic.gapp.selfservice")
                val goToMarket = Intent(Intent.ACTION_VIEW)
                goToMarket.data = marketUri
                // NEW_TASK allows the activity to be started from a context that is not an
                // Activity.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val preferences = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)
                preferences.edit().putString("rating_due_day", LocalDateTime.MAX.toString())
                    .putBoolean("rating_ask", false).apply()
                // Preferences are saved with apply(), which writes asynchronously, before the
                // dialog closes and the view intent starts.
                di.dismiss()
                context.startActivity(goToMarket)
            }
        }

        /**
         * Makes the same preference writes as OpenStoreClickListener but opens nothing.
         */
        class NeverAskClickListener(private val context: Context) :
            DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                val preferences = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)
                preferences.edit().putString("rating_due_day", LocalDateTime.MAX.toString())
                    .putBoolean("rating_ask", false).apply()
                di.dismiss()
            }
        }

        /**
         * Moves the due day to 14 days after the moment of the click, stored as the ISO-8601 text
         * of LocalDateTime.toString().
         */
        class RemindLaterClickListener(private val context: Context) :
            DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                val preferences = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)
                preferences.edit().putString(
                    "rating_due_day",
                    LocalDateTime.now().plusDays(14L).toString()
                ).putBoolean("rating_ask", false).apply()
                di.dismiss()
            }
        }
    }
}
