/*
 * Feeds a RecyclerView with SearchableItem rows, narrowed by a case-insensitive text filter.
 * filter stores the query and rebuilds filteredItems from list by name, while getItemCount and
 * onBindViewHolder read only filteredItems, so the RecyclerView shows the new rows when it next
 * rebinds. Binding stripes the rows, sends row taps to the callback, shows an extra tap target for
 * SearchableEntity items that have an id, and colours query matches in the label.
 */
package app.adapter

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callback.ResultCallback
import app.util.indicesOf
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.selfservice.R

/**
 * Adapter de elementos buscables con filtro por texto
 * @property onClickListener ResultCallback?
 * @property query String?
 * @property filteredItems Array<SearchableItem>
 */
class SearchableFilterAdapter(
	private val list: ArrayList<SearchableItem>,
	private val onClickListener: ResultCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Stays null until filter is first called, and while it is null onBindViewHolder shows the
	 * plain label with no highlighting.
	 */
	private var query: String? = null
	/**
	 * Starts as an array copy of the whole list, so every item is shown before any filtering.
	 */
	private var filteredItems: Array<SearchableItem> = list.toTypedArray()


	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(R.layout.searchable_recycler_row, parent, false)
		return ItemViewHolder(view)
	}

	override fun getItemCount(): Int {
		return filteredItems.size
	}

	/**
	 * The plus button and the text colour are reset on every bind because holders are recycled and
	 * may still carry a previous row's state.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val viewHolder = holder as ItemViewHolder
		val plusButton = viewHolder.plusButton
		plusButton.visibility = View.GONE
		viewHolder.nameView.setTextColor(
			ContextCompat.getColor(viewHolder.nameView.context, R.color.black_generic)
		)

		//region Forzar filtro por entidad (+)
		if (filteredItems[position] is SearchableEntity) {
			// The recursive icon shows only for entities with a non-null id, and every other item
			// hides it in the else branch.
			viewHolder.recursiveView.visibility =
				if (filteredItems[position].id != null) View.VISIBLE else View.GONE
			viewHolder.recursiveView.setOnClickListener {
				// This tap marks the entity isEnabled = true before passing it on, unlike the row
				// tap, which passes the item unchanged.
				onClickListener?.onResult(
					(filteredItems[position] as SearchableEntity).apply { isEnabled = true }
				)
			}
		} else {
			viewHolder.recursiveView.visibility = View.GONE
		}
		//endregion

		//region Set pattern for cell ( fondo para fila par/impar )
		val layout = viewHolder.layout

		layout.setOnClickListener { onClickListener?.onResult(filteredItems[position]) }
		layout.isClickable = true
		layout.isFocusable = true
		// Even positions get grey_translucent and odd positions get white, so positions 0, 1, 2
		// come out grey, white, grey.
		layout.setBackgroundColor(
			ContextCompat.getColor(
				layout.context,
				if (position % 2 == 0) R.color.grey_translucent else R.color.white
			)
		)
		//endregion

		//region Colorear busqueda
		val query = this.query
		if (query != null) {
			// The alias is used when it is non-null and the name otherwise, the same choice the
			// unhighlighted branch makes.
			val text = (filteredItems[position].alias
				?: filteredItems[position].name)
			val indices = text.indicesOf(query, true)
			val spannable = SpannableString(text)

			// For "A > B" the '>' is at index 2, so startIndex is 2 and the grey span covers
			// indices 0 to 3 ("A >"). Without a '>', startIndex is 0 and the grey span is empty.
			val startIndex = if (text.contains(">")) text.indexOf(">") else 0

			//Color for figure in cell row
			spannable.setSpan(
				ForegroundColorSpan(
					ContextCompat.getColor(viewHolder.nameView.context, R.color.grey_background)
				),
				0,
				if (startIndex == 0) startIndex else startIndex + 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			)

			//Loop through all the indices to set the color
			for (ix in indices) {
				val tix = ix.toInt()
				//No colorear el texto antes del simbolo (>)
				if (tix >= startIndex) spannable.setSpan(
					ForegroundColorSpan(Color.RED),
					tix,
					tix + query.length,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
				)
			}

			viewHolder.nameView.text = spannable
		} else viewHolder.nameView.text = filteredItems[position].alias ?: filteredItems[position].name
		//endregion
	}


	class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
		val nameView: TextView = v.findViewById(R.id.row_name)
		val plusButton: ImageView = v.findViewById(R.id.plus_button)
		val layout: ConstraintLayout = v.findViewById(R.id.layout)
		val recursiveView: ImageView = v.findViewById(R.id.recursive)
	}

	/**
	 * Only name is matched, ignoring case, and an empty text keeps every item because every string
	 * contains the empty string.
	 */
	fun filter(text: String) {
		query = text
		filteredItems =
			list
				.filter { it.name.contains(text, ignoreCase = true) }
				.toTypedArray()
	}
}
