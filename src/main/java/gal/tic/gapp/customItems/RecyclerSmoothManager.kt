/*
 * Supplies a vertical-by-default LinearLayoutManager whose smooth scrolls use a custom scroller.
 * Each smoothScrollToPosition call builds a new OffsetSmoothScroller, aims it at the target and
 * starts it; the scroller borrows the outer manager's direction vector and shifts the final
 * resting place by a fixed offset.
 */
package gal.tic.gapp.customItems

import android.content.Context
import android.graphics.PointF
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.recyclerview.widget.LinearSmoothScroller

internal class RecyclerSmoothManager @JvmOverloads constructor(context : Context, orientation : Int = LinearLayoutManager.VERTICAL, reverseLayout : Boolean = false) : LinearLayoutManager(context, orientation, reverseLayout){
	override fun smoothScrollToPosition(recyclerView : RecyclerView?, state : RecyclerView.State?, position : Int){
		// recyclerView is dereferenced with !!, so a null RecyclerView throws here.
		val smoothScroller : RecyclerView.SmoothScroller = OffsetSmoothScroller(recyclerView!!.context)
		smoothScroller.targetPosition = position
		startSmoothScroll(smoothScroller)
	}

	/**
	 * Inner, so it can reach the outer manager to learn which way the target lies before it is
	 * laid out.
	 */
	inner class OffsetSmoothScroller(context : Context) : LinearSmoothScroller(context){
		override fun computeScrollVectorForPosition(targetPosition : Int) : PointF? = this@RecyclerSmoothManager.computeScrollVectorForPosition(targetPosition)
		// Adds 150 px to the scroll distance computed by the parent
		override fun calculateDyToMakeVisible(view : View?, snapPreference : Int) = (super.calculateDyToMakeVisible(view, snapPreference) + 150)
		/**
		 * -1 is LinearSmoothScroller.SNAP_TO_START, so the extra 150 px above leaves the target
		 * 150 px below the top edge.
		 */
		override fun getVerticalSnapPreference() = -1
	}
}
