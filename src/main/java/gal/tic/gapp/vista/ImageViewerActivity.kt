package gal.tic.gapp.vista

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import app.gapp.AppUtils
import com.squareup.picasso.Picasso
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.selfservice.R

class ImageViewerActivity : BaseActivity()
{
    /* Gestión automática de ocultación de los controles */

    companion object {
        private val autoHideEnabled = true;
        private const val UI_ANIMATION_DELAY = 300;
        private const val AUTO_HIDE_DELAY_MILLIS = 3000;
    }

    private val fullscreen_content: ImageView by lazy { findViewById(R.id.fullscreen_content) }
    private val fullscreen_content_controls: View by lazy { findViewById(R.id.fullscreen_content_controls) }
    private val fullscreen_content_controls_down: View by lazy { findViewById(R.id.fullscreen_content_controls_down) }
    private val back_button: View by lazy { findViewById(R.id.back_button) }
    private val download_button: View by lazy { findViewById(R.id.download_button) }

    // Handler() binds to the looper of the thread building the activity, so every runnable below
    // runs on that same thread.
    private val hideHandler = Handler();
    // Runs UI_ANIMATION_DELAY (300 ms) after hide() removes the action bar and controls, so the
    // system bars drop only afterwards. With IMMERSIVE_STICKY, a swipe shows the bars for a while
    // without clearing these flags.
    private val hidePart2Runnable = Runnable {
        fullscreen_content.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    };
    private var controlsVisible: Boolean = false;

    private fun show()
    {
        /* Mostrar los controles */
        fullscreen_content.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        controlsVisible = true;

        /* Delay para mostrar la barra de título y los controles */
        hideHandler.removeCallbacks(hidePart2Runnable);
        hideHandler.postDelayed(showPart2Runnable, UI_ANIMATION_DELAY.toLong());
    }

    private val showPart2Runnable = Runnable {
        /* Delayed display of UI elements */
        supportActionBar?.show()
        fullscreen_content_controls.visibility = View.VISIBLE;
        fullscreen_content_controls_down.visibility = View.VISIBLE;
    }

    private fun hide()
    {
        /* Ocultar la barra de título si hubiese y todos los controles */
        supportActionBar?.hide();
        fullscreen_content_controls.visibility = View.GONE;
        fullscreen_content_controls_down.visibility = View.GONE;
        controlsVisible = false;

        /* Delay para bajar los flags y ocultar la UI */
        hideHandler.removeCallbacks(showPart2Runnable);  /* Para que no interfieran */
        hideHandler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY.toLong());
    }

    private fun toggle()
    {
        /* Conmutar con un único gesto la visibilidad de los controles */
        if (controlsVisible) hide() else show();
    }

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        /* Toolbar personalizada */
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        window.statusBarColor = this.getColor(R.color.black);
        window.navigationBarColor = this.getColor(R.color.black);

        back_button.setOnClickListener {
            onBackPressed();
        }

        /* Ocultar el botón de descarga si no se ha pasado el fichero */
        if (intent.hasExtra("FILE")) {
            download_button.setOnClickListener {
                AppUtils.startDownload(this, intent.getStringExtra("FILE"), intent.getStringExtra("URL"),
                    intent.getParcelableExtra("USER") as GlpiUser?, intent.getParcelableExtra("CONFIG") as ConfigGapp?);
            }
        } else {
            download_button.visibility = View.INVISIBLE;
        }

        // Matches the visible state at startup, so the first tap after the startup hide calls
        // show().
        controlsVisible = true;

        /* Click para mostrar o esconder los botones */
        fullscreen_content.setOnClickListener { toggle() };

        /* Cargar la imagen en el PhotoView */
        Picasso.get().load(intent.getStringExtra("URL")).into(fullscreen_content);
    }

    public override fun onPostCreate(savedInstanceState: Bundle?)
    {
        super.onPostCreate(savedInstanceState);

        /* Disparar el post retardado para que arranque ya escondida (como una aplicación inmersiva) */
        delayedHide(100);
    }

    private val delayedHideRunnable = Runnable {
        hide();
    }
    // Removing the callback first keeps at most one hide queued. Repeated calls push the deadline
    // back instead of stacking hides.
    private fun delayedHide(delayMillis: Int)
    {
        hideHandler.removeCallbacks(delayedHideRunnable)
        hideHandler.postDelayed(delayedHideRunnable, delayMillis.toLong())
    }

    @SuppressLint("ClickableViewAccessibility")
    private val delayHideTouchListener = View.OnTouchListener { _, _ ->
        /* Al tocar se reprograma la ocultación de la UI */
        if (autoHideEnabled) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
        }
        // Returns false so the touch is not consumed and the view still gets its own handling.
        false
    }
}
