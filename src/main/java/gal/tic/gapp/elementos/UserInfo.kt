/*
 * Immutable record of a user's login and real names, id, three phone numbers, picture string and
 * last login time, with equality, hashing and copy generated by the data class.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker
import org.threeten.bp.LocalDateTime

@RuntimeMarker
data class UserInfo(
    val userName: String,
    val userRealName: String,
    val userId: Int,
    val phone: String,
    val phone2: String,
    val mobilePhone: String,
    val picture: String,
    val lastLogin: LocalDateTime) {
    /**
     * Each property ending in Field returns its constructor value unchanged.
     */
    val userNameField get() = userName
    val userRealNameField get() = userRealName
    val userIdField get() = userId
    val phoneField get() = phone
    val phone2Field get() = phone2
    val mobilePhoneField get() = mobilePhone
    val pictureField get() = picture
    val lastLoginField get() = lastLogin
}
