/*
 * Drives the settings, language, demo, advanced settings, about, plugin, asset and image viewer
 * screens the way a user reaches them, starting from the launcher or a logged-in main screen. Each
 * step follows the Intent the previous screen queued: started pops it from Robolectric's queue and
 * next builds the following activity on it, so extras and flags reach the new screen unchanged.
 * Taking the Intents in the order the screens queue them is what keeps the chained tests aligned.
 * State passes between steps through the default shared preferences and the "perfil" file, which
 * the tests also read back to check what a screen stored. Background work is awaited by running
 * the paused main looper through idleUntil and idleFor.
 */
package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import gal.tic.gapp.LoginTest;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.LanguageElement;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.AboutActivity;
import gal.tic.gapp.vista.AdvancedSettingsActivity;
import gal.tic.gapp.vista.ImageViewerActivity;
import gal.tic.gapp.vista.ItemActivity;
import gal.tic.gapp.vista.LoginActivity;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.PluginActivity;
import gal.tic.gapp.vista.SettingsActivity;
import gal.tic.gapp.vista.TicketActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.ServerTest;

/** Issue 9: settings, language, demo launch, advanced settings, about, plugin list, asset details and image
 *  viewer, each reached as the app starts it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndViewersJobsTest extends ServerTest {

    /** The Intent `from` started (waiting for it), checked to open `cls` when one is given. */
    static Intent started(Activity from, Class<?> cls) {
        // Some taps queue the next screen only after background work finishes, so this waits for a
        // start. Peeking leaves the Intent in the queue, and the get below then removes exactly
        // that one.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        // A null cls skips the component check. The about screen's external links need this
        // because their Intents carry an action and data instead of a class.
        if (cls != null) assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Builds the screen `from` started, on the Intent it started. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // setup() runs create, start and resume, so the returned screen has inflated its views and
        // preferences before the test touches them.
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    static LoginActivity launcher() {
        // Built with no Intent, the way the system launches the first screen.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the login into the launcher's form, taps the button and returns the main screen's Intent. */
    static Intent logIn(LoginActivity login, String user) {
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(user);
        // Both fields get the same value, as LoginTest.loginToMain is called with login and
        // password equal elsewhere in these tests.
        login.findViewById(R.id.login_button).performClick();
        // The main screen is only checked and returned as an Intent, not built, so callers can
        // read the CONFIG and USER extras the login put on it.
        return started(login, MainActivityNew.class);
    }

    static String language(Context c) {
        // Reads the first locale of the resources' configuration and reduces it to its language
        // code, which the language tests compare with "es" or "en".
        return c.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * performIdentifierAction runs the item's selection as a tap would, without the drawer having
     * to be opened.
     */
    static void tapDrawer(MainActivityNew main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    static Preference pref(Activity a, String key) {
        // Both SettingsActivity and AdvancedSettingsActivity host their PreferenceFragmentCompat
        // in the container with id settings, so this serves both. An unknown key makes
        // findPreference return null, and the caller then fails with a NullPointerException.
        return ((PreferenceFragmentCompat) ((AppCompatActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference(key);
    }

    static SettingsActivity settingsFromLogin(LoginActivity login) {
        // Settings reached from the launcher, before any login. The drawer route is checked
        // separately in settingsFromTheDrawerAreMarkedLoggedIn.
        login.findViewById(R.id.login_settings).performClick();
        return next(login, SettingsActivity.class);
    }

    static SharedPreferences perfil() {
        // The app's private "perfil" file, separate from the default shared preferences that hold
        // server_address. Language, demo login, advanced values and REDIRECT_TASK are read from
        // it.
        return context().getSharedPreferences("perfil", Context.MODE_PRIVATE);
    }

    static void idleFor(long ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due. idleFor(0)
        // runs only tasks that are already due, such as posted dialog or fragment work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View row(RecyclerView list, int i) {
        // Binds position i into a fresh holder instead of reading the laid-out list. This way rows
        // off screen can be read too, and each call returns its own detached view.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
        list.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    static String text(View v, int id) {
        // Fails with a ClassCastException if id is not a TextView, and with a NullPointerException
        // if the view has no such child.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the language dialog from the settings screen and returns its list. */
    static ListView languageList(SettingsActivity settings) {
        pref(settings, "language").performClick();
        // The dialog is found as the latest one shown. Its list uses the id language_listview,
        // which the status picker in TicketScreenJobsTest looks up as well.
        return ShadowDialog.getLatestDialog().findViewById(R.id.language_listview);
    }

    static int position(ListView list, String code) {
        // Finds the entry by its code, not by a fixed position, so the tests do not depend on the
        // list's order. A code that is absent fails with the code as the message.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((LanguageElement) list.getAdapter().getItem(i)).getValue().equals(code)) return i;
        throw new AssertionError(code);
    }

    static String marked(ListView list) {
        // Joins the codes of every entry flagged selected. Exactly one marked entry yields its
        // code, none yields "", and several would run together, so the equality asserts catch any
        // number other than one.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LanguageElement e = (LanguageElement) list.getAdapter().getItem(i);
            if (e.getSelected()) s.append(e.getValue());
        }
        return s.toString();
    }

    /** Logs in, taps the main list's row of the ticket and builds the ticket screen the tap started. */
    static TicketActivity ticket(String login, int id) {
        // Uses the same login as both user and password, then hands the main screen to the
        // overload below.
        return ticket(LoginTest.loginToMain(login, login), id);
    }

    static TicketActivity ticket(MainActivityNew main, int id) {
        // vista_reciclada is the main screen's ticket list.
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row is bound and its ticketid text compared with "#" + id. A matching row's
            // layout is clicked, and next then takes the first start that was queued.
            View r = row(list, i);
            if (text(r, R.id.ticketid).equals("#" + id)) r.findViewById(R.id.ticket_list_layout).performClick();
        }
        TicketActivity t = next(main, TicketActivity.class);
        // ticket_progress turns GONE once the screen has loaded its data, so waiting for that
        // ensures the timeline is filled before tests read it.
        idleUntil(() -> t.findViewById(R.id.ticket_progress).getVisibility() == View.GONE);
        return t;
    }

    @Test
    public void s1_serverAddressEditedInSettingsIsWhatTheNextLoginUses() {
        // The server listens on a port chosen when it starts, so the address is built from it. The
        // address stored first differs from it, so the final check proves the edit took effect.
        String address = "127.0.0.1:" + server.port();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("server_address", "127.0.0.1:9").commit();
        LoginActivity login = launcher();
        SettingsActivity settings = settingsFromLogin(login);
        // limit_configuration is unset here, so the server group is shown, in contrast with the
        // next test.
        assertTrue(pref(settings, "server_config").isVisible());
        assertEquals("http", pref(settings, "protocol").getSummary().toString());
        pref(settings, "server_address").performClick();
        // Clicking an EditTextPreference commits a dialog fragment, so the looper must run before
        // it can be found under the androidx tag.
        idleFor(0);
        Dialog d = ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(address);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's commit and dismissal run before the stored text is read back.
        idleFor(0);
        assertEquals(address, ((EditTextPreference) pref(settings, "server_address")).getText());
        // Robolectric does not carry results between separately built activities. The result the
        // settings set on back is therefore handed to the launcher by hand, using the settings'
        // own Intent as the request.
        settings.onBackPressed();
        shadowOf(login).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        // The host in CONFIG on the main screen's Intent proves the next login read the edited
        // address.
        assertEquals(address, ((ConfigGapp) logIn(login, "normal").getParcelableExtra("CONFIG")).getHost());
    }

    @Test
    public void s1_limitConfigurationHidesServerAndDemoSettings() {
        // Written before the settings screen is built, because the visibility of each group is
        // decided while the screen is created.
        perfil().edit().putBoolean("limit_configuration", true).commit();
        SettingsActivity settings = settingsFromLogin(launcher());
        assertFalse(pref(settings, "server_config").isVisible());
        assertFalse(pref(settings, "demo_config").isVisible());
        assertTrue(pref(settings, "language").isVisible());
    }

    @Test
    public void s2_pickedLanguageIsStoredAndTheAppRestartsAtTheLoginScreenInIt() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        tapDrawer(main, R.id.drawer_options);
        SettingsActivity settings = next(main, SettingsActivity.class);
        ListView list = languageList(settings);
        // The language list offers 14 entries. With no choice made yet, the entry coded "def" is
        // the marked one.
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("def", marked(list));
        // A null view with a position calls the list's item click listener as a tap on that row
        // would.
        list.performItemClick(null, position(list, "es"), 0);

        // The pick is stored under this key in "perfil", and the settings screen finishes.
        assertEquals("es", perfil().getString("Locale.Helper.Selected.Language", ""));
        assertTrue(settings.isFinishing());
        Intent restart = started(settings, LoginActivity.class);
        // Masking with the two flags checks that both are set, while other flags on the Intent are
        // allowed.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, restart.getFlags() & flags);
        // Built on the restart Intent, as the app would start it, so the new login screen comes up
        // in the chosen language.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertEquals("es", language(login));

        // The stored login logs in again; the settings opened from the main screen show the choice.
        MainActivityNew again = next(login, MainActivityNew.class);
        // The main screen that the automatic login opens is also in Spanish.
        assertEquals("es", language(again));
        tapDrawer(again, R.id.drawer_options);
        // The settings opened again from the drawer mark "es" as the selection.
        assertEquals("es", marked(languageList(next(again, SettingsActivity.class))));
    }

    @Test
    public void s2_pickingTheCurrentLanguageChangesNothing() {
        SettingsActivity settings = settingsFromLogin(launcher());
        ListView list = languageList(settings);
        // The current choice is picked again, so nothing should be stored, finished or started.
        list.performItemClick(null, position(list, "def"), 0);
        assertEquals("def", perfil().getString("Locale.Helper.Selected.Language", ""));
        assertFalse(settings.isFinishing());
        // An empty start queue proves no restart was requested.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void s2_goingBackToTheSystemDefaultRestartsInTheSystemLanguage() {
        // Seeded before the launcher is built, so the settings screen starts in Spanish, as the
        // next assert checks.
        perfil().edit().putString("Locale.Helper.Selected.Language", "es").commit();
        SettingsActivity settings = settingsFromLogin(launcher());
        assertEquals("es", language(settings));
        ListView list = languageList(settings);
        list.performItemClick(null, position(list, "def"), 0);
        LoginActivity login = next(settings, LoginActivity.class);
        // Switching back to "def" restarts in the environment's default language, which here is
        // English.
        assertEquals("en", language(login));
        // "def" is written back under the key rather than removed.
        assertEquals("def", perfil().getString("Locale.Helper.Selected.Language", ""));
    }

    @Test
    public void s3_confirmedDemoLaunchReturnsToTheLoginScreenWhichLogsInToTheDemoAccount() {
        LoginActivity login = launcher();
        SettingsActivity settings = settingsFromLogin(login);
        pref(settings, "demo_server").performClick();
        // The confirmation is a platform-style AlertDialog, and its message must be the
        // launch_demo_dialog_message string.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.launch_demo_dialog_message),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmation's work run before the finish and result are checked.
        idleFor(0);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // As in the server address test, the launcher receives the settings' result by hand.
        shadowOf(login).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        Intent main = started(login, MainActivityNew.class);
        // On RESULT_OK the launcher logs in straight away. The USER extra carries the demo login,
        // and nothing is stored under "user" in "perfil".
        assertEquals("demo", ((GlpiUser) main.getParcelableExtra("USER")).getLoginName());
        assertEquals("", perfil().getString("user", ""));
    }

    @Test
    public void s4_advancedSettingsAreStoredAndTheNextLoginUsesTheTimeout() {
        SettingsActivity settings = settingsFromLogin(launcher());
        pref(settings, "advanced").performClick();
        // The advanced entry starts a separate activity, built here on the Intent it queued.
        AdvancedSettingsActivity advanced = next(settings, AdvancedSettingsActivity.class);
        // Rows 0 and 1 of the fragment's list are the two seek bars, bound with the row helper so
        // their SeekBar views can be reached.
        RecyclerView list = ((PreferenceFragmentCompat) advanced.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).getListView();
        // The stored value is the bar's progress plus the preference's minimum. Progress 40 gives
        // 50 and progress 11 gives 12, as the asserts below check.
        drag(row(list, 0).findViewById(androidx.preference.R.id.seekbar), 50 - 10); // the bars start at their minimum
        drag(row(list, 1).findViewById(androidx.preference.R.id.seekbar), 12 - 1);
        // A click toggles the switch. The assert uses a default of true, so a false result can
        // only come from the stored value.
        pref(advanced, "image_preview").performClick();
        assertEquals(50, perfil().getInt("jpg_quality", 0));
        assertEquals(12, perfil().getInt("timeout_value", 0));
        assertFalse(perfil().getBoolean("image_preview", true));

        advanced.onBackPressed();
        // Leaving the advanced settings restarts the app at the login screen.
        Intent restart = started(advanced, LoginActivity.class);
        // Three flags this time, so the old task is cleared as well.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, restart.getFlags() & flags);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        // The timeout of 12 reaches the next login as 12000 in getTimeoutMillis.
        assertEquals(12000, ((ConfigGapp) logIn(again, "normal").getParcelableExtra("CONFIG")).getTimeoutMillis());
    }

    /** A drag on the seek bar as the user makes it. */
    static void drag(SeekBar bar, int progress) {
        // Robolectric keeps the listener the preference installed, so the touch callbacks can be
        // replayed.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // A setProgress call from code reports fromUser false, and the preference ignores that.
        // onStopTrackingTouch is where it saves a changed value, so the full start, set, stop
        // sequence is needed.
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void s4_withImagePreviewOffTheTimelineImageLoadsOnTheFirstTapAndOpensOnTheSecond() {
        perfil().edit().putBoolean("image_preview", false).commit();
        // With previews off, the image card does not show the image until it is tapped once.
        TicketActivity t = ticket("normal", 1);
        View card = imageCard(t);
        card.performClick();
        // The first tap only loads the image, so no screen has been started yet.
        assertNull(shadowOf(t).getNextStartedActivity());
        card.performClick();
        // The second tap on the same card opens the viewer.
        started(t, ImageViewerActivity.class);
    }

    static View imageCard(TicketActivity t) {
        RecyclerView timeline = t.findViewById(R.id.ticket_processing_recyclerview);
        for (int i = 0; i < timeline.getAdapter().getItemCount(); i++) {
            // Rows without a document preview return null here. Rows with one hide it unless the
            // document is an image.
            View card = row(timeline, i).findViewById(R.id.processing_document_preview);
            if (card != null && card.getVisibility() == View.VISIBLE) return card;
        }
        // Reached only when no row has a visible preview.
        throw new AssertionError("no image document in the timeline");
    }

    @Test
    public void s5_aboutShowsVersionAndOpensEachLinkKudosLibrariesTermsAndRating() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        tapDrawer(main, R.id.drawer_options);
        SettingsActivity settings = next(main, SettingsActivity.class);
        pref(settings, "app_version").performClick();
        AboutActivity about = next(settings, AboutActivity.class);
        // The toolbar title is the app name followed by " - Free".
        assertEquals(about.getString(R.string.app_name) + " - Free",
                ((Toolbar) about.findViewById(R.id.about_toolbar)).getTitle().toString());
        // The version line is built from the version label and the appver string, joined by ": ".
        assertEquals(about.getString(R.string.version) + ": " + about.getString(R.string.appver), text(about.getWindow().getDecorView(), R.id.about_textver));

        StringBuilder links = new StringBuilder();
        for (int id : new int[] {R.id.dialog_title, R.id.dialog_tlf, R.id.logo_facebook, R.id.logo_instagram,
                R.id.logo_linkedin, R.id.logo_twitter, R.id.logo_youtube}) {
            // Each view opens exactly one external Intent, which is taken before the next click so
            // the log stays in order.
            about.findViewById(id).performClick();
            Intent i = started(about, null);
            // The platform action prefix is stripped, so each line reads VIEW or DIAL followed by
            // its data.
            links.append(i.getAction().replace("android.intent.action.", "")).append(' ').append(i.getData()).append('\n');
        }
        assertEquals("VIEW https://vendor.example/\nDIAL tel:+15550100000\nVIEW https://www.facebook.com/examplevendor\n"
                + "VIEW https://www.instagram.com/examplevendor/\nVIEW https://www.linkedin.com/company/examplevendor/\n"
                + "VIEW https://twitter.com/examplevendor\nVIEW https://www.youtube.com/channel/examplevendor\n", links.toString());

        ListView items = about.findViewById(R.id.list_view_about);
        // The about list has three entries. Entries 0 and 2 open links, and entry 1 opens a
        // dialog, so it is clicked last.
        assertEquals(3, items.getAdapter().getCount());
        items.performItemClick(null, 0, 0);
        assertEquals("https://vendor.example/en/gapp-kudos/", started(about, null).getDataString());
        items.performItemClick(null, 2, 0);
        assertEquals("https://vendor.example/en/gapp-legal-license/", started(about, null).getDataString());
        items.performItemClick(null, 1, 0);
        ListView libs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder names = new StringBuilder();
        // Each library name is followed by "|", including the last one.
        for (int i = 0; i < libs.getAdapter().getCount(); i++) names.append(libs.getAdapter().getItem(i)).append('|');
        assertEquals("ThreeTenABP|Picasso|PhotoView|Android Week View|Google Licences|", names.toString());
        libs.performItemClick(null, 1, 0);
        assertEquals("https://github.com/square/picasso", started(about, null).getDataString());
        // The last library entry starts the OSS licenses screen instead of a link.
        libs.performItemClick(null, 4, 0);
        started(about, OssLicensesMenuActivity.class);

        Menu menu = menu(about);
        // With sync on, the rating entry is visible, and tapping it shows a dialog whose positive
        // button is labelled rate_us.
        assertTrue(menu.findItem(R.id.rating_us).isVisible());
        menu.performIdentifierAction(R.id.rating_us, 0);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(about.getString(R.string.rate_us), rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void s5_withoutSyncTheAboutMenuHasNoRateEntry() {
        // Set before the screen is built, because the toolbar menu is filled during setup.
        gal.tic.gapp.app.AppFlagsKt.setSyncEnabled(false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNull(menu(about).findItem(R.id.rating_us));
    }

    static Menu menu(AboutActivity about) {
        // Runs pending main-looper work before reading the toolbar menu, so items the screen adds
        // in posted work are present.
        idleFor(0);
        return ((Toolbar) about.findViewById(R.id.about_toolbar)).getMenu();
    }

    @Test
    public void pluginListShowsEachStatusWithItsColourAndOpensAuthorAndLogoLinks() {
        // Logs in as the technician account, then opens the plugin list from the drawer.
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        tapDrawer(main, R.id.drawer_plugins);
        PluginActivity plugins = next(main, PluginActivity.class);
        RecyclerView list = plugins.findViewById(R.id.recycler_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            // Each row's colour bar must have a ColorDrawable background, and its colour is mapped
            // to a word. Any colour outside the three known ones reads as grey.
            int colour = ((ColorDrawable) r.findViewById(R.id.plugin_list_colorbar).getBackground()).getColor();
            rows.append(text(r, R.id.plugin_list_name)).append(": ").append(text(r, R.id.plugin_list_status))
                    .append(colour == plugins.getColor(R.color.green_activated_T) ? " green"
                            : colour == plugins.getColor(R.color.yellow_deactivated_T) ? " yellow"
                            : colour == plugins.getColor(R.color.red_not_found_T) ? " red" : " grey").append('\n');
        }
        assertEquals("GAPP Essentials: " + plugins.getString(R.string.plugin_enabled) + " green\n"
                + "GAPP eXtended: " + plugins.getString(R.string.plugin_not_installed) + " grey\n"
                + "Behaviours: " + plugins.getString(R.string.plugin_disabled) + " yellow\n"
                + "Fusion Inventory: " + plugins.getString(R.string.not_supported_by_pro) + " red\n", rows.toString());

        View first = row(list, 0);
        first.findViewById(R.id.plugin_list_autor_content).performClick();
        // The author and logo links are started from the application context, so they are read
        // from the application's queue, not the activity's.
        assertEquals("https://apps.example/", shadowOf(plugins.getApplication()).getNextStartedActivity().getDataString());
        first.findViewById(R.id.plugin_list_logo).performClick();
        assertEquals("https://apps.example/gappessentials/",
                shadowOf(plugins.getApplication()).getNextStartedActivity().getDataString());
    }

    /** The Intent the items tab's row sends, after a technician's login. */
    static Intent itemFromItemsTab() {
        return itemFromItemsTab(ticket("tech", 1));
    }

    static Intent itemFromItemsTab(TicketActivity t) {
        ((BottomNavigationView) t.findViewById(R.id.ticket_navigation)).setSelectedItemId(R.id.ticket_ticket_menu_items);
        idleUntil(() -> {
            // The list may not exist yet, or may have no adapter, while the tab is being created,
            // so each step is checked before counting rows.
            RecyclerView l = t.findViewById(R.id.ticket_item_recyclerview);
            return l != null && l.getAdapter() != null && l.getAdapter().getItemCount() > 0;
        });
        row(t.findViewById(R.id.ticket_item_recyclerview), 0).findViewById(R.id.item_layout).performClick();
        // Only the Intent is returned, so a test can change server state before building the asset
        // screen on it.
        return started(t, ItemActivity.class);
    }

    @Test
    public void assetDetailsFromTheItemsTabShowTheItemFromTheServer() {
        // Built on the Intent from the items tab, so the asset screen gets the type and id extras
        // the tab chose.
        ItemActivity item = Robolectric.buildActivity(ItemActivity.class, itemFromItemsTab()).setup().get();
        RecyclerView list = item.findViewById(R.id.item_recycler_view);
        // The adapter is set only once the server's answer has arrived.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals("Computer #1", text(item.getWindow().getDecorView(), R.id.item_subtitle));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is a TextInputLayout. Its hint is the field label and its edit text holds
            // the value, giving one "label=value" line per row.
            TextInputLayout f = row(list, i).findViewById(R.id.item_name);
            rows.append(f.getHint()).append('=').append(f.getEditText().getText()).append('\n');
        }
        assertEquals(item.getString(R.string.glpi_original_name) + "=PC-0042\n"
                + item.getString(R.string.glpi_original_type) + "=Desktop\n"
                + item.getString(R.string.glpi_original_manufacturer) + "=Acme Computers\n"
                + item.getString(R.string.glpi_original_model) + "=D-7010\n"
                + item.getString(R.string.glpi_original_serial_number) + "=SN-4F7K2\n"
                + item.getString(R.string.glpi_original_inventory_number) + "=INV-0042\n"
                + item.getString(R.string.glpi_original_location) + "=Main building > Floor 1\n"
                + item.getString(R.string.glpi_original_creation_date) + "=September 1, 2023, 10:00 AM\n"
                + item.getString(R.string.glpi_original_last_update) + "=April 1, 2024, 10:00 AM\n"
                + item.getString(R.string.glpi_original_comments) + "=Reception desk computer\n", rows.toString());
    }

    @Test
    public void assetDetailsServerErrorShowsItsToastAndCloses() {
        // The Intent is captured while the session is still valid. Only the asset screen's own
        // request then meets the expired session.
        Intent open = itemFromItemsTab();
        server.expireSessions();
        ItemActivity item = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        idleUntil(item::isFinishing);
        // The toast shows the server's error text, and the screen then finishes.
        assertEquals("session_token seems invalid", ShadowToast.getTextOfLatestToast());
    }

    static boolean up(Activity a) {
        // Robolectric delivers android.R.id.home to the activity's menu handling, the same path
        // the Up arrow takes.
        shadowOf(a).clickMenuItem(android.R.id.home);
        return a.isFinishing();
    }

    /** The action bar's Up arrow leaves each screen that shows it, as the back key does. */
    @Test
    public void upArrowLeavesSettingsAssetImageTicketAndPluginScreens() {
        SettingsActivity settings = settingsFromLogin(launcher());
        assertTrue(up(settings));
        // Leaving the settings with Up sets result code 2.
        assertEquals(2, shadowOf(settings).getResultCode());
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        tapDrawer(main, R.id.drawer_plugins);
        assertTrue(up(next(main, PluginActivity.class)));
        // The ticket screen comes from the same main screen. The viewer and asset screens open
        // from it, so it is left last.
        TicketActivity t = ticket(main, 1);
        imageCard(t).performClick();
        assertTrue(up(next(t, ImageViewerActivity.class)));
        // The asset screen is built from the items tab of the ticket screen already open, rather
        // than a new login.
        assertTrue(up(Robolectric.buildActivity(ItemActivity.class, itemFromItemsTab(t)).setup().get()));
        assertTrue(up(t));
    }

    @Test
    public void imageViewerShowsTheImageTogglesControlsDownloadsAndGoesBack() {
        TicketActivity t = ticket("normal", 1);
        imageCard(t).performClick();
        ImageViewerActivity viewer = next(t, ImageViewerActivity.class);
        ImageView image = viewer.findViewById(R.id.fullscreen_content);
        // The loop advances the clock by 50 ms on each check, so Picasso's delayed delivery can
        // reach the ImageView.
        idleUntil(() -> { idleFor(50); return image.getDrawable() != null; }); // Picasso batches on its clock
        View controls = viewer.findViewById(R.id.fullscreen_content_controls);
        // 500 ms is enough for the controls to reach their settled state after each change.
        idleFor(500);
        assertEquals(View.GONE, controls.getVisibility());
        // Each tap on the image toggles the controls, first showing them and then hiding them
        // again.
        image.performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, controls.getVisibility());
        image.performClick();
        idleFor(500);
        assertEquals(View.GONE, controls.getVisibility());

        View download = viewer.findViewById(R.id.download_button);
        assertEquals(View.VISIBLE, download.getVisibility());
        // The write permission is granted before the tap, so the download goes ahead.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.performClick();
        DownloadManager dm = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request reaches the shadow DownloadManager asynchronously, so the test waits for
        // exactly one.
        idleUntil(() -> shadowOf(dm).getRequestCount() == 1);
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertEquals("error.png", shadowOf(r).getTitle().toString());
        // The download goes to the same URL the viewer was opened with, titled with the file name.
        assertEquals(viewer.getIntent().getStringExtra("URL"), shadowOf(r).getUri().toString());

        viewer.findViewById(R.id.back_button).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void settingsFromTheDrawerAreMarkedLoggedIn() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        tapDrawer(main, R.id.drawer_options);
        // The default of false means the test fails if the drawer leaves the "logged" extra out.
        assertTrue(started(main, SettingsActivity.class).getBooleanExtra("logged", false));
    }
}
