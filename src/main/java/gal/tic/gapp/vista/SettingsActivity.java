/*
 * Settings screen that hosts a preference fragment inflated from root_preferences and, in
 * onResume, wires its entries to handlers. The handlers are a language picker dialog, the about
 * screen, a demo-server confirmation and advanced settings. The state it reads and writes lives in
 * the "perfil" shared preferences, where Locale.Helper.Selected.Language holds a language code or
 * "def" for the system default. Choosing a different language stores it and restarts at
 * LoginActivity. Confirming the demo dialog finishes with RESULT_OK, while back finishes with
 * result code 2, so the calling activity can tell these exits apart.
 */
package gal.tic.gapp.vista;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.DialogTitle;
import androidx.core.text.HtmlCompat;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.adapter.LanguageAdapter;
import app.gapp.ListUtils;

import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.LanguageElement;
import gal.tic.gapp.selfservice.R;

import java.util.ArrayList;
import java.util.Objects;

public class SettingsActivity extends BaseActivity
{
    /**
     * Opened in onCreate; the handlers and onResume read the selected language and the
     * limit_configuration flag from it.
     */
    private SharedPreferences preferences;
    private SettingsFragment settingsFragment;

    /**
     * Compares the tapped language code with the stored one, which defaults to "def". Tapping the
     * current language does nothing and leaves the dialog open. Example: stored "def" and tapping
     * English gives "en", which differs, so "en" is saved and the app restarts. apply updates the
     * in-memory value at once, so the restarted screen already sees the new code. requireNonNull
     * throws if the adapter returns no item.
     */
    private void onLanguageSelected(LanguageAdapter languageListAdapter,
                                AdapterView parent, View view, int position, long id) {
        LanguageElement languageInfo = languageListAdapter.getItem(position);

        String selectedLanguage = Objects.requireNonNull(languageInfo).getValue();
        String oldLanguage = this.preferences.getString("Locale.Helper.Selected.Language", "def");
        //If we change language, restart the app
        if (!selectedLanguage.equals(oldLanguage)) {
            //Store the selected language on shared preferences
            this.preferences.edit().putString("Locale.Helper.Selected.Language", selectedLanguage).apply();
            //Start activity and close others
            Intent restartIntent = new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginActivity in the
            // task, and finish closes this screen as well.
            startActivity(restartIntent);
            finish();
        }
    }

    /**
     * Reports RESULT_OK to the caller, which differs from the result 2 that onBackPressed sets.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        this.setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Returning true tells the preference framework the click was handled. The key is seeded with
     * "def" on first use, and getString below also falls back to "def". The result is one entry
     * per language, with only the stored code's entry flagged as current.
     */
    private boolean showLanguageDialog(Preference preference) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this)
                .setView(R.layout.language_window)
                .setTitle(getString(R.string.select_language));
        if (!preferences.contains("Locale.Helper.Selected.Language"))
        {
            //Saving default language
            preferences.edit().putString("Locale.Helper.Selected.Language", "def").apply();
        }

        String currentLanguage = preferences.getString("Locale.Helper.Selected.Language", "def");

        ArrayList<LanguageElement> languagesList = new ArrayList<>();
        LanguageElement.Companion companion = LanguageElement.Companion;
        // The system-default entry is added first; the full list then passes through
        // ListUtils.keepFirstSortRest before it reaches the adapter.
        languagesList.add(companion.defaultLanguage(currentLanguage.equals("def"),getString(R.string.sys_default)));
        languagesList.add(companion.english(currentLanguage.equals("en")));
        languagesList.add(companion.galician(currentLanguage.equals("gl")));
        languagesList.add(companion.spanish(currentLanguage.equals("es")));
        languagesList.add(companion.portuguese(currentLanguage.equals("pt")));
        languagesList.add(companion.russian(currentLanguage.equals("ru")));
        languagesList.add(companion.french(currentLanguage.equals("fr")));
        languagesList.add(companion.polish(currentLanguage.equals("pl")));
        languagesList.add(companion.italian(currentLanguage.equals("it")));
        languagesList.add(companion.chinese(currentLanguage.equals("zh")));
        languagesList.add(companion.croatian(currentLanguage.equals("hr")));
        languagesList.add(companion.catalan(currentLanguage.equals("ca")));
        languagesList.add(companion.german(currentLanguage.equals("de")));
        languagesList.add(companion.turkish(currentLanguage.equals("tr")));

        final LanguageAdapter languageListAdapter = new LanguageAdapter(this, ListUtils.keepFirstSortRest(languagesList));
        // The dialog must be shown before the findViewById calls below, because its content views
        // are created on show and earlier lookups return null.
        final AlertDialog dialog = builder2.create();
        dialog.show();

        // alertTitle is the appcompat id of the dialog's title view; it is restyled here since the
        // builder offers no typeface or size options.
        DialogTitle alertTitle = dialog.findViewById(R.id.alertTitle);
        alertTitle.setTypeface(null, Typeface.BOLD);
        alertTitle.setPadding(0, 0, 0, 30);
        alertTitle.setTextSize(24);
        alertTitle.setTextColor(getColor(R.color.alertdialog_button_accept));

        TextView advertisingTextView = dialog.findViewById(R.id.language_advertising);
        // The anchor wraps the localized "translate" string and becomes a link span after
        // fromHtml.
        String languageString = "<a href=\"https://hosted.weblate.org/projects/gapp/gapp-selfservice/\">" + getString(R.string.translate_gapp) + "</a>";
        advertisingTextView.setText(HtmlCompat.fromHtml(languageString,HtmlCompat.FROM_HTML_MODE_COMPACT));
        advertisingTextView.setClickable(true);
        advertisingTextView.setFocusable(true);
        advertisingTextView.setPadding(8,8,8,8);
        advertisingTextView.setTextSize(15);
        advertisingTextView.setLinkTextColor(getColor(R.color.white));
        advertisingTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Without a movement method, the link span shows but tapping it does nothing.
        advertisingTextView.setMovementMethod(LinkMovementMethod.getInstance());

        final ListView languageListView = (ListView) dialog.findViewById(R.id.language_listview);
        languageListView.setAdapter(languageListAdapter);
        // The adapter is captured so the handler reads the LanguageElement at the tapped position.
        languageListView.setOnItemClickListener((parent, view, position, id) -> {
                onLanguageSelected(languageListAdapter, parent, view, position, id);
        });

        return true;
    }

    private boolean openAbout(Preference preference) {
        startActivity(new Intent(this, AboutActivity.class));
        return true;
    }

    /**
     * The neutral button only dismisses. The positive button calls onLeaveConfirmed, which
     * finishes this screen with RESULT_OK.
     */
    private boolean showDemoDialog(Preference preference) {
        AlertDialog.Builder almacenAlertBuilder =
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getString(R.string.launch_demo_dialog_title))
                        .setMessage(getString(R.string.launch_demo_dialog_message))
                        .setNeutralButton(getString(R.string.launch_demo_dialog_neutralbutton),
                                (dialog2, which) -> dialog2.dismiss())
                        .setPositiveButton(getString(R.string.launch_demo_dialog_positivebutton),
                                (dialog2, which) -> onLeaveConfirmed(dialog2, which));

        final AlertDialog dialog = almacenAlertBuilder.create();
        dialog.show();
        // Buttons are recoloured after show because getButton returns null until the dialog has
        // been shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept)));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel)));
        return true;
    }

    private boolean openAdvancedSettings(Preference preference) {
        startActivity(new Intent( this, AdvancedSettingsActivity.class));
        return true;
    }

    /**
     * Sets result 2 and finishes without calling super, so the caller receives this code rather
     * than a cancel result.
     */
    @Override
    public void onBackPressed() {
        this.setResult(2);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_activity);

        // commit is asynchronous, so the fragment's preferences do not exist yet when onCreate
        // returns.
        this.settingsFragment = new SettingsFragment();
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, this.settingsFragment)
                .commit();

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_settings);
        }
        // Assigned in onCreate, before onResume attaches any handler that reads it.
        this.preferences = this.getSharedPreferences("perfil", 0);
    }

    /**
     * Handlers are attached here rather than in onCreate because the fragment transaction has
     * executed by now, so findPreference returns the inflated entries. They are reattached on
     * every resume. No result is null-checked, so every key used here must exist in
     * root_preferences.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Fetches the preferences and menu categories
        final Preference language = this.settingsFragment.findPreference("language");
        final Preference demo = this.settingsFragment.findPreference("demo_server");
        final Preference aboutPreference = this.settingsFragment.findPreference("app_version");
        final Preference advancedPreference = this.settingsFragment.findPreference("advanced");
        final PreferenceCategory connectionConfig = this.settingsFragment.findPreference("server_config");
        final PreferenceCategory demoConfig = this.settingsFragment.findPreference("demo_config");

        // limit_configuration defaults to false. When it is true, both the server and demo
        // categories are hidden.
        if (this.preferences.getBoolean("limit_configuration", false))
        {
            //Hide server configuration and server demo options if required.
            connectionConfig.setVisible(false);
            demoConfig.setVisible(false);
        }

        // Below Android 8.0 the language entry is hidden and gets no click listener; its summary
        // is set anyway.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            language.setVisible(false);
            language.setSummary(getString(R.string.function_available_android));

        }
        else
        {
            LanguageElement.Companion companion = LanguageElement.Companion;
            String currentLanguage = this.preferences.getString("Locale.Helper.Selected.Language", "def");
            // Passes the stored code together with the localized system-default label to build the
            // summary.
            language.setSummary(companion.languageNameFor(Objects.requireNonNull(currentLanguage),
                    getString(R.string.sys_default)));
            language.setOnPreferenceClickListener(preference -> showLanguageDialog(preference));
        }

        aboutPreference.setOnPreferenceClickListener(preference -> openAbout(preference));
        demo.setOnPreferenceClickListener(preference -> showDemoDialog(preference));
        advancedPreference.setOnPreferenceClickListener(preference -> openAdvancedSettings(preference));
    }

    /**
     * Fragment that only inflates the hierarchy from root_preferences; a non-null rootKey starts
     * it at that nested screen.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements DialogPreference.TargetFragment
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }
}
