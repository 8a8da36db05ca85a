/*
 * Builds a new JSON object whose only property is "result", set to false, as a default response.
 */
package app.cyravia.tasks

import com.google.gson.JsonObject
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import org.threeten.bp.LocalDate

class ResponseFactory {
	companion object {
		fun buildDefaultResponse(finalDate: LocalDate, userGapp: GlpiUser, configGapp: ConfigGapp): JsonObject = JsonObject()
			.apply {
				addProperty("result", false)
			}
	}
}
