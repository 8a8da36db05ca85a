/*
 * Draws a copy of the header row that owns the first visible row on top of a RecyclerView, so it
 * stays at the top while the rows scroll beneath it. On every frame, onDrawOver takes the top
 * child's adapter position. headerFor walks back to the owning header, binds it into a cached
 * holder and sizes it with fixLayoutSize. childInContact finds the row under the header's bottom
 * edge, which decides how far the next header pushes it up. The cached holder and its view type
 * are the only state kept between frames.
 */
package app.editor

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Pins the header row over the top of the list while its rows scroll under it. A row is a header
 * when isDragCondition(position) is true; the pinned one is the last header at or above the first
 * visible row, and the next header pushes it up as it arrives. With itemDraggable the pinned
 * header also fades while it is pushed out.
 *
 * The pinned copy is only drawn, so it takes no clicks: screens that need a click there lay a view
 * over it (the fake button of SearchableDialog).
 */
class SearchableDecoration(
    recyclerView: RecyclerView,
    private val itemDraggable: Boolean = false,
    private val isDragCondition: (position: Int) -> Boolean
) : RecyclerView.ItemDecoration() {

    /**
     * Reused on every frame and rebuilt only when it is still null or when the owning header's
     * view type differs from headerType.
     */
    private var headerHolder: RecyclerView.ViewHolder? = null
    private var headerType = RecyclerView.INVALID_TYPE

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // An empty list has no child at index 0, so nothing is drawn.
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) return

        val headerView = headerFor(parent, topPosition) ?: return

        // The row that touches the bottom edge of the pinned header; when it is the next header,
        // it pushes the pinned one up by the overlap.
        val childInContact = childInContact(parent, headerView.bottom)
        var offset = 0f
        if (childInContact != null && childInContact !== topChild) {
            val contactPosition = parent.getChildAdapterPosition(childInContact)
            if (contactPosition != RecyclerView.NO_POSITION && isDragCondition(contactPosition)) {
                // The contact row's top is never below the header's bottom, so offset is zero or
                // negative. With a header height of 48 and the next header's top at 30, offset is
                // -18 and the pinned header is drawn 18 px higher.
                offset = (childInContact.top - headerView.height).toFloat()
            }
        }

        val saveCount = c.save()
        c.translate(0f, offset)
        if (itemDraggable && offset < 0f) {
            // Opacity falls as the push grows. An offset of -18 on a height of 48 gives 255 ×
            // 0.625 = 159, and a full push of -48 gives 0.
            val alpha = (255 * (1f + offset / headerView.height)).toInt().coerceIn(0, 255)
            c.saveLayerAlpha(0f, 0f, headerView.width.toFloat(), headerView.height.toFloat(), alpha)
        }
        headerView.draw(c)
        // saveCount was taken before both the translate and the optional alpha layer, so this
        // single restore undoes both.
        c.restoreToCount(saveCount)
    }

    /**
     * Builds (once per view type) and rebinds the holder of the header that owns itemPosition, laid
     * out to the width of the list. Null when no header is at or above the position.
     */
    private fun headerFor(parent: RecyclerView, itemPosition: Int): View? {
        val adapter = parent.adapter ?: return null
        var headerPosition = itemPosition
        // With headers at 0 and 5 and a top position of 7, the walk stops at 5. With no header at
        // or before the position, it ends at -1 and null is returned.
        while (headerPosition >= 0 && !isDragCondition(headerPosition)) headerPosition--
        if (headerPosition < 0 || headerPosition >= adapter.itemCount) return null

        val type = adapter.getItemViewType(headerPosition)
        var holder = headerHolder
        if (holder == null || headerType != type) {
            holder = adapter.createViewHolder(parent, type)
            headerHolder = holder
            headerType = type
        }
        @Suppress("UNCHECKED_CAST")
        (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, headerPosition)
        fixLayoutSize(parent, holder.itemView)
        return holder.itemView
    }

    private fun childInContact(parent: RecyclerView, contactPoint: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child.bottom > contactPoint && child.top <= contactPoint) return child
        }
        return null
    }

    /**
     * The header is never added to the list, so it is measured and laid out here by hand.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // The width is exactly the list's and the height is unspecified, so the header takes its
        // natural height. getChildMeasureSpec then removes the list's padding and applies the
        // view's own params, which default to MATCH_PARENT by WRAP_CONTENT.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val params = view.layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val childWidth = ViewGroup.getChildMeasureSpec(
            widthSpec, parent.paddingLeft + parent.paddingRight, params.width
        )
        val childHeight = ViewGroup.getChildMeasureSpec(
            heightSpec, parent.paddingTop + parent.paddingBottom, params.height
        )
        view.measure(childWidth, childHeight)
        // The header is laid out at the origin; its on-screen position comes only from the canvas
        // translate in onDrawOver.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
