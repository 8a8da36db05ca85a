// Stand-in for the Google sign-in helper: Google sign-in (Play services) cannot be had here, so
// there is no signed-in account and signOut has nothing to do.
package app.gapp.core.auth

import android.app.Activity

class GoogleSignInHelper {
    fun signOut(activity: Activity) {
    }
}
