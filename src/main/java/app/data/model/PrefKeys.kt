/*
 * Collects string constants used as keys, in groups separated by blank lines. Each one is a const
 * val, so its value is inlined wherever it is used. Changing a value therefore changes the key at
 * every use, and anything already stored under the old string is no longer found.
 */
package app.data.model

object PrefKeys {
    const val PROFILE = "perfil"
    const val LIMIT_CONFIGURATION = "limit_configuration"
    const val LOGGED = "logged"
    const val LOGOUT = "logout"
    const val USER = "user"
    const val PASSWORD = "pass"
    const val GOOGLE_SIGN_IN = "googleSignIn"
    const val TOKEN = "token"
    const val FCM = "FCM"
    /**
     * V1 and V2 are separate keys, so a flag saved under one is never seen when the other is read.
     */
    const val TERMS_ACCEPTED_V1 = "terms_accepted_v1"
    const val TERMS_ACCEPTED_V2 = "terms_accepted_v2"
    const val SERVER_ADDRESS = "server_address"
    const val PROTOCOL = "protocol"
    const val IMAGE_PREVIEW = "image_preview"
    const val TIMEOUT_VALUE = "timeout_value"
    const val DONT_ASK = "dontask"
    const val ASK_IN = "askin"
    const val RATING_ASK = "rating_ask"
    const val RATING_DUE_DAY = "rating_due_day"

    const val PROFILE_LIST = "PROFILELIST"
    const val CONFIG = "CONFIG"
    /**
     * EXTRA_USER ("USER") and USER ("user") differ only in letter case. String keys compare
     * case-sensitively, so the two never collide.
     */
    const val EXTRA_USER = "USER"
    const val TICKET = "TICKET"
    const val SCREEN = "SCREEN"

    const val FUSION_QR_CODE = "fusion_qr_code"

    const val REDIRECT_TYPE = "REDIRECT_TYPE"
    const val REDIRECT_TASK = "REDIRECT_TASK"
    const val TICKET_ID = "ticket_id"

    const val ACTUAL_TIME_DATE = "actualtime_date"
    const val ACTUAL_TIME_TIMER = "actualtime_timer"
    const val ACTUAL_TIME_REDIRECT = "actualtime_redirect"
    const val ACTUAL_TIME_TASK = "actualtime_task"
    const val ACTUAL_TIME_TICKET = "actualtime_ticket"
    const val ENTITY_LIST = "ENTITYLIST"
}
