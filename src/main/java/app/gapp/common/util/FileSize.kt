package app.gapp.common.util

import app.gapp.AppUtils

/**
 * Human-readable size, as AppUtils.formatFileSize gives it: "1.5 kB" with si, "1.5 KiB" without.
 */
fun Long.formatFileSize(si: Boolean): String = AppUtils.formatFileSize(this, si)
