package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

/**
 * Constantes de los permisos del usuario y de los códigos de error de GLPI.
 *
 */
@Suppress("UNUSED")
@RuntimeMarker
class GlpiPermissions {

    /**
     * Los permisos, un bit por permiso.
     *
     */
    @Suppress("SpellCheckingInspection")
    class Rights {

        companion object {
            /**
             * Each flag is a single distinct bit, so flags combine with "or" and are tested with
             * "and". For example, FLAG_BIT10 is 1024 and FLAG_BIT17 is 131072.
             */
            const val FLAG_BIT0 = 1 shl 0

            const val FLAG_BIT10 = 1 shl 10

            const val FLAG_BIT11 = 1 shl 11

            const val FLAG_BIT12 = 1 shl 12

            const val FLAG_BIT13 = 1 shl 13

            const val FLAG_BIT14 = 1 shl 14

            const val FLAG_BIT15 = 1 shl 15

            const val FLAG_BIT16 = 1 shl 16

            const val FLAG_BIT17 = 1 shl 17
        }

    }


    /**
     * Los códigos de error en GLPI.
     *
     */
    class ErrorCodes {

        companion object {
            /**
             * El token de sesión no es válido.
             */
            const val ERROR_SESSION_TOKEN_INVALID = "ERROR_SESSION_TOKEN_INVALID"

            /**
             * Falta un permiso.
             * @see gal.tic.gapp.elementos.GlpiPermissions.Rights
             */
            const val ERROR_RIGHT_MISSING = "ERROR_RIGHT_MISSING"
        }
    }
}
