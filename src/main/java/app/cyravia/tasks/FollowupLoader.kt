/*
 * Fetches a ticket's followups over HTTP on a background thread and reports the outcome to an
 * ApiCallback. doInBackground picks the endpoint by server version and sends a GET with the
 * session token. On a 2xx response it hands the JSON array to FollowUpParser.loadFollowUps, and on
 * every path it stores a GlpiApiError in result. onPostExecute treats a result whose text is "ok"
 * as success and passes an empty GlpiApiError; anything else is passed on as a failure.
 * onCancelled reports failure with the stored result or a fallback message.
 */
package app.cyravia.tasks

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.gapp.AppState
import app.gapp.AppUtils
import app.cyravia.parse.FollowUpParser
import app.cyravia.parse.VersionComparer
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedReader
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class FollowupLoader(
    val ticketId: Int,
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) : AsyncTask<Void?, Void?, GlpiApiError>() {

    /**
     * This is set on every path through doInBackground, including the catch, and onCancelled reads
     * it again.
     */
    lateinit var result: GlpiApiError

    override fun onPreExecute() {}

    override fun doInBackground(vararg params: Void?): GlpiApiError {
        try {
            // Servers at 9.4 or newer get the followup sub-resource, with its first letters in
            // upper case for helpdesk users and in lower case otherwise; older servers use
            // TicketFollowup. Both ask for expanded dropdowns, descending order and range 0-100.
            val url: URL = if (VersionComparer.isVersionSupported("9.4", configGapp)) {
                URL(configGapp.apiUrl + "/Ticket/" + ticketId + "/" + (if (userGapp.isHelpdesk) "ITILF" else "itilf") +
                        "ollowup/?expand_dropdowns=true" + "&order=" + "DESC" + "&range=0-100")
            } else {
                URL(configGapp.apiUrl + "/Ticket/" + ticketId +
                        "/" + "TicketFollowup/?expand_dropdowns=true" + "&order=" + "DESC" + "&range=0-100")
            }
            val urlConnection: HttpURLConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.addRequestProperty("Content-Type", "application/json")
            // The logged-in user's session token authenticates the request.
            urlConnection.addRequestProperty("Session-Token", userGapp.sessionToken)
            if ("SelfService".equals("full", ignoreCase = true)) {
                urlConnection.addRequestProperty("App-Token", "")
            }
            urlConnection.connectTimeout = configGapp.timeoutMillis
            urlConnection.readTimeout = configGapp.timeoutMillis
            urlConnection.connect()
            // This log needs only notificationsEnabled, while the body logs below also need
            // sessionActive.
            if (AppState.notificationsEnabled) {
                FirebaseCrashlytics.getInstance().log(this::class.simpleName + "(" + urlConnection.responseCode + ") " +
                        urlConnection.responseMessage
                )
            }
            when (urlConnection.responseCode) {
                in 200..299 -> {
                    val responseBytes: InputStream = urlConnection.inputStream
                    val responseBuffer: BufferedReader = responseBytes.bufferedReader()
                    // A 2xx body that is not a JSON array throws here and ends in the catch.
                    val response: JsonArray = JsonParser.parseReader(responseBuffer).asJsonArray
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance().log(response.toString())
                    }
                    FollowUpParser.loadFollowUps(response, userGapp)
                    result = GlpiApiError.fromMessage("ok")
                }
                // API Error!
                in 400..499 -> {
                    // For error codes the body is read from errorStream, because inputStream
                    // throws for them. It is parsed as a JSON array of errors.
                    val errorBuffer: BufferedReader = urlConnection.errorStream.bufferedReader()
                    val errors: JsonArray = JsonParser.parseReader(errorBuffer).asJsonArray
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance().log(errors.toString())
                    }
                    result = GlpiApiError.fromJsonArray(errors)
                }
                // Critical Error!
                in 500..599 -> {
                    result = GlpiApiError.fromMessage("Server 500 Error!")
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance().log(result.toString())
                    }
                }
                else -> {
                    result = GlpiApiError.fromMessage(urlConnection.responseMessage)
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance().log(result.toString())
                    }
                }
            }
            urlConnection.disconnect()
        } catch (e: Exception) {
            // Any failure, including a body that is not a JSON array, becomes a message tagged
            // with ERROR_CODE.
            result = GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, this::class.simpleName))
            if (AppState.sessionActive && AppState.notificationsEnabled) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return result
    }

    override fun onPostExecute(result: GlpiApiError) {
        // Success is detected by comparing the error's string form with "ok", the message set on
        // the 2xx path.
        if ("ok" != result.toString()) {
            interfaz.onResult(code, false, result, true)
        } else {
            interfaz.onResult(code, true, GlpiApiError(), true)
        }
    }

    override fun onCancelled() {
        // The task may be cancelled before doInBackground has set a result
        val res: GlpiApiError = if (!::result.isInitialized || TextUtils.isEmpty(result.toString())) {
            GlpiApiError.fromMessage("Critical error $ERROR_CODE")
        } else result
        if ("release".equals("debug", ignoreCase = true)) {
            Log.wtf("GLPI/ASYNC/LOADFOLLOW", res.toString())
        }
        // Cancellation is reported as a failure, with the same final flag as onPostExecute.
        interfaz.onResult(code, false, res, true)
    }

    companion object {
        /**
         * This code tags this loader's exception messages and its fallback cancel message.
         */
        const val ERROR_CODE: String = "019"
    }
}
