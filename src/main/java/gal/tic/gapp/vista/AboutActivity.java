/*
 * Screen that shows the app version, credit links, social-media icons, a phone contact and a short
 * menu of about items. Each of these opens an external page, a dialog or another activity.
 * onCreate looks up the views into fields and must do so before setupLinkTexts and
 * bindClickListeners run, because both dereference those fields. Icon and contact taps go through
 * onClick, which starts an intent and logs an analytics event only when AppState reports
 * notifications enabled. The analytics field is created under that same flag. Menu taps go to
 * onAboutItemClick, and its libraries entry opens a dialog whose taps go to openLibraryLink.
 */
package gal.tic.gapp.vista;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.gapp.AppState;
import app.gapp.BuildFlavor;
import app.gapp.CustomDialog;

import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.selfservice.R;

import java.util.ArrayList;
import java.util.Objects;

public class AboutActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * The view fields stay null until onCreate assigns them, so no helper below may run before
     * those lookups.
     */
    private ImageView youtubeLogo;
    private ImageView twitterLogo;
    private ImageView linkedinLogo;
    private ImageView instagramLogo;
    private ImageView facebookLogo;
    private TextView phoneButton;
    private TextView titleButton;
    private TextView teclibText;
    private TextView ticgalText;
    /**
     * Null when notifications were disabled at creation time. Every logEvent call is guarded by
     * the same AppState flag.
     */
    private FirebaseAnalytics analytics;


    /**
     * Routes every icon and both contact texts to onClick, which picks the action by view id.
     */
    private void bindClickListeners() {
        this.youtubeLogo.setOnClickListener(this);
        this.twitterLogo.setOnClickListener(this);
        this.linkedinLogo.setOnClickListener(this);
        this.instagramLogo.setOnClickListener(this);
        this.facebookLogo.setOnClickListener(this);
        this.youtubeLogo.setOnClickListener(this);
        this.phoneButton.setOnClickListener(this);
        this.titleButton.setOnClickListener(this);
    }

    /**
     * The position maps to the order of items added in onCreate: 0 is kudos, 1 is open-source
     * libraries, 2 is terms of service. Reordering that list requires changing these cases.
     * Positions without a case do nothing.
     */
    private void onAboutItemClick(AdapterView adapterView, View view, int position,
                                  long id) {
        switch (position) {
            //Menu option "Translation kudos"
            case 0:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/en/gapp-kudos/")));
                break;
            //Menu option "Open source libraries"
            case 1:
                this.showLibrariesDialog();
                break;
            case 2:
                //Menu option "Terms of service"
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/en/gapp-legal-license/")));
                break;
            case 3:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/en/gapp-legal-license/")));
                break;
            default:
                break;

        }
    }

    /**
     * Dispatches on the tapped label text rather than its position, so each case string must match
     * a label added in showLibrariesDialog exactly. A label with no case does nothing.
     */
    private void openLibraryLink(ArrayAdapter arrayAdapter2, DialogInterface dialog, int position) {
        String strname = (String) arrayAdapter2.getItem(position);
        switch (strname) {
            case "ThreeTenABP":
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/JakeWharton/ThreeTenABP")));
                break;
            case "Picasso":
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/square/picasso")));
                break;
            case "PhotoView":
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/chrisbanes/PhotoView")));
                break;
            case "Android Week View":
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/thellmund/Android-Week-View")));
                break;
            case "Android Signature Pad":
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/gcacace/android-signaturepad")));
                break;
            // This entry opens the Play services licence list activity inside the app instead of a
            // web page.
            case "Google Licences":
                startActivity(new Intent(this, OssLicensesMenuActivity.class));
                break;
        }
    }

    /**
     * The list is rebuilt each time the dialog opens. The signature-pad entry is appended last and
     * only when BuildFlavor.isSelfServiceFull() is true, so the dialog shows five or six items.
     */
    private void showLibrariesDialog() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setIcon(R.drawable.button_drawer_manual);
        builder2.setTitle(getString(R.string.open_libraries));
        final ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<>(this, R.layout.list_compound_item_generic);

        //Open source libraries used
        arrayAdapter2.add("ThreeTenABP");
        arrayAdapter2.add("Picasso");
        arrayAdapter2.add("PhotoView");
        arrayAdapter2.add("Android Week View");
        arrayAdapter2.add("Google Licences");

        if(BuildFlavor.isSelfServiceFull()) {
            arrayAdapter2.add("Android Signature Pad");
        }

        // The adapter is passed along so the handler can read the tapped label back from the same
        // list the dialog displays.
        builder2.setAdapter(arrayAdapter2, (dialog2, position) -> {
            openLibraryLink(arrayAdapter2, dialog2, position);
        });

        builder2.show();
    }

    /**
     * Both strings are HTML anchors turned into link spans by fromHtml. LinkMovementMethod is what
     * makes tapping those spans open them.
     */
    private void setupLinkTexts() {
        String teclibString = "<a href=\"https://glpi-project.org/\">GLPI</a> developed by <a href=\"https://www.teclib-edition.com/\">Teclib\'</a>";
        this.teclibText.setText(HtmlCompat.fromHtml(teclibString,HtmlCompat.FROM_HTML_MODE_COMPACT));
        LinkifyCompat.addLinks(this.teclibText, 15);
        this.teclibText.setMovementMethod(LinkMovementMethod.getInstance());

        String ticgalString = "<a href=\"https://vendor.example/gapp/\">Gapp</a> developed by <a href=\"https://vendor.example/\">ExampleVendor</a>";
        this.ticgalText.setText(HtmlCompat.fromHtml(ticgalString,HtmlCompat.FROM_HTML_MODE_COMPACT));
        LinkifyCompat.addLinks(this.ticgalText, 15);
        this.ticgalText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each branch first starts its intent and then, if notifications are enabled at click time,
     * logs an event named after the link. Unmatched ids fall to default and do nothing.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.dialog_title:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/")));
                if(AppState.getNotificationsEnabled()) {this.analytics.logEvent("link_ticgal_homepage", null);}
                break;
            case R.id.dialog_tlf:
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so it needs no call permission.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100000")));
                if(AppState.getNotificationsEnabled()) {this.analytics.logEvent("link_tlf_call", null);}
                break;
            case R.id.logo_facebook:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/examplevendor")));
                if(AppState.getNotificationsEnabled()) {this.analytics.logEvent("link_facebook", null);}
                break;
            case R.id.logo_instagram:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/examplevendor/")));
                if(AppState.getNotificationsEnabled()) {this.analytics.logEvent("link_instagram", null);}
                break;
            case R.id.logo_linkedin:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.linkedin.com/company/examplevendor/")));
                if(AppState.getNotificationsEnabled()) {this.analytics.logEvent("link_linkedin", null);}
                break;
            case R.id.logo_twitter:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplevendor")));
                if(AppState.getNotificationsEnabled()) {this.analytics.logEvent("link_twitter", null);}
                break;
            case R.id.logo_youtube:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/examplevendor")));
                if(AppState.getNotificationsEnabled()) {this.analytics.logEvent("link_youtube", null);}
                break;
            default:
                break;
        }
    }

    /**
     * SetTextI18n is suppressed because the version label below is built by concatenating strings.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about_activity);

        //Instatiate UI elements
        this.facebookLogo = (ImageView) findViewById(R.id.logo_facebook);
        this.instagramLogo = (ImageView) findViewById(R.id.logo_instagram);
        this.linkedinLogo = (ImageView) findViewById(R.id.logo_linkedin);
        this.twitterLogo = (ImageView) findViewById(R.id.logo_twitter);
        this.youtubeLogo = (ImageView) findViewById(R.id.logo_youtube);
        this.phoneButton = (TextView) findViewById(R.id.dialog_tlf);
        this.titleButton = (TextView) findViewById(R.id.dialog_title);
        final TextView textView_ver = (TextView) findViewById(R.id.about_textver);
        this.teclibText = findViewById(R.id.about_teclib);
        this.ticgalText = findViewById(R.id.about_ticgal);
        final ListView aboutItemsList = (ListView) findViewById(R.id.list_view_about);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        final LinearLayout socialLayout = (LinearLayout) findViewById(R.id.social_media_bar);
        final ConstraintLayout contactLayout = (ConstraintLayout) findViewById(R.id.contact);

        // The analytics instance is obtained only when notifications are enabled; onClick checks
        // the same flag before every logEvent.
        if(AppState.getNotificationsEnabled()) {
            this.analytics = FirebaseAnalytics.getInstance(this);}
        else {this.analytics = null;}

        //Set the app version.
        textView_ver.setText(getString(R.string.version) + ": " + getString(R.string.appver));

        // Called here because the link text views were assigned just above.
        this.setupLinkTexts();
        this.bindClickListeners();

        //Set the navigation bar color to match the contact footer.
        this.getWindow().setNavigationBarColor(this.getColor(R.color.about_footer2_background));

        //Generate the menu items
        final ArrayList<String> items = new ArrayList<>();
        // The insertion order sets the positions read by onAboutItemClick, so index 0, 1 and 2
        // must stay in step with its cases.
        items.add(getString(R.string.translation_kudos));
        items.add(getString(R.string.open_libraries));
        items.add(getString(R.string.terms_service) + " - " + "Gapp");

        //Set the toolbar title
        final Toolbar xxx = (Toolbar) findViewById(R.id.about_toolbar);
        // Finds the same toolbar view as the toolbar local above and sets its title before
        // setSupportActionBar is called.
        xxx.setTitle(getString(R.string.app_name) + " - " + "Free");

        //Set the menu options on Screen
        aboutItemsList.setAdapter( new ArrayAdapter(this, R.layout.list_compound_item,items ) );
        // Forwards taps to onAboutItemClick, which acts on the position alone.
        aboutItemsList.setOnItemClickListener((parent, view, position, id) -> {
            onAboutItemClick(parent, view, position, id);
        });

        //Set up the action bar
        this.setSupportActionBar(toolbar);
        // requireNonNull throws if no action bar is attached. The up arrow enabled here arrives as
        // android.R.id.home in onOptionsItemSelected.
        ActionBar actionBar = this.getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

    }

    /**
     * The rate-us item is inflated only when AppState.getSyncEnabled() is true. Returning true
     * shows the options menu in both cases.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if(AppState.getSyncEnabled()) {
            MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.rate_us, menu);
        }
        return true;
    }

    /**
     * Home calls onBackPressed and returns true to consume the event. rating_us shows the rate
     * prompt but then breaks, so it still reaches super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.rating_us:
                CustomDialog.FACTORY.showRatePrompt(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
