/*
 * Drives the login flow end to end under Robolectric and prints what the main screen shows. It
 * first creates the content providers, picks or starts a server and writes its address into the
 * default shared preferences, all before any activity code runs. It then fills and submits the
 * login form and runs the main looper until either a next activity is queued or the error view is
 * shown. On success it builds the main activity from the queued intent, waits for the list, lays
 * the window out at a fixed size and prints the title and visible rows.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.LoginActivity;
import gal.tic.gapp.vista.MainActivityNew;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import testsupport.ServerTest;

/**
 * The app's start under Robolectric (not a test: it prints and asserts nothing). Starts the replacement
 * server in-process unless -Dstart.server=host:port names a running one, opens the launcher, types the
 * login (-Dstart.user, -Dstart.password; default normal/normal), taps the button and prints the main
 * screen. With -Drobolectric.graphicsMode=NATIVE (x86) it also writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ServerTest.startContentProviders();
        String address = System.getProperty("start.server", "");
        StubServer server = address.isEmpty() ? StubServer.start(0) : null;
        if (server != null) address = "127.0.0.1:" + server.port();
        // commit() writes synchronously, so the address is stored before LoginActivity reads the
        // settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("protocol", "http").putString("server_address", address).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user)).setText(System.getProperty("start.user", "normal"));
        ((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("start.password", "normal"));
        login.findViewById(R.id.login_button).performClick();
        TextView error = login.findViewById(R.id.login_error);
        // Waiting on either outcome lets a rejected login end the wait at once instead of running
        // into the 20-second timeout.
        ServerTest.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || error.getVisibility() == View.VISIBLE);
        if (error.getVisibility() == View.VISIBLE) {
            System.out.println("Login screen shows: " + error.getText());
            return;
        }
        // Unlike the earlier peek, this removes the intent from the queue.
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, next).setup().visible().get();
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        // Waits until the adapter is set and the activity has not finished itself.
        ServerTest.idleUntil(() -> list.getAdapter() != null && !main.isFinishing());
        // Gives results that arrive after the adapter is set time to be posted, and the next idle
        // processes them before layout.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360dp by 640dp at xhdpi's scale of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Main screen: " + ((Toolbar) main.findViewById(R.id.ticket_toolbar)).getTitle());
        // Only rows the RecyclerView has laid out within the 1280-pixel height are children, so
        // this prints the visible rows, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView id = row.findViewById(R.id.ticketid);
            TextView title = row.findViewById(R.id.titulo);
            TextView date = row.findViewById(R.id.ticket_date_shown);
            // A row whose layout lacks a field prints an empty string in its place.
            System.out.println("  " + (id == null ? "" : id.getText()) + "  " + (title == null ? "" : title.getText())
                    + "  " + (date == null ? "" : date.getText()));
        }
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // The bitmap has the same size as the layout pass above, so the whole window is drawn.
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
        // Only a server started by this method is stopped; a server named by the property is left
        // running.
        if (server != null) server.stop();
    }
}
