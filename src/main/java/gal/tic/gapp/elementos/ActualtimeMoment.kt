/*
 * Mutable holder of task and ticket ids, two timer counts and a free-timer flag.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

@RuntimeMarker data class ActualtimeMoment @JvmOverloads constructor(
	var taskId : Int = 0,
	var ticketId : Int = 0,
	var timer : Int = 0,
	var finalTimer : Int = 0,
	var freeTimer : Boolean = false
)
