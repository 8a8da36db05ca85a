/*
 * Fragment check for whether GPS or network location is on, plus short wrappers that show a Toast
 * from an Activity or an attached Fragment; duration goes straight to Toast.makeText, so it should
 * be LENGTH_SHORT or LENGTH_LONG.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Fragment.isLocationEnabled(): Boolean =

    requireContext().getSystemService(Context.LOCATION_SERVICE).let { service ->
        (service as LocationManager).run {
            isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

fun Activity.showToast(msg: String, duration: Int) {
    Toast.makeText(this, msg, duration).show()
}

fun Fragment.showToast(msg: String, duration: Int) {
    Toast.makeText(this.requireContext(), msg, duration).show()
}
