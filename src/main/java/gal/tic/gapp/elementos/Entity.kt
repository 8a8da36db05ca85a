/*
 * Identifies an item by numeric id for equality and hashing while ordering by name ignoring case,
 * so entities sharing an id but differing in name are equal yet compare non-zero.
 */
package gal.tic.gapp.elementos

import android.os.Parcelable

import app.callback.RuntimeMarker

import kotlinx.android.parcel.Parcelize

@RuntimeMarker @Suppress("INAPPLICABLE_JVM_NAME") @Parcelize data class Entity @JvmOverloads constructor(val id : Int, var name : String, var recursive : Boolean = true) : Comparable<Entity>, Parcelable {
	override fun compareTo(other : Entity) : Int = name.compareTo(other.name, true)
	override fun equals(other : Any?) = other is Entity && id == other.id
	override fun hashCode() = id
	override fun toString() = name
}
