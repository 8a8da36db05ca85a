/*
 * Drives the new-ticket screen end to end under Robolectric against the stub server that
 * ServerTest holds in its static server field, checking both what the screen shows and what the
 * server stored. Each test logs in, opens the screen from a main-screen button, works it through
 * views, dialogs, fragments and activity results, and then reads the server back through its own
 * REST session. The static helpers are shared by every test and by other tests that reach into
 * this class. Those helpers build the screen, feed it picked files and photos, read rows,
 * snackbars and dialogs, and fetch server data. Order matters: FileProvider's path cache is
 * cleared before each test, the screen must be opened before files are fed to it, and a stopped
 * server is restarted before the test ends.
 */
package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.editor.SearchableDialog;
import app.gapp.DataCache;
import app.ticket.detail.CategoryListFragment;
import camera.CapturedJpeg;
import gal.tic.gapp.LoginTest;
import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.AddTicketActivity;
import gal.tic.gapp.vista.LoginActivity;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.PhotoActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import stubserver.StubServer;
import testsupport.ServerTest;

/** New-ticket jobs A1-A8 of issue 7, from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NewTicketJobsTest extends ServerTest {

    @Before
    public void resetFilePaths() throws Exception {
        // Runs before every test, so no test sees a FileProvider path resolved against the cache
        // directory of an earlier test.
        hostStart();
    }

    /** A device's cache dir never moves, while here each test has its own: FileProvider's path cache goes. */
    static void hostStart() throws Exception {
        // sCache is FileProvider's private static map from authority to path strategy. Clearing it
        // makes the next getUriForFile rebuild the strategy from this test's cache dir; without
        // this, hostFile could build Uris under a directory that no longer exists.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Logs in, taps the main screen's floating button and builds the new-ticket screen it started. */
    static AddTicketActivity open(int fab) {
        // Logs in through LoginTest with the "normal" account and passes on the main screen it
        // reaches.
        return open(LoginTest.loginToMain("normal", "normal"), fab);
    }

    /**
     * Opens the menu with processing_fab before tapping the chosen item, waits until an activity
     * start has been queued, then builds that started AddTicketActivity from the queued intent.
     * The returned screen has settled its category loading: the chip either has a click listener
     * or has been disabled.
     */
    static AddTicketActivity open(MainActivityNew main, int fab) {
        main.findViewById(R.id.processing_fab).performClick();
        main.findViewById(fab).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        AddTicketActivity add = Robolectric.buildActivity(AddTicketActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Chip chip = add.findViewById(R.id.chip_category);
        idleUntil(() -> chip.hasOnClickListeners() || !chip.isEnabled());
        return add;
    }

    /**
     * Works like open's fab taps, but for the new-ticket screen's own menu. Returns the
     * started-for-result entry, whose intent the caller later answers through pickFile or
     * receiveResult.
     */
    static IntentForResult tapFab(Activity a, int id) {
        a.findViewById(R.id.fab).performClick();
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The system picker's answer: a content Uri of a file the host holds. */
    static Uri hostFile(String name, int size) throws Exception {
        // Writes a zero-filled file of exactly size bytes into a "picked" folder of the cache dir.
        // The size is what the screen's checks see: 1000 bytes shows as "1.0 kB", and 3 * 1048576
        // bytes is over the limit.
        File dir = new File(context().getCacheDir(), "picked");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        return FileProvider.getUriForFile(context(), "gal.tic.gapp.selfservice.fileprovider", f);
    }

    /**
     * Answers the picker intent with RESULT_OK and the Uri as data, the way the system picker
     * would. The always-true idleUntil gives the screen's handling of the result a pass before the
     * caller asserts.
     */
    static void pickFile(Activity a, IntentForResult picker, Uri uri) {
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idleUntil(() -> true);
    }

    /** The last view of the tree (depth first) that matches. */
    static View find(View v, Predicate<View> match) {
        // Checks the node itself first, then lets any matching descendant overwrite it. The result
        // is the last match in depth-first order, or null if nothing matches.
        View found = match.test(v) ? v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), match);
            if (f != null) found = f;
        }
        return found;
    }

    /**
     * Waits until a snackbar text view is in the window, then reads it. Passing 0 to text reads
     * that found view itself.
     */
    static String snackbar(Activity a) {
        idleUntil(() -> find(a.getWindow().getDecorView(), v -> v.getId() == R.id.snackbar_text) != null);
        return text(find(a.getWindow().getDecorView(), v -> v.getId() == R.id.snackbar_text), 0);
    }

    /** The text of a TextView, or of the one with this id under it. */
    static String text(Activity a, int id) {
        // Searches the whole decor view, so views inside dialogs attached to this activity's
        // window are found too.
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * An id of 0 means v itself is the TextView. Otherwise the first descendant with that id is
     * cast, and a missing id throws a NullPointerException.
     */
    static String text(View v, int id) {
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    /**
     * Sets the title and body fields directly, with no key events.
     */
    static void type(Activity a, String title, String body) {
        ((EditText) a.findViewById(R.id.titulo)).setText(title);
        ((EditText) a.findViewById(R.id.contenido)).setText(body);
    }

    /**
     * Creates and binds a fresh holder for position i straight from the adapter. Rows can be read
     * without the RecyclerView being laid out, and clicks on the returned views reach the
     * adapter's listeners.
     */
    static View row(RecyclerView r, int i) {
        RecyclerView.ViewHolder h = r.getAdapter().createViewHolder(r, r.getAdapter().getItemViewType(i));
        r.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    /**
     * Joins each row's text with "|", for example "Hardware|Printer". An empty adapter gives "".
     */
    static String rows(RecyclerView r, int textId) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < r.getAdapter().getItemCount(); i++)
            s.append(i > 0 ? "|" : "").append(text(row(r, i), textId));
        return s.toString();
    }

    /**
     * Casting fails if the fragment under the tag is not a SearchableDialog, and requireView
     * throws if its view has not been created yet.
     */
    static RecyclerView treeDialog(FragmentActivity a, String tag) {
        idleUntil(() -> true);
        return ((SearchableDialog) a.getSupportFragmentManager().findFragmentByTag(tag)).requireView().findViewById(R.id.recycler);
    }

    /**
     * Sets the query without submitting it, so only the view's text-change filtering applies.
     */
    static RecyclerView search(FragmentActivity a, String tag, String query) {
        RecyclerView tree = treeDialog(a, tag);
        ((SearchView) tree.getRootView().findViewById(R.id.search)).setQuery(query, false);
        return tree;
    }

    /**
     * Waits for the most recent dialog to be showing. This is the latest dialog of the whole run,
     * not just of one activity.
     */
    static AlertDialog dialog() {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the given button, then idles so whatever the click starts is handled before the next
     * assertion.
     */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idleUntil(() -> true);
    }

    /**
     * Returns null when the TextInputLayout shows no error.
     */
    static String error(Activity a, int layout) {
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    /** Selects [start, end) of the body and taps a style item of its selection menu. */
    static void style(TextInputEditText body, int start, int end, int item) {
        // Calls the body's custom selection callback directly with a null action mode and a menu
        // item carrying the style id. The callback must not rely on the mode.
        body.setSelection(start, end);
        body.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(item));
    }

    static byte[] http(String path, String token, String accept) throws Exception {
        // An HTTP error status makes getInputStream throw an IOException, so a refused request
        // fails the test instead of returning a body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (token != null) c.setRequestProperty("Session-Token", token);
        if (accept != null) c.setRequestProperty("Accept", accept);
        return c.getInputStream().readAllBytes();
    }

    /** What the server holds, read through its API in a session of its own; the answer under "r". */
    static JsonObject get(String path) throws Exception {
        // Opens a new server session as "tech" on every call, independent of the app's own
        // session. That keeps reads working after the stub expires or drops the app's sessions.
        String token = JsonParser.parseString(new String(http("/initSession?login=tech&password=tech", null, null), UTF_8))
                .getAsJsonObject().get("session_token").getAsString();
        // Wraps the body as {"r": body} so one JsonObject carries either an object or an array
        // answer.
        return JsonParser.parseString("{\"r\":" + new String(http(path, token, null), UTF_8) + "}").getAsJsonObject();
    }

    static JsonObject sendAndGetTicket(AddTicketActivity add) throws Exception {
        // Waits for the screen to finish on its own after sending. The ticket id comes from the
        // result extra, defaulting to 0, and the ticket is then read back from the server.
        add.findViewById(R.id.send).performClick();
        idleUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        int id = shadowOf(add).getResultIntent().getIntExtra("ticket_id", 0);
        return get("/Ticket/" + id).getAsJsonObject("r");
    }

    /** The ticket's document links as the server holds them. */
    static JsonArray documents(int ticketId) throws Exception {
        // Returns the Ticket's Document_Item links. Each entry's documents_id leads to the
        // Document record.
        return get("/Ticket/" + ticketId + "/Document_Item").getAsJsonArray("r");
    }

    // ---- A1 categories for the type, A2 picking one

    @Test
    public void a1_a2_categoriesOfTheTypeInTheTree_browseSearchPickAndClear() {
        // The main screen is kept so a second new-ticket screen, this time for requests, can be
        // opened from it later in the test.
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        AddTicketActivity add = open(main, R.id.fab_incident);
        Chip chip = add.findViewById(R.id.chip_category);
        chip.performClick();
        RecyclerView tree = treeDialog(add, "Category");
        // self-service: only the helpdesk-visible categories that serve incidents
        assertEquals("Hardware|Software", rows(tree, R.id.row_name));
        row(tree, 0).findViewById(R.id.plus_button).performClick();
        assertEquals("Hardware|Printer", rows(tree, R.id.row_name));
        row(tree, 1).findViewById(R.id.layout).performClick();
        // The chip shows the picked category's path, with levels joined by " > ".
        assertEquals("Hardware > Printer", chip.getText().toString());
        assertTrue(chip.isCloseIconVisible());

        chip.performClick();
        tree = search(add, "Category", "soft");
        assertEquals("Software", rows(tree, R.id.row_name));
        row(tree, 0).findViewById(R.id.layout).performClick();
        assertEquals("Software", chip.getText().toString());
        // Clearing with the close icon restores the chip's default label and hides the icon.
        chip.performCloseIconClick();
        assertEquals(add.getString(R.string.category), chip.getText().toString());
        assertFalse(chip.isCloseIconVisible());

        AddTicketActivity request = open(main, R.id.fab_request);
        request.findViewById(R.id.chip_category).performClick();
        tree = treeDialog(request, "Category");
        assertEquals("Hardware|Software", rows(tree, R.id.row_name));
        // The request screen filters categories for requests. Hardware has no child that serves
        // them, so its plus button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(tree, 0).findViewById(R.id.plus_button).getVisibility()); // Printer serves no requests
        row(tree, 1).findViewById(R.id.plus_button).performClick();
        assertEquals("Software|Installation", rows(tree, R.id.row_name));
    }

    // ---- A3 title and rich-text body, A6 send: ticket created, then files uploaded to it

    @Test
    public void a3_a6_emptyFieldsRefused_styledTicketIsCreatedWithItsFile() throws Exception {
        // The permission is granted before the file button is used, so picking a file proceeds
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddTicketActivity add = open(R.id.fab_incident);
        // The title is checked before the body: with both empty only titulo_box shows the error,
        // and text_box shows it once a title is given.
        add.findViewById(R.id.send).performClick();
        assertEquals(add.getString(R.string.error_empty_field), error(add, R.id.titulo_box));
        ((EditText) add.findViewById(R.id.titulo)).setText("Printer jams");
        add.findViewById(R.id.send).performClick();
        assertEquals(add.getString(R.string.error_empty_field), error(add, R.id.text_box));

        TextInputEditText body = add.findViewById(R.id.contenido);
        body.setText("Paper jam in tray two");
        // Offsets are half-open on "Paper jam in tray two": [0,5) is "Paper", [6,9) is "jam",
        // [13,17) is "tray". The stored content is expected to wrap each in its tag.
        style(body, 0, 5, R.id.bold);
        style(body, 6, 9, R.id.italic);
        style(body, 13, 17, R.id.underline);
        add.findViewById(R.id.chip_category).performClick();
        row(search(add, "Category", "print"), 0).findViewById(R.id.layout).performClick();
        pickFile(add, tapFab(add, R.id.fab_file), hostFile("report.pdf", 1000));

        JsonObject t = sendAndGetTicket(add);
        assertEquals("Printer jams", t.get("name").getAsString());
        String content = t.get("content").getAsString();
        assertTrue(content, content.contains("<b>Paper</b> <i>jam</i> in <u>tray</u> two"));
        // A search for "print" picks Printer, which the server returns as category 2. The incident
        // screen sets type 1.
        assertEquals(2, t.get("itilcategories_id").getAsInt());
        assertEquals(1, t.get("type").getAsInt());
        int id = t.get("id").getAsInt();
        JsonArray requesters = get("/Ticket/" + id + "/Ticket_User").getAsJsonArray("r");
        // The logged-in user is recorded as the ticket's first requester.
        assertEquals(2, requesters.get(0).getAsJsonObject().get("users_id").getAsInt());
        JsonArray docs = documents(id);
        assertEquals(1, docs.size());
        JsonObject doc = get("/Document/" + docs.get(0).getAsJsonObject().get("documents_id").getAsInt()).getAsJsonObject("r");
        assertEquals("report.pdf", doc.get("filename").getAsString());
    }

    @Test
    public void a1_a6_serverUnreachable_categoryChipShowsTheLoadError_sendShowsTheCreateErrorDialog() {
        // Login happens while the server is up. Only the screen's own calls meet the stopped
        // server.
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        server.stop();
        try {
            AddTicketActivity add = open(main, R.id.fab_incident);
            add.findViewById(R.id.chip_category).performClick();
            // Failing to load categories shows a snackbar whose text ends with the fix_it action,
            // and no category dialog is opened.
            assertTrue(snackbar(add).endsWith(" " + add.getString(R.string.fix_it)));
            assertNull(add.getSupportFragmentManager().findFragmentByTag("Category"));

            type(add, "Printer jams", "Paper jam");
            add.findViewById(R.id.send).performClick();
            AlertDialog error = dialog();
            assertEquals(add.getString(R.string.error_ticket), text(error.getWindow().getDecorView(), R.id.alertTitle));
            press(error, DialogInterface.BUTTON_POSITIVE);
            // Confirming the create-error dialog finishes the screen with RESULT_CREATED, as this
            // assertion requires.
            assertTrue(add.isFinishing());
            assertEquals(AddTicketActivity.RESULT_CREATED, shadowOf(add).getResultCode());
        } finally {
            // Port 0 takes any free port. Reassigning the static field points the following tests
            // at the new base URL, even after a failure.
            server = StubServer.start(0);
        }
    }

    // ---- A7 leaving with content asks first, A8 an expired session returns to login

    @Test
    public void a7_leavingWithContentAsksForConfirmation_emptyFormCloses() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        AddTicketActivity add = open(main, R.id.fab_request);
        ((EditText) add.findViewById(R.id.titulo)).setText("Chair");
        // With a title typed, back asks before leaving. The positive button keeps the screen open,
        // and the neutral button leaves it.
        add.onBackPressed();
        AlertDialog ask = dialog();
        assertEquals(add.getString(R.string.exit_question), text(ask.getWindow().getDecorView(), R.id.alertTitle));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertFalse(add.isFinishing());
        add.onBackPressed();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(add.isFinishing());

        AddTicketActivity empty = open(main, R.id.fab_request);
        // A screen with nothing entered finishes on back with no dialog.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void a8_expiredSessionOnSendReturnsToLogin() {
        AddTicketActivity add = open(R.id.fab_incident);
        type(add, "Printer jams", "Paper jam");
        // Sessions are expired after the screen has loaded, so the send is the call that meets the
        // expiry.
        server.expireSessions();
        add.findViewById(R.id.send).performClick();
        idleUntil(add::isFinishing);
        Intent login = shadowOf(add).getNextStartedActivity();
        // The screen hands control to LoginActivity and passes a parcelable token_state extra with
        // it.
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNotNull(login.getParcelableExtra("token_state"));
    }

    @Test
    public void a6_failedUploadShownOnItsRow_screenStillReturnsTheNewTicket() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddTicketActivity add = open(R.id.fab_incident);
        type(add, "Printer jams", "Paper jam");
        IntentForResult picker = tapFab(add, R.id.fab_file);
        pickFile(add, picker, hostFile("notes.txt", 10));
        pickFile(add, picker, hostFile("report.pdf", 1000));
        // Each picked file is copied into the cache dir under its own name. Deleting report.pdf's
        // copy makes only that upload fail, while notes.txt still goes up.
        assertTrue(new File(add.getCacheDir(), "report.pdf").delete()); // its copy is gone before the upload
        add.findViewById(R.id.send).performClick();
        // Waits until the "UPLOAD" dialog exists and has become cancelable.
        idleUntil(() -> add.getSupportFragmentManager().findFragmentByTag("UPLOAD") != null
                && ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("UPLOAD")).isCancelable());
        DialogFragment upload = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("UPLOAD");
        RecyclerView rows = upload.requireView().findViewById(R.id.recycler_view);
        // Row 1 is notes.txt: its 10-byte size, then the ok text.
        assertEquals("10 B - " + add.getString(R.string.ok), text(row(rows, 1), R.id.text2));
        assertTrue(text(row(rows, 2), R.id.text2).contains("062"));
        // A failed upload keeps the screen open until the user dismisses the upload dialog.
        assertFalse(add.isFinishing());

        // Cancelling the dialog finishes the screen, and the ticket id is still returned. Only the
        // successful file is linked on the server.
        upload.getDialog().cancel();
        idleUntil(add::isFinishing);
        int id = shadowOf(add).getResultIntent().getIntExtra("ticket_id", 0);
        JsonArray docs = documents(id);
        assertEquals(1, docs.size());
        assertEquals("notes.txt", get("/Document/" + docs.get(0).getAsJsonObject().get("documents_id").getAsInt()).getAsJsonObject("r").get("filename").getAsString());
    }

    // ---- A4 attach files through the system picker

    @Test
    public void a4_pickedFilesAreListed_duplicateTooBigAndDisallowedRefused_fileRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddTicketActivity add = open(R.id.fab_incident);
        IntentForResult picker = tapFab(add, R.id.fab_file);
        // Files are chosen through the system's ACTION_OPEN_DOCUMENT picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri report = hostFile("report.pdf", 1000);
        pickFile(add, picker, report);
        RecyclerView files = add.findViewById(R.id.files_recycler);
        assertEquals("report.pdf", rows(files, R.id.file_row_name));
        // The size label uses decimal kilobytes: 1000 bytes shows as "1.0 kB".
        assertEquals("1.0 kB", rows(files, R.id.file_row_size));
        assertEquals("1", text(add, R.id.files_counter));
        assertTrue(new File(add.getCacheDir(), "report.pdf").exists());

        // Picking the same Uri again is refused. So are a 3 MiB file and an .exe. Each refusal
        // shows its own snackbar and leaves the list with its single row.
        pickFile(add, picker, report);
        assertEquals(add.getString(R.string.already_selected), snackbar(add));
        pickFile(add, picker, hostFile("scan.pdf", 3 * 1048576));
        assertEquals(add.getString(R.string.limit_exceeded), snackbar(add));
        pickFile(add, picker, hostFile("setup.exe", 10));
        assertEquals(add.getString(R.string.file_not_allowed), snackbar(add));
        assertEquals("report.pdf", rows(files, R.id.file_row_name));

        // Deleting the only row empties the list and sets the counter back to "0".
        row(files, 0).findViewById(R.id.file_row_delete).performClick();
        assertEquals(0, files.getAdapter().getItemCount());
        assertEquals("0", text(add, R.id.files_counter));
    }

    // ---- A5 photo: PhotoActivity's own code handles the picture the camera stand-in captured

    /** Robolectric's legacy ImageDecoder lacks the file entry point of SDK 31+ that ImageView.setImageURI takes. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Reads every byte from the descriptor and hands them to the byte-array nCreate of
         * ShadowImageDecoder. Any length and offset the caller gives are ignored.
         */
        @Implementation(minSdk = 31)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) throws IOException {
            byte[] data = new FileInputStream(fd).readAllBytes();
            return nCreate(data, 0, data.length, animated, src);
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void a5_photoIsTakenRotatedShownRenamedRemovedAndSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Opened from the request button. The stored ticket's type is asserted as 2 at the end.
        AddTicketActivity add = open(R.id.fab_request);
        IntentForResult camera = tapFab(add, R.id.fab_photo);
        assertEquals(PhotoActivity.class.getName(), camera.intent.getComponent().getClassName());
        Intent taken = takePhoto(camera.intent);
        // Delivers the captured photo as the camera screen's result. The photo card appears and
        // counts as one file.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, taken);
        assertEquals(View.VISIBLE, add.findViewById(R.id.photo_card).getVisibility());
        assertEquals("1", text(add, R.id.files_counter));
        add.findViewById(R.id.followup_photo_delete).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.photo_card).getVisibility());
        assertEquals("0", text(add, R.id.files_counter));

        // The same result intent is delivered again after removal, so a removed photo can be
        // re-added.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, taken);
        add.findViewById(R.id.photo_card).performClick();
        AlertDialog rename = dialog();
        ((EditText) find(rename.getWindow().getDecorView(), v -> v instanceof EditText)).setText("desk");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("desk.jpg", text(add, R.id.file_row_name));

        type(add, "New desk lamp", "Like this one");
        JsonObject t = sendAndGetTicket(add);
        assertEquals(2, t.get("type").getAsInt());
        JsonArray docs = documents(t.get("id").getAsInt());
        assertEquals(1, docs.size());
        int doc = docs.get(0).getAsJsonObject().get("documents_id").getAsInt();
        assertEquals("desk.jpg", get("/Document/" + doc).getAsJsonObject("r").get("filename").getAsString());
        // Downloads the stored bytes with an octet-stream Accept header and decodes them as an
        // image.
        BufferedImage saved = ImageIO.read(new ByteArrayInputStream(http("/Document/" + doc, null, "application/octet-stream")));
        assertEquals("20x40", saved.getWidth() + "x" + saved.getHeight()); // halved (under 1000 MiB), turned 90 degrees
    }

    /** Builds the camera screen on a 512 MiB device, lets the stand-in capture an 80x40 picture reported at 90 degrees, taps OK. */
    static Intent takePhoto(Intent intent) throws Exception {
        // 512 MiB of memory is set before PhotoActivity is built, so the screen sees this size.
        // With it an 80x40 capture is halved to 40x20, and the 90-degree turn gives the 20x40
        // asserted by the caller.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 512L << 20;
        shadowOf(context().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // An all-black 80x40 RGB image encoded as JPEG, wrapped with its size and 90-degree
        // rotation, is fed straight to the save callback.
        BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        File file = new File(photo.getCacheDir(), "2024-05-10-09-30-00-000.jpg");
        photo.new PhotoSaveCallback(file).onCaptureSuccess(new CapturedJpeg(jpeg.toByteArray(), 80, 40, 90));
        // The capture is done once the controls are visible. OK must then finish the screen with
        // RESULT_OK, and its result intent is what AddTicketActivity receives.
        idleUntil(() -> photo.findViewById(R.id.photo_controls).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.preview_image_layout).getVisibility());
        photo.findViewById(R.id.photo_controls_ok).performClick();
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        return shadowOf(photo).getResultIntent();
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void photoReportedAt270DegreesIsSavedUpright() throws Exception {
        // Built with no intent and no memory setting, and the saved file is read directly. Saving
        // upright turns the 80x40 landscape image at 270 degrees into one taller than wide.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File file = new File(photo.getCacheDir(), "2024-05-10-09-30-00-000.jpg");
        photo.new PhotoSaveCallback(file).onCaptureSuccess(new CapturedJpeg(jpeg.toByteArray(), 80, 40, 270));
        BufferedImage saved = ImageIO.read(file);
        assertTrue(saved.getWidth() + "x" + saved.getHeight(), saved.getWidth() < saved.getHeight());
    }

    // ---- the screen re-created (rotation) while a category is being picked

    @Test
    public void a2_categoryDialogAndListSurviveTheScreenBeingRecreated() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        main.findViewById(R.id.processing_fab).performClick();
        main.findViewById(R.id.fab_incident).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Built by hand rather than through open, so the controller is kept for recreate. Only the
        // click listener is awaited, which requires categories to load.
        ActivityController<AddTicketActivity> screen = Robolectric.buildActivity(AddTicketActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Chip chip = screen.get().findViewById(R.id.chip_category);
        idleUntil(chip::hasOnClickListeners);
        chip.performClick();
        treeDialog(screen.get(), "Category");
        // Adds a Printer category to the shared DataCache list, so the list fragment has a row 0
        // to click.
        DataCache.getCategories().add(new Category(2, "Printer", null, 1, 1));
        List<Object> picked = new ArrayList<>();
        // commitNow attaches the "List" fragment at once under android.R.id.content, with a
        // callback that collects picked items.
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CategoryListFragment(picked::add), "List").commitNow();

        // After recreation the tree dialog is gone while the "List" fragment is restored. Its row
        // can still be checked, and tapping the chip again opens a new tree with the same
        // top-level rows.
        screen.recreate();
        idleUntil(() -> true);
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("Category")); // closed: open it again
        ListView list = screen.get().getSupportFragmentManager().findFragmentByTag("List").requireView().findViewById(R.id.fragment_list_category);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(0, list.getCheckedItemPosition());
        screen.get().findViewById(R.id.chip_category).performClick();
        assertEquals("Hardware|Software", rows(treeDialog(screen.get(), "Category"), R.id.row_name));
    }
}
