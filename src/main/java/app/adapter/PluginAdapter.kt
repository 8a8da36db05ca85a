/*
 * Binds each Plugin in a SparseArray (by default configGapp.plugins) to a main_plugin_row card in
 * a RecyclerView. onCreateViewHolder inflates the row and caches its views in PluginViewHolder.
 * onBindViewHolder fills the texts, logo and click targets from the plugin, then uses its status
 * code to choose the label, colour bar, logo opacity, background, text colour and label weight.
 */
package app.adapter

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Plugin
import gal.tic.gapp.selfservice.R

class PluginAdapter(val configGapp: ConfigGapp,
                    val userGapp: GlpiUser,
                    val list: SparseArray<Plugin> = configGapp.plugins): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Looks up every child view once, when the row is created, so binding only sets values on the
     * cached references.
     */
    class PluginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logo: ImageView = itemView.findViewById(R.id.plugin_list_logo)
        val name: TextView = itemView.findViewById(R.id.plugin_list_name)
        val author: TextView = itemView.findViewById(R.id.plugin_list_autor)
        val authorContent: TextView = itemView.findViewById(R.id.plugin_list_autor_content)
        val disabledBackground: ConstraintLayout = itemView.findViewById(R.id.plugin_list_disabledbackground)
        val version: TextView = itemView.findViewById(R.id.plugin_list_version)
        val colorBar: ConstraintLayout = itemView.findViewById(R.id.plugin_list_colorbar)
        val status: TextView = itemView.findViewById(R.id.plugin_list_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PluginViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.main_plugin_row, parent, false)
        return PluginViewHolder(v)
    }

    /**
     * The count is the number of entries in the SparseArray, not its largest key, so positions run
     * from 0 to size - 1.
     */
    override fun getItemCount(): Int {
        return list.size()
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val p = (holder as PluginViewHolder)
        val ctx = p.logo.context
        // keyAt walks the keys in ascending order, so with keys 3 and 8, position 1 reads the
        // plugin stored under key 8.
        val plugin = this.list[this.list.keyAt(position)]
        // The version line is shown, with packageName as its text, only when packageName has
        // non-whitespace text; otherwise GONE removes it from the layout.
        p.version.visibility = if (plugin.packageName.isBlank()) View.GONE else View.VISIBLE
        if (plugin.packageName.isNotBlank()) p.version.text = ctx.getString(R.string.version) + ": " + plugin.packageName
        // Status codes 1, 4, 6, 10, 20 and -1 each pick their own label, and any other code, 2
        // included, falls back to plugin_not_installed.
        p.status.text = ctx.getString(when (plugin.status) {
            1 -> R.string.plugin_enabled
            4 -> R.string.plugin_disabled
            6 -> R.string.plugin_outdated
            10 -> R.string.plugin_gapp_required
            20 -> R.string.not_supported_by_pro
            -1 -> R.string.plugin_not_compatible
            else -> R.string.plugin_not_installed
        })
        p.name.text = plugin.version
        p.author.text = ctx.getString(R.string.author)
        p.authorContent.text = plugin.title
        // Both listeners are set again on every bind, which replaces the ones left by the plugin
        // this recycled row showed before.
        p.authorContent.setOnClickListener {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, plugin.infoUri))
        }
        p.logo.setOnClickListener {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, plugin.iconUri))
        }
        // With id 0, Picasso loads the logo asynchronously from the URI string in description; any
        // other id is used directly as a drawable resource id.
        if (plugin.id == 0) { //Imaxe custom
            Picasso.get().load(Uri.parse(plugin.description)).into(p.logo)
        } else {
            p.logo.setImageDrawable(ContextCompat.getDrawable(ctx, plugin.id))
        }
        // Code 1 gives a green bar, 4 and 6 yellow, 10, 20 and -1 red, and anything else grey.
        p.colorBar.setBackgroundResource(when (plugin.status) {
            1 -> R.color.green_activated_T
            4, 6 -> R.color.yellow_deactivated_T
            10, 20 -> R.color.red_not_found_T
            -1 -> R.color.red_not_found_T
            else -> R.color.grey_notfound
        })

        // Codes 1 through 6 keep the logo opaque, and any other code, such as 10 or -1, dims it to
        // 20% opacity.
        p.logo.alpha = if (plugin.status in 1..6) 1f else 0.2f
        // Only codes 1, 4 and 6 get a white background, and every other code gets the translucent
        // grey overlay.
        p.disabledBackground.setBackgroundColor(ContextCompat.getColor(ctx, when(plugin.status) {
            1, 4, 6 -> R.color.white
            else -> R.color.grey_notfound_transparent
        }))

        val colorText = ContextCompat.getColor(ctx, when (plugin.status) { // Text color theme
            1 -> R.color.ticgal_logo_darkblue
            2, 4, 6 -> R.color.black_generic
            else ->R.color.grey_background_T
        })
        p.name.setTextColor(colorText)
        p.author.setTextColor(colorText)
        p.authorContent.setTextColor(colorText)

        // The label is bold exactly when the code lies outside 1..6, for example 10, 20 or -1.
        p.status.setTypeface(null, if (plugin.status !in 1..6) Typeface.BOLD else Typeface.NORMAL)
    }
}
