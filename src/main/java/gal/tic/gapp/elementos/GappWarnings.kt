package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

/**
 * Contiene la información de una advertencia por parte de la aplicación.
 *
 * @property title el título de la advertencia
 * @property message el mensaje del mismo
 * @property warningLevel el nivel de la alerta
 */
@RuntimeMarker
class GappWarnings(
    val title: String,
    val message: String,
    val warningLevel: Int = 1,
)
