/*
 * Collects a new ticket's title, rich-text body, optional category, picked files and one camera
 * photo, then creates the ticket and uploads the attachments against the id the server returns.
 * onCreate binds the views and reads the user, config and ticket type from the launching intent.
 * It then starts a category load whose reply, like the ticket-creation and file-delete replies,
 * comes back through onResult keyed by request code. Picked files live in the files list and the
 * photo in selectedFile, which is added to files only once creation succeeds. The flags
 * keyboardOpen, fabMenuOpen and filesExpanded drive the back button, the send button and the fab
 * menu, so each toggle must flip its flag together with its views.
 */
package gal.tic.gapp.vista;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import com.google.gson.JsonParser;

import app.adapter.FileListAdapter;
import app.callback.ApiCallback;
import app.callback.ResultCallback;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.customItems.BaseActivity;
import app.cyravia.parse.GlpiTreeLoader;
import app.cyravia.parse.UriFileCopier;
import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.elementos.CategoryFilter;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.DefaultElement;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.SearchableCategory;
import gal.tic.gapp.elementos.SearchableItem;
import gal.tic.gapp.elementos.TokenState;
import app.ui.UploadManagerFragment;
import gal.tic.gapp.selfservice.R;
import app.config2.GappSettings;
import app.editor.SearchableDialog;
import app.editor.StyleActionModeCallback;
import app.gapp.AppUtils;
import app.gapp.CustomDialog;
import app.gapp.GappTasks;
import app.gapp.HtmlStrings;
import app.gapp.TaskLauncher;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Implements ApiCallback so background tasks report into onResult. It also implements
 * DialogInterface.OnClickListener so the OK button of the error dialog from showErrorDialog lands
 * in onClick.
 */
public class AddTicketActivity extends BaseActivity implements ApiCallback, DialogInterface.OnClickListener {
    /**
     * Returned only from onClick after a creation error, with an empty intent, so a caller can
     * tell it apart from RESULT_OK, which carries the "ticket_id" extra.
     */
    public static final int RESULT_CREATED = Activity.RESULT_FIRST_USER;
    /**
     * Value of the "type" extra for a request. The incident value 1 appears as a literal in the
     * switches of onCreate and bindTicketHeader.
     */
    public static final int TYPE_REQUEST = 2;
    /**
     * Request codes share one number space: 3, 13, 14 and 20 arrive in onResult, 4 and 9 in
     * onActivityResult, and 5 to 7 in onRequestPermissionsResult.
     */
    public static final int REQUEST_CREATE_TICKET = 3;
    private static final int REQUEST_PICK_FILE = 4;
    private static final int REQUEST_FILE_PERMISSION = 5;
    private static final int REQUEST_STORAGE_PERMISSION = 6;
    private static final int REQUEST_CAMERA_PERMISSION = 7;
    private static final int REQUEST_PHOTO = 9;
    public static final int REQUEST_DELETE_FILE = 20;

    /**
     * Only showUploadState compares these two values; it hides the loading overlay for any other
     * value.
     */
    private static final int UPLOAD_STATE_UPLOADING = 11;
    private static final int UPLOAD_STATE_STEP_2 = 12;
    private static final int REQUEST_CATEGORY_LOAD = 13;
    private static final int REQUEST_FILTERED_CATEGORY_LOAD = 14;
    private FrameLayout fadedBackground;
    private MaterialCardView fileFabLabel;
    private Chip categoryChip;
    private Animation fabOpenAnimation;
    private Animation fabCloseAnimation;
    private Animation fabRotateForwardAnimation;
    private Animation fabRotateBackwardAnimation;
    private ImageView sendImage;
    private Animation fadedInAnimation;
    private Animation fadedOutAnimation;
    /**
     * Each of these three flags must change only together with its views, because onBackPressed
     * and onSendClicked branch on them without checking the views.
     */
    private boolean fabMenuOpen;
    private boolean keyboardOpen;
    private Intent intent;
    private TextInputEditText bodyInput;
    /**
     * String form of the photo URI, set in setPhotoUri and cleared in clearPhoto. toggleFilesTab
     * checks it so the tab can expand when the only attachment is a photo.
     */
    private String selectedFileUri = null;
    private int ticketType;
    private String entityName;
    /**
     * Set from the REQUEST_CREATE_TICKET reply before uploadFiles runs, and returned to the caller
     * in finishWithResult.
     */
    private int ticketId;
    private TextView eventTypeView;
    private TextInputEditText titleInput;
    private GlpiUser user;
    private ConfigGapp config;
    private Toolbar toolbar;
    private FileListAdapter filesAdapter;
    private ContentResolver contentResolver;
    private RecyclerView filesRecycler;
    private TextView ticketNumber;
    private ImageView photoView;
    private MaterialCardView photoFabLabel;
    private TextView filesCounter;
    private MotionLayout fabMotion;
    private FloatingActionButton fab;
    private ConstraintLayout activityMainTree;
    private FloatingActionButton photoFab;
    /**
     * Picked attachments, created in readIntentAndConfig and shared with filesAdapter. Duplicate
     * detection in addFile (contains) and deletion in onResult (remove with a GappFile built only
     * from a URI) both depend on GappFile equality.
     */
    private ArrayList<GappFile> files;
    private MaterialCardView filesTab;
    private FloatingActionButton fileFab;
    private TextInputLayout textBox;
    private MotionLayout filesTabVisible;
    private MaterialCardView photoCard;
    private boolean filesExpanded;
    private MaterialCardView loadingCard;
    private ImageView photoDelete;
    private FrameLayout finalFadedBackground;
    private TextInputLayout titularBox;
    /**
     * Camera photo, kept apart from files so countFiles adds one for it and clearPhoto can drop it
     * without touching the picked files.
     */
    private GappFile selectedFile = null;
    private ProgressBar progressBar;
    private TextView fileNumber;
    private TextView fileName;
    private MaterialCardView infoCard;
    private TextView fileSize;
    private TextView filesSize;
    private Chip locationChip;
    private ImageView ticketTypeImage;
    private TextView entityNameText;
    private TextView fileRowName;
    /**
     * Once set by an invalid session token, onResult ignores every later callback, because the
     * activity is already finishing.
     */
    private boolean sessionExpired = false;
    /**
     * Count from the previous updateFileCounter call, used to detect a drop from some attachments
     * to none.
     */
    private int lastFileCount;
    /**
     * Set only by showErrorDialog; onClick reads it to decide between finishing and merely
     * dismissing.
     */
    private boolean finishOnDialogDismiss = false;
    /**
     * categoryId is sent only while categorySelected is true. It starts at the int default 0 and
     * resetCategory sets it to -1, so showCategoryPicker's "> 0" test preselects nothing in either
     * state.
     */
    private boolean categorySelected;
    private int categoryId;
    /**
     * Captured in readIntentAndConfig before the fab menu first recolours the navigation bar, so
     * toggleFabMenu can restore it on close.
     */
    private int savedNavBarColor;
    private Window window;
    /**
     * Kept so onCategorySelected can dismiss the same dialog that delivered the choice.
     */
    private SearchableDialog categoryDialog;

    /**
     * Needs intent, so it must run after readIntentAndConfig. A missing "type" extra gives 0,
     * which matches no case in onCreate or bindTicketHeader, so no categories are loaded and no
     * type icon is set.
     */
    private void readTicketExtras() {
        categorySelected = false;
        ticketType = intent.getIntExtra("type", 0);                 // 1 para Incidencia - 2 para Solicitude
        entityName = intent.getStringExtra("entity");
    }

    /**
     * The close icons are made visible only in onCategorySelected, so these listeners fire only
     * after a choice has been shown.
     */
    private void setupChipCloseListeners() {
        categoryChip.setOnCloseIconClickListener(v -> resetCategory());
        locationChip.setOnCloseIconClickListener(v -> resetLocation());
    }

    /**
     * Needs files from readIntentAndConfig. The adapter receives the same list object, so addFile
     * and the delete branch of onResult only have to call notifyDataSetChanged after changing it.
     */
    private void setupFilesList() {
        filesAdapter = new FileListAdapter(files, this);
        filesRecycler.setHasFixedSize(true);
        filesRecycler.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        filesRecycler.setAdapter(filesAdapter);
        // The photo card stays hidden until onActivityResult receives a photo and selectedFile is
        // set.
        photoCard.setVisibility(View.GONE);
    }

    /**
     * Must run first in onCreate, since every later step reads these fields; window is also
     * captured here because readIntentAndConfig reads the navigation bar colour from it.
     */
    private void bindViews() {
        activityMainTree = findViewById(R.id.main_tree_layout);
        window = getWindow();
        toolbar = findViewById(R.id.toolbar);
        eventTypeView = findViewById(R.id.event_type);
        ticketNumber = findViewById(R.id.ticket_number);
        filesCounter = findViewById(R.id.files_counter);
        sendImage = findViewById(R.id.send);
        photoView = findViewById(R.id.followup_photo_image);
        photoCard = findViewById(R.id.photo_card);
        infoCard = findViewById(R.id.info_card);
        filesTab = findViewById(R.id.files_tab);
        ticketTypeImage = findViewById(R.id.ticket_type);
        filesTabVisible = findViewById(R.id.files_tab_visible);
        photoDelete = findViewById(R.id.followup_photo_delete);
        fab = findViewById(R.id.fab);
        fileFab = findViewById(R.id.fab_file);
        fileFabLabel = findViewById(R.id.fab_file_label);
        photoFab = findViewById(R.id.fab_photo);
        photoFabLabel = findViewById(R.id.fab_photo_label);
        fadedBackground = findViewById(R.id.background_faded);
        finalFadedBackground = findViewById(R.id.final_background_faded);
        filesRecycler = findViewById(R.id.files_recycler);
        bodyInput = findViewById(R.id.contenido);
        titleInput = findViewById(R.id.titulo);
        textBox = findViewById(R.id.text_box);
        titularBox = findViewById(R.id.titulo_box);
        categoryChip = findViewById(R.id.chip_category);
        locationChip = findViewById(R.id.chip_location);
        entityNameText = findViewById(R.id.entity_name);
        loadingCard = findViewById(R.id.loading_screen);
        fileNumber = findViewById(R.id.number_of_files_uploaded);
        fileName = findViewById(R.id.file_name_uploaded);
        progressBar = findViewById(R.id.cargando_proceso);
        fileRowName = findViewById(R.id.file_row_name);
        fileSize = findViewById(R.id.file_row_size);
        filesSize = findViewById(R.id.files_max_size);
        fabMotion = findViewById(R.id.fab_motion);
    }

    /**
     * Loaded once and reused on every toggleFabMenu call.
     */
    private void loadAnimations() {
        fabOpenAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        fabCloseAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_close);
        fabRotateForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward);
        fabRotateBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward);
        fadedInAnimation = AnimationUtils.loadAnimation(this, R.anim.faded_in_background);
        fadedOutAnimation = AnimationUtils.loadAnimation(this, R.anim.faded_out_background);
    }

    @SuppressLint("SetTextI18n")
    private void readIntentAndConfig() {
        // Read before any fab toggle changes the colour, so the saved value is the screen's own.
        savedNavBarColor = window.getNavigationBarColor();
        intent = getIntent();
        // USER and CONFIG are required extras: config is dereferenced a few lines below and user
        // is passed to every background task.
        user = intent.getParcelableExtra("USER");
        config = intent.getParcelableExtra("CONFIG");
        contentResolver = getContentResolver();
        files = new ArrayList<>();
        keyboardOpen = false;
        fabMenuOpen = false;
        lastFileCount = 0;
        // The bar spins until a ticket is created; showUploadState switches it to determinate for
        // the upload step.
        progressBar.setIndeterminate(true);
        filesExpanded = false;
        // getMaxFileSize() is shown as the maximum file size. A value of 0 is shown as unknown,
        // matching the disabled check in addFile.
        if (config.getMaxFileSize() != 0) {
            filesSize.setText(getString(R.string.max_file_size) + " " + AppUtils.formatFileSize(config.getMaxFileSize(), true));
        } else {
            filesSize.setText(getString(R.string.max_file_size) + " " + getString(R.string.unknown));
        }
    }

    /**
     * The photo buttons get listeners only when the allowed-extension list contains "jpg" or is
     * empty; addFile treats an empty list the same way, as no restriction. Otherwise the button is
     * greyed out and the card made non-clickable, and with no listener attached a tap does
     * nothing.
     */
    private void setupFabVisibility() {
        if (GLPIClass.Companion.getNames().contains("jpg") || GLPIClass.Companion.getNames().isEmpty()) {
            photoFab.setOnClickListener(this::onPhotoFabClicked);
            photoFabLabel.setOnClickListener(this::onPhotoLabelClicked);
        } else {
            photoFab.setEnabled(false);
            photoFab.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.grey_background_T)));
            photoCard.setEnabled(false);
            photoCard.setClickable(false);
            photoCard.setFocusable(false);
        }
    }

    /**
     * The global layout listener runs on every layout pass, so onKeyboardVisibilityChanged keeps
     * its one-time work behind the keyboardOpen flag.
     */
    private void setupFocusListeners() {
        bodyInput.setOnFocusChangeListener(this::onBodyFocusChanged);
        activityMainTree.getViewTreeObserver().addOnGlobalLayoutListener(this::onKeyboardVisibilityChanged);
    }

    /**
     * Treats the soft keyboard as open when more than 15% of the root height lies below the
     * visible frame. For example, with a 2000 px root, a visible bottom of 1200 gives 800 > 300,
     * so open; a bottom of 1900 gives 100, below 300, so closed.
     */
    private void onKeyboardVisibilityChanged() {
        Rect r = new Rect();
        activityMainTree.getWindowVisibleDisplayFrame(r);
        int screenHeight = activityMainTree.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;
        if (keypadHeight > screenHeight * 0.15) {
            // Teclado en pantalla
            filesTab.setVisibility(View.GONE);
            if (!keyboardOpen) {
                sendImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_arrow_down));
                infoCard.setVisibility(View.GONE);
                // Closing through toggleFabMenu keeps fabMenuOpen in step with the hidden menu.
                if (fabMenuOpen) {
                    toggleFabMenu();
                }
                // The title box is hidden only when the body is being edited, which gives the body
                // the freed space.
                if (bodyInput.hasFocus()) {
                    titularBox.setVisibility(View.GONE);
                }
                fab.hide();
                keyboardOpen = true;
            }
        } else {
            // Teclado non visible
            filesTab.setVisibility(View.VISIBLE);
            if (keyboardOpen) {
                sendImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.button_send));
                infoCard.setVisibility(View.VISIBLE);
                fab.show();
                titularBox.setVisibility(View.VISIBLE);
                keyboardOpen = false;
            }
        }
    }

    /**
     * Complements the layout listener: that one hides the title when the keyboard appears after
     * the body got focus, while this one handles focus arriving while the keyboard is already
     * open. Any other focus change shows the title again.
     */
    private void onBodyFocusChanged(View view, boolean hasFocus) {
        if (hasFocus && keyboardOpen) {
            titularBox.setVisibility(View.GONE);
        } else {
            titularBox.setVisibility(View.VISIBLE);
        }
    }

    private void setupViews() {
        // Each helper only attaches listeners, so the order among them does not matter, as long as
        // bindViews and setupFilesList have already run.
        setupFabListener();
        setupBodySelectionCallback();
        setupChipCloseListeners();
        setupFabVisibility();
        // Attaches only the file fab and its label; the photo listeners are attached conditionally
        // in setupFabVisibility.
        setupFileAndPhotoFabs();
        setupPhotoDeleteListener();
        setupBackgroundClick();
        setupSendButton();
        setupFilesTabListeners();
        setupFocusListeners();
    }

    private void setupFilesTabListeners() {
        // Tapping the photo card opens the rename dialog for the photo.
        photoCard.setOnClickListener(this::showPhotoNameDialog);
        filesTabVisible.setOnClickListener(this::onFilesTabClicked);
    }

    private void setupSendButton() {
        sendImage.setOnClickListener(this::onSendClicked);
    }

    private void setupPhotoDeleteListener() {
        photoDelete.setOnClickListener(this::onPhotoDeleteClicked);
    }

    private void setupFileAndPhotoFabs() {
        fileFab.setOnClickListener(this::onFileFabClicked);
        fileFabLabel.setOnClickListener(this::onFileLabelClicked);
    }

    private void setupFabListener() {
        fab.setOnClickListener(this::onMainFabClicked);
    }

    private void setupBodySelectionCallback() {
        bodyInput.setCustomSelectionActionModeCallback(new StyleActionModeCallback(bodyInput));
    }

    private void setupBackgroundClick() {
        fadedBackground.setOnClickListener(this::onBackgroundClicked);
    }

    private void onPhotoDeleteClicked(View view) {
        clearPhoto();
    }

    /**
     * Renames the photo: the typed name gets ".jpg" appended, so "desk" becomes "desk.jpg" for
     * both the row label and selectedFile. Empty input only sets an error on the field and renames
     * nothing.
     */
    private void showPhotoNameDialog(View view) {

        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setTitle(getString(R.string.write_a_name))
                .setView(editText)
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                    if (TextUtils.isEmpty(editText.getText())) {
                        editText.setError(getString(R.string.error_empty_field));
                    } else {
                        fileRowName.setText(editText.getText() + ".jpg");
                        // selectedFile is non-null here, because the photo card is shown only
                        // after setPhotoUri and clearPhoto hides the card again when it clears the
                        // photo.
                        selectedFile.rename(editText.getText() + ".jpg");
                        dialogInterface.dismiss();
                    }
                })
                .create();

        // Styling happens in the show listener because an AlertDialog's buttons can be fetched
        // only once it is shown.
        alertDialog.setOnShowListener(dialog -> styleDialogButtons(alertDialog, dialog));
        alertDialog.show();
    }

    private void styleDialogButtons(AlertDialog alertDialog, DialogInterface dialog) {
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getColor(R.color.alertdialog_button_cancel));
    }

    private void onFilesTabClicked(View view) {
        toggleFilesTab();
    }

    private void onBackgroundClicked(View view) {
        toggleFabMenu();

    }

    private void onMainFabClicked(View view) {
        // Clears errors, then changes the keyboard state, then opens or closes the menu.
        clearErrors();
        toggleKeyboard();
        toggleFabMenu();
    }

    /**
     * The photo path needs two permissions in turn: storage first (REQUEST_STORAGE_PERMISSION),
     * whose grant in onRequestPermissionsResult calls launchCameraWithPermission, which then
     * checks the camera permission. The rationale snackbar appears only when the platform asks for
     * one.
     */
    private void onPhotoFabClicked(View view) {
        clearErrors();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_STORAGE_PERMISSION
                    );
        } else {
            launchCameraWithPermission();
        }
        // Closes the menu after the choice whatever the permission outcome. These buttons are set
        // clickable when the menu opens and unclickable when it closes, so this call flips the
        // menu shut.
        toggleFabMenu();
    }

    /**
     * Same pattern as the photo fab, but a storage grant under REQUEST_FILE_PERMISSION leads to
     * the document picker.
     */
    private void onFileFabClicked(View view) {
        clearErrors();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_FILE_PERMISSION
                    );
        } else {
            launchFilePicker();
        }
        toggleFabMenu();
    }

    private void launchCamera() {
        // PhotoActivity's result comes back under REQUEST_PHOTO with the image URI in the "uri"
        // extra, which onActivityResult reads.
        startActivityForResult(new Intent(this, PhotoActivity.class), REQUEST_PHOTO);
    }

    /**
     * Opens the searchable category tree with the current category preselected when categoryId is
     * positive. The chosen item comes back through the callback to onCategorySelected.
     */
    private void showCategoryPicker(View view) {
        clearErrors();
        ResultCallback callback = object -> onCategorySelected(object);
        SearchableCategory category = (categoryId > 0) ? (SearchableCategory) SearchableItem
                .findItemById(categoryId, GLPIClass.getCategory()) : null;
        categoryDialog = new SearchableDialog.Builder(GLPIClass.getCategory())
                .onClickListener(callback)
                .title("Categorias")
                .logoRes(R.drawable.icon_category)
                .startingItem(category)
                .build();
        categoryDialog.show(getSupportFragmentManager(), "Category");
    }

    /**
     * Marks no category: -1 here, and submitTicket also sends -1 whenever categorySelected is
     * false.
     */
    private void resetCategory() {
        clearErrors();
        categoryChip.setText(getString(R.string.category));
        categoryChip.setChipIconTintResource(R.color.newticket_chip_disabled);
        categoryChip.setTextColor(getColor(R.color.newticket_chip_disabled));
        categoryChip.setCloseIconVisible(false);
        categorySelected = false;
        categoryId = -1;
    }

    /**
     * Resets only the chip's look; no location value is stored, and submitTicket always passes -1
     * as its fourth argument.
     */
    private void resetLocation() {
        clearErrors();
        locationChip.setText(getString(R.string.solution_type));
        locationChip.setChipIconTintResource(R.color.newticket_chip_disabled);
        locationChip.setTextColor(getColor(R.color.newticket_chip_disabled));
        locationChip.setCloseIconVisible(false);
    }

    private void onCategorySelected(Object object) {
        // The dialog's item is cast to SearchableCategory and wrapped in Category, which supplies
        // the label for the chip and the id sent with the ticket.
        DefaultElement defaultElement = new Category((SearchableCategory) object);
        categoryChip.setText(defaultElement.getLabel());
        categoryChip.setChipIconTintResource(R.color.black_generic);
        categoryChip.setTextColor(getColor(R.color.black_generic));
        categoryChip.setCloseIconVisible(true);
        categoryId = defaultElement.getId();
        categorySelected = true;
        categoryDialog.dismiss();
    }


    /**
     * Called at the start of many handlers so a validation message from a failed send disappears
     * as soon as the user does something else.
     */
    private void clearErrors() {
        titleInput.setError(null);
        bodyInput.setError(null);
        textBox.setError(null);
        titularBox.setError(null);
    }

    /**
     * The title must be non-null; the body is sent as HTML produced from the styled editor. The
     * category is -1 unless one was chosen. The reply arrives in onResult under
     * REQUEST_CREATE_TICKET.
     */
    private void submitTicket() {
        TaskLauncher.startCreateTicket(
                Objects.requireNonNull(titleInput.getText()).toString(),
                AppUtils.getEditorHtml(bodyInput),
                (categorySelected) ? categoryId : -1,
                -1,
                ticketType,
                config.getPageSize(),
                this,
                REQUEST_CREATE_TICKET,
                user,
                config);
    }

    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    /**
     * Second permission step of the photo path: it asks for the camera if needed, and a grant
     * under REQUEST_CAMERA_PERMISSION calls launchCamera.
     */
    private void launchCameraWithPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION
                    );
        } else {
            launchCamera();
        }
    }

    /**
     * Reports any of title, body, picked files or photo as unsaved, which makes onBackPressed ask
     * before leaving.
     */
    private boolean hasUnsavedInput() {
        boolean hasInput = false;
        hasInput |= !TextUtils.isEmpty(titleInput.getText());
        hasInput |= !TextUtils.isEmpty(bodyInput.getText());
        hasInput |= !files.isEmpty();
        hasInput |= selectedFile != null;
        return hasInput;
    }

    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void toggleSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY means a toggle that hides the keyboard does so only when it was not
        // shown explicitly.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    /**
     * Each call flips the menu, so every open needs a later close through this same method to keep
     * fabMenuOpen true to the screen. While the menu is open, the navigation bar takes the dimmed
     * background colour, and on close it gets savedNavBarColor back.
     */
    private void toggleFabMenu() {
        clearErrors();
        if (fabMenuOpen) {
            window.setNavigationBarColor(savedNavBarColor);
            fadedBackground.startAnimation(fadedOutAnimation);
            fadedBackground.setVisibility(View.GONE);
            fab.startAnimation(fabRotateBackwardAnimation);
            fab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat
                            .getColor(
                                    getApplicationContext(),
                                    R.color.newticket_fab_background_unselected
                            )
            )
            );
            fab.setImageTintList(ColorStateList.valueOf(getColor(R.color.main_fab_tint)));
            photoFab.startAnimation(fabCloseAnimation);
            photoFab.setClickable(false);
            photoFabLabel.startAnimation(fabCloseAnimation);
            photoFabLabel.setClickable(false);
            fileFab.startAnimation(fabCloseAnimation);
            fileFab.setClickable(false);
            fileFabLabel.startAnimation(fabCloseAnimation);
            fileFabLabel.setClickable(false);
            fabMenuOpen = false;
        } else {
            window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_background_T));
            fadedBackground.startAnimation(fadedInAnimation);
            fadedBackground.setVisibility(View.VISIBLE);
            fab.startAnimation(fabRotateForwardAnimation);
            fab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat
                            .getColor(
                                    getApplicationContext(),
                                    R.color.newticket_fab_background_selected
                            )
            )
            );
            fab.setImageTintList(ColorStateList.valueOf(getColor(R.color.fab_tint)));
            fileFab.startAnimation(fabOpenAnimation);
            fileFab.setClickable(true);
            fileFabLabel.startAnimation(fabOpenAnimation);
            fileFabLabel.setClickable(true);
            photoFab.startAnimation(fabOpenAnimation);
            photoFab.setClickable(true);
            photoFabLabel.startAnimation(fabOpenAnimation);
            photoFabLabel.setClickable(true);
            fabMenuOpen = true;
        }
    }

    /**
     * Collapsing is always allowed; expanding needs at least one picked file or a photo URI. Both
     * motion layouts move together so the fab and the tab stay aligned.
     */
    private void toggleFilesTab() {

        if (filesExpanded) {
            clearErrors();
            fabMotion.transitionToStart();
            filesTabVisible.transitionToStart();
            filesExpanded = false;
        } else {
            if (!files.isEmpty() || selectedFileUri != null) {
                clearErrors();
                fabMotion.transitionToEnd();
                filesTabVisible.transitionToEnd();
                filesExpanded = true;
            }
        }
    }

    private void onSendClicked(View view) {
        // While the keyboard is open the send icon shows a down arrow and acts as back, which
        // closes the keyboard through onBackPressed.
        if (keyboardOpen) {
            onBackPressed();
        } else {
            // The title is checked before the body, so only the first empty field gets an error
            // and focus.
            if (TextUtils.isEmpty(titleInput.getText())) {
                titularBox.setError(getString(R.string.error_empty_field));
                titleInput.requestFocus();
            } else if (TextUtils.isEmpty(bodyInput.getText())) {
                textBox.setError(getString(R.string.error_empty_field));
                bodyInput.requestFocus();
            } else {
                clearErrors();
                // The bar's maximum is the attachment count; for example, two picked files plus a
                // photo gives 3.
                progressBar.setMax(countFiles());
                if (isKeyboardVisible()) {
                    toggleSoftInput();
                }
                showUploadState(UPLOAD_STATE_UPLOADING);
                submitTicket();
            }
        }
    }

    /**
     * Resets every piece of photo state and then updates the counter, which may collapse the files
     * tab if the photo was the last attachment.
     */
    private void clearPhoto() {
        photoCard.setVisibility(View.GONE);
        selectedFileUri = null;
        selectedFile = null;
        fileRowName.setText(getString(R.string.touch_here_to_change_filename));
        fileSize.setText("");
        updateFileCounter();
    }

    /**
     * For example, three picked files and a photo give 4.
     */
    private int countFiles() {
        if (selectedFile != null) {
            return files.size() + 1;
        } else {
            return files.size();
        }
    }

    /**
     * Call after any change to files or selectedFile. It shows the count and collapses the tab
     * only when the count falls from above zero to zero, for example from 1 to 0 after a delete;
     * it never expands the tab.
     */
    private void updateFileCounter() {
        filesCounter.setText(String.valueOf(countFiles()));
        if (lastFileCount > 0 && countFiles() == 0) {
            fabMotion.transitionToStart();
            filesTabVisible.transitionToStart();
            filesExpanded = false;
        }
        // Stored for the next call's drop test.
        lastFileCount = countFiles();
    }

    /**
     * UPLOAD_STATE_UPLOADING shows an indeterminate overlay while the ticket is created;
     * UPLOAD_STATE_STEP_2 shows the file name and a determinate bar for the uploads.
     */
    private void showUploadState(int uploadState) {
        clearErrors();
        switch (uploadState) {
            case UPLOAD_STATE_UPLOADING:
                finalFadedBackground.setVisibility(View.VISIBLE);
                loadingCard.setVisibility(View.VISIBLE);
                fileNumber.setText(getString(R.string.uploading));
                fileName.setVisibility(View.INVISIBLE);
                progressBar.setIndeterminate(true);
                break;
            case UPLOAD_STATE_STEP_2:
                finalFadedBackground.setVisibility(View.VISIBLE);
                loadingCard.setVisibility(View.VISIBLE);
                fileNumber.setText(getString(R.string.upload_step_2));
                fileName.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                break;
            default:
                finalFadedBackground.setVisibility(View.GONE);
                loadingCard.setVisibility(View.GONE);
                fileName.setVisibility(View.GONE);
        }
    }

    private void showErrorDialog(String title, String message) {
        // The dialog cannot be cancelled, so its OK button, handled in onClick, is the only way
        // out, and with this flag set that ends the activity.
        finishOnDialogDismiss = true;
        CustomDialog.FACTORY
                .create()
                .setPositiveButton(getString(R.string.ok), this)
                .setCancellable(false, null)
                .showDialog(this, title, message, 1);
    }

    @Override
    public void onBackPressed() {
        clearErrors();
        if (keyboardOpen) {
            toggleKeyboard();
        } else {
            if (filesExpanded) {
                toggleFilesTab();
            } else {
                if (hasUnsavedInput()) {
                    confirmExit();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * "Exit" is the neutral button and finishes without a result; "continue" only dismisses. The
     * dialog cannot be cancelled, so one of the two must be pressed.
     */
    private void confirmExit() {
        CustomDialog.FACTORY
                .create()
                .setNeutralButton(getString(R.string.exit), this::onExitConfirmed)
                .setPositiveButton(getString(R.string.continue_procedure), (dialogInterface, i) -> dialogInterface.dismiss())
                .setCancellable(false, null)
                .showDialog(this, getString(R.string.exit_question),
                        getString(R.string.exit_confirmation),
                        1
                );
    }

    /**
     * Only the dialog from showErrorDialog routes here. That method always sets
     * finishOnDialogDismiss, so pressing OK returns RESULT_CREATED with an empty intent rather
     * than RESULT_OK.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        loadingCard.setVisibility(View.GONE);
        finalFadedBackground.setVisibility(View.GONE);
        clearPhoto();
        if (finishOnDialogDismiss) {
            setResult(RESULT_CREATED, new Intent());
            finish();
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ticket_activity);
        // Initializes the ThreeTen backport's time-zone data before any date code in the app runs.
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);
        bindViews();
        loadAnimations();
        readIntentAndConfig();
        readTicketExtras();
        bindTicketHeader();
        GLPIClass.resetCategory();
        switch (ticketType) {
            case 1:
                prepareIncidentForm();
                // With the plugin enabled the categories come back under REQUEST_CATEGORY_LOAD and
                // are parsed into the tree in onResult. Otherwise a filtered load replies under
                // REQUEST_FILTERED_CATEGORY_LOAD, and only the chip is set up.
                if (GappSettings.isPluginEnabled(config)) {
                    GappTasks.UserResolver.fetchItilCategories(ticketType, this, REQUEST_CATEGORY_LOAD, user, config);
                } else {
                    TaskLauncher.startLoadCategories(CategoryFilter.createSecondOnly(),
                            this,
                            REQUEST_FILTERED_CATEGORY_LOAD,
                            user,
                            config);
                }
                break;
            // Same split as the incident case; only the filter passed to the plain load differs.
            case TYPE_REQUEST:
                prepareRequestForm();
                if (GappSettings.isPluginEnabled(config)) {
                    GappTasks.UserResolver.fetchItilCategories(ticketType, this, REQUEST_CATEGORY_LOAD, user, config);
                } else {
                    TaskLauncher.startLoadCategories(CategoryFilter.createFirstOnly(),
                            this,
                            REQUEST_FILTERED_CATEGORY_LOAD,
                            user,
                            config);
                }
                break;
        }
        initDefaults();
        setupFilesList();
        setupViews();
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Shows 0 at start and seeds lastFileCount.
        updateFileCounter();
    }

    private void bindTicketHeader() {
        eventTypeView.setText(R.string.add_ticket);
        // An entity of "0" or an empty string hides the entity line; any other value is shown with
        // an icon.
        if (entityName.equalsIgnoreCase("0") ||
                entityName.isEmpty()) {
            entityNameText.setVisibility(View.GONE);
        } else {
            entityNameText.setText(entityName);
            entityNameText.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(this, R.drawable.icon_ticket_entity),
                    null,
                    null,
                    null);
            TextViewCompat.setCompoundDrawableTintList(entityNameText,
                    ColorStateList.valueOf(getColor(R.color.newticket_entity_text_icon)));
            // The padding value is in pixels, not dp.
            entityNameText.setCompoundDrawablePadding(16);
        }
        switch (ticketType) {
            case 1:
                ticketTypeImage.setImageDrawable(ContextCompat
                        .getDrawable(
                                this,
                                R.drawable.icon_status_incident_contrast)
                );
                ticketNumber.setText(R.string.incident);
                break;
            case TYPE_REQUEST:
                ticketTypeImage.setImageDrawable(ContextCompat
                        .getDrawable(
                                this,
                                R.drawable.icon_status_request_contrast)
                );
                ticketNumber.setText(R.string.request);
                break;
        }
    }

    /**
     * Same behaviour as tapping the file fab itself.
     */
    private void onFileLabelClicked(View view) {
        clearErrors();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_FILE_PERMISSION
                    );
        } else {
            launchFilePicker();
        }
        toggleFabMenu();
    }

    /**
     * Same behaviour as tapping the photo fab itself.
     */
    private void onPhotoLabelClicked(View view) {
        clearErrors();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_STORAGE_PERMISSION
                    );
        } else {
            launchCameraWithPermission();
        }
        toggleFabMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored. A single pick arrives in getData; otherwise
        // each ClipData item is passed to addFile in turn.
        if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK) {
            if (data.getData() != null) {   //Un único arquivo
                addFile(data.getData());
            } else {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    addFile(data.getClipData().getItemAt(i).getUri());
                }
            }
        } else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            // The photo becomes selectedFile through setPhotoUri, and Picasso loads the thumbnail
            // from the same URI.
            Uri photoUri = (Uri) data.getExtras().get("uri");
            setPhotoUri(photoUri);
            Picasso
                    .get()
                    .load(photoUri)
                    .into(photoView);
            // setPhotoUri always sets selectedFile, so this shows the card after every returned
            // photo.
            if (selectedFile != null) {
                photoCard.setVisibility(View.VISIBLE);
            }
            updateFileCounter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions,
                                           @NotNull int[] grantResults) {
        // A denied or empty grant result stops the chain quietly; only a grant moves on to the
        // next step.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                break;
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A storage grant in the photo path still has to pass the camera check before
                    // the camera opens.
                    launchCameraWithPermission();
                }
                break;
            case REQUEST_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchFilePicker();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button, including the unsaved-input
        // confirmation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the content into a GappFile; a null result means the copy failed and nothing happens.
     * Checks run in this order: duplicate, size, then extension. A maximum of 0 disables the size
     * check, so with a 2 MB limit a 3 MB file is refused, but with 0 it is accepted. An empty
     * extension list allows any type.
     */
    private void addFile(Uri uri) {
        GappFile copiedFile = UriFileCopier.copyFromUri(this, uri);
        if (copiedFile != null) {
            copiedFile.setMime(contentResolver.getType(copiedFile.getSourceUri()));
            if (files.contains(copiedFile)) {
                AppUtils.showSnackbar(fabMotion, getApplicationContext().getString(R.string.already_selected));
            } else if (copiedFile.getSizeBytes() > config.getMaxFileSize() && config.getMaxFileSize() != 0) {
                AppUtils.showSnackbar(fabMotion, getApplicationContext().getString(R.string.limit_exceeded));
            } else {
                if (GLPIClass.Companion.getNames().contains(copiedFile.getFileExtension()) || GLPIClass.Companion.getNames().isEmpty()) {
                    files.add(copiedFile);
                    // This shows only the picked files, but updateFileCounter right after
                    // overwrites it with a count that includes the photo.
                    filesCounter.setText(String.valueOf(files.size()));
                    filesAdapter.notifyDataSetChanged();
                    updateFileCounter();
                } else {
                    AppUtils.showSnackbar(fabMotion, getString(R.string.file_not_allowed));
                }
            }
        }
    }

    /**
     * Normal exit after creation: RESULT_OK with the new ticket id under "ticket_id".
     */
    private void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("ticket_id", ticketId);
        setResult(RESULT_OK, result);
        finish();
    }

    private void uploadFiles() {
        // The photo joins files only now, so the upload fragment sends it with the picked files.
        if (selectedFile != null) {
            files.add(selectedFile);
        }
        // With no attachments, the activity finishes at once instead of opening the upload
        // fragment.
        if (!files.isEmpty()) {
            UploadManagerFragment
                    .newInstance(files, ticketId, user, config, this::onUploadFinished)
                    .show(getSupportFragmentManager(), "UPLOAD");
        } else {
            finishWithResult();
        }
    }

    /**
     * Every upload outcome ends the same way: the result code, success flag and error are not
     * read, and the ticket id is returned.
     */
    private void onUploadFinished(int result, boolean success, GlpiApiError error, Object data) {
        finishWithResult();
    }

    private void initDefaults() {
    }

    private void prepareIncidentForm() {
    }

    private void prepareRequestForm() {
    }

    /**
     * On success, an empty category tree disables the chip, and a non-empty tree makes it open the
     * picker. On failure, tapping the chip shows the error message instead.
     */
    private void setupCategoryChip(boolean success, String message) {
        if (success) {
            if (GLPIClass.getCategory().getChildren().isEmpty()) {
                categoryChip.setEnabled(false);
                categoryChip.setFocusable(false);
                categoryChip.setClickable(false);
            } else {
                categoryChip.setOnClickListener(this::showCategoryPicker);
            }
        } else {
            categoryChip.setOnClickListener(view -> showCategoryLoadError(message, view));
        }
    }

    /**
     * The snackbar text is parsed as HTML: the message plus a link built from the "fix it" string.
     * Linkify and LinkMovementMethod make links in the text clickable inside the snackbar.
     */
    private void showCategoryLoadError(String message, View view) {
        clearErrors();
        Snackbar snackbar = Snackbar.make(fabMotion, "", Snackbar.LENGTH_LONG);
        final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textview = layout.findViewById(R.id.snackbar_text);
        textview.setText(HtmlCompat.fromHtml(
                message + " " + HtmlStrings.Companion.toLink(getString(R.string.fix_it)),
                HtmlCompat.FROM_HTML_MODE_COMPACT
        ));
        LinkifyCompat.addLinks(textview, Linkify.ALL);
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        snackbar.show();
    }

    /**
     * The name is the URI's last path segment, so a URI ending in "photos/IMG_1.jpg" gives
     * "IMG_1.jpg"; the MIME type is always "image/jpeg". Replacing the photo simply overwrites
     * both fields.
     */
    @SuppressLint("SetTextI18n")
    public void setPhotoUri(Uri photoUri) {
        selectedFile = new GappFile(photoUri.getLastPathSegment(), photoUri, photoUri,
                null, "image/jpeg");
        selectedFileUri = photoUri.toString();
    }

    @Override
    public void onResult(int code, boolean success, @NotNull GlpiApiError glpiApiError, Object object) {
        // After a session expiry every pending reply is dropped, since the activity is finishing.
        if (sessionExpired) {
            return;
        }
        // An invalid session token, signalled by the error header, starts session resolution for
        // the current user and closes this screen, whatever request the reply belonged to.
        if (TextUtils.equals("ERROR_SESSION_TOKEN_INVALID", glpiApiError.getHeaderOrDefault(""))) {
            sessionExpired = true;
            GappTasks.UserResolver.resolveSession(this, new TokenState(user, 0, 0));
            finish();
            return;
        }
        switch (code) {
            case REQUEST_CATEGORY_LOAD:
                if (success) {
                    // With the plugin, the category list comes in the text of glpiApiError, which
                    // is parsed as a JSON array and loaded into the tree. This must happen before
                    // setupCategoryChip, which inspects the tree's children.
                    GlpiTreeLoader.loadCategories(JsonParser.parseString(glpiApiError.toString()).getAsJsonArray());
                }
                setupCategoryChip(success, glpiApiError.toString());
                break;
            case REQUEST_FILTERED_CATEGORY_LOAD:
                setupCategoryChip(success, glpiApiError.toString());
                break;
            case REQUEST_CREATE_TICKET:
                if (success) {
                    // On success the payload is the new ticket id. The screen moves to the upload
                    // step before uploading, so the overlay matches what is happening.
                    ticketId = (int) object;
                    showUploadState(UPLOAD_STATE_STEP_2);
                    uploadFiles();
                } else {
                    showErrorDialog(getString(R.string.error_ticket), glpiApiError.toString());
                }
                break;
            case REQUEST_DELETE_FILE: { // Delete file action
                // The payload is the URI of the file removed in the list. The probe GappFile has
                // an empty name, so removal relies on equality matching by URI. The counter is
                // updated even when nothing matched.
                Uri deletedUri = (Uri) object;
                if (files.remove(new GappFile("", deletedUri))) {
                    filesAdapter.notifyDataSetChanged();
                }
                updateFileCounter();
            }
            break;
        }
    }
}
