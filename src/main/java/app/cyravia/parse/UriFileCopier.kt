/*
 * Copies the content behind a URI into the app's cache directory and describes the copy as a
 * GappFile with the reported name, a FileProvider URI, a file URI and the reported size.
 */
package app.cyravia.parse

import android.app.Activity
import android.net.Uri
import androidx.core.content.FileProvider
import gal.tic.gapp.elementos.GappFile
import gal.tic.gapp.selfservice.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class UriFileCopier {
    companion object {

        @JvmStatic
        fun copyFromUri(activity: Activity, originalUri: Uri): GappFile? {
            val descriptor = activity.contentResolver.openFileDescriptor(originalUri, "r", null) ?: return null
            try {
                val inputStream = FileInputStream(descriptor.fileDescriptor)
                val fileInfo = activity.contentResolver.queryNameAndSize(originalUri)
                if (fileInfo != null) {
                    // only the last path segment of the reported name, so the copy stays in the cache dir
                    val file = File(activity.cacheDir, File(fileInfo.first).name)
                    val outputStream = FileOutputStream(file)
                    inputStream.copyTo(outputStream)

                    // The size is the one the content provider reported, not the number of bytes
                    // copied.
                    return GappFile(
                        fileInfo.first,
                        FileProvider.getUriForFile(activity, activity.getString(R.string.full_app_path_for_provider), file),
                        Uri.fromFile(file),
                        fileInfo.second
                    )
                }
            }catch (_: Throwable){
            }
            // Reached when the query gives no result, or when anything thrown in the try by the
            // query, the copy or FileProvider is swallowed.
            return null
        }
    }
}
