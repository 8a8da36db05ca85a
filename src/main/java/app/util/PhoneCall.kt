/*
 * Opens the dialer with the given number filled in, from a Fragment or a BaseActivity; ACTION_DIAL
 * leaves the user to place the call.
 */
package app.util

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import gal.tic.gapp.customItems.BaseActivity

fun Fragment.makePhoneCall(phoneNumber: String) {
    startActivity(Intent(Intent.ACTION_DIAL).apply {
        data = Uri.parse("tel:$phoneNumber")
    })
}

fun BaseActivity.makePhoneCall(phoneNumber: String) {
    startActivity(Intent(Intent.ACTION_DIAL).apply {
        data = Uri.parse("tel:$phoneNumber")
    })
}
