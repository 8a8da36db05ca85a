/*
 * Carries status-visibility flags, sort and link options, paging fields and date bounds for one
 * query, plus presets built fresh on each access.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

import org.threeten.bp.LocalDateTime

@RuntimeMarker class FilterStatus @JvmOverloads constructor(val kindOfUser : Int, var startDate : LocalDateTime? = null, var endDate : LocalDateTime? = null) {
	@get:JvmName("isShowSolved") var showSolved = false
	@get:JvmName("isShowClosed") var showClosed = false
	@get:JvmName("isShowNew") var showNew = true
	@get:JvmName("isShowAssigned") var showAssigned = true
	@get:JvmName("isShowPlanned") var showPlanned = true
	@get:JvmName("isShowPending") var showPending = true
	@get:JvmName("isSortReversed") var sortReversed = true
	@get:JvmName("isNextLinkAnd") var nextLinkAnd = true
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
		 * Each access constructs a new instance, so changing a preset never affects later reads.
		 */
		@JvmStatic val all get() = FilterStatus(2)
		@JvmStatic val default get() = FilterStatus(0)
		/**
		 * Shows only solved items; showClosed keeps its false default.
		 */
		@JvmStatic val closed : FilterStatus
			get() = FilterStatus(1).apply{
				showNew = false
				showAssigned = false
				showPlanned = false
				showPending = false
				showSolved = true
			}
		@JvmStatic val assigned get() = FilterStatus(1)
	}
}
