package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable
import android.text.Spanned
import androidx.core.text.HtmlCompat
import app.callback.RuntimeMarker
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME

/**
 * Clase de datos que representa un ticket en el sistema.
 * Se utiliza para transferir información de tickets.
 * @param ticketId ID del ticket
 * @param ticketStatus Estado del ticket
 * @param ticketType Tipo de ticket
 * @param ticketName Nombre del ticket
 * @param entityName Nombre de la entidad a la que pertenece el ticket
 * @param ticketContent Contenido del ticket, puede incluir HTML
 * @param ticketLastUpdate Fecha de la última actualización del ticket
 * @param creationDate Fecha de creación del ticket
 * @param ticketPriority Prioridad del ticket
 * @param ticketCategory Categoría del ticket
 * @param ticketLocation Ubicación del ticket
 * @param ticketOwner NOMBRE de usuario del propietario del ticket
 * @param lastEditor NOMBRE de usuario del último editor del ticket
 * @param ownerRealName Nombre real del propietario del ticket
 * @param lastEditorRealName Nombre real del último editor del ticket
 * @param ticketSource Fuente del ticket
 * @param amIOwner Indica si el usuario actual es el propietario del ticket
 * @param ownerId ID del propietario del ticket
 * @param ttr_name Nombre del TTR
 * @param ttr Fecha y hora del TTR
 */
@RuntimeMarker
data class Ticket @JvmOverloads constructor(
    var ticketId: Int,
    var ticketStatus: Int,
    var ticketType: Int,
    var ticketName: String,
    var entityName: String,
    var ticketContent: Spanned,
    var ticketLastUpdate: LocalDateTime,
    var creationDate: LocalDateTime,
    var ticketPriority: Int,
    var ticketCategory: String = "",
    var ticketLocation: String = "",
    var ticketOwner: String = "",
    var lastEditor: String = "",
    private val ownerRealName: String = "",
    private val lastEditorRealName: String = "",
    var ticketSource: String = "",
    var amIOwner: Boolean = false,
    var ownerId: Int = 0, // ID del propietario del ticket
    var ttr_name: String = "", // Nombre del TTR
    var ttr: LocalDateTime? = null // Fecha y hora del TTR
):Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding, removing or
     * reordering a field must be done in both places. The !! reads rely on the writer never
     * writing null for these fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        HtmlCompat.fromHtml(parcel.readString()!!, HtmlCompat.FROM_HTML_MODE_COMPACT),
        LocalDateTime.parse(parcel.readString()!!, ISO_LOCAL_DATE_TIME),
        LocalDateTime.parse(parcel.readString()!!, ISO_LOCAL_DATE_TIME),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()?.let { if (it != "") LocalDateTime.parse(it, ISO_LOCAL_DATE_TIME) else null }
    )
    /** Escribe los datos del ticket en un Parcel.
     * @param parcel Parcel donde se escribirán los datos del ticket
     * @param flags Flags para el Parcel
     */
    override fun writeToParcel(parcel:Parcel, flags: Int){
        parcel.writeInt(ticketId)
        parcel.writeInt(ticketStatus)
        parcel.writeInt(ticketType)
        parcel.writeString(ticketName)
        parcel.writeString(entityName)
        // A Spanned cannot be written directly, so the content travels as HTML text and is rebuilt
        // with fromHtml in compact mode. The styling after a round trip may differ from the
        // original spans.
        parcel.writeString(HtmlCompat.toHtml(ticketContent, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL))
        // Both dates are stored as ISO_LOCAL_DATE_TIME text with no offset or zone, and the reader
        // parses them with the same formatter.
        parcel.writeString(ticketLastUpdate.format(ISO_LOCAL_DATE_TIME))
        parcel.writeString(creationDate.format(ISO_LOCAL_DATE_TIME))
        parcel.writeInt(ticketPriority)
        parcel.writeString(ticketCategory)
        parcel.writeString(ticketLocation)
        parcel.writeString(ticketOwner)
        parcel.writeString(lastEditor)
        parcel.writeString(ownerRealName)
        parcel.writeString(lastEditorRealName)
        parcel.writeString(ticketSource)
        // The boolean is stored as one byte, 1 or 0, and any non-zero byte reads back as true.
        parcel.writeByte(if (amIOwner) 1 else 0)
        parcel.writeInt(ownerId)
        parcel.writeString(ttr_name)
        // A null ttr is written as an empty string, and the reader maps both an empty string and a
        // null read back to null. Any non-empty value must parse as ISO_LOCAL_DATE_TIME.
        if (ttr != null) {
            parcel.writeString(ttr!!.format(ISO_LOCAL_DATE_TIME))
        } else {
            parcel.writeString("") // Escribe una cadena vacía si ttr es nulo
        }
    }
    /** Describe el contenido de este objeto Parcelable.
     * @return Siempre devuelve 0, ya que no hay información adicional que describir.
     */
    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written.
        return 0
    }
    class State {
        companion object {
            const val FIRST: Int = 0
            const val SECOND: Int = 1
            const val THIRD: Int = 2
        }
    }

    /**
     * Android finds this creator through the static CREATOR field, so the companion must keep that
     * name.
     */
    public companion object CREATOR : Parcelable.Creator<Ticket> {
        override fun createFromParcel(parcel: Parcel): Ticket {
            return Ticket(parcel)
        }

        /**
         * Slots start as null and are filled by the caller.
         */
        override fun newArray(size: Int): Array<Ticket?> {
            return arrayOfNulls(size)
        }
    }
    

//region getters
    val id: Int
        get() = ticketId

    var status: Int
        get() = ticketStatus
        set(value) {
            ticketStatus = value
        }

    val type: Int
        get() = ticketType

    /** Devuelve el nombre real del último editor del ticket.
     * Si el nombre real no está disponible, devuelve el nombre de usuario del último editor.
     * @return Nombre real del último editor o su nombre de usuario si el real no está disponible
     */
    val lastEditorDisplayName: String
        get() = if (lastEditorRealName.isNullOrBlank()) lastEditor else lastEditorRealName

    /** Devuelve el nombre real del propietario del ticket.
     * Si el nombre real no está disponible, devuelve el nombre de usuario del propietario.
     * @return Nombre real del propietario o su nombre de usuario si el real no está disponible
     */
    val ownerDisplayName: String
        get() = if (ownerRealName.isNullOrBlank()) ticketOwner else ownerRealName

 //endregion
}
