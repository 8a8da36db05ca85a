package app.cyravia.tasks

import android.os.AsyncTask
import app.callback.ApiCallback
import app.gapp.AppState
import app.cyravia.parse.TicketUpdateParser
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
 * Tarea de obtención de los datos de un ticket.
 *
 * @param interfaz     listener de resultados da tarefa.
 * @param code         código do pedido.
 */
class TicketFetchTask(
    val id: Int,
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp,
) : AsyncTask<Void?, Void?, GlpiApiError?>() {


    /**
     * An errorMessage of "ok" is the success marker that onPostExecute checks. Any other message
     * is reported as a failure.
     */
    var result: GlpiApiError = GlpiApiError()
    /**
     * Stays -1 unless the 2xx branch runs the ticket update. On success this id is passed to
     * the listener as the payload.
     */
    var entityId: Int = -1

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

            // With id 42 this requests apiUrl +
            // "/Ticket/42?expand_dropdowns=true&with_documents=true".
            val url = URL(
                configGapp.apiUrl + "/Ticket/" + id + "?expand_dropdowns=true&with_documents=true"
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
            // The read timeout reuses timeoutMillis from the connect timeout, so each phase can
            // wait that many milliseconds.
            httpCon.readTimeout = configGapp.timeoutMillis

            // abrir el canal
            httpCon.connect()

            //- por claridad verifico el sub codigo
            if (AppState.notificationsEnabled) {
                FirebaseCrashlytics.getInstance().log("${this::class.simpleName}(${httpCon.responseCode}) " + httpCon.responseMessage)
            }

            //obtengo el codigo 200
            when (httpCon.responseCode) {
                // Success
                in 200..299 -> {

                    //- Leo la respuesta con Gson
                    val jsonRoot = JsonParser.parseReader(httpCon.inputStream.bufferedReader())
                    // The 2xx body must be a JSON object. Any other shape throws and becomes an
                    // error in the outer catch.
                    val resultado = jsonRoot.asJsonObject
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance().log(resultado.toString())
                    }

                    // realizar el update de la clase
                    entityId = TicketUpdateParser.updateTicket(
                        resultado, id, userGapp, configGapp
                    )
                    result = GlpiApiError.fromMessage("ok")
                }
                // Client Error
                in 400..499 -> {
                    // 4xx bodies come from errorStream. A JSON array is turned into a structured
                    // error; otherwise the remaining text becomes the message.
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
                        reader.close()
                    }
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance().log(result.toString())
                    }
                }
                // Server Error
                in 500..599 -> {
                    result = GlpiApiError.fromMessage("Server 500 Error!")
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance().log(result.toString())
                    }
                }
                else -> {
                    result = GlpiApiError.fromMessage(httpCon.responseMessage)
                    if (AppState.sessionActive && AppState.notificationsEnabled) {
                        FirebaseCrashlytics.getInstance().log(result.toString())
                    }
                }
            }
            // desconectar
            httpCon.disconnect()

        } catch (ex: Exception) {
            // Timeouts, connection failures and parse failures all end here. An exception with no
            // message falls back to the errorCode text, e.g. "Critical Error -> 015".
            result = ex.message?.let { GlpiApiError.fromMessage(it) } ?: GlpiApiError.fromMessage("Critical Error -> $errorCode")

        }
        // Every path through the try or the catch assigns result before it is returned.
        return result
    }

    /**
     * {@inheritDoc}
     */
    override fun onPostExecute(result: GlpiApiError?) {
        // @todo : quitar un elemento de progreso en el dialogo
        if (result != null) {
            if (result.errorMessage != "ok") {
                interfaz.onResult(code, false, result, id)
            } else {
                // On success the message carries the ticket id, and the payload is entityId
                // rather than the ticket itself.
                interfaz.onResult(code, true, GlpiApiError.fromMessage("$id"), entityId)
            }
        } else {
            // A null result is reported as a failure with the errorCode fallback and no payload.
            interfaz.onResult(code, false, GlpiApiError.fromMessage("Critical Error -> $errorCode"), null)
        }
    }

    /**
     * @{inheritDoc}
     */
    override fun onCancelled() {
        // @todo : remover el elemento de progreso en el dialog
        interfaz.onResult(code, false, GlpiApiError.fromMessage("Critical Error -> $errorCode"), null)

    }

    companion object {
        /**
         * Código de error para el logueo de trazas
         */
        const val errorCode = "015"
    }
}
