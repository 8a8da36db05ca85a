package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

import l.c.a.g_2

@RuntimeMarker class FilterStatus @JvmOverloads constructor(val kindOfUser : Int, var startDate : g_2? = null, var endDate : g_2? = null) {
	var showHidden = false
	var showOpen = false
	var showActive = true
	var showExpired = true
	var showPending = true
	var showClosed = true
	var showDeleted = true
	var showSolved = true
	var page = 0
	var counter = 0
	// Returns the current counter value, then increments it
	fun nextCounter() = counter++
	var offset = 0
	var limit = 0
	var maxItems = 200
	companion object {
		const val ENABLED_DEFAULT = true
		const val DISABLED_DEFAULT = false
		/**
		 * Each preset builds a new instance on every access, so changing one never affects later
		 * callers.
		 */
		@JvmStatic val all get() = FilterStatus(2)
		@JvmStatic val default get() = FilterStatus(0)
		@JvmStatic val closed : FilterStatus
			get() = FilterStatus(1).apply{
				showActive = false
				showExpired = false
				showPending = false
				showClosed = false
				showHidden = true
			}
		@JvmStatic val assigned get() = FilterStatus(1)
	}
}
