/*
 * Fetches the tickets linked to ticket `id` from the REST API at `configGapp.apiUrl` in two
 * passes, collecting them into one shared `resultArray`. The first pass matches `id` against
 * `tickets_id_1`. Its `onPostExecute` then starts a second task with iteration 2 and the same
 * list, which matches `tickets_id_2` and appends to that list. Only the second pass reports
 * success to `interfaz`, so the listener gets one combined list. A failure in either pass reports
 * right away with a null payload.
 */
package app.cyravia.tasks

import android.os.AsyncTask
import app.callback.ApiCallback
import app.data.model.TicketLink
import app.gapp.AppState
import com.google.gson.JsonParser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Tarea de obtención de los tickets enlazados a un ticket.
 *
 * @param interfaz     listener de resultados de la tarea.
 * @param code         código del pedido.
 * @param iteration    iteración.
 */
class TicketLinkTask @JvmOverloads constructor(
    val id: Int,
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp,
    private val iteration: Int = 1,
    private val resultArray: ArrayList<TicketLink> = ArrayList()
) : AsyncTask<Void?, Void?, GlpiApiError?>() {

    /**
     * Set by every branch of `doInBackground` and returned from it; a message of exactly "ok" is
     * what `onPostExecute` treats as success.
     */
    var result: GlpiApiError = GlpiApiError()

    /**
     * {@inheritDoc}
     */
    override fun onPreExecute() {
        // @todo : lanzar un elemento de progreso en el dialogo
    }

    /**
     * {@inheritDoc}
     */
    override fun doInBackground(vararg params: Void?): GlpiApiError {
        try {

            // `iteration` picks the matched field: for id 42, pass 1 requests
            // `searchText[tickets_id_1]=42` and pass 2 requests `searchText[tickets_id_2]=42`.
            val url = URL(
                    configGapp.apiUrl + "/Ticket_Ticket?searchText[tickets_id_${iteration}]=$id&expand_dropdowns=true"
            )

            // abrir conexion
            val httpCon = url.openConnection() as HttpURLConnection
            httpCon.requestMethod = "GET"
            httpCon.addRequestProperty("Content-Type", "application/json")
            httpCon.addRequestProperty("Session-Token", userGapp.sessionToken)
            if ("SelfService".equals("full", true)) {
                httpCon.addRequestProperty("App-Token", "")
            }
            // establecer el timeout
            httpCon.connectTimeout = configGapp.timeoutMillis
            // Same value as the connect timeout, so connecting and reading can each wait that many
            // milliseconds.
            httpCon.readTimeout = configGapp.timeoutMillis

            // abrir el canal
            httpCon.connect()

            //- por claridad verifico el subcódigo
            if (AppState.notificationsEnabled) {
                // Unlike the logs below, this one only needs notifications enabled, not an active
                // session.
                FirebaseCrashlytics.getInstance()
                        .log("${this::class.simpleName}(${httpCon.responseCode}) " + httpCon.responseMessage)
            }

            //obtengo el código 200
            when (httpCon.responseCode) {
                // Success
                in 200..299 -> {
                    //- Leo la respuesta con Gson
                    val jsonRoot = JsonParser.parseReader(httpCon.inputStream.bufferedReader())
                    // `asJsonArray` throws if the body is not a JSON array; the outer catch turns
                    // that into an error result.
                    val jsonArray = jsonRoot.asJsonArray
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance()
                                .log(jsonArray.toString())
                    }

                    //- Por cada uno de los Ticket extraigo sus datos
                    for (element in jsonArray) {
                        // Each element must be a JSON object. Entries are appended to the list
                        // shared across both passes, so pass 2 adds to what pass 1 found.
                        val ticketLink = element.asJsonObject
                        resultArray
                                .add(TicketLink.parse(ticketLink))
                    }

                    result = GlpiApiError.fromMessage("ok")
                }
                // Client Error
                in 400..499 -> {
                    // For 4xx responses the body comes from `errorStream`. It is first parsed as a
                    // JSON array of API errors; if that fails, whatever `readLines` returns
                    // becomes the message.
                    val reader = BufferedReader(InputStreamReader(httpCon.errorStream))
                    result = try {
                        val jsonRoot = JsonParser.parseReader(reader)
                        val jsonArray = jsonRoot.asJsonArray
                        GlpiApiError.fromJsonArray(jsonArray)
                    } catch (ex: Exception) {
                        val sb = StringBuilder()
                        for (response in reader.readLines()) {
                            sb.append(response)
                        }
                        GlpiApiError.fromMessage(sb.toString())
                    } finally {
                        // Closes the reader on both the parsed and the fallback path.
                        reader.close()
                    }
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance()
                                .log(result.toString())
                    }
                }
                // Server Error
                in 500..599 -> {
                    // Every 5xx code, such as 503, gets this same fixed message.
                    result = GlpiApiError.fromMessage("Server 500 Error!")
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance()
                                .log(result.toString())
                    }
                }
                else -> {
                    // Codes outside 200..599 use the server's response message as the error text.
                    result = GlpiApiError.fromMessage(httpCon.responseMessage)
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance()
                                .log(result.toString())
                    }
                }
            }
            // desconectar
            httpCon.disconnect()

        } catch (ex: Exception) {
            // Any exception, such as a connect failure, a timeout or a JSON shape error, becomes
            // an error result with its message. If the message is null, it falls back to "Critical
            // Error -> " plus `errorCode`.
            result = ex.message?.let { GlpiApiError.fromMessage(it) } ?: GlpiApiError.fromMessage(
                    "Critical Error -> $errorCode"
            )
        }
        return result
    }

    /**
     * {@inheritDoc}
     */
    override fun onPostExecute(result: GlpiApiError?) {
        // @todo : quitar un elemento de progreso en el dialogo
        if (result != null) {
            // Success is recognised only by the literal "ok" that the 2xx branch sets.
            if (result.errorMessage != "ok") {
                interfaz.onResult(
                        code,
                        false,
                        result,
                        null
                )
            } else {
                // The first pass does not call the listener; it chains the second pass, passing
                // along the accumulated list.
                if (iteration == 1) {
                    val task = TicketLinkTask(
                            id,
                            interfaz,
                            code,
                            userGapp,
                            configGapp,
                            2,
                            resultArray
                    )
                    // Started from `onPostExecute` on the thread pool executor, so the second
                    // request runs in the background like the first.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    // Reached only after pass 2. The message carries the ticket id as text, and
                    // the payload is the combined list.
                    interfaz.onResult(
                            code,
                            true,
                            GlpiApiError.fromMessage("$id"),
                            resultArray
                    )
                }
            }
        } else {
            // A null result is reported as a failure with the fallback message and no payload.
            interfaz.onResult(
                    code,
                    false,
                    GlpiApiError.fromMessage("Critical Error -> $errorCode"),
                    null
            )
        }
    }

    /**
     * @{inheritDoc}
     */
    override fun onCancelled() {
        // @todo : quitar un elemento de progreso en el dialog

        interfaz.onResult(
                code,
                false,
            GlpiApiError.fromMessage("Critical Error -> $errorCode"),
                null
        )
    }

    /**
     * `errorCode` is appended to the fallback error messages of this task.
     */
    companion object {
        /**
         * Código de error para el formateo de trazas de error.
         */
        const val errorCode = "070"
    }
}
