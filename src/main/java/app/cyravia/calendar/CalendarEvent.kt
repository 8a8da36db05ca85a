/*
 * Holds one calendar entry's data: ticket and task ids, title, start and end times, location,
 * color, and all-day and cancelled flags.
 */
package app.cyravia.calendar

import org.threeten.bp.LocalDateTime

data class CalendarEvent(
    val id: Long,
    val ticketId: Long,
    val taskId: Long,
    val title: String,
    val startTime: LocalDateTime,
    val endTime: LocalDateTime,
    val interventionType: Int,
    val location: String,
    val entity: String,
    val entityId: Int,
    val color: Int,
    val isAllDay: Boolean,
    val isCancelled: Boolean
)
