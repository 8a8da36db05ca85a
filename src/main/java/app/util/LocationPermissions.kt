/*
 * Helpers that let a Fragment or a BaseActivity check and request the fine location permission,
 * check whether a GPS or network location provider is on, and show a warning dialog asking the
 * user to turn location on. The dialog's two buttons hand control back to the caller's listeners,
 * so the caller decides what accept and exit do. The Fragment helpers get their context through
 * requireContext, so they must run while the fragment is attached.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.location.LocationManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.selfservice.R

fun Fragment.showLocationServicesDialog(onAccept: DialogInterface.OnClickListener, onCancel: DialogInterface.OnClickListener) {

    val alertDialog = AlertDialog.Builder(requireContext()).apply {
        setTitle(getString(R.string.warning))
        setMessage(getString(R.string.activate_location))
        setNegativeButton(getString(R.string.exit), onCancel)
        setPositiveButton(getString(R.string.activate), onAccept)
    }.create()

    // show() comes first because getButton returns the dialog's buttons only once the dialog has
    // been created, and styling them earlier would hit null.
    alertDialog.run {
        show()
        getButton(AlertDialog.BUTTON_POSITIVE).apply {
            setTextColor(
                ColorStateList.valueOf(
                    requireContext().getColor(R.color.alertdialog_button_accept)
                )
            )
            typeface = Typeface.DEFAULT_BOLD
        }
        getButton(AlertDialog.BUTTON_NEGATIVE).apply {
            setTextColor(
                ColorStateList.valueOf(
                    requireContext().getColor(R.color.alertdialog_button_cancel)
                )
            )
            typeface = Typeface.DEFAULT_BOLD
        }
    }
}

fun BaseActivity.showLocationServicesDialog(onAccept: DialogInterface.OnClickListener, onCancel: DialogInterface.OnClickListener) {

    val alertDialog = AlertDialog.Builder(this).apply {
        setTitle(getString(R.string.warning))
        setMessage(getString(R.string.activate_location))
        setNegativeButton(getString(R.string.exit), onCancel)
        setPositiveButton(getString(R.string.activate), onAccept)
    }.create()

    alertDialog.run {
        show()
        getButton(AlertDialog.BUTTON_POSITIVE).apply {
            // The labelled this points at the activity, because inside the nested apply the plain
            // this is the button.
            setTextColor(
                ColorStateList.valueOf(
                    this@showLocationServicesDialog.getColor(R.color.alertdialog_button_accept)
                )
            )
            typeface = Typeface.DEFAULT_BOLD
        }
        getButton(AlertDialog.BUTTON_NEGATIVE).apply {
            setTextColor(
                ColorStateList.valueOf(
                    this@showLocationServicesDialog.getColor(R.color.alertdialog_button_cancel)
                )
            )
            typeface = Typeface.DEFAULT_BOLD
        }
    }
}

/**
 * The request code comes back in the fragment's onRequestPermissionsResult, so the caller must
 * match the same value there.
 */
fun Fragment.requestLocationPermission(onResultCode: Int) {
    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), onResultCode)
}

fun BaseActivity.requestLocationPermission(permissions: Int) {
    // Only request code 50 asks for the location permission
    when (permissions) {
        // Any other code makes no request at all, and the call returns without feedback.
        50 -> {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                permissions)
        }
        else -> {}
    }
}

/**
 * Returns true only when fine location is granted, so coarse location alone gives false.
 */
fun BaseActivity.hasLocationPermission(permissions: Int): Boolean =

    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED


fun Fragment.hasLocationPermission(): Boolean =

    ContextCompat.checkSelfPermission(
        requireContext(),
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

fun BaseActivity.isLocationEnabled(): Boolean =
    this.getSystemService(Context.LOCATION_SERVICE).let { service ->
        (service as LocationManager).run {
            // True when either the GPS or the network provider is on, so location that comes only
            // from the network still counts as enabled.
            isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }
