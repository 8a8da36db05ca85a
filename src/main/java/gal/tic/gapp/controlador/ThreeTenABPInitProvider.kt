/*
 * Initializes ThreeTenABP date-time data from a ContentProvider's onCreate. When the provider is
 * registered, Android creates it at process start, before Application.onCreate, so time-zone
 * lookups work from the first Activity on.
 */
package gal.tic.gapp.controlador

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.jakewharton.threetenabp.AndroidThreeTen

class ThreeTenABPInitProvider : ContentProvider() {
    /**
     * The framework sets context before onCreate, so it is available for init here.
     */
    override fun onCreate(): Boolean {
        AndroidThreeTen.init(context)
        // Returning true reports that the provider loaded.
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? =
        TODO("not implemented")

    override fun getType(uri: Uri): String? =
        TODO("not implemented")

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        TODO("not implemented")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        TODO("not implemented")

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int =
        TODO("not implemented")
}
