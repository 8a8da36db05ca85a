/*
 * Holds one file chosen for upload: its source URI, an optional final URI, size, MIME type, upload
 * state and failure reason. Equality and hash use only the source URI, so two entries with the
 * same URI count as one.
 */
package gal.tic.gapp.elementos

import android.net.Uri
import app.callback.RuntimeMarker
import app.gapp.common.util.formatFileSize

/**
 * Representa un fichero a cargar.
 */
@RuntimeMarker
data class GappFile @JvmOverloads constructor(
    private val fileName: String,
    val uri: Uri,
    var uriFinal: Uri? = null,
    var fileSize: Long? = null,
    var mime: String? = null,
    var uploadState: Int = 0,
    var failureReason: String? = null,
    private var newName: String? = null,
    val extension: String = fileName.substringAfterLast("."),
) {

    val displayName get() = newName ?: fileName

    val sourceUri get() = uri

    val sizeBytes get() = fileSize

    val fileExtension get() = extension

    /**
     * This changes only the shown name; the extension keeps the part cut from the original name at
     * construction.
     */
    fun rename(name: String) {
        newName = name
    }

    fun formatSize() = try {
        fileSize?.formatFileSize(true)
    } catch (_: Throwable) {
        null
    }

    override fun equals(other: Any?) = if (other is GappFile) other.uri == this.uri else false

    override fun hashCode() = uri.hashCode()

    override fun toString() = displayName
}
