/*
 * Hands a file download to the system DownloadManager from a background thread, and shows a toast
 * when that particular download finishes. doInBackground builds the request with a title, a public
 * Downloads destination and a MIME type, then adds headers chosen by which configured address the
 * URL contains. After enqueueing, it registers a receiver that matches completion broadcasts
 * against the returned download id. For web-host downloads, the cookie comes from the "perfil"
 * preferences that FetchCookieTask writes.
 */
package app.cyravia.tasks

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser

class DownloadTask(
    val context: Context,
    val name: String,
    val url: String,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) : AsyncTask<Void?, Void?, Void?>() {

    private fun resolveMimeType(fileName: String): String {
        return MimeTypeMap.getFileExtensionFromUrl(fileName)?.let { ext ->
            runCatching {
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(ext)
                    ?.lowercase() ?: "*/*"
            }.getOrNull() ?: "*/*"
        } ?: "*/*"
    }

    public override fun doInBackground(vararg params: Void?): Void? {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(name)
            setDescription("Downloading...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            setMimeType(resolveMimeType(name))
        }

        when {
            // The API check runs first, so a URL containing both addresses gets the API headers. A
            // URL matching neither gets no extra headers.
            url.contains(configGapp.apiUrl) -> {
                request.addRequestHeader("Content-Type", "application/json")
                request.addRequestHeader("Session-Token", userGapp.sessionToken)
                request.addRequestHeader("Accept", "application/octet-stream")
                if ("SelfService".equals("full", true)) {
                    request.addRequestHeader("App-Token", "")
                }
            }
            url.contains(configGapp.hostAndPath) -> {
                request.addRequestHeader("Accept", "*/*")
                request.addRequestHeader("Host", configGapp.host)
                request.addRequestHeader("Accept-Encoding", "gzip, deflate")
                // Joins the stored cookie prefix with the session token. For example, a stored
                // "SID=" and a token "t1" send "SID=t1". With nothing stored, only the token is
                // sent.
                request.addRequestHeader("Cookie", context.getSharedPreferences("perfil", Context.MODE_PRIVATE).getString(configGapp.baseUrl, "") + userGapp.sessionToken)
            }
        }

        Log.e("GLPI/DOWNLOAD", url)

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)

        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A missing extra reads as 0 and a null intent gives null, so neither matches the
                // id returned by enqueue.
                val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent?.action, ignoreCase = true) &&
                    completedId == downloadId
                ) {
                    Toast.makeText(ctx, "$name downloaded", Toast.LENGTH_LONG).show()
                }
            }
        }

        context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        return null
    }
}
