/*
 * Runs a back-camera screen that shows a live preview, takes one still photo, saves it as a JPEG
 * in the app cache and hands its file Uri back to the calling activity. onCreate checks the camera
 * permission, and then startCamera (at once or after the permission result) binds the preview and
 * an ImageCapture use case. The photo button calls takePhoto, whose PhotoSaveCallback decodes,
 * downsamples, rotates and re-encodes the image, writes the file, sets savedUri and posts
 * showPreview. From the preview, retry returns to the camera through deletePreview, and OK
 * finishes with savedUri.
 */
package gal.tic.gapp.vista

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.floatingactionbutton.FloatingActionButton

import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.selfservice.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoActivity() : BaseActivity() {

    private lateinit var outputDirectory: File
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Stays null until the camera provider listener in startCamera builds it, so a photo tap
     * before then does nothing.
     */
    private var imageCapture: ImageCapture? = null

    /* View().lazy{} hace que las variables se incicialicen al ser llamadas pueden ser llamadas como this.photoButton1: FloatingActionButton
    *  En lugar de hacer if(photoButton1 == null) photoButton1 = foindViewById(R.id.button1)*/
    //botón flotante para tomar la foto
    private val photoButton1: FloatingActionButton by lazy { findViewById(R.id.photo_button) }

    //PreviewView
    private val photoPreview: PreviewView by lazy {
        findViewById(R.id.preview_photo)
    }

    private val previewImage: ImageView by lazy { findViewById(R.id.preview_image) }
    private val previewImageLayout: FrameLayout by lazy { findViewById(R.id.preview_image_layout) }
    private val photoControls: ConstraintLayout by lazy { findViewById(R.id.photo_controls) }
    private val controlsButton1: Button by lazy { findViewById(R.id.photo_controls_retry) }
    private val controlsButton2: Button by lazy { findViewById(R.id.photo_controls_ok) }

    //Uri para llevar la foto a la apitividad anterior
    private var savedUri: Uri? = null

    /**
     * externalCacheDir is null when shared storage is unavailable, and the internal cacheDir is
     * used then.
     */
    private fun getOutputDirectory(): File {
        return externalCacheDir ?: cacheDir
    }

    private fun setupClickListeners() {

        photoButton1.setOnClickListener {
            takePhoto()
        }

        controlsButton1.setOnClickListener {
            deletePreview()
        }

        controlsButton2.setOnClickListener {
            //se devuelve la uri de la foto a la actividad anterior
            val intent = Intent()
            // savedUri is set by PhotoSaveCallback before showPreview makes these controls
            // visible, and the caller reads it under the "uri" key.
            intent.putExtra("uri", savedUri)
            setResult(RESULT_OK, intent)
            finish()
        }

    }

    /**
     * getInstance returns a future, and its listener runs on the main executor, so binding and the
     * toast happen on the UI thread.
     */
    private fun startCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(Runnable {
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()


            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(photoPreview.surfaceProvider)
            }

            imageCapture = ImageCapture.Builder().build()



            val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA


            try {
                // This clears earlier bindings, so binding again on a later call does not fail on
                // use cases that are already bound.
                cameraProvider.unbindAll()

                //llamada para unir a la vida del activity y así reciclar recursos al destruirlo
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)

                // Only the presence of the key counts, so any value, even false, forces landscape.
                val horizontal = intent.hasExtra("horizontal")
                if (horizontal)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
            } catch (exc: Exception) {
                // On failure no use case is bound, the preview stays blank and no orientation is
                // requested.
                Toast.makeText(this, "Binding failed!", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))

    }
    private fun rotationDegrees(rotation: Int): Float {
        // The reported rotation (0, 90, 180 or 270) is applied as it is.
        return rotation.toFloat()
    }

    private fun takePhoto() {
        //get the stable reference to modify
        val imageCapture = imageCapture ?: return

        // The timestamp pattern goes down to milliseconds, so two captures get the same name and
        // overwrite each other only if they fall in the same millisecond.
        val photoFile = File(
            outputDirectory,
            SimpleDateFormat(PHOTO_NAME_FORMAT, Locale.US)
                .format(System.currentTimeMillis()) + ".jpg"
        )
        // An in-memory capture callback is used instead of letting CameraX write the file, so that
        // the callback can resize, rotate and set the quality itself. Running it on the main
        // executor puts that decoding on the UI thread.
        val callback = PhotoSaveCallback(photoFile)
        imageCapture.takePicture(ContextCompat.getMainExecutor(this), callback)
    }

    /**
     * The saved file stays on disk, and this only swaps the views back. lifecycleScope cancels the
     * pending switch if the activity is destroyed within the 300 ms.
     */
    private fun deletePreview() {
        val scope = lifecycleScope
        scope.launch(Dispatchers.IO) {
            //se espera 300 ms y se vuelve a mostrar la cámara en lugar de la foto
            delay(300)
            withContext(Dispatchers.Main) {
                previewImageLayout.visibility = View.INVISIBLE
                photoPreview.visibility = View.VISIBLE
                photoButton1.show()
                // Clearing the image lets the view drop the decoded photo while the camera is
                // shown.
                previewImage.setImageURI(null)
                photoControls.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * This is the exact reverse of deletePreview and is reached through UpdatePreviewTask on the
     * UI thread.
     */
    private fun showPreview(uri: Uri) {
        previewImageLayout.visibility = View.VISIBLE
        photoPreview.visibility = View.INVISIBLE
        photoButton1.hide()
        previewImage.setImageURI(uri)
        photoControls.visibility = View.VISIBLE
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photo)

        window.statusBarColor = getColor(R.color.black)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)


        // Without permission, startCamera is deferred to onRequestPermissionsResult.
        if (hasPermissions()) {
            //start the camera
            startCamera()
        }else {
            //Request Permissions
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE)
        }

        // These run whatever the permission state, so outputDirectory is set before any click can
        // reach takePhoto.
        setupClickListeners()
        outputDirectory = getOutputDirectory()
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    override fun onDestroy() {
        super.onDestroy()
        //Shutdown the thread
        cameraExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // grantResults is ignored and the permission is checked again. A denial finishes without
        // setResult, so the caller receives RESULT_CANCELED.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (hasPermissions()) startCamera()
            else {
                Toast.makeText(this, "Permiso denegado", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }



    //comprobación de Permisos
    private fun hasPermissions(): Boolean = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The callback writes to the given file and then publishes the Uri through the outer
     * activity's savedUri.
     */
    inner class PhotoSaveCallback(private val file: File) : ImageCapture.OnImageCapturedCallback() {

        override fun onCaptureSuccess(image: ImageProxy) {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            // totalMem is in bytes, and dividing by 1048576 gives MiB. A device with 3 GiB gives
            // about 3072, which is not low, while anything under 1000 MiB sets lowMémory.
            val lowMémory = memInfo.totalMem / 1048576L < 1000
            val huge: Boolean
            // With ImageCapture's default JPEG output, the first plane holds the encoded file
            // bytes, which are copied whole into bytande.
            val byteBuffer = image.planes[0].buffer
            val bytande = ByteArray(byteBuffer.capacity())
            byteBuffer.get(bytande)
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            val opts = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bytande, 0, bytande.size, opts)
            // For example, a 4608x3456 photo is huge because its width is over 4096, so it is
            // decoded at half size as 2304x1728.
            huge = opts.outHeight > 4096 || opts.outWidth > 4096
            //inSampleSize = 2 reduce a la mitad el ancho y el alto
            val options = if (lowMémory || huge){
                BitmapFactory.Options().apply {
                    inSampleSize = 2
                }
            }else null
            // A null options value decodes at full resolution.
            val photoBitmap= BitmapFactory.decodeByteArray(bytande, 0, bytande.size, options)
            val matrix = Matrix().apply {
                // Rotating by the reported rotation stores the pixels upright, because the
                // re-encoded JPEG does not keep the source orientation.
                postRotate(rotationDegrees(image.imageInfo.rotationDegrees))
            }
            val report = Bitmap.createBitmap(photoBitmap, 0,0, photoBitmap.width, photoBitmap.height, matrix, true)
            val prefs = getSharedPreferences("perfil", Context.MODE_PRIVATE)
            // The quality comes from the "perfil" preferences and defaults to 80 when
            // "jpg_quality" was never stored.
            val quality = prefs.getInt("jpg_quality", 80)
            val stream = ByteArrayOutputStream()
            report.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            val bytes = stream.toByteArray()
            // use closes the file stream even if the write throws.
            FileOutputStream(file).use {fos ->
                fos.write(bytes)
                fos.flush()
            }
            stream.close()
            photoBitmap.recycle()
            report.recycle()

            savedUri = Uri.fromFile(file)
            savedUri?.run { runOnUiThread(UpdatePreviewTask(this)) }


            // The base implementation closes the ImageProxy, which releases the capture buffer for
            // the next picture.
            super.onCaptureSuccess(image)
        }

        /**
         * This wraps showPreview so that runOnUiThread can run it with the captured Uri.
         */
        inner class UpdatePreviewTask(private val uri: Uri) : Runnable {
            override fun run() {
                showPreview(uri)
            }
        }
    }

    companion object {
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
        /**
         * This must match the check in onRequestPermissionsResult, or the result is ignored.
         */
        private const val PERMISSION_REQUEST_CODE = 10
        private const val PHOTO_NAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
    }
}
