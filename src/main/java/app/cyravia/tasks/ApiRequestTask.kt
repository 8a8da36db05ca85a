/*
 * Runs one authenticated GET on a background thread, turns the outcome into a GlpiApiError and
 * reports it through ApiCallback together with the caller's code. doInBackground builds the
 * request from url, the user's session token and the config timeout, then maps each response class
 * to a result. onPostExecute treats an errorMessage of "ok" as success and anything else as
 * failure, and onCancelled reports failure, reusing result when it was already set.
 */
package app.cyravia.tasks

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.gapp.AppState
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import app.config.AppConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class ApiRequestTask(
	val url: String,
	val interfaz: ApiCallback,
	val code: Int,
	val userGapp: GlpiUser,
	val configGapp: ConfigGapp
) : AsyncTask<Void?, Void?, GlpiApiError>() {

	companion object {
		const val ERROR_CODE = "058"
	}

	/**
	 * Every branch of doInBackground assigns this value, and onCancelled checks isInitialized
	 * before reading it.
	 */
	lateinit var result: GlpiApiError

	override fun doInBackground(vararg params: Void?): GlpiApiError {
		try {
			// The "?" is appended unconditionally, so url is expected to carry no query string of
			// its own.
			val connection = URL("$url?expand_dropdowns=true").openConnection() as HttpURLConnection
			connection.requestMethod = "GET"
			connection.addRequestProperty("Content-Type", "application/json")
			connection.addRequestProperty("Session-Token", userGapp.sessionToken)

			// App-Token solo para la version "full"
			if (AppConfig.BUILD_TYPE.equals("full", true)) {
				connection.addRequestProperty("App-Token", "")
			}

			// The same timeoutMillis value bounds both connecting and reading.
			connection.connectTimeout = configGapp.timeoutMillis
			connection.readTimeout = configGapp.timeoutMillis
			connection.connect()

			if (AppState.notificationsEnabled) FirebaseCrashlytics.getInstance().log("${this::class.simpleName}(${connection.responseCode}) ${connection.responseMessage}")

			val responseCode = connection.responseCode
			// A 2xx body must parse as a JSON object, and its "links" member is dropped before the
			// text is wrapped with the "ok" marker that onPostExecute checks.
			if (responseCode in 200..299) {
				val jsonObject = JsonParser.parseReader(connection.inputStream.bufferedReader()).asJsonObject
				if (AppState.sessionActive && AppState.notificationsEnabled) FirebaseCrashlytics.getInstance().log(jsonObject.toString())
				jsonObject.remove("links")
				result = GlpiApiError(jsonObject.toString(), "ok")
			} else if (responseCode in 400..499) {
				// A 4xx body is read from errorStream and parsed as a JSON array, with a fallback
				// to an error built from the text lines when parsing throws.
				result = BufferedReader(InputStreamReader(connection.errorStream)).let { reader ->
					try {
						val jsonArray = JsonParser.parseReader(reader).asJsonArray
						GlpiApiError.fromJsonArray(jsonArray)
					} catch (ex: Exception) {
						GlpiApiError.fromMessage(reader.readLines().joinToString(""))
					} finally {
						reader.close()
					}
				}
				if (AppState.sessionActive && AppState.notificationsEnabled) FirebaseCrashlytics.getInstance().log(result.toString())
			} else if (responseCode in 500..599) {
				// For 5xx the body is not read, and a fixed message is used instead.
				result = GlpiApiError.fromMessage("Server 500 Error!")
				if (AppState.sessionActive && AppState.notificationsEnabled) FirebaseCrashlytics.getInstance().log(result.toString())
			} else {
				// Any other status, such as a 3xx, is reported with the HTTP status message.
				result = GlpiApiError.fromMessage(connection.responseMessage)
				if (AppState.sessionActive && AppState.notificationsEnabled) FirebaseCrashlytics.getInstance().log(result.toString())
			}

			connection.disconnect()
		} catch (ex: Exception) {
			// Any exception, including a timeout or a 2xx body that is not a JSON object, becomes
			// an error carrying its message, or a fixed text with ERROR_CODE when the message is
			// null.
			result =
				ex.message?.let { errorMessage ->
					GlpiApiError.fromMessage(errorMessage)
				} ?: GlpiApiError.fromMessage("Critical Error -> $ERROR_CODE")
		}
		return result
	}

	override fun onPreExecute() {
	}

	override fun onPostExecute(result: GlpiApiError) {
		// The match is an exact string comparison, so only the "ok" set for a 2xx response counts
		// as success.
		when (result.errorMessage) {
			"ok" -> interfaz.onResult(
				code,
				true,
				result,
				null
			)
			else -> interfaz.onResult(
				code,
				false,
				result,
				null
			)
		}
	}

	override fun onCancelled() {
		val error =
			if (::result.isInitialized && !TextUtils.isEmpty(result.toString())) result
			else GlpiApiError.fromMessage("Critical error $ERROR_CODE")
		// Unlike the "full" check above, this comparison is case-sensitive.
		if (AppConfig.BUILD_TYPE.equals("debug", false)) {
			Log.wtf("GLPI/ASYNC/ITEM_DETAILS", error.toString())
		}
		interfaz.onResult(
			code,
			false,
			error,
			null
		)
	}
}
