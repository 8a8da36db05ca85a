/*
 * Shows one level of a SearchableItem tree in a RecyclerView and lets the user drill down into
 * children or step back to parents. currentItem holds the navigation state: getItemCount,
 * getItemViewType and onBindViewHolder read it, while the plus button, the header row and
 * backClickListener change it and then call notifyDataSetChanged. Below the root, a header for
 * currentItem sits at position 0 and pushes the children down by one. Children with a numericId
 * report taps through the ResultCallback. When fakeButton is given, it and a SearchableDecoration
 * are shown below the root and hidden at the root.
 */
package app.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callback.ResultCallback
import app.editor.SearchableDecoration
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.selfservice.R

class SearchableAdapter(private val rootItem: SearchableItem,
                        private val childstart: SearchableItem? = null,
                        private val fakeButton: FrameLayout? = null,
                        private val onClickListener: ResultCallback?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns these values and onCreateViewHolder checks them; any type other than
     * TYPE_ITEM inflates a header.
     */
    companion object {
        const val TYPE_ITEM = 1
        const val TYPE_HEADER = 2
    }

    class RowViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.row_name)
        val plusButton: ImageView = v.findViewById(R.id.plus_button)
        val layout: ConstraintLayout = v.findViewById(R.id.layout)
        val recursive: ImageView = v.findViewById(R.id.recursive)
    }
    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.row_name)
        val plusButton: ImageView = v.findViewById(R.id.plus_button)
        val layout: ConstraintLayout = v.findViewById(R.id.layout)
    }
    /**
     * Set in onAttachedToRecyclerView; showRecyclerView and hideRecyclerView read it, so they must
     * not run before the adapter is attached.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Starts one level above childstart so the preselected item appears among its siblings;
     * without childstart it starts at the root.
     */
    private var currentItem = childstart?.parent ?: rootItem

    /**
     * Steps one level up and rebuilds the list, and does nothing when there is no parent. On
     * reaching the root it hides the clicked view and drops the decoration, whether or not
     * fakeButton is set.
     */
    val backClickListener = View.OnClickListener { // Back to final list
        val parent = currentItem.parent
        if (parent != null) {
            currentItem = parent
            if (rootItem == currentItem) {
                it.visibility = View.GONE
                hideRecyclerView()
            }
            this.notifyDataSetChanged()
        }
    }
    /**
     * The decoration is added only when none is present, so repeated drill-downs do not stack
     * copies; its predicate is true for position 0, where the header sits below the root.
     */
    private fun showRecyclerView(){
        fakeButton?.visibility = View.VISIBLE
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(SearchableDecoration(recyclerView, true) { pos -> pos == 0 } )
        }
    }
    /**
     * Removes the decoration at index 0, relying on showRecyclerView having added the only one.
     */
    private fun hideRecyclerView(){
        fakeButton?.visibility = View.GONE
        if (recyclerView.itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        if (viewType == TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.searchable_recycler_row, parent, false)
            vh = RowViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.searchable_recycler_row_header, parent, false)
            vh = HeaderViewHolder(v)
        }
        return vh
    }

    /**
     * Below the root, one extra slot holds the header: 3 children give 3 rows at the root and 4
     * rows one level down.
     */
    override fun getItemCount(): Int {
        return if (currentItem == rootItem) {
            currentItem.children.size
        } else {
            currentItem.children.size + 1
        }
    }
    override fun getItemViewType(position: Int): Int {
        // Below the root, subtracting one turns position 0 into -1, which is the header; at the
        // root nothing reaches -1, so every row is an item.
        return if ((if (currentItem != rootItem) position - 1 else position) == -1) TYPE_HEADER else TYPE_ITEM
    }
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // The decoration and the fake button are matched to the starting level only when a fake
        // button was supplied.
        if (fakeButton!=null) {
            if (rootItem==currentItem) hideRecyclerView()
            else showRecyclerView()
        }
        super.onAttachedToRecyclerView(recyclerView)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RowViewHolder) {
            // Removes the header offset so that realPosition indexes currentItem.children.
            val realPosition = if (currentItem != rootItem) position - 1 else position

            holder.name.text = currentItem.children[realPosition].name
            holder.name.setTypeface(null, Typeface.NORMAL)

            // The recursive icon shows only for children with a numericId inside a
            // SearchableEntity. Tapping it assumes the child is a SearchableEntity as well, marks
            // it enabled and passes it to the callback.
            if (currentItem is SearchableEntity){
                holder.recursive.visibility = if(currentItem.children[realPosition].numericId==null){View.GONE}else{View.VISIBLE}
                holder.recursive.setOnClickListener {
                    onClickListener?.let { listener ->
                        (currentItem.children[realPosition] as SearchableEntity).let { entity ->
                            entity.isEnabled = true
                            listener.onResult(entity)
                        }
                    }
                }
            } else {
                holder.recursive.visibility = View.GONE
            }

            // Children without a numericId turn grey and lose their listener, clickability and
            // focus, because this recycled row may have been selectable before.
            if (currentItem.children[realPosition].numericId != null) {
                // The child equal to childstart is bold on the selected colour; the others
                // alternate stripes by realPosition, so 0 is grey, 1 white and 2 grey.
                val isFinished = childstart == currentItem.children[realPosition]
                holder.name.setTypeface(null, if (isFinished) Typeface.BOLD else Typeface.NORMAL)
                holder.name.setTextColor(ContextCompat.getColor(holder.name.context, R.color.black_generic))
                // The child is read at tap time from currentItem, using the realPosition captured
                // at bind.
                holder.layout.setOnClickListener {
                    onClickListener?.let { listener ->
                        listener.onResult(currentItem.children[realPosition])
                    }
                }
                holder.layout.isClickable = true
                holder.layout.isFocusable = true
                holder.layout.setBackgroundColor( if (isFinished) {
                    ContextCompat.getColor(holder.layout.context, R.color.searchable_dropdown_item_selected)
                } else {
                    ContextCompat.getColor(holder.layout.context, if (realPosition % 2 == 0) {
                        R.color.grey_translucent
                    } else R.color.white)
                })
            } else {
                holder.name.setTextColor(Color.GRAY)
                holder.layout.setOnClickListener(null)
                holder.layout.isClickable = false
                holder.layout.isFocusable = false
            }


            // INVISIBLE rather than GONE keeps the button's space, so leaf rows keep the same
            // layout as rows that have children.
            holder.plusButton.visibility = if (currentItem.children[realPosition].children.isEmpty()) {View.INVISIBLE} else {View.VISIBLE}
            holder.plusButton.setImageDrawable(ContextCompat.getDrawable(holder.plusButton.context, R.drawable.button_plus_regular))
            // Drilling down makes the tapped child the current level; the fake button and the
            // decoration are shown first only when fakeButton exists.
            holder.plusButton.setOnClickListener {
                fakeButton?.let {
                    it.visibility = View.VISIBLE
                    showRecyclerView() /* Show decoration */
                }
                currentItem = currentItem.children[realPosition]
                this.notifyDataSetChanged()
            }
        } else if (holder is HeaderViewHolder) {
            // The header uses the alias when it is non-blank and the item's name otherwise.
            holder.name.text = if (currentItem.alias.isNullOrBlank()) {
                currentItem.name
            } else {
                currentItem.alias
            }
            holder.name.setTypeface(null, Typeface.BOLD)
            holder.name.setTextColor(ContextCompat.getColor(holder.name.context, R.color.searchable_dropdown_title_text))
            // The header turns plus_button into a back arrow, tinted in the title colour.
            holder.plusButton.setImageDrawable(ContextCompat.getDrawable(holder.plusButton.context, R.drawable.button_back_solid))
            holder.plusButton.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(holder.name.context, R.color.searchable_dropdown_title_text))
            holder.plusButton.visibility = View.VISIBLE
            // Unlike backClickListener, this always rebuilds the list, even when there is no
            // parent, and it hides the fake button and the decoration only when fakeButton is set.
            holder.layout.setOnClickListener {
                val parent = currentItem.parent
                if (parent != null) {
                    currentItem = parent
                }
                fakeButton?.let { // Back to final list
                    if (rootItem == currentItem) {
                        it.visibility = View.GONE
                        hideRecyclerView()
                    }
                }
                this.notifyDataSetChanged()
            }
            holder.layout.isClickable = true
            holder.layout.isFocusable = true
        }
    }
}
