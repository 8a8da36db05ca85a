/*
 * Holds app-wide startup logic and shared in-memory state. onCreate stores the application context
 * and sets the global notificationsEnabled and syncEnabled flags from the build type, a system
 * setting and a string resource. When notifications are enabled, it turns on crash and analytics
 * collection. In the "Full" flavor it also registers two notification channels. The companion
 * object keeps process-wide mutable lists, lookup arrays and "root" search trees. Its clear and
 * reset methods replace each object with a new instance instead of emptying it, so code still
 * holding an old reference keeps seeing the old contents.
 */
package gal.tic.gapp.controlador

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.SparseArray
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import gal.tic.gapp.app.notificationsEnabled
import gal.tic.gapp.app.syncEnabled
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Item
import gal.tic.gapp.elementos.SearchableCategory
import gal.tic.gapp.elementos.SearchableProfile
import gal.tic.gapp.elementos.SearchableSolutionTemplate
import gal.tic.gapp.elementos.SearchableTaskCategory
import gal.tic.gapp.elementos.SearchableTaskTemplate
import gal.tic.gapp.elementos.Ticket
import gal.tic.gapp.elementos.UserGroupRelation
import app.config.AppConfig
import gal.tic.gapp.selfservice.R

class GLPIClass : Application() {



    override fun onCreate() {
        super.onCreate()
        // Assigned first so the lateinit property is ready before any later step. Reading it
        // earlier throws UninitializedPropertyAccessException.
        appContext = applicationContext
        var androidTest=false
        // The setting is read as a string. toBoolean gives true only for "true" in any letter
        // case. A missing setting returns null, so androidTest stays false.
        Settings.System.getString(contentResolver,
            "firebase.test.lab")?.let{
            androidTest=it.toBoolean()
        }

        // Equality ignores case. BUILD_TYPE "debug" gives false, and "Release" outside a test run
        // gives true.
        notificationsEnabled=!AppConfig.BUILD_TYPE.equals("Debug",true) && !androidTest
        // Sync needs notifications as well. A betaBrach resource of "true" turns sync off even
        // when notifications are on.
        syncEnabled=notificationsEnabled && !getString(R.string.betaBrach).toBoolean()
        if(notificationsEnabled) {
            // Collection is only switched on here; when notifications are off, this code leaves
            // the SDK settings untouched.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        }


        // Registra el canal
        if(AppConfig.FLAVOR_PRODUCT.equals("Full",true)) {
            // The flavor match ignores case, so "full" also registers both channels.
            createDefaultChannel()
            createActualTimeChannel()
        }

    }

    private fun createActualTimeChannel() {
        // NotificationChannel exists only from API 26, so older devices register no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications must be posted with this exact id string to use this channel.
            val channel = NotificationChannel(
                "ACTUALTIME_GAPP_CHANNEL",
                "ActualTime Notification",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description ="ActualTime Notification Channel"
            }

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Calling this again with an existing id does not create a second channel.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Same steps as createActualTimeChannel, but for the standard channel id.
     */
    private fun createDefaultChannel() {
        // Registra el canal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "DEFAULT_GAPP_CHANNEL",
                "Canal Estandar",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description ="Canal de notificaciones estandar"
            }

            val notificationManager =getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {

        // The application context, for work started without an Activity (file uploads).
        lateinit var appContext: Context

        /**
         * Maps integer codes to names. It starts empty, and get returns null for a missing key.
         */
        val statusNames= SparseArray<String>()

        val priorityNames=SparseArray<String>()

        var integerIds = ArrayList<Int>()

        /**
         * Reassigned by clearTickets, so callers should read it again after a clear.
         */
        var tickets= ArrayList<Ticket>()

        var items= ArrayList<Item>()


        var names=ArrayList<String>()

        // Read when a plugin session request starts; nothing sets it yet.
        var peticionEjecutada = false

        @JvmStatic
        var taskCategory : SearchableTaskCategory = SearchableTaskCategory("root")
            private set

        @JvmStatic
        var solutionTemplate : SearchableSolutionTemplate = SearchableSolutionTemplate("root")
            private set

        var userGroups : ArrayList<UserGroupRelation> = ArrayList()


        var groupRelations : ArrayList<UserGroupRelation> =  ArrayList()


        var extraGroupRelations: ArrayList<UserGroupRelation> = ArrayList()


        // True when every bit of the permission mask is set
        fun hasPermission(userGapp: GlpiUser, permission: Int): Boolean {
            // Example: ticketRights 0b0110 with permission 0b0010 gives true, with 0b1010 gives
            // false. A permission of 0 always gives true.
            return (userGapp.ticketRights and permission) == permission

        }

        /**
         * Swaps in three new empty lists rather than clearing the existing ones.
         */
        fun clearGroupData(){
            userGroups=ArrayList()
            groupRelations= ArrayList()
            extraGroupRelations= ArrayList()
        }


        @JvmStatic
        var profile: SearchableProfile = SearchableProfile("root")
            private set

        @JvmStatic
        var category: SearchableCategory = SearchableCategory("root")
            private set


        @JvmStatic
        var taskTemplate : SearchableTaskTemplate  = SearchableTaskTemplate("root")
            private set


        /**
         * Assigns a new list, so any old reference to names keeps its entries.
         */
        fun clearNames(){
            names=ArrayList()
        }

        fun clearItems() {
            items=ArrayList()
        }


        fun clearTickets() {
            tickets=ArrayList()

        }


        @JvmStatic
        fun resetProfile(): SearchableProfile {
            // Returns the new root so the caller can fill it without reading the property again.
            profile=SearchableProfile("root")
            return profile
        }

        @JvmStatic
        fun resetCategory() : SearchableCategory {
            category=SearchableCategory("root")
            return category
        }

        @JvmStatic
        fun resetSolutionTemplate() : SearchableSolutionTemplate {
            solutionTemplate=SearchableSolutionTemplate("root")
            return solutionTemplate
        }

        @JvmStatic
        fun resetTaskTemplate() : SearchableTaskTemplate {
            taskTemplate=SearchableTaskTemplate("root")
            return taskTemplate
        }

        @JvmStatic
        fun resetTaskCategory() : SearchableTaskCategory {
            taskCategory=SearchableTaskCategory("root")
            return taskCategory
        }

    }
}
