/*
 * Runs on a background thread to fetch a ticket's supplier links from the API, and hands the
 * parsed array to UserGroupLoader. doInBackground sends an authenticated GET, loads the relations
 * on a 2xx status and turns every outcome into a GlpiApiError kept in result. onPostExecute or
 * onCancelled then reports to the required ApiCallback with the caller's code. Crashlytics logging
 * depends on AppState flags.
 */
package app.cyravia.tasks

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.parse.UserGroupLoader
import app.gapp.AppState
import app.gapp.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import org.json.JSONArray
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * interfaz is non-null here, so every finish path calls it. code is passed back unchanged so the
 * caller can match the reply to its request.
 */
class GetSupplierTask(
    val ticketId: Int,
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) : AsyncTask<Void, Void, GlpiApiError>() {

    /**
     * Assigned only inside doInBackground. onCancelled checks isInitialized because cancellation
     * can come first.
     */
    lateinit var result: GlpiApiError

    public override fun onPreExecute() {
        if ("release".equals("debug", false)) Log.d("GLPI/ASYNC/GETSUPPLIER", "Proceso comenzado.")
    }

    public override fun doInBackground(vararg params: Void): GlpiApiError {
        try {
            val supplierUrl = "${configGapp.apiUrl}/Ticket/$ticketId/Supplier_Ticket/?expand_dropdowns=true"
            val conn = URL(supplierUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Session-Token", userGapp.sessionToken)
            if ("SelfService".equals("full", true)) conn.setRequestProperty("App-Token", "")

            conn.connectTimeout = configGapp.timeoutMillis
            conn.readTimeout = configGapp.timeoutMillis
            conn.connect()

            if (AppState.notificationsEnabled()) FirebaseCrashlytics.getInstance().log("${this.javaClass.simpleName} (${conn.responseCode}) ${conn.responseMessage}")

            // Reading responseCode waits for the reply. Each branch sets result, so the return
            // below always has a value.
            when (conn.responseCode) {
                in 200..299 -> {
                    val inStream = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(inStream))
                    val sb = StringBuilder()
                    reader.readLines().forEach { sb.append(it) }

                    if (AppState.sessionActive() && AppState.notificationsEnabled()) FirebaseCrashlytics.getInstance().log(sb.toString())

                    if ("release".equals("debug", false)) Log.d("GLPI/SUPPLIERS", " -> $sb")
                    // The whole body must be a JSON array. Otherwise the JSONArray constructor
                    // throws, the outer catch runs, and the task reports an error tagged 042
                    // instead of "ok".
                    UserGroupLoader.loadSupplierRelations(JSONArray(sb.toString()))

                    result = GlpiApiError.fromMessage("ok")
                }
                in 400..499 -> {
                    val error = conn.errorStream
                    val reader = BufferedReader(InputStreamReader(error))
                    try {
                        val response = JsonParser.parseReader(reader)
                        // A 4xx body is parsed as an array of error details. If parsing or the
                        // cast fails, the raw text becomes the message instead.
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
                    // Any status outside 2xx and 4xx, such as a 5xx, uses the server's reason
                    // phrase as the error.
                    result = GlpiApiError.fromMessage(conn.responseMessage)
                }
            }

            conn.disconnect()
        } catch (e: Exception) {
            // Connection, timeout, read and parse failures all land here and become a message
            // built from the exception, ERROR_CODE and the class name.
            result = GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, javaClass.simpleName))
            if (AppState.notificationsEnabled()) FirebaseCrashlytics.getInstance().recordException(e)
        }

        return result
    }

    public override fun onPostExecute(result: GlpiApiError?) {
        // The match with "ok" ignores case here. On success the callback gets a fresh GlpiApiError
        // rather than the "ok" result.
        if (result!!.toString().equals("ok", true)) {
            interfaz.onResult(code, true, GlpiApiError(), null)
            if ("release".equals("debug", false)) Log.d("GLPI/ASYNC/GETSUPPLIER", "Proceso finalizado correctamente.")
        } else {
            interfaz.onResult(code, false, result, null)
            if ("release".equals("debug", false)) Log.d("GLPI/ASYNC/GETSUPPLIER", "Proceso finalizado con errores.")
        }
    }

    public override fun onCancelled() {
        // Uses "Critical error 042" when no result was set or its text is empty, and otherwise
        // reports whatever result already holds.
        val error = if (!::result.isInitialized || TextUtils.isEmpty(result.toString())) GlpiApiError.fromMessage("Critical error $ERROR_CODE") else result
        if ("release".equals("debug", true)) Log.wtf("GLPI/ASYNC/GETSUPPLIER", error.toString())
        interfaz.onResult(code, false, error, null)
    }

    companion object {
        /**
         * Tags this task's error messages, both in doInBackground failures and in the cancellation
         * fallback.
         */
        const val ERROR_CODE = "042"
    }
}
