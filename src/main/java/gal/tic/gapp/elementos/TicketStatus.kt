/*
 * Holds one ticket status as a display name, a numeric code from 1 to 6, a drawable resource id
 * and a selected flag, and carries it between Android components as a Parcelable. Outside the
 * class, instances come only from the companion factories or from ParcelCreator, because the
 * constructor is private; each factory pairs one code with its matching icon, so code and icon
 * stay consistent. writeToParcel and createFromParcel must use the same field order: name, value,
 * icon, then selected as an int.
 */
package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable
import app.callback.RuntimeMarker
import gal.tic.gapp.selfservice.R
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@RuntimeMarker
class TicketStatus private constructor(
    val name: String,
    val value: Int,
    val icon: Int,
    val selected: Boolean) : Parcelable {
    /**
     * Returns only the display name, so anything that renders the object as text shows the name
     * rather than the code or icon.
     */
    override fun toString(): String = name

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(value)
        parcel.writeInt(icon)
        // Selected is written as 1 or 0; the reader treats any nonzero int as true.
        parcel.writeInt(if(selected) 0x1 else 0x0)
    }

    companion object {
        private const val NEW_VALUE = 1
        private const val ASSIGNED_VALUE = 2
        private const val PLANNED_VALUE = 3
        private const val PENDING_VALUE = 4
        private const val SOLVED_VALUE = 5
        private const val CLOSED_VALUE = 6

        @JvmField val CREATOR: Parcelable.Creator<TicketStatus> = ParcelCreator()

        /**
         * The caller supplies only the name and the selected flag; the factory fixes the rest,
         * e.g. createSolved(name, true) gives value 5 with icon_status_solved and selected true.
         */
        @JvmStatic
        fun createNew(name: String, active: Boolean): TicketStatus =
                TicketStatus(
                        name = name,
                        value = NEW_VALUE,
                        icon = R.drawable.icon_status_new,
                        selected = active)

        @JvmStatic
        fun createAssigned(name: String, active: Boolean): TicketStatus =
                TicketStatus(
                        name = name,
                        value = ASSIGNED_VALUE,
                        icon = R.drawable.icon_status_assig,
                        selected = active)

        @JvmStatic
        fun createPlanned(name: String, active: Boolean): TicketStatus =
                TicketStatus(
                        name = name,
                        value = PLANNED_VALUE,
                        icon = R.drawable.icon_status_planned,
                        selected = active)

        @JvmStatic
        fun createPending(name: String, active: Boolean): TicketStatus =
                TicketStatus(
                        name = name,
                        value = PENDING_VALUE,
                        icon = R.drawable.icon_status_pending,
                        selected = active)

        @JvmStatic
        fun createSolved(name: String, active: Boolean): TicketStatus =
                TicketStatus(
                        name = name,
                        value = SOLVED_VALUE,
                        icon = R.drawable.icon_status_solved,
                        selected = active)

        @JvmStatic
        fun createClosed(name: String, active: Boolean): TicketStatus =
                TicketStatus(
                        name = name,
                        value = CLOSED_VALUE,
                        icon = R.drawable.icon_status_closed,
                        selected = active)
    }

    class ParcelCreator: Parcelable.Creator<TicketStatus> {
        /**
         * Fields are read in the order writeToParcel wrote them; a null name in the parcel makes
         * the !! throw a NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): TicketStatus =
                TicketStatus(
                        name = parcel.readString()!!,
                        value = parcel.readInt(),
                        icon = parcel.readInt(),
                        selected = parcel.readInt() != 0)

        /**
         * Returns an array of nulls of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<TicketStatus?> = Array(size) { index: Int -> null }
    }
}
