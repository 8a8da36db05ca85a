/*
 * Turns a GLPI follow-up JSON array into FollowUp objects stored in DataCache's shared event list,
 * which the solution and task loads also fill. Along the way, each User link's numeric id is
 * queued in GLPIClass.integerIds when GLPIClass.priorityNames has no entry for it and it is not
 * already queued. Helpdesk users never get private follow-ups. A missing field or an unparsable
 * value throws out of loadFollowUps, and the elements before it stay stored.
 */
package app.cyravia.parse

import app.gapp.DataCache
import com.google.gson.JsonArray
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.FollowUp
import gal.tic.gapp.elementos.GlpiUser
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

class FollowUpParser {
    companion object {
        /**
         * Matches text shaped as year-month-day hour:minute:second; any other shape makes
         * LocalDateTime.parse throw.
         */
        val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        @Throws(Exception::class)
        fun loadFollowUps(array: JsonArray, userGapp: GlpiUser) {
            for (followUp in array) {
                // hide private follow-ups in helpdesk
                if (userGapp.isHelpdesk)
                    if (followUp.asJsonObject.getAsJsonPrimitive("is_private").asInt != 0) continue

                // Stays 0 when no link has rel User; when several do, the last one wins.
                var userId = 0
                val links = followUp.asJsonObject.getAsJsonArray("links")
                for (link in links){
                    if (link.asJsonObject.getAsJsonPrimitive("rel").asString.equals("User", true)){
                        // An href ending in /User/42 yields 42; if the text after /User/ is not an
                        // integer, NumberFormatException is thrown.
                        userId = link.asJsonObject.getAsJsonPrimitive("href").asString.substringAfter("/User/").toInt()
                        if (GLPIClass.priorityNames[userId] == null && !GLPIClass.integerIds.contains(userId)){
                            GLPIClass.integerIds.add(userId)
                        }
                    }
                }

                val event = FollowUp(
                    LocalDateTime.parse(followUp.asJsonObject.getAsJsonPrimitive("date").asString, dateFormat),
                    followUp.asJsonObject.getAsJsonPrimitive("users_id").asString,
                    HtmlText.toSpanned(followUp.asJsonObject.getAsJsonPrimitive("content").asString),
                    followUp.asJsonObject.getAsJsonPrimitive("is_private").asInt,
                    followUp.asJsonObject.getAsJsonPrimitive("id").asInt,
                    followUp.asJsonObject.getAsJsonPrimitive("requesttypes_id").asString,
                    userId
                )
                // Removing first replaces an equal stored event with the newly parsed one, so
                // reloading does not duplicate it. The solution and task loads fill the same list
                // at the same time, so the change holds DataCache's lock.
                synchronized(DataCache::class.java) {
                    if (DataCache.getEvents().contains(event)) DataCache.getEvents().remove(event)
                    DataCache.getEvents().add(event)
                }
            }
        }
    }
}
