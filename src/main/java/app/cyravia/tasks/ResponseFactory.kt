package app.cyravia.tasks

import com.google.gson.JsonObject
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import l.c.a.f_2

class ResponseFactory {
	companion object {
		/**
		 * All parameters are ignored. This always returns {"result": false}.
		 */
		fun buildDefaultResponse(finalDate: f_2, userGapp: GlpiUser, configGapp: ConfigGapp): JsonObject = JsonObject()
			.apply {
				addProperty("result", false)
			}
	}
}
