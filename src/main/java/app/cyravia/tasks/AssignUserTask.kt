/*
 * Runs on a background thread to add a user to a ticket by POSTing to the API's Ticket_user
 * endpoint, then reports the outcome to an optional ApiCallback on the main thread. doInBackground
 * builds the JSON body, sends it with the session token and turns the HTTP status into a
 * GlpiApiError stored in result. onPostExecute or onCancelled then calls onResult with the
 * caller's code. A result whose text is "ok" is what marks success. Crashlytics logging happens
 * only when AppState allows it.
 */
package app.cyravia.tasks

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.parse.JsonFieldBuilder
import app.gapp.AppState
import app.gapp.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * ticket, userId and assignType become the three body fields. code is passed back unchanged to the
 * callback so the caller can tell its requests apart.
 */
class AssignUserTask(
    val ticket: Int,
    val userId: Int,
    private val assignType: Int,
    val interfaz: ApiCallback?,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) : AsyncTask<Void, Void, GlpiApiError>() {

    /**
     * Unset until doInBackground assigns it, so onCancelled must check isInitialized before
     * reading it.
     */
    lateinit var result: GlpiApiError
    private val jsonBuilder = JsonFieldBuilder()

    public override fun onPreExecute() {
        if ("release".equals("debug", false)) Log.d("GLPI/ASYNC/ASIGNUSER", "Proceso comenzado.")
    }

    public override fun doInBackground(vararg params: Void): GlpiApiError {
        try {
            val postTicketUrl = configGapp.apiUrl + "/Ticket_user"
            val conn = URL(postTicketUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Session-Token", userGapp.sessionToken)
            if ("SelfService".equals("full", true)) conn.setRequestProperty("App-Token", "")

            // Both timeouts reuse timeoutMillis; a value of 0 would mean waiting without limit.
            conn.connectTimeout = configGapp.timeoutMillis
            conn.readTimeout = configGapp.timeoutMillis

            conn.doOutput = true
            val os = conn.outputStream
            val writer = BufferedWriter(OutputStreamWriter(os, StandardCharsets.UTF_8))
            // Nests the ticket, assignment type and user under an "input" object. Any separators
            // between the three fields come only from what appendInt returns.
            val jsonSB = StringBuilder().apply {
                append("{")
                append("\"input\": {")
                append(jsonBuilder.appendInt("tickets_id", ticket))
                append(jsonBuilder.appendInt("type", assignType))
                append(jsonBuilder.appendInt("users_id", userId))
                append("}")
                append("}")
            }

            writer.write(jsonSB.toString())
            writer.flush()
            writer.close()
            os.close()
            conn.connect()

            if (AppState.notificationsEnabled()) FirebaseCrashlytics.getInstance().log("${this.javaClass.simpleName} (${conn.responseCode}) ${conn.responseMessage}")

            // Reading responseCode waits for the server's reply. Every branch below assigns
            // result, so the return after the try always has a value.
            when (conn.responseCode) {
                in 200..299 -> {
                    val `in` = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(`in`))
                    val sb = StringBuilder()
                    reader.readLines().forEach { sb.append(it) }

                    if (AppState.sessionActive() && AppState.notificationsEnabled()) FirebaseCrashlytics.getInstance().log(sb.toString())
                    // The response body is only logged. The literal "ok" is the success marker
                    // that onPostExecute compares against.
                    result = GlpiApiError.fromMessage("ok")
                }
                in 400..499 -> {
                    val error = conn.errorStream
                    val reader = BufferedReader(InputStreamReader(error))
                    try {
                        val response = JsonParser.parseReader(reader)
                        // A 4xx body is expected to be a JSON array of error details. If parsing
                        // or the array cast throws, the inner catch falls back to the raw text
                        // instead.
                        result = GlpiApiError.fromJsonArray(response.asJsonArray)
                    } catch (e: Exception) {
                        val sb = StringBuilder()
                        reader.readLines().forEach { sb.append(it) }
                        result = GlpiApiError.fromMessage(sb.toString())
                    } finally {
                        reader.close()
                    }

                    if (AppState.sessionActive() && AppState.notificationsEnabled()) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                else -> {
                    // Covers 1xx, 3xx and 5xx codes. For example, a 503 yields the server's reason
                    // phrase as the error text.
                    result = GlpiApiError.fromMessage(conn.responseMessage)
                }
            }

            conn.disconnect()
        } catch (e: Exception) {
            // Any exception thrown while connecting, writing or reading ends up here, and becomes
            // an error message tagged with ERROR_CODE and the class name.
            result = GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, javaClass.simpleName))
            if (AppState.notificationsEnabled()) FirebaseCrashlytics.getInstance().recordException(e)
        }

        return result
    }

    public override fun onPostExecute(result: GlpiApiError?) {
        // Success is an exact, case-sensitive match of the result text with "ok". The ticket id
        // goes back with either outcome.
        interfaz?.onResult(code, result!!.toString() == "ok", result, ticket)

        if (result!!.toString() == "ok") {
            if ("release".equals("debug", false)) Log.d("GLPI/ASYNC/ASIGNUSER", "Proceso finalizado correctamente.")
        } else {
            if ("release".equals("debug", false)) Log.d("GLPI/ASYNC/ASIGNUSER", "Proceso finalizado con errores.")
        }
    }

    public override fun onCancelled() {
        // Substitutes "Critical error 054" when no result was set or its text is empty. Unlike
        // onPostExecute, it passes null instead of the ticket.
        val error = if (!::result.isInitialized || TextUtils.isEmpty(result.toString())) GlpiApiError.fromMessage("Critical error $ERROR_CODE") else result
        interfaz?.onResult(code, false, error, null)
        if ("release".equals("debug", false)) Log.wtf("GLPI/ASYNC/ASIGNUSER", error.toString())
    }

    companion object {
        /**
         * Passed to AppUtils.buildErrorMessage and shown in the cancellation message, so failures
         * from this task can be told apart from other tasks.
         */
        const val ERROR_CODE = "054"

        /**
         * Values meant for the assignType argument, sent as the body's "type" field.
         */
        const val ASSIGN_TYPE_REQUESTER = 1
        const val ASSIGN_TYPE_ASSIGNED = 2
        const val ASSIGN_TYPE_OBSERVER = 3
    }
}
