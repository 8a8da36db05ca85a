/*
 * Makes a GET request to the base URL and saves the first Set-Cookie name in the "perfil"
 * preferences, keyed by that URL, so DownloadTask can build a Cookie header from it.
 */
package app.cyravia.tasks

import android.content.Context
import android.os.AsyncTask
import gal.tic.gapp.elementos.ConfigGapp
import java.net.HttpURLConnection
import java.net.URL

class FetchCookieTask(
    val context: Context,
    val configGapp: ConfigGapp
) : AsyncTask<Void, Void, Void>() {

    public override fun doInBackground(vararg params: Void): Void? {
        val conn = URL(configGapp.baseUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = configGapp.timeoutMillis
        conn.readTimeout = configGapp.timeoutMillis

        // Stores the session cookie name under the base URL; failures are ignored
        runCatching {
            conn.connect()
            // For a header "SID=abc; path=/" this yields "SID", which is saved as "SID=".
            var sessionKey = conn.headerFields["Set-Cookie"]?.get(0)?.substringBefore("=")
            context.getSharedPreferences("perfil", Context.MODE_PRIVATE).edit().putString(configGapp.baseUrl, "$sessionKey=").apply()
            conn.disconnect()
        }
        
        return null
    }

}
