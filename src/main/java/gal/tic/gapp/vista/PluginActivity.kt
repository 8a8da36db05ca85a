/*
 * Shows a list of plugins for the configuration and user passed in as the parcelable extras
 * "CONFIG" and "USER", with an up arrow that goes back.
 */
package gal.tic.gapp.vista

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.PluginAdapter

import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.selfservice.R

class PluginActivity : AppCompatActivity() {

    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }
    private val config: ConfigGapp? by lazy { intent.getParcelableExtra<ConfigGapp>("CONFIG") }
    private val user: GlpiUser? by lazy { intent.getParcelableExtra<GlpiUser>("USER") }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_plugin)

        supportActionBar?.apply {
            setTitle(getString(R.string.plugins))
            setDisplayHomeAsUpEnabled(true)
        }
        // If either extra is missing, no adapter or layout manager is set and the list stays
        // empty.
        if(config != null && user != null)  {
            recyclerView.adapter = PluginAdapter(config!!, user!!)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.setHasFixedSize(true)
        }


    }

    // The Up arrow leaves the screen as the back key does.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
