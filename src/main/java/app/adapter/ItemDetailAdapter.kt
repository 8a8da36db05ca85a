/*
 * Shows each Item.Details entry as a row holding a TextInputLayout whose hint, text and start icon
 * all come from that entry. Types are plain integers: they choose between internalName and name
 * for the hint and select one of the icons for codes 1 to 10. Code 1 uses the caller's iconRes,
 * and code 4 depends on assetCategory.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.elementos.Item
import gal.tic.gapp.selfservice.R

/**
 * The list is read directly for the count and for every bind, so whatever it holds at bind time is
 * what the rows show.
 */
class ItemDetailAdapter(val items: ArrayList<Item.Details>, val iconRes: Int, private val assetCategory : String, val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    class ItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var itemNameLayout: TextInputLayout = itemView.findViewById(R.id.item_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing parent with attachToRoot false takes layout params from the parent but leaves
        // attaching the row to RecyclerView.
        val itemLayout = LayoutInflater.from(context)
            .inflate(R.layout.list_item_detail_row, parent, false)
        return ItemViewHolder(itemLayout)
    }

    override fun getItemCount(): Int {
        return items.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast holds because onCreateViewHolder only ever creates ItemViewHolder, and it
        // smart-casts holder for the rest of the method.
        holder as ItemViewHolder
        if (items[position].type == 0) holder.itemNameLayout.hint = items[position].internalName
        else holder.itemNameLayout.hint = items[position].name
        // If the layout has no child EditText, editText is null and the text is skipped.
        holder.itemNameLayout.editText?.setText(items[position].value)

        // An icon is set on every bind so a recycled row drops its old one, and codes outside 1 to
        // 10, including 0, clear it. For example, type 4 with "Software" gives icon_code, while
        // any other category gives icon_manufacturer.
        holder.itemNameLayout.startIconDrawable = when (items[position].type) {
            1 -> ContextCompat.getDrawable(context, iconRes)
            2 -> ContextCompat.getDrawable(context, R.drawable.icon_tag)
            3 -> ContextCompat.getDrawable(context, R.drawable.icon_barcode)
            4 ->
                when (assetCategory) {
                    "Software" -> ContextCompat.getDrawable(context, R.drawable.icon_code)
                    else -> ContextCompat.getDrawable(context, R.drawable.icon_manufacturer)
                }
            5 -> ContextCompat.getDrawable(context, R.drawable.icon_devices)
            6 -> ContextCompat.getDrawable(context, R.drawable.icon_ticket_location)
            7 -> ContextCompat.getDrawable(context, R.drawable.icon_qr_code)
            8 -> ContextCompat.getDrawable(context, R.drawable.icon_creationdate)
            9 -> ContextCompat.getDrawable(context, R.drawable.icon_moddate)
            10 -> ContextCompat.getDrawable(context, R.drawable.icon_comment)
            else -> null
        }
    }
}
