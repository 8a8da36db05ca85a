/*
 * Packs an entity id, profile id, recursion flag, ticket id and ticket screen number into a
 * Parcelable so they can travel between Android components. It can be built from raw values, from
 * a logged-in GlpiUser plus ticket data, or from a Parcel. The Parcel constructor must read the
 * fields in exactly the order writeToParcel writes them.
 */
package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable
import app.callback.RuntimeMarker

@RuntimeMarker
class TokenState(
    var entityId: Int,
    var profileId: Int,
    var recursivityValue: Boolean,
    var ticketId: Int,
    val ticketScreen: Int) : Parcelable {
    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
     * requires.
     */
    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<TokenState> {
        override fun createFromParcel(parcel: Parcel): TokenState  = TokenState(parcel)
        override fun newArray(size: Int): Array<TokenState?> = Array(size) { index: Int -> null }
    }

    /**
     * The recursion flag travels as a single byte; any nonzero byte reads back as true.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readByte() != 0.toByte(), parcel.readInt(), parcel.readInt()) {
    }

    /**
     * profileId is filled from the user's activeProfileId, and recursivityValue from isRecursive.
     */
    @Suppress("unused")
    constructor(
        userGapp: GlpiUser,
        ticketId: Int,
        ticketScreen: Int) : this(
        entityId = userGapp.entity.id,
        profileId = userGapp.activeProfileId,
        recursivityValue = userGapp.isRecursive,
        ticketId = ticketId,
        ticketScreen = ticketScreen)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(entityId)
        parcel.writeInt(profileId)
        // Written as 1 or 0, matching the byte check in the Parcel constructor.
        parcel.writeByte(if(recursivityValue) 1 else 0)
        parcel.writeInt(ticketId)
        parcel.writeInt(ticketScreen)
    }

    override fun describeContents(): Int {
        return 0
    }
}
