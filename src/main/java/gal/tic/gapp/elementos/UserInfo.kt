package gal.tic.gapp.elementos

import app.callback.c_2
import l.c.a.g_2

/**
 * As a data class, equality and copy cover all eight fields, including lastLogin.
 */
@c_2
data class UserInfo(
    val userName: String,
    val userRealName: String,
    val userId: Int,
    val phone: String,
    val phone2: String,
    val mobilePhone: String,
    val picture: String,
    val lastLogin: g_2)
