/*
 * Shows a preference screen for JPEG quality, a timeout value and an image-preview toggle, and
 * mirrors each of them into the private "perfil" SharedPreferences. onCreate attaches
 * SettingsFragment and opens the preferences. onStart looks up the three preferences and loads the
 * stored values, with defaults of 80, 5 and true. onResume installs listeners that write each
 * change back. Leaving the screen by Back or by the up arrow starts LoginActivity in a fresh task.
 */
package gal.tic.gapp.vista

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import androidx.preference.PreferenceFragmentCompat
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.selfservice.R

class AdvancedSettingsActivity : BaseActivity() {
    /**
     * The lateinit preference fields are first set in onStart, so onResume can use them only
     * because the lifecycle always runs onStart before onResume.
     */
    private lateinit var settingsFragment: SettingsFragment
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var jpgQuality: SeekBarPreference
    private lateinit var timeout: SeekBarPreference
    private lateinit var previewCheckbox: CheckBoxPreference

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        // CLEAR_TASK with NEW_TASK clears the back stack, so LoginActivity becomes the only
        // activity in the new task.
        startActivity(Intent(this, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK.or(Intent.FLAG_ACTIVITY_NEW_TASK).or(Intent.FLAG_ACTIVITY_CLEAR_TOP)))
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        settingsFragment = SettingsFragment()
        supportFragmentManager.beginTransaction().replace(R.id.settings, settingsFragment).commit()
        val actionBar: ActionBar? = supportActionBar
        // The type check also skips the null case when the theme provides no action bar.
        if(actionBar is ActionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.advanced_settings)
        }
        sharedPreferences = getSharedPreferences("perfil", Context.MODE_PRIVATE)
    }

    /**
     * The up arrow is routed through the same back handling; every other item returns false so
     * that other handlers can process it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if(item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else false

    override fun onResume() {
        super.onResume()
        // Returning true lets the preference accept the new value. The cast assumes
        // SeekBarPreference delivers an Int.
        jpgQuality.setOnPreferenceChangeListener { _: Preference?, value: Any? ->
            sharedPreferences.edit().putInt("jpg_quality", value as Int).apply()
            true
        }
        timeout.setOnPreferenceChangeListener { _: Preference?, value: Any? ->
            sharedPreferences.edit().putInt("timeout_value", value as Int).apply()
            true
        }
        previewCheckbox.setOnPreferenceChangeListener { _: Preference?, value: Any? ->
            sharedPreferences.edit().putBoolean("image_preview", value as Boolean).apply()
            true
        }
    }

    override fun onStart() {
        super.onStart()
        // The !! throws if root_advanced_preferences has no preference with this key. The stored
        // value replaces whatever the preference showed.
        jpgQuality = settingsFragment.findPreference<Preference>("jpg_quality")!! as SeekBarPreference
        jpgQuality.setValue(sharedPreferences.getInt("jpg_quality", 80))

        timeout = settingsFragment.findPreference<Preference>("timeout_value")!! as SeekBarPreference
        timeout.setValue(sharedPreferences.getInt("timeout_value", 5))

        previewCheckbox = settingsFragment.findPreference<Preference>("image_preview")!! as CheckBoxPreference
        previewCheckbox.setChecked(sharedPreferences.getBoolean("image_preview", true))
    }

    /**
     * Inflates the preference screen whose keys match the SharedPreferences keys that the activity
     * reads and writes.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_advanced_preferences, rootKey)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
