/*
 * Wraps the warnings property of one LoginActivity as a mutable property reference: get reads it
 * and set replaces it, throwing ClassCastException if the value is not an ArrayList.
 */
package app.ui

import gal.tic.gapp.elementos.GappWarnings
import gal.tic.gapp.vista.LoginActivity
import kotlin.jvm.internal.MutablePropertyReference0Impl

class LoginWarningsRefB (activity: LoginActivity) :
    MutablePropertyReference0Impl(activity, LoginActivity::class.java, "warnings", "getWarnings()Ljava/util/ArrayList;", 0) {
    override fun get(): Any? {
        return (receiver as LoginActivity).warnings
    }

    override fun set(value: Any?) {
        (receiver as LoginActivity).warnings = value as ArrayList<GappWarnings>
    }
}
