/*
 * Supplies list rows for TicketStatus values, each showing the status icon and name, and the row
 * of a selected status gets a coloured background and bold text.
 */
package app.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import gal.tic.gapp.elementos.TicketStatus
import gal.tic.gapp.selfservice.R

/**
 * Adapter para la lista de estados de ticket
 * @property contexto Context
 * @property objects List<TicketStatus>
 */
class TicketStatusAdapter(
	private val contexto: Context,
	val objects: List<TicketStatus>
) : ArrayAdapter<TicketStatus>(contexto, 0, objects) {

	/**
	 * getItem and getCount read objects directly.
	 */
	override fun getItem(position: Int) = objects[position]

	override fun getCount(): Int = objects.size

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		// A recycled convertView is reused, and a row is inflated only when none is given.
		val listItem: View =
			convertView ?: LayoutInflater.from(contexto)
				.inflate(R.layout.ticketstatus_listview_item, parent, false)

		val item = objects[position]
		listItem.findViewById<ImageView>(R.id.language_flag).setImageResource(item.icon)
		val textObj = listItem.findViewById<TextView>(R.id.language_text).apply {
			this.text = item.name
		}

		//region Setear la seleccion / deseleccion del elemento
		if (item.selected) {
			// The background and the typeface are set in both branches because a reused row may
			// still carry the other selection state.
			listItem.setBackgroundColor(contexto.getColor(R.color.blue_solutions_T1))
			textObj.setTypeface(null, Typeface.BOLD)
		} else {
			listItem.background = null
			textObj.setTypeface(null, Typeface.NORMAL)
		}
		//endregion

		return listItem
	}
}
