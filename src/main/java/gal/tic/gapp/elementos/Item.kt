/*
 * Holds one asset record (id, name, category, url) and maps its category to a drawable for its
 * icon. Details is a separate name/value record whose integer type takes one of the TYPE_
 * constants.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

import gal.tic.gapp.selfservice.R

@RuntimeMarker
data class Item(val id: Int, val name: String, val category: String, val url: String) {
    /**
     * This is a getter, so it is worked out on each read and is left out of the data class equals,
     * hashCode and copy. Matching ignores case: "Printer" and "PRINTER" both lower to "printer"
     * and give icon_asset_printer.
     */
    val iconResource: Int get() {
        val category = this.category.lowercase()
        return when (category) {
            "devicesimcard" -> {
                R.drawable.icon_asset_sim
             }
            "peripheral" -> {
                R.drawable.icon_asset_usb
            }
            "printer" -> {
                R.drawable.icon_asset_printer
            }
            "monitor" -> {
                R.drawable.icon_asset_monitor
            }
            "phone" -> {
                R.drawable.icon_asset_phone
            }
            "software" -> {
                R.drawable.icon_asset_software
            }
            "networkequipment" ->{
                R.drawable.icon_asset_network
            }
            "consumableitem" -> {
                R.drawable.icon_asset_consumible
            }
            "cartridgeitem" -> {
                R.drawable.icon_asset_cartridge
            }
            "rack" -> {
                R.drawable.icon_asset_rack
            }
            "enclosure" ->{
                R.drawable.icon_asset_enclosure
            }
            "pdu" -> {
                R.drawable.icon_asset_pdu
            }
            "computer" -> {
                R.drawable.icon_asset_computer
            }
            else -> {
                R.drawable.icon_asset_global
            }
        }
    }

    /**
     * Equality and hashing cover all four fields, and type is stored as given with no range check.
     */
    data class Details(
        val internalName: String,
        val name: String,
        val value: String,
        val type: Int
    ) {
        companion object {
            const val TYPE_0: Int = 0
            const val TYPE_1: Int = 1
            const val TYPE_2: Int = 2
            const val TYPE_3: Int = 3
            const val TYPE_4: Int = 4
            const val TYPE_5: Int = 5
            const val TYPE_6: Int = 6
            const val TYPE_7: Int = 7
            const val TYPE_8: Int = 8
            const val TYPE_9 : Int = 9
            const val TYPE_10 : Int = 10
        }
    }
}
