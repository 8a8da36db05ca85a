/*
 * Runs the login as one chain of tasks that all report to onResult: login, full session, an
 * optional restore of profile and entity, server config, basicInfo, plugin list, profiles,
 * entities, then an optional ticket. Each branch of onResult starts the next task, so the order
 * lives in that when. The fields user, config and the two JSON strings carry results forward to
 * openMain, while login and password wait there to be saved. Failures of the optional steps become
 * warnings, and the chain goes on.
 */
package gal.tic.gapp.vista

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.callback.ApiCallback
import app.config2.GappSettings
import app.cyravia.tasks.FetchCookieTask
import app.cyravia.tasks.PluginListTask
import app.cyravia.tasks.SessionLoginTask
import app.data.model.PrefKeys
import app.gapp.AppState
import app.gapp.AppUtils
import app.gapp.TaskLauncher
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Entity
import gal.tic.gapp.elementos.GappWarnings
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.TokenState
import gal.tic.gapp.selfservice.R
import org.threeten.bp.LocalDateTime

/**
 * Launcher. Reads the server from the settings, logs in (login and password, or the remote-access
 * token the plugin handed back at the last login) and loads the session: full session, server
 * config, the plugin's basicInfo and plugin list, profiles and entities. Then it opens
 * MainActivityNew and finishes. Each reply comes back through onResult, keyed by the REQUEST_*
 * codes below; a failed step that the main screen cannot do without shows its error in the form.
 */
class LoginActivity : BaseActivity(), ApiCallback {

    /** Problems of optional steps (plugin calls, restoring a session); shown when the main screen opens. */
    lateinit var warnings: ArrayList<GappWarnings>

    /**
     * One instance for the whole activity: every startLogin refills it from the settings, every
     * task gets it, and openMain passes it on.
     */
    private val config = ConfigGapp()
    /**
     * Replaced at each login reply; restoreStateOrGoOn later reads activeProfileId, entity and
     * isRecursive from it.
     */
    private var user = GlpiUser()
    /**
     * Null for a plain start; a typed or demo login clears it, and so does a ticket that cannot be
     * fetched, so openMain then adds no ticket extras.
     */
    private var tokenState: TokenState? = null
    /**
     * Stay "[]" only until their fetch succeeds; a failed fetch ends the login, so openMain only
     * ever passes fetched lists.
     */
    private var profilesJson = "[]"
    private var entitiesJson = "[]"
    /**
     * What was typed or stored; openMain saves them for the next automatic login unless it is the
     * demo.
     */
    private var login = ""
    private var password = ""
    private var demoLogin = false
    /**
     * Let restoreStateOrGoOn take each restore step at most once per login, because every change
     * ends in a new REQUEST_SESSION that calls it again.
     */
    private var profileRestored = false
    private var entityRestored = false

    /**
     * Lazy because the activity's context is only usable once it is attached, not at construction.
     */
    private val preferences by lazy { getSharedPreferences(PrefKeys.PROFILE, MODE_PRIVATE) }
    /**
     * Looked up on first use, which must come after setContentView in onCreate.
     */
    private val loginText: EditText by lazy { findViewById<EditText>(R.id.login_user) }
    private val passwordText: EditText by lazy { findViewById<EditText>(R.id.login_password) }
    private val loginButton: Button by lazy { findViewById<Button>(R.id.login_button) }
    private val settingsButton: View by lazy { findViewById<View>(R.id.login_settings) }
    private val errorText: TextView by lazy { findViewById<TextView>(R.id.login_error) }
    private val progress: ProgressBar by lazy { findViewById<ProgressBar>(R.id.login_progress) }

    /**
     * onResult routes every task reply by these codes, so they must stay distinct; SETTINGS_CODE
     * is only for onActivityResult.
     */
    companion object {
        const val REQUEST_LOGIN = 1
        const val REQUEST_SESSION = 2
        const val REQUEST_PROFILE = 3
        const val REQUEST_ENTITY = 4
        const val REQUEST_CONFIG = 5
        const val REQUEST_BASIC_INFO = 6
        const val REQUEST_PLUGINS = 7
        const val REQUEST_PROFILES = 8
        const val REQUEST_ENTITIES = 9
        const val REQUEST_TICKET = 10
        const val SETTINGS_CODE = 20
        const val TOKEN_STATE = "token_state"

        // The demo account, in the default preferences like GappSettings' protocol and
        // server_address. The defaults point at this device.
        const val DEMO_PROTOCOL = "demo_protocol"
        const val DEMO_SERVER_ADDRESS = "demo_server_address"
        const val DEMO_USER = "demo_user"
        const val DEMO_PASSWORD = "demo_pass"
    }

    /**
     * With a stored login (`logged`) it logs in at once, unless it was opened by a logout. A token_state
     * (the session that expired) applies only to that automatic login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        // Read before the automatic login below, the only path that keeps it.
        tokenState = intent.getParcelableExtra(TOKEN_STATE)
        loginText.setText(preferences.getString(PrefKeys.USER, ""))
        loginButton.setOnClickListener { onLoginClicked() }
        // RESULT_OK from the settings means the user confirmed the demo launch.
        settingsButton.setOnClickListener {
            startActivityForResult(Intent(this, SettingsActivity::class.java), SETTINGS_CODE)
        }
        // The stored token may be empty, and startLogin then falls back to the stored login and
        // password.
        if (!intent.getBooleanExtra(PrefKeys.LOGOUT, false) && preferences.getBoolean(PrefKeys.LOGGED, false)) {
            startLogin(
                preferences.getString(PrefKeys.USER, "")!!,
                preferences.getString(PrefKeys.PASSWORD, "")!!,
                preferences.getString(PrefKeys.TOKEN, "")!!
            )
        }
    }

    private fun onLoginClicked() {
        val typedLogin = loginText.text.toString()
        val typedPassword = passwordText.text.toString()
        // If either field is empty, the error shows and no request starts.
        if (typedLogin.isEmpty() || typedPassword.isEmpty()) {
            showError(getString(R.string.error_empty_field))
            return
        }
        // A typed login is never the demo and never restores an expired session's state, whatever
        // the intent carried.
        demoLogin = false
        tokenState = null
        // The stored remote-access token belongs to the last login typed here; basicInfo stores the new one.
        preferences.edit().remove(PrefKeys.TOKEN).apply()
        startLogin(typedLogin, typedPassword, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETTINGS_CODE && resultCode == RESULT_OK) {
            val settings = PreferenceManager.getDefaultSharedPreferences(this)
            // Set before startLogin, which reads it to take the demo server; with no stored demo
            // credentials, both default to "demo".
            demoLogin = true
            tokenState = null
            startLogin(settings.getString(DEMO_USER, "demo")!!, settings.getString(DEMO_PASSWORD, "demo")!!, "")
        }
    }

    /**
     * A non-empty token logs in with UserSessionTask, otherwise login and password go to
     * InitSessionTask. The demo login takes its server from the demo settings.
     */
    private fun startLogin(login: String, password: String, token: String) {
        this.login = login
        this.password = password
        // A fresh list per attempt, created before any task can reply, so onResult and openMain
        // never find it uninitialised.
        warnings = ArrayList()
        // Cleared so that a new attempt with a token_state restores profile and entity again.
        profileRestored = false
        entityRestored = false
        GappSettings.loadConfig(this, config)
        if (demoLogin) {
            val settings = PreferenceManager.getDefaultSharedPreferences(this)
            // Applied after loadConfig, so the demo server overrides the saved one.
            config.scheme = settings.getString(DEMO_PROTOCOL, "http")!!
            config.host = settings.getString(DEMO_SERVER_ADDRESS, "127.0.0.1:8080")!!
        }
        // Same timeout as the main screen sets in its onStart.
        config.timeoutSeconds = preferences.getInt(PrefKeys.TIMEOUT_VALUE, 5)
        // Disables the login button until a failure calls setBusy(false); on success the activity
        // finishes instead.
        setBusy(true)
        if (token.isNotEmpty()) TaskLauncher.startInitSessionWithToken(token, this, REQUEST_LOGIN, config)
        else TaskLauncher.startInitSessionWithPassword(login, password, this, REQUEST_LOGIN, config)
    }

    override fun onResult(taskCode: Int, success: Boolean, error: GlpiApiError, data: Any?) {
        // The optional steps go on after a failure; every other failure ends the login.
        if (!success && taskCode !in arrayOf(REQUEST_PROFILE, REQUEST_ENTITY, REQUEST_BASIC_INFO, REQUEST_PLUGINS, REQUEST_TICKET)) {
            setBusy(false)
            // An error without an API error code did not come from the server's API.
            if (error.getHeaderOrDefault("").isEmpty()) showError(getString(R.string.check_connection) + "\n" + error)
            else showError(error.toString())
            return
        }
        // Example: a failed plugin list adds a "pluginList" warning, then its branch below still
        // fetches the profiles.
        if (!success) warnings.add(GappWarnings(stepName(taskCode), error.toString()))
        when (taskCode) {
            REQUEST_LOGIN -> {
                // A fresh user per login, so nothing of an earlier session carries over; data is
                // the session token.
                user = GlpiUser()
                user.sessionToken = data as String
                AppState.sessionActive = true
                FetchCookieTask(this, config).execute()
                TaskLauncher.startFetchFullSession(this, REQUEST_SESSION, user, config)
            }
            REQUEST_SESSION -> restoreStateOrGoOn()
            // After a profile or entity change, whether or not it succeeded, the session is read
            // again so user matches the server, and restoreStateOrGoOn runs once more.
            REQUEST_PROFILE, REQUEST_ENTITY -> TaskLauncher.startFetchFullSession(this, REQUEST_SESSION, user, config)
            // Runs on the thread pool, so it does not queue behind tasks started with execute(),
            // such as FetchCookieTask.
            REQUEST_CONFIG -> SessionLoginTask(this, REQUEST_BASIC_INFO, user, config)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            REQUEST_BASIC_INFO -> {
                // The message is the remote-access token for the next automatic login (not kept
                // for the demo account, like its credentials).
                if (success && !demoLogin) preferences.edit().putString(PrefKeys.TOKEN, error.toString()).apply()
                PluginListTask(this, REQUEST_PLUGINS, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            REQUEST_PLUGINS -> TaskLauncher.startFetchMyProfiles(this, REQUEST_PROFILES, user, config)
            REQUEST_PROFILES -> {
                profilesJson = data as String
                TaskLauncher.startFetchMyEntities(this, REQUEST_ENTITIES, user, config)
            }
            REQUEST_ENTITIES -> {
                entitiesJson = data as String
                // The ticket the expired session was showing is fetched into the user, as the
                // ticket screen expects it.
                val ticketId = tokenState?.ticketId ?: 0
                // Zero means no ticket; a null tokenState, as after a typed or demo login, also
                // gives 0.
                if (ticketId != 0) TaskLauncher.startFetchTicket(ticketId, this, REQUEST_TICKET, user, config)
                else openMain(entitiesJson)
            }
            REQUEST_TICKET -> {
                // A ticket that can't be fetched is not reopened.
                if (!success) tokenState = null
                openMain(entitiesJson)
            }
        }
    }

    /**
     * After a token_state, the profile, then the entity and recursivity it holds are set again;
     * each change is followed by a new full session. Then the server config is read.
     */
    private fun restoreStateOrGoOn() {
        val state = tokenState
        if (state != null && !profileRestored) {
            profileRestored = true
            // Example: a state profile of 3 while the session's is 1 starts the change and
            // returns; the reply re-reads the session and comes back here with profileRestored
            // true, moving on to the entity. When they match, the entity check runs in this same
            // call.
            if (state.profileId != user.activeProfileId) {
                TaskLauncher.startChangeActiveProfile(state.profileId, this, REQUEST_PROFILE, user, config)
                return
            }
        }
        if (state != null && !entityRestored) {
            entityRestored = true
            if (state.entityId != user.entity.id || state.recursivityValue != user.isRecursive) {
                // The token state holds only the entity id, so the current entity's name is
                // reused; its recursivity is passed both as wanted and as applied.
                TaskLauncher.startChangeActiveEntity(
                    Entity(state.entityId, user.entity.name), state.recursivityValue, state.recursivityValue,
                    this, REQUEST_ENTITY, user, config
                )
                return
            }
        }
        // Reached once no restore step is pending, or at once when there is no token state.
        TaskLauncher.startFetchGlpiConfig(this, REQUEST_CONFIG, user, config)
    }

    private fun openMain(entitiesJson: String) {
        // The first rating prompt is due 14 days after the first login, as its "remind me later" sets.
        if (!preferences.contains(PrefKeys.RATING_DUE_DAY))
            // Stored as the ISO text of a LocalDateTime; the contains check keeps a later login
            // from moving it.
            preferences.edit().putString(PrefKeys.RATING_DUE_DAY, LocalDateTime.now().plusDays(14L).toString()).apply()
        // The demo account is not remembered.
        if (!demoLogin) {
            // These three are what onCreate reads for the next automatic login.
            preferences.edit().putString(PrefKeys.USER, login).putString(PrefKeys.PASSWORD, password)
                .putBoolean(PrefKeys.LOGGED, true).apply()
        }
        for (warning in warnings) AppUtils.showToast(this, warning.title + ": " + warning.message)
        val intent = Intent(this, MainActivityNew::class.java)
        intent.putExtra(PrefKeys.CONFIG, config)
        intent.putExtra(PrefKeys.EXTRA_USER, user)
        intent.putExtra(PrefKeys.ENTITY_LIST, entitiesJson)
        intent.putExtra(PrefKeys.PROFILE_LIST, profilesJson)
        // Only a surviving token state adds the ticket and screen extras, even when its ticketId
        // is 0.
        tokenState?.let {
            intent.putExtra(PrefKeys.TICKET, it.ticketId)
            intent.putExtra(PrefKeys.SCREEN, it.ticketScreen)
        }
        startActivity(intent)
        // Finished, so the back button does not return to the login form.
        finish()
    }

    /**
     * Only called for failed optional steps, so else stands for REQUEST_PLUGINS.
     */
    private fun stepName(taskCode: Int) = when (taskCode) {
        REQUEST_PROFILE -> "changeActiveProfile"
        REQUEST_ENTITY -> "changeActiveEntities"
        REQUEST_BASIC_INFO -> "basicInfo"
        REQUEST_TICKET -> "Ticket"
        else -> "pluginList"
    }

    private fun setBusy(busy: Boolean) {
        loginButton.isEnabled = !busy
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        // Starting work hides the last error; stopping leaves any new one visible.
        if (busy) errorText.visibility = View.GONE
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }
}
