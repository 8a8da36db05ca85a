/*
 * Round-trips one Category through a Parcel, then checks pairs of models that differ only in
 * fields their equality ignores: each pair must collapse to one HashSet element.
 */
package gal.tic.gapp;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Parcel;

import androidx.core.text.HtmlCompat;

import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.elementos.Document;
import gal.tic.gapp.elementos.Entity;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.Index;
import gal.tic.gapp.elementos.Location;
import gal.tic.gapp.elementos.Profile;
import gal.tic.gapp.elementos.SearchableItem;
import gal.tic.gapp.elementos.UserGroupRelation;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDateTime;

/** The model's equality, hash and parcel rules. */
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {

    @Test
    public void categoryComesBackWholeFromAParcel() {
        Parcel p = Parcel.obtain();
        new Category(12, "Hardware", "Root > Hardware", 1, 0).writeToParcel(p, 0);
        // Rewinds to the start; reading from the write position would find no data.
        p.setDataPosition(0);
        Category back = Category.CREATOR.createFromParcel(p);
        // Traces the round trip: id 12, a code of "vacio" though none was given, label and
        // description as passed, 1 read back as active true and 0 as editable false.
        assertEquals("12 vacio Hardware Root > Hardware true false",
                back.getId() + " " + back.getCode() + " " + back.getLabel() + " " + back.description + " " + back.isActive() + " " + back.isEditable());
    }

    @Test
    public void equalElementsCountOnceInAHashSet() {
        SearchableItem root = new SearchableItem("Root"), child = new SearchableItem("Child");
        child.setParent(root);
        root.getChildren().add(child);
        // Same name and URI; only sized gets a file size.
        GappFile photo = new GappFile("a.jpg", Uri.parse("file:///a.jpg")), sized = new GappFile("a.jpg", Uri.parse("file:///a.jpg"));
        sized.setFileSize(10L);
        LocalDateTime now = LocalDateTime.of(2024, 5, 1, 9, 0);
        Document doc = new Document(now, "a.png"), renamed = new Document(now, "b.png");
        // Same id 7 and date, different names.
        doc.setId(7);
        renamed.setId(7);
        // Each pair keeps the id and changes the rest: Entity its name and flag, Profile its
        // details, Index every argument, SearchableItem its child, Category, Location and
        // UserGroupRelation their other fields.
        for (Object[] pair : new Object[][] {
                {new Entity(3, "Root"), new Entity(3, "Root > HQ", false)},
                {new Profile(4, "Technician", 1, 0), new Profile(4)},
                {photo, sized},
                {new Index(now, "normal", HtmlCompat.fromHtml("a", 0), 1, "Printer"), new Index(now.plusDays(1), "tech", HtmlCompat.fromHtml("b", 0), 2, "Desk")},
                {root, new SearchableItem("Root")},
                {new Category(12, "Hardware", null, 1, 1), new Category(12, "Printers", null, 0, 0)},
                {new Location(5, "a", "Floor 1", null), new Location(5, "b", "Floor 2", null)},
                {new UserGroupRelation(1, 0, "Requester"), new UserGroupRelation(1, 2, "")},
                {doc, renamed}})
            assertEquals(pair[0].getClass().getSimpleName(), 1, new HashSet<>(Arrays.asList(pair)).size());
    }
}
