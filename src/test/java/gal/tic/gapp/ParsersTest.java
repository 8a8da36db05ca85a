/*
 * Exercises the parsing and formatting helpers under Robolectric: the ticket search URL builder,
 * the ticket and category JSON loaders, the duration and substring helpers, JPEG recompression,
 * and turning a media document URI into a file path. The two loaders write into shared lists on
 * GLPIClass.Companion, so each test reads its result from that shared state straight after the
 * call that fills it. Content providers are started before every test through the shared test
 * support, because one test inserts a MediaStore row and then resolves it back.
 */
package gal.tic.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.cyravia.parse.GlpiTreeLoader;
import app.cyravia.parse.ImageCompressor;
import app.cyravia.parse.TicketParser;
import app.cyravia.parse.TimeFormatter;
import app.gapp.TicketSearchUrls;
import app.gapp.UriPathResolver;
import app.util.SubstringIndicesKt;
import app.util.TimeFormatKt;

import com.google.gson.JsonParser;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.FilterStatus;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.SearchableItem;
import gal.tic.gapp.elementos.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules the ticket list and the category picker rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    @org.junit.Before
    public void startProviders() {
        // Runs before every test, so each test sees freshly started providers.
        testsupport.ServerTest.startContentProviders();
    }

    @Test
    public void searchQueryLinksStatusesWithUserAndDateCriteria() {
        GlpiUser user = new GlpiUser();
        // User id 7 is what the builder is expected to put into the field 5 criterion below.
        user.setUserId(7);
        FilterStatus filter = new FilterStatus(2, LocalDateTime.of(2024, 5, 1, 0, 0), LocalDateTime.of(2024, 6, 1, 0, 0));
        // With planned and pending turned off, the expected criteria name only statuses 1 and 2.
        filter.setShowPlanned(false);
        filter.setShowPending(false);
        filter.setOffset(4);
        // applyFilter stores the filter in TicketSearchUrls, and buildTicketUrl reads it from
        // there, so the filter must be applied before the URL is built.
        TicketSearchUrls.applyFilter(filter);
        String query = TicketSearchUrls.buildTicketUrl(user);
        // Status 1 opens with AND; its user and date criteria follow; status 2 is joined with OR.
        assertTrue(query, query.startsWith("/search/Ticket?uid_cols=true&is_deleted=0&forcedisplay[0]=21"));
        // Indices count on across all criteria, not per status. The first status takes index 0,
        // its user and date criteria take 1 and 2, so the second status lands at index 3. The date
        // value is the filter's start written with seconds.
        assertTrue(query, query.contains("&criteria[0][link]=AND&criteria[0][field]=12&criteria[0][searchtype]=equals&criteria[0][value]=1"
                + "&criteria[1][link]=AND&criteria[1][field]=5&criteria[1][searchtype]=equals&criteria[1][value]=7"
                + "&criteria[2][link]=AND&criteria[2][field]=15&criteria[2][searchtype]=morethan&criteria[2][value]=2024-05-01 00:00:00"
                + "&criteria[3][link]=OR&criteria[3][field]=12&criteria[3][searchtype]=equals&criteria[3][value]=2"));
        assertTrue(query, query.endsWith("&range=0-200"));
        // A second build starts again at index 0 with AND.
        assertTrue(TicketSearchUrls.buildTicketUrl(user).contains("&criteria[0][link]=AND&criteria[0][field]=12"));
    }

    @Test
    public void searchResponseBecomesTickets() {
        // The keys are the search API's dotted column names. The content arrives HTML-escaped, and
        // the SLA name is null. time_to_resolve holds a placeholder that the parser must turn into
        // a null TTR, as the getTtr assertion checks.
        TicketParser.parseTickets(JsonParser.parseString("{\"data\":[{\"Ticket.id\":9,\"Ticket.status\":2,\"Ticket.type\":1,"
                + "\"Ticket.name\":\"Printer\",\"Ticket.Entity.completename\":\"Root > HQ\",\"Ticket.content\":\"&lt;p&gt;Jam&lt;/p&gt;\","
                + "\"Ticket.date_mod\":\"2024-05-03 11:30:00\",\"Ticket.date\":\"2024-05-02 09:00:00\",\"Ticket.priority\":4,"
                + "\"Ticket.SLA.name\":null,\"Ticket.time_to_resolve\":\"0000-00-00 00:00:00\"}]}").getAsJsonObject());
        // parseTickets replaces the shared ticket list rather than appending to it, so one data
        // row gives exactly one ticket.
        assertEquals(1, GLPIClass.Companion.getTickets().size());
        Ticket ticket = GLPIClass.Companion.getTickets().get(0);
        assertEquals(9, ticket.getTicketId());
        assertEquals("Printer", ticket.getTicketName());
        // The escaped markup is unescaped and rendered, so only the paragraph text remains. trim
        // drops the whitespace that the paragraph leaves behind.
        assertEquals("Jam", ticket.getTicketContent().toString().trim());
        // The last update is taken from date_mod, not from the creation date.
        assertEquals(LocalDateTime.of(2024, 5, 3, 11, 30), ticket.getTicketLastUpdate());
        assertNull(ticket.getTtr());
        // A response without data empties the list.
        TicketParser.parseTickets(JsonParser.parseString("{}").getAsJsonObject());
        assertTrue(GLPIClass.Companion.getTickets().isEmpty());
    }

    @Test
    public void categoryRowsFoldIntoTree() {
        // The child row comes before its parent, so the loader must still nest it correctly. The
        // child's name is the last segment of its " > " separated completename, and the is_request
        // and is_incident flags do not stop either row from loading.
        GlpiTreeLoader.loadCategories(JsonParser.parseString("[{\"id\":3,\"completename\":\"Hardware > Printer\",\"is_request\":0,\"is_incident\":1},"
                + "{\"id\":2,\"completename\":\"Hardware\",\"is_request\":1,\"is_incident\":1}]").getAsJsonArray());
        // The tree hangs from the root returned by getCategory, and "Hardware" is its first child.
        SearchableItem hardware = GLPIClass.Companion.getCategory().getChildren().get(0);
        assertEquals("Hardware", hardware.getName());
        assertEquals(2, (int) hardware.getNumericId());
        assertEquals(1, hardware.getChildren().size());
        assertEquals("Printer", hardware.getChildren().get(0).getName());
        assertEquals(3, (int) hardware.getChildren().get(0).getNumericId());
    }

    @Test
    public void durationsAndSearchHighlightsReadTheirInputAsGiven() {
        // formatMillis takes milliseconds, formatSeconds seconds.
        assertEquals("01h : 02m : 05s", TimeFormatKt.formatMillis(3725000L, true));
        // 3725000 ms and 3725 s give the same result: 3725 = 3600 + 120 + 5, which is 1 h, 2 min,
        // 5 s.
        assertEquals("01h : 02m : 05s", TimeFormatKt.formatSeconds(3725, true));
        // The sign mark stays; only the digits lose their dashes.
        assertEquals(" - 01h : 02m : 05s", TimeFormatter.formatSignedDuration(Duration.ofSeconds(3725)));
        // A positive duration is printed with a minus sign and a negative one with a plus sign.
        assertEquals(" + 01h : 02m : 05s", TimeFormatter.formatSignedDuration(Duration.ofSeconds(-3725)));
        // The typed text is found literally.
        assertEquals(Arrays.asList(2), SubstringIndicesKt.indicesOf("v1.2 (beta)", ".", true));
        // With the flag set, "(B" matches "(b" at index 5, and the parenthesis is not taken as a
        // group.
        assertEquals(Arrays.asList(5), SubstringIndicesKt.indicesOf("v1.2 (beta)", "(B", true));
    }

    @Test
    public void imagesAreRecompressedIntoTheCacheFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int[] pixels = new int[64 * 64];
        // OR-ing in 0xff000000 makes every pixel fully opaque, and the low bits change from one
        // index to the next.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | (i * 7919);
        File photo = new File(context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The same file URI is passed for both Uri arguments.
        GappFile file = new GappFile("photo.jpg", Uri.fromFile(photo), Uri.fromFile(photo));
        File written = new File(context.getCacheDir(), "photo.jpg");
        // 1 << 20 is 1048576 bytes. The compressor writes into the cache folder under the file's
        // own name and returns that path.
        assertEquals(written.getPath(), ImageCompressor.compressImage(context, file, 1 << 20, true));
        // The cached copy is deleted so that the next call has to write it again.
        assertTrue(written.delete());
        // A limit that even quality 0 does not reach: written at quality 0.
        assertEquals(written.getPath(), ImageCompressor.compressImage(context, file, 10, true));
        // The file written at quality 0 must not be empty.
        assertTrue(written.length() > 0);
        // A file that is no image gives no path.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notes = new File(context.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // When decoding fails, the compressor returns an empty string instead of a path.
        assertEquals("", ImageCompressor.compressImage(context, new GappFile("notes.txt", Uri.fromFile(notes), Uri.fromFile(notes)), 1 << 20, true));
    }

    @Test
    public void pickedMediaDocumentOfAnyTypeResolvesToItsFile() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers a provider entry under the platform's media documents authority, so that URIs
        // built on that authority point to a known provider.
        ProviderInfo media = new ProviderInfo();
        media.packageName = "com.android.providers.media.module";
        media.name = "com.android.providers.media.MediaDocumentsProvider";
        media.authority = "com.android.providers.media.documents";
        shadowOf(context.getPackageManager()).addOrUpdateProvider(media);
        // The documents-provider intent filter is what makes the package manager list this entry
        // as a document provider.
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(new ComponentName(media.packageName, media.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        ContentValues pdf = new ContentValues();
        pdf.put(MediaStore.MediaColumns.DISPLAY_NAME, "manual.pdf");
        pdf.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/");
        // The MediaStore row gets only a display name and a relative path, with no MIME type set.
        Uri row = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), pdf);
        // The document id is "document:" followed by the row id. The resolver has to take the
        // numeric part and look the row up whatever its type prefix.
        String path = UriPathResolver.getPath(context, DocumentsContract.buildDocumentUri(media.authority, "document:" + ContentUris.parseId(row)));
        // The path only has to lie under Download/, begin with "manual" and end in ".pdf", so any
        // suffix the store adds before the extension is accepted.
        assertTrue(path, path != null && path.contains("/Download/manual") && path.endsWith(".pdf"));
    }
}
