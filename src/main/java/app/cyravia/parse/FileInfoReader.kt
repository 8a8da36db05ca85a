/*
 * Adds a ContentResolver extension that queries a URI once and reads the display name and size
 * columns of the first row.
 */
package app.cyravia.parse

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException

@SuppressLint("Range", "Recycle")
@Throws(IOException::class)
fun ContentResolver.queryNameAndSize(fileUri: Uri): Pair<String, Long>? {
    val cursor: Cursor? = query(fileUri, null, null, null, null)
    return cursor?.use {
        val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
        it.moveToFirst()
        val name = it.getString(nameIndex)
        // The size column is read as text and parsed, so "2048" becomes 2048L, and a non-numeric
        // value throws.
        val size = it.getString(sizeIndex).toLong()
        return Pair(name, size)
    }
}
