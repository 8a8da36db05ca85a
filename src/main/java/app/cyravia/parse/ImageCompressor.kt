package app.cyravia.parse

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import gal.tic.gapp.elementos.GappFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageCompressor {
    companion object {

        private fun outputPath(context: Context, file: GappFile): String {
            // only the last path segment of the display name is used
            return "${context.cacheDir}/${File("${file.displayName}").name}"
        }

        /**
         * Picks a power-of-two divisor that keeps both halved sides above the request. For
         * example, 4000x3000 against 800x800 halves to 2000x1500. Dividing by 2 gives 1500/2=750,
         * which is not above 800, so the result is 2 and the image decodes at 2000x1500.
         */
        private fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1
            // Compute the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2

                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        @JvmStatic
        fun compressImage(context: Context, file: GappFile, maxImageSize: Int, compress: Boolean): String {
            // read orientation and rotation from the image's EXIF data
            var orientation = ExifInterface.ORIENTATION_NORMAL
            // If EXIF cannot be read, orientation stays normal and degrees stays 0, so the later
            // rotation is an identity.
            var degrees = 0.0f
            try {
                val exif = ExifInterface(file.uriFinal!!.path!!)
                orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                degrees = exif.rotationDegrees.toFloat()
            } catch (e: Exception) {
            }

            val matrix = Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_UNDEFINED -> {}
                    else -> preRotate(degrees)
                }
            }
            val options = BitmapFactory.Options()

            // The first pass fills only the dimensions, without allocating pixels. Those sizes
            // drive the sample size.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.uriFinal!!.path, options)

            options.inSampleSize = calculateSampleSize(options, 800, 800)
            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888

            try {
                val bitmap = BitmapFactory.decodeFile(file.uriFinal!!.path, options) ?: return ""
                var quality = 100

                if (compress) {
                    var fileSize : Int
                    // Re-encodes in memory, lowering quality by 5 each pass until the JPEG is
                    // under maxImageSize bytes or quality reaches 0. The quality written below is 5
                    // lower than the last attempt.
                    do {
                        val stream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                        val byteArray = stream.toByteArray()
                        fileSize = byteArray.size
                        quality -= 5
                    } while (fileSize >= maxImageSize && quality > 0)
                }

                try {
                    val out: FileOutputStream
                    // UNDEFINED orientation writes the decoded bitmap unrotated. Every other value
                    // goes through the rotation matrix.
                    if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                        out = FileOutputStream(outputPath(context, file))
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        bitmap.recycle()
                    } else {
                        // After the full decode, outWidth and outHeight hold the sampled size, so
                        // this covers the whole decoded bitmap.
                        val scaledBitmap = Bitmap.createBitmap(
                            bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true
                        )
                        out = FileOutputStream(outputPath(context, file))
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        scaledBitmap.recycle()
                    }
                    out.flush()
                    out.close()
                } catch (e: java.lang.Exception) {
                    Log.e("GAPP", "Error compressing image")
                }
                // The path is returned even when writing failed. Only an undecodable file or an
                // OutOfMemoryError yields an empty string.
                return (outputPath(context, file))

            } catch (error: OutOfMemoryError) {
                return ""
            }
        }
    }
}
