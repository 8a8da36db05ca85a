package app.cyravia.calendar

import l.c.a.g_2

/**
 * One calendar entry linked to a ticket and task.
 */
data class CalendarEvent(
    val id: Long,
    val ticketId: Long,
    val taskId: Long,
    val title: String,
    val startTime: g_2,
    val endTime: g_2,
    val interventionType: Int,
    val location: String,
    val entity: String,
    val entityId: Int,
    val color: Int,
    val isAllDay: Boolean,
    val isCancelled: Boolean
)
