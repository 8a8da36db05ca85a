/*
 * Holds a server connection's settings, label and plugin tables, working hours and privacy flags,
 * and passes them between Android components as a Parcelable. The URL getters assemble addresses
 * from scheme, host and apiRestPath on each call. The add methods each register one fixed plugin
 * under its own integer key. writeToParcel and the Parcel constructor must list fields in exactly
 * the same order, because a Parcel is read back positionally.
 */
package gal.tic.gapp.elementos

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray

import androidx.core.net.toUri

import app.callback.RuntimeMarker

import gal.tic.gapp.selfservice.R

import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

@RuntimeMarker @Suppress("unused") class ConfigGapp() : Parcelable {
	var scheme : String = ""
	var host : String = ""
	var apiRestPath : String = "apirest.php"
	var appToken : String = ""
	var labels : SparseArray<String> = SparseArray()
	/**
	 * SparseArray.append replaces the value if the key already exists, so calling an add method
	 * twice leaves one entry for its key.
	 */
	var plugins : SparseArray<Plugin> = SparseArray()
	/**
	 * Returns the same instance as plugins, not a copy.
	 */
	val pluginList : SparseArray<Plugin>
		get() = plugins
	var startTime : LocalTime = LocalTime.parse("08:00")
	var endTime : LocalTime = LocalTime.parse("20:00")
	var maxFileSize = 0
	var followupPrivate = false
	var taskPrivate = false
	var timeoutSeconds = 0
	var pageSize = 0
	/**
	 * Scheme, "://", host and a trailing slash; empty scheme or host yields a malformed string
	 * rather than an error.
	 */
	val baseUrl : String
		get() = "$scheme://$host/"
	val apiUrl : String
		get() = "$scheme://$host/$apiRestPath"
	val hostAndPath: String
		get() = "$host/$apiRestPath"
	val timeoutMillis: Int
		get() = if(timeoutSeconds==0) 5000 else timeoutSeconds * 1000
	fun addActualtimePlugin() = plugins.append(5, Plugin(R.drawable.logo_plugin_actualtime, "Example Labs", "Actualtime", "actualtime", "https://apps.example/project/actualtime-plugin-glpi/".toUri(), "https://apps.example/".toUri(), null))
	fun addBehavioursPlugin() = plugins.append(4, Plugin(R.drawable.logo_plugin_tam, "Jane Doe, John Roe", "Behaviours", "behaviors", "https://forge.glpi-project.org/projects/behaviors".toUri(), Uri.EMPTY, null))
	@Suppress("UNUSED")
	fun addCreditPlugin() = plugins.append(6, Plugin(R.mipmap.credit_logo, "Teclib'", "Credit vouchers", "credit", "https://github.com/pluginsGLPI/credit".toUri(), "http://www.teclib.com/".toUri(), "https://raw.githubusercontent.com/pluginsGLPI/credit/develop/plugin-icon2.png"))
	fun addGappEssentialsPlugin() = plugins.append(1, Plugin(R.drawable.logo_plugin_gappessential, "Example Labs", "GAPP Essentials", "gappessentials", "https://apps.example/gappessentials/".toUri(), "https://apps.example/".toUri(), null ))
	fun addGappExtendedPlugin() = plugins.append(2, Plugin(R.drawable.logo_plugin_gappextended, "Example Labs", "GAPP eXtended", "gappextended", "https://apps.example/gappessentials/".toUri(), "https://apps.example/".toUri(), null))
	fun addFusionInventoryPlugin() = plugins.append(7, Plugin(R.mipmap.fusion_logo, "Alex Smith & FusionInventory team", "Fusion Inventory", "fusioninventory", "https://github.com/fusioninventory".toUri(), "http://fusioninventory.org/".toUri(), null))
	fun addRcsAngolaPlugin() = plugins.append(8, Plugin(0, "Example Labs", "Northwind", "rcsangola", "https://apps.example/gappessentials/".toUri(), "https://apps.example/".toUri(), "https://www.northwind.example/assets/images/logo-dark.png"))
	@Suppress("Unused")
	fun addTamPlugin() = plugins.append(3, Plugin(R.drawable.logo_plugin_tam, "Example Labs", "TAM", "tam", "https://apps.example/project/tam/".toUri(), "https://apps.example/".toUri(), null))
	@Suppress("UnusedDeclaration")
	companion object CREATOR : Parcelable.Creator<ConfigGapp> {
		override fun createFromParcel(parcel: Parcel): ConfigGapp {
			return ConfigGapp(parcel)
		}
		override fun newArray(size: Int): Array<ConfigGapp?> {
			return arrayOfNulls(size)
		}
	}
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(scheme)
		parcel.writeString(host)
		parcel.writeString(apiRestPath)
		// maxFileSize sits between apiRestPath and appToken here, and the reader follows the same
		// position.
		parcel.writeInt(maxFileSize)
		parcel.writeString(appToken)
		parcel.writeSparseArray(labels)
		parcel.writeSparseArray(plugins)
		// Booleans travel as one byte each: 1 for true, 0 for false.
		parcel.writeByte(if(followupPrivate) 1.toByte() else 0.toByte())
		parcel.writeByte(if(taskPrivate) 1.toByte() else 0.toByte())
		// This writes seconds derived from timeoutMillis, so a timeoutSeconds of 0 comes back as 5
		// after a round trip.
		parcel.writeInt(timeoutMillis / 1000)
		parcel.writeInt(pageSize)
		// Only hours and minutes are kept, so 08:00:30 returns as 08:00.
		parcel.writeString(startTime.format(DateTimeFormatter.ofPattern("HH:mm")))
		parcel.writeString(endTime.format(DateTimeFormatter.ofPattern("HH:mm")))
	}
	override fun describeContents(): Int {
		return 0
	}
	constructor(parcel: Parcel) : this(){
		// toString() turns a null read into the text "null" instead of failing.
		scheme = parcel.readString().toString()
		host = parcel.readString().toString()
		apiRestPath = parcel.readString().toString()
		maxFileSize = parcel.readInt()
		appToken = parcel.readString().toString()
		labels = parcel.readSparseArray<String>(ClassLoader.getSystemClassLoader()) as SparseArray<String>
		plugins = parcel.readSparseArray<Plugin>(Plugin::class.java.classLoader) as SparseArray<Plugin>
		followupPrivate = parcel.readByte() != 0.toByte()
		taskPrivate = parcel.readByte() != 0.toByte()
		timeoutSeconds = parcel.readInt()
		pageSize = parcel.readInt()
		// LocalTime.parse accepts the "HH:mm" text written above.
		startTime = LocalTime.parse(parcel.readString())
		endTime = LocalTime.parse(parcel.readString())
	}
}
