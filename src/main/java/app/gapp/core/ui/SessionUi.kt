/*
 * setup ignores its activity, config and user and returns at once, so calling it any number of
 * times leaves the screen unchanged.
 */
package app.gapp.core.ui

import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.vista.MainActivityNew

/**
 * Called once by the main screen after it has read its session (config and user). The screen
 * sets up its own views from that session, so nothing is left to do here.
 */
object SessionUi {
    @JvmStatic
    fun setup(activity: MainActivityNew, config: ConfigGapp, user: GlpiUser) {
    }
}
