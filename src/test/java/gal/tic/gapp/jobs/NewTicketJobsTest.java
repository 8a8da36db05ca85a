package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import gal.tic.gapp.LoginTest;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.AddTicketActivity;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.PhotoActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.ServerTest;

/** New-ticket jobs A1-A8 of issue 7, from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NewTicketJobsTest extends ServerTest {

    static AddTicketActivity open(String login, int fab) {
        MainActivityNew main = LoginTest.loginToMain(login, login);
        main.findViewById(R.id.processing_fab).performClick();
        main.findViewById(fab).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        AddTicketActivity add = Robolectric.buildActivity(AddTicketActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Chip chip = add.findViewById(R.id.chip_category);
        idleUntil(() -> chip.hasOnClickListeners() || !chip.isEnabled());
        return add;
    }

    /** The system picker's answer: a content Uri of a file the host holds. */
    static Uri hostFile(String name, int size) throws Exception {
        File dir = new File(context().getCacheDir(), "picked");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        return FileProvider.getUriForFile(context(), "gal.tic.gapp.selfservice.fileprovider", f);
    }

    static String lastSnackbar(View v) {
        String found = null;
        if (v instanceof TextView && v.getId() == R.id.snackbar_text) found = ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = lastSnackbar(((ViewGroup) v).getChildAt(i));
                if (s != null) found = s;
            }
        return found;
    }

    @Test
    public void explore() throws Exception {
        AddTicketActivity add = open("normal", R.id.fab_incident);
        Chip chip = add.findViewById(R.id.chip_category);
        System.out.println("EXPLORE chip enabled=" + chip.isEnabled() + " children=" + GLPIClass.getCategory().getChildren()
                + " names=" + GLPIClass.Companion.getNames());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        add.findViewById(R.id.fab).performClick();
        add.findViewById(R.id.fab_file).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        System.out.println("EXPLORE pick=" + pick);
        Uri u = hostFile("report.pdf", 1000);
        add.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(u));
        RecyclerView files = add.findViewById(R.id.files_recycler);
        System.out.println("EXPLORE files=" + files.getAdapter().getItemCount());
        add.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(u));
        idleUntil(() -> true);
        System.out.println("EXPLORE snack=" + lastSnackbar(add.getWindow().getDecorView()));
        add.findViewById(R.id.fab).performClick();
        add.findViewById(R.id.fab_photo).performClick();
        Intent photo = shadowOf(add).getNextStartedActivity();
        System.out.println("EXPLORE photo=" + photo);
        PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
        for (int i = 0; i < 50; i++) idleUntil(() -> true);
        Thread.sleep(2000);
        idleUntil(() -> true);
        System.out.println("EXPLORE toast=" + ShadowToast.getTextOfLatestToast());
        java.lang.reflect.Field f = PhotoActivity.class.getDeclaredField("imageCapture");
        f.setAccessible(true);
        System.out.println("EXPLORE capture=" + f.get(p));
    }
}
