package app.adapter

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GappFile
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.selfservice.R

/**
 * Adapter que muestra la lista de archivos
 */
class UploadListAdapter (val configGapp: ConfigGapp, val userGapp: GlpiUser, val list: ArrayList<GappFile>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Clases View Holder que corresponden a las vistas que se asignaran en el onCreateViewHolder
     *  de esta Clase [UploadListAdapter]
     */
    class FileViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val nameView: TextView = v.findViewById(R.id.text1)
        val detailView: TextView = v.findViewById(R.id.text2)
        val motionLayout : MotionLayout = v.findViewById(R.id.motion)
        val iconView : ImageView = v.findViewById(R.id.image)
    }

    class TitleViewHolder (v: View) : RecyclerView.ViewHolder(v) {
    }

    companion object {
        // Title view type.
        const val TYPE_TITLE = 1

        // File view type.
        const val TYPE_FILE = 2

        // displayName que marca una fila de título
        const val TITLE_MARKER = "y1)JmYD&4^{D*>phx"
    }

    /**
     * Crea la vista que se le asignará al [FileViewHolder]
     * según sea de tipo Titulo o Archivo
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than TYPE_FILE gets the title layout.
        return if (viewType == TYPE_FILE) {
            FileViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.upload_row, parent, false)
            )
        } else {
            TitleViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.upload_row_title, parent, false)
            )
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // A row is a title only when displayName equals TITLE_MARKER exactly. Every other entry,
        // whatever its contents, is laid out as a file.
        return if (this.list[position].displayName == TITLE_MARKER) {
            TYPE_TITLE
        } else {
            TYPE_FILE
        }
    }

    /**
     * Asigna los valores a cada una de las vistas de archivo creadas con el RecyclerView.
     * Muestra el archivo según el estado en el que se encuentre (Exito, Fallo, Subiendo o Pendiente).
     * Además agrega un icono diferente según el tipo de archivo.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Title rows take nothing from their list entry, so only file rows are bound here.
        if (holder is FileViewHolder) {
            val context = holder.nameView.context
            val file = this.list[position]
            holder.nameView.text = file.displayName

            // Define the icon, based on the file extension.
            val extension = file.displayName.substringAfterLast(".")
            val icon: Int =
                when (extension) {
                    "doc" -> R.drawable.icon_file_office
                    "pdf" -> R.drawable.icon_file_pdf
                    "jpg", "png", "gif", "svg", "jpeg" -> R.drawable.icon_file_image
                    "zip", "rar" -> R.drawable.icon_file_zip
                    "mkv", "avi", "mp4" -> R.drawable.icon_file_video
                    "wav", "mp3" -> R.drawable.icon_file_audio
                    else -> R.drawable.icon_file_file
                }

            //asigna el icono
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, icon))

            // Only statuses 0 to 3 change the row. With any other value, tint, typeface, text
            // color and detail text stay as the recycled holder last had them. Text color is set
            // only for 2 and 3, so a holder reused for status 0 or 1 keeps the grey or red name
            // from its previous row. The motion layout is also changed only for 1, 2 and 3.
            when (file.uploadState) {
                0 -> { // uploadStatus = 0 Ningun Estado
                    holder.iconView.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.black_generic))
                    holder.nameView.setTypeface(null, Typeface.NORMAL)
                    // The size alone is shown here. Statuses 1 and 2 add " - " and a status string
                    // after it.
                    holder.detailView.text = file.formatSize()
                }
                1 -> { // uploadStatus = 1 En curso
                    holder.iconView.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.black_generic))
                    holder.nameView.setTypeface(null, Typeface.BOLD)
                    //cambia el estado de la transicion
                    holder.motionLayout.transitionToEnd()
                    holder.detailView.text =
                        file.formatSize() + " - " + context.getString(R.string.uploading)
                }
                2 -> { // uploadStatus = 2 Exito
                    holder.iconView.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.green_photo))
                    holder.nameView.setTypeface(null, Typeface.NORMAL)
                    holder.nameView.setTextColor(
                        ContextCompat.getColor(
                            holder.nameView.context,
                            R.color.grey_background
                        )
                    )
                    //cambia el estado de la transicion
                    holder.motionLayout.transitionToStart()
                    holder.detailView.text =
                        file.formatSize() + " - " + context.getString(R.string.ok)
                }
                3 -> { // uploadStatus = 3 Fallo
                    holder.iconView.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.red_rating))
                    holder.nameView.setTypeface(null, Typeface.NORMAL)
                    holder.nameView.setTextColor(
                        ContextCompat.getColor(
                            holder.nameView.context,
                            R.color.red_glpi_T
                        )
                    )
                    //cambia el estado de la transicion
                    holder.motionLayout.transitionToStart()
                    // On failure the size is dropped, and the row shows only failureMessage.
                    holder.detailView.text = file.failureReason
                }
            }
        }
    }

}
