/*
 * Screen for adding one event to a ticket: a followup, a task, a solution or a set of documents,
 * chosen by the "event_type" intent extra. onCreate binds the views, reads the user, config and
 * ticket from the intent, then runs one mode setup that hides the chips that mode does not use.
 * Files from the document picker collect in files, and a photo from PhotoActivity waits in
 * selectedFile. On send, submitUpload starts the server request, and replies come back through
 * onResult. onResult chains the status change, the actual-time save and the file upload before
 * finishWithResult ends the screen with RESULT_OK_CODE.
 */
package gal.tic.gapp.vista;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import app.adapter.FileListAdapter;
import app.callback.ApiCallback;
import app.callback.ResultCallback;
import app.editor.SearchableDialog;
import app.editor.StyleActionModeCallback;
import app.cyravia.parse.HtmlText;
import app.cyravia.parse.UriFileCopier;
import app.ui.UploadManagerFragment;
import app.gapp.AppUtils;
import app.gapp.CustomDialog;
import app.gapp.GappTasks;
import app.gapp.HtmlStrings;
import app.gapp.TaskLauncher;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.ActualtimeMoment;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.SearchableItem;
import gal.tic.gapp.elementos.SearchableSolutionTemplate;
import gal.tic.gapp.elementos.SearchableTaskCategory;
import gal.tic.gapp.elementos.SearchableTaskTemplate;
import gal.tic.gapp.elementos.SolutionTemplate;
import gal.tic.gapp.elementos.TaskCategory;
import gal.tic.gapp.elementos.TaskTemplate;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.selfservice.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Implements ApiCallback so TaskLauncher and GappTasks can report back through onResult. It also
 * implements DialogInterface.OnClickListener, so every error dialog from showErrorDialog shares
 * one onClick handler.
 */
public class AddEventActivity extends BaseActivity implements ApiCallback, DialogInterface.OnClickListener {

  /**
   * The event type values double as request codes. submitUpload passes the mode value to
   * TaskLauncher, so onResult gets FOLLOWUP_EVENT_TYPE, SOLUTION_EVENT_TYPE or TASK_EVENT_TYPE
   * back as its requestCode. They must stay distinct from the other request codes declared here.
   */
  public static final int SOLUTION_EVENT_TYPE = 2;
  public static final int TASK_EVENT_TYPE = 3;
  /**
   * FILE_PICK_REQUEST and PHOTO_REQUEST match activity results in onActivityResult. The three
   * permission codes match grants in onRequestPermissionsResult.
   */
  private static final int FILE_PICK_REQUEST = 4;
  private static final int FILE_PICK_PERMISSION_REQUEST = 5;
  private static final int STORAGE_PERMISSION_REQUEST = 6;
  private static final int CAMERA_PERMISSION_REQUEST = 7;
  private static final int UPDATE_STATUS_REQUEST = 9;
  private static final int PHOTO_REQUEST = 10;
  public static final int FOLLOWUP_EVENT_TYPE = 1;

  public static final int REMOVE_FILE_REQUEST = 20;
  public static final int ASSIGN_REQUEST = 11;
  public static final int SOLUTION_TEMPLATES_REQUEST = 13;
  public static final int CATEGORY_REQUEST = 14;
  public static final int ACTUAL_TIME_SAVE_REQUEST = 15;
  public static final int TASK_TEMPLATES_REQUEST = 16;
  /**
   * Zero is also the fallback in readIntentExtras, so a caller that omits "event_type" gets
   * document mode.
   */
  public static final int DOCUMENT_EVENT_TYPE = 0;
  /**
   * Code handed to setResult when the event was stored. It is 1, not the platform RESULT_OK (-1),
   * so a caller must compare against this constant.
   */
  public static final int RESULT_OK_CODE = 1;

  private GlpiUser user;
  private ConfigGapp config;
  private Window window;
  private Toolbar toolbar;
  private MaterialCardView fabFileLabel, fabPhotoLabel, fabTemplateLabel;
  private MaterialCardView photoCard, infoCard, filesTab, loadingScreen;
  private FrameLayout backgroundFaded, finalBackgroundFaded;
  private ConstraintLayout mainLayout;
  private MotionLayout fabMotion, titleMotion, filesTabVisible;
  private FloatingActionButton fabMain, fabFile, fabPhoto, fabSolutionTemplate;
  private RecyclerView filesRecycler;
  private ImageView sendImage, filesTabArrowImage, followupPhotoImage, followupPhotoDeleteImage;
  private TextView eventTypeText, ticketNumberText, filesCounterText, fileRowNameText, fileRowSizeText,
      uploadedCountText, fileNameUploadedText, maxFileSizeText;
  private TextInputEditText contentEditText;
  private TextInputLayout textBox;
  private ImageView ticketStatusImage, ticketStatusArrowImage, ticketStatusDestinationImage, ticketTypeImage;
  private Chip statusChip, timeChip, actualTimeChip, privateChip, typeChip, categoryChip, solutionTypeChip;
  private Animation fabOpenAnim, fabCloseAnim, rotateForwardAnim, rotateBackwardAnim, fadeInAnim, fadeOutAnim;
  /**
   * Files picked for upload. The camera photo is kept apart in selectedFile until just before
   * upload, which is why getFileCount adds one for it.
   */
  private ArrayList<GappFile> files;
  private FileListAdapter filesAdapter;
  /**
   * previousFileCount keeps the count from the last refreshFileCounter call, so the files tab can
   * collapse when the count falls to zero. createdTaskId holds the id of the task just created,
   * parsed in onResult.
   */
  private int savedNavigationBarColor, ticketId, initialStatus, currentStatus, previousFileCount, createdTaskId;
  /**
   * taskCategoryId and solutionType use -1 for "none selected". taskTimeSeconds is the planned
   * duration sent with a new task.
   */
  private int eventType, solutionType, taskCategoryId, taskTimeSeconds, taskType;
  private ProgressBar progressBar;
  private Intent intent;
  private TimePickerDialog timePickerDialog;
  private ContentResolver contentResolver;
  /**
   * hasTemplates is shared by task and solution modes and decides whether the template FAB opens
   * with the menu. sessionInvalid makes onResult ignore every reply after a token error.
   * finishOnDismiss tells onClick whether closing an error dialog ends the screen.
   */
  private boolean isPrivate, fabMenuOpen, actualTimeChecked = false, filesTabOpen, hasTemplates, sessionInvalid = false,
      finishOnDismiss = false, keyboardVisible = false;
  private String photoUri = null;
  /**
   * Camera photo waiting to be sent. It is set from the PHOTO_REQUEST result and cleared by
   * resetFollowupFile.
   */
  private GappFile selectedFile = null;
  /**
   * Holds whichever searchable dialog was opened last (category or template), so the selection
   * handlers can dismiss it.
   */
  private SearchableDialog templateDialog;

  /**
   * Configura el flujo para ticket documents
   */
  private void setupDocumentMode() {
    // The send image starts hidden here; refreshFileCounter shows it once at least one file or
    // photo is present.
    filesTabArrowImage.setVisibility(View.INVISIBLE);
    sendImage.setVisibility(View.GONE);
    infoCard.setVisibility(View.GONE);
    textBox.setVisibility(View.GONE);
    timeChip.setVisibility(View.GONE);
    actualTimeChip.setVisibility(View.GONE);
    privateChip.setVisibility(View.GONE);
    typeChip.setVisibility(View.GONE);
    solutionTypeChip.setVisibility(View.GONE);
    categoryChip.setVisibility(View.GONE);
    // The status chip stays visible but frozen, and greyed with the deactivated background.
    statusChip.setFocusable(false);
    statusChip.setClickable(false);
    statusChip.setChipBackgroundColorResource(R.color.addevent_chip_deactivated_background);
    // On API 26+ the files tab is parked part-way open. onFilesTabClick, toggleFabMenu and
    // refreshFileCounter skip their tab transitions in document mode on those versions, so this
    // position is kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      fabMotion.setInterpolatedProgress(0.8f);
    }
  }

  private void onTaskCategoryRemoved(View view) {
    clearTaskCategory();
  }

  /**
   * Both requests return through onResult. CATEGORY_REQUEST is handled by setupCategoryChip and
   * TASK_TEMPLATES_REQUEST by setupTaskTemplateFab.
   */
  private void setupTaskMode() {
    // Listeners for the category chip and the template FAB are attached only when these replies
    // reach onResult.
    TaskLauncher.startLoadTaskCategories(this, AddEventActivity.CATEGORY_REQUEST, user, config);
    TaskLauncher.startLoadTaskTemplates(this, TASK_TEMPLATES_REQUEST, user, config);
    updateTaskTypeIcon();
    updateTimeChipColor();
    fabSolutionTemplate.setBackgroundTintList(
        ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
            R.color.addevent_fab_background_unselected)));
    // isPrivate starts false, so toggling once here makes new tasks private by default.
    if (config.getTaskPrivate()) {
      privateChipChecked(privateChip);
    }
    // Zero seconds means no planned time; onTimeSet or applyTaskTemplate replace it.
    taskTimeSeconds = 0;
    solutionTypeChip.setVisibility(View.GONE);
    clearTaskCategory();
    // The actual-time chip is shown only when the plugin entry at that index exists and reports
    // active. A missing entry hides it as well.
    if (config.getPlugins().get(5) != null) {
      actualTimeChip.setVisibility(config.getPlugins().get(5).isActive() ? View.VISIBLE : View.GONE);
    } else actualTimeChip.setVisibility(View.GONE);
  }

  /**
   * Runs on every global layout pass of mainLayout (registered in setupLayoutListener). It infers
   * the soft keyboard from the gap between the visible window frame and the root view height.
   */
  private void onKeyboardVisibilityChanged() {
    Rect r = new Rect();
    mainLayout.getWindowVisibleDisplayFrame(r);
    int screenHeight = mainLayout.getRootView().getHeight();
    // Example: a root height of 2000 px and a visible bottom of 1400 px leave 600 px, above the
    // 300 px threshold, so the keyboard counts as shown. A 100 px gap would not count.
    int inputMethodHeight = screenHeight - r.bottom;
    // Se considera el teclado visible si ocupa más del 15% de la pantalla
    if (inputMethodHeight > screenHeight * 0.15) {
      // The FAB menu is closed first so its faded background does not stay over the editor while
      // fabMain is hidden.
      if (fabMenuOpen) {
        toggleFabMenu();
      }
      // While the keyboard is up, the send image becomes a down arrow, and onSendClick treats a
      // tap as back through keyboardVisible.
      sendImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_arrow_down));
      infoCard.setVisibility(View.GONE);
      fabMain.hide();
      keyboardVisible = true;
      filesTab.setVisibility(View.GONE);
    } else {
      infoCard.setVisibility(View.VISIBLE);
      sendImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.button_send));
      fabMain.show();
      keyboardVisible = false;
      filesTab.setVisibility(View.VISIBLE);
    }
  }

  private void promptRatingIfDue() {
    AppUtils.promptRatingIfDue(this);
  }

  /**
   * The neutral button finishes the screen without a result, and the positive button only closes
   * the dialog. The dialog cannot be cancelled from outside.
   */
  private void confirmExit() {
    CustomDialog.Companion.create()
        .setNeutralButton(getString(R.string.exit), this::onExitConfirmed)
        .setPositiveButton(getString(R.string.continue_procedure), (dialog, which) -> dialog.dismiss())
        .setCancellable(false, null)
        .showDialog(this, getString(R.string.exit_question),
            getString(R.string.exit_confirmation), 1);
  }

  /**
   * Configura el flujo correspondiente a los followups.
   */
  private void setupFollowupMode() {
    timeChip.setVisibility(View.GONE);
    actualTimeChip.setVisibility(View.GONE);
    typeChip.setVisibility(View.GONE);
    // As in task mode, isPrivate is still false here, so one toggle makes new followups private
    // when config asks for it.
    if (config.getFollowupPrivate()) {
      privateChipChecked(privateChip);
    }
    categoryChip.setVisibility(View.GONE);
    solutionTypeChip.setVisibility(View.GONE);
  }

  /**
   * resultOk is kept in finishOnDismiss for onClick. Pass true when the main record is already
   * stored, so dismissing still reports success to the caller.
   */
  private void showErrorDialog(String title, String error, boolean resultOk) {
    finishOnDismiss = resultOk;
    CustomDialog.Companion.create()
        .setPositiveButton(getString(R.string.ok), this)
        .setCancellable(false, null)
        .showDialog(this, title, error, 1);
  }

  private void readIntentExtras() {
    // Missing extras fall back to 0. A status of 0 matches no case in applyCurrentStatusIcons or
    // updateStatusChips.
    ticketId = intent.getIntExtra("ticket", 0);
    initialStatus = intent.getIntExtra("status_ticket", 0);
    // currentStatus starts equal to initialStatus. Any later difference is what makes onResult
    // send a status change request.
    currentStatus = initialStatus;
    eventType = intent.getIntExtra("event_type", DOCUMENT_EVENT_TYPE);
  }

  /**
   * Draws the starting status on the chip and on the left header image. updateStatusChips later
   * redraws the chip and only the destination image, so this left image keeps the starting status.
   */
  private void applyCurrentStatusIcons() {
    switch (initialStatus) {
      case 1:
        statusChip.setChipIconResource(R.drawable.icon_status_new);
        statusChip.setChipIconTintResource(R.color.green_assigned);
        ticketStatusImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_new));
        break;
      case 2:
        statusChip.setChipIconResource(R.drawable.icon_status_assig);
        statusChip.setChipIconTintResource(R.color.green_assigned);
        ticketStatusImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_assig));
        break;
      case 3:
        statusChip.setChipIconResource(R.drawable.icon_status_planned);
        statusChip.setChipIconTintResource(R.color.blue_planned);
        ticketStatusImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_planned));
        break;
      case 4:
        statusChip.setChipIconResource(R.drawable.icon_status_pending);
        statusChip.setChipIconTintResource(R.color.orange_pending);
        ticketStatusImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_pending));
        break;
      case 5:
        statusChip.setChipIconResource(R.drawable.icon_status_solved);
        statusChip.setChipIconTintResource(R.color.black);
        ticketStatusImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_solved));
        break;
      case 6:
        statusChip.setChipIconResource(R.drawable.icon_status_closed);
        statusChip.setChipIconTintResource(R.color.black);
        ticketStatusImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_closed));
        break;
      default:
        break;
    }
  }

  /**
   * The template list result arrives under SOLUTION_TEMPLATES_REQUEST and is handled by
   * setupSolutionTemplateFab.
   */
  private void setupSolutionMode() {
    // In solution mode the header shows an arrow toward the solved icon and the status chip is
    // locked. After a successful solution, onResult sets the ticket to status 5 without a separate
    // status request.
    TaskLauncher.startLoadSolutionTemplates(this, SOLUTION_TEMPLATES_REQUEST, user, config);
    timeChip.setVisibility(View.GONE);
    actualTimeChip.setVisibility(View.GONE);
    privateChip.setVisibility(View.GONE);
    typeChip.setVisibility(View.GONE);
    titleMotion.transitionToEnd();
    categoryChip.setVisibility(View.GONE);
    ticketStatusArrowImage.setVisibility(View.VISIBLE);
    ticketStatusDestinationImage.setVisibility(View.VISIBLE);
    solutionTypeChip.setVisibility(View.GONE);
    ticketStatusDestinationImage.setImageDrawable(
        ContextCompat.getDrawable(this, R.drawable.icon_status_solved));
    statusChip.setFocusable(false);
    statusChip.setClickable(false);
    statusChip.setChipBackgroundColorResource(R.color.addevent_chip_deactivated_background);
    // solutionType stays -1 until a template supplies a type.
    resetSolutionType();
  }

  /**
   * Runs after the mode setup. When AppUtils.isHelpdesk reports true, the private and status chips
   * are frozen in whatever state the mode left them.
   */
  private void lockChipsForUser() {
    if (AppUtils.isHelpdesk(user)) {
      privateChip.setClickable(false);
      privateChip.setFocusable(false);
      privateChip.setChipBackgroundColorResource(R.color.addevent_chip_deactivated_background);
      statusChip.setFocusable(false);
      statusChip.setClickable(false);
      statusChip.setChipBackgroundColorResource(R.color.addevent_chip_deactivated_background);
    }
  }

  /**
   * Only wires listeners and layout hooks. It must run after bindViews, because every call here
   * uses bound views.
   */
  private void initViews() {
    setupTextSelection();
    setupFabClick();
    setupTimeChip();
    setupChipCloseIcons();
    setupPhotoFab();
    setupFileFabs();
    setupRemovePhoto();
    setupBackgroundClick();
    setupSendButton();
    setupPhotoAndFilesClick();
    setupLayoutListener();
  }

  /**
   * Example: two picked files plus a pending photo give 3; after resetFollowupFile the count is 2.
   */
  private int getFileCount() {
    if (selectedFile != null) {
      return files.size() + 1;
    } else return files.size();
  }

  @SuppressLint("SetTextI18n")
  private void setupTimeChip() {
    timeChip.setOnClickListener(this::onTimeChipClick);
  }

  /**
   * Upload order depends on the mode. Documents only upload files. A solution uploads its files
   * first and sends the record in sendSolutionAfterFiles, or sends it directly when there are no
   * files. Followups and tasks send the record first and upload files from onResult. A pending
   * photo is appended to files just before sending.
   */
  private void submitUpload() {
    if (eventType == DOCUMENT_EVENT_TYPE) {
      // The photo is appended here, so from now on it is present both in files and in
      // selectedFile.
      if (selectedFile != null) {
        files.add(selectedFile);
      }
      UploadManagerFragment.newInstance(files, ticketId, user, config, this::onDocumentsUploaded)
          .show(getSupportFragmentManager(), "UPLOAD");
    } else if (eventType == SOLUTION_EVENT_TYPE) {
      if (selectedFile != null) {
        files.add(selectedFile);
      }
      // With nothing to upload, the solution is sent at once behind the progress screen. Its reply
      // reaches onResult under SOLUTION_EVENT_TYPE.
      if (files.isEmpty()) {
        showUploadProgress();
        progressBar.setIndeterminate(true);
        fileNameUploadedText.setVisibility(View.INVISIBLE);
        uploadedCountText.setText(getString(R.string.uploading));
        TaskLauncher.startAddSolution(
            ticketId,
            AppUtils.getEditorHtml(contentEditText),
            solutionType,
            this,
            SOLUTION_EVENT_TYPE,
            user,
            config);
      } else {
        UploadManagerFragment.newInstance(files, ticketId, user, config, this::sendSolutionAfterFiles)
            .show(getSupportFragmentManager(), "UPLOAD");
      }
    } else {
      // Followups and tasks show the progress screen first. onResult hides it again before the
      // file upload dialog opens.
      showUploadProgress();
      progressBar.setIndeterminate(true);
      fileNameUploadedText.setVisibility(View.INVISIBLE);
      uploadedCountText.setText(getString(R.string.uploading));
      switch (eventType) {
        case FOLLOWUP_EVENT_TYPE:
          // The followup request gets the page size from config instead of ticketId, while the
          // task request takes ticketId explicitly.
          TaskLauncher.startAddFollowup(AppUtils.getEditorHtml(contentEditText),
              config.getPageSize(),
              isPrivate, this, FOLLOWUP_EVENT_TYPE, user, config);
          break;
        case TASK_EVENT_TYPE:
          TaskLauncher.startAddTicketTask(
              ticketId,
              AppUtils.getEditorHtml(contentEditText),
              isPrivate,
              taskCategoryId,
              taskType,
              taskTimeSeconds,
              this,
              TASK_EVENT_TYPE,
              user,
              config);
          break;
      }
    }
  }

  /**
   * Keeps the counter text, the document-mode send image and the files tab in step with
   * getFileCount. Call it after any change to files or selectedFile.
   */
  private void refreshFileCounter() {
    filesCounterText.setText(String.valueOf(getFileCount()));
    // Documents carry no text, so in document mode the send image is shown only when there is at
    // least one file to upload.
    if (getFileCount() == 0 && eventType == DOCUMENT_EVENT_TYPE) {
      sendImage.startAnimation(fadeOutAnim);
      sendImage.setVisibility(View.GONE);
    } else {
      if (eventType == DOCUMENT_EVENT_TYPE) {
        sendImage.startAnimation(fadeInAnim);
        sendImage.setVisibility(View.VISIBLE);
      }
    }
    // Example: the only file is removed, so previousFileCount is 1 and the count is 0, and the tab
    // collapses. Going from 0 to 0 does nothing.
    if (previousFileCount > 0 && getFileCount() == 0) {
      if (Build.VERSION.SDK_INT < 26 || (eventType != DOCUMENT_EVENT_TYPE)) {
        fabMotion.transitionToStart();
        filesTabVisible.transitionToStart();
        filesTabOpen = false;
      }
    }
    previousFileCount = getFileCount();
  }

  private void setupFilesList() {
    // The adapter gets the same list object, so later add and remove calls on files need
    // notifyDataSetChanged to appear on screen.
    filesAdapter = new FileListAdapter(files, this);
    filesRecycler.setHasFixedSize(true);
    filesRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    filesRecycler.setAdapter(filesAdapter);
    // The photo card stays hidden until onActivityResult receives a photo.
    photoCard.setVisibility(View.GONE);
  }

  @SuppressLint("SetTextI18n")
  private void setupHeader() {
    // Example: ticket 42 shows the localized ticket word followed by " #42".
    ticketNumberText.setText(getString(R.string.ticket) + " #" + ticketId);
    // Ticket type 1 gets the incident icon. Every other value, including 0, gets the request icon.
    if (user.getTicket().getType() == 1) {
      ticketTypeImage.setImageDrawable(
          ContextCompat.getDrawable(this, R.drawable.icon_status_incident_contrast)
      );
    } else {
      ticketTypeImage.setImageDrawable(
          ContextCompat.getDrawable(this, R.drawable.icon_status_request_contrast)
      );
    }
    switch (eventType) {
      case TASK_EVENT_TYPE:
        eventTypeText.setText(getString(R.string.upload_task));
        break;
      case SOLUTION_EVENT_TYPE:
        eventTypeText.setText(getString(R.string.upload_solution));
        break;
      case FOLLOWUP_EVENT_TYPE:
        eventTypeText.setText(getString(R.string.upload_followups));
        break;
      case DOCUMENT_EVENT_TYPE:
        eventTypeText.setText(getString(R.string.upload_documents));
        break;
      default:
        break;
    }
  }

  private void onTimeSet(TimePicker timePicker, int hour, int minute) {
    // Single-digit values get a leading zero by checking their string length. Example: 9 h 5 min
    // gives "09:05h".
    timeChip.setText(
        (String.valueOf(hour).length() < 2 ? "0" + hour : hour) + ":"
            + (String.valueOf(minute).length() < 2 ? "0" + minute : minute) + "h");
    // updateTimeChipColor reads the chip text, so the text has to be written first.
    updateTimeChipColor();
    // Example: 9 * 3600 + 5 * 60 = 32700 seconds, the value later sent by startAddTicketTask.
    taskTimeSeconds = hour * 3600 + minute * 60;
  }


  private void onRemovePhotoClick(View view) {
    resetFollowupFile();
  }

  /**
   * Each tap moves the status chip to the next value this user may set, and clears any pending
   * text error first.
   */
  public void chipStatusPressed(View view) {
    clearInputError();
    cycleStatus();
  }

  /**
   * Avanza el estado seleccionado hasta el siguiente permitido para el usuario
   */
  private void cycleStatus() {
    // This keeps advancing until canChangeStatus accepts the candidate. At least one status reachable
    // through nextStatus must be accepted, or the loop does not end.
    do {
      // Example with initialStatus 1: the candidates run 2, 3, 4, then back to 1.
      currentStatus = nextStatus(currentStatus);
    } while (!user.canChangeStatus(initialStatus, currentStatus));
    updateStatusChips();
  }

  /**
   * Only status 4 wraps around. Example: with initialStatus 3, the sequence from 3 is 4 then 2.
   */
  private int nextStatus(int current) {
    // Tras el estado 4 se vuelve al 1 o al 2 según el estado inicial
    if (current == 4) {
      return (initialStatus == 1) ? 1 : 2;
    } else {
      return current + 1;
    }
  }

  /**
   * Hides the chip and restores its placeholder text. -1 is what submitUpload sends when no
   * template set a type.
   */
  private void resetSolutionType() {
    clearInputError();
    solutionTypeChip.setVisibility(View.GONE);
    solutionTypeChip.setText(getString(R.string.solution_type));
    solutionTypeChip.setChipIconTintResource(R.color.addevent_chip_disabled);
    solutionTypeChip.setTextColor(getColor(R.color.addevent_chip_disabled));
    solutionTypeChip.setCloseIconVisible(false);
    solutionType = -1;
  }

  private void onSolutionTypeRemoved(View view) {
    resetSolutionType();
  }

  /**
   * Second step of the photo flow: onPhotoFabClick or onCameraClick check storage first, then the
   * camera is checked here. After a request, the flow continues in onRequestPermissionsResult.
   */
  private void requestCameraPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      // The snackbar explains the request only when the platform says a rationale should be shown.
      // The request is made either way.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.CAMERA},
          CAMERA_PERMISSION_REQUEST);
    } else openCamera();
  }

  /**
   * Same permission chain as onPhotoFabClick, wired to the photo label. The menu closes whether or
   * not permission was already granted.
   */
  private void onCameraClick(View view) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          STORAGE_PERMISSION_REQUEST);
    } else requestCameraPermission();
    toggleFabMenu();
  }

  /**
   * Lets the user rename the pending photo. onFilenameEntered adds the ".jpg" suffix.
   */
  private void onAddPhotoClick(View view) {
    EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    final androidx.appcompat.app.AlertDialog alertDialog =
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.write_a_name))
            .setView(input)
            .setNeutralButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss())
            .setPositiveButton(getString(R.string.ok),
                (dialog, i) -> onFilenameEntered(input, dialog, i)).create();
    // Colorea el botón del diálogo al mostrarse
    alertDialog.setOnShowListener(
        dialog -> colorNegativeButton(
            alertDialog,
            dialog
        )
    );

    alertDialog.show();
  }

  private void colorNegativeButton(androidx.appcompat.app.AlertDialog dialog, DialogInterface dialogInterface) {
    // getButton returns a button only once the dialog is shown, which is why this runs from the
    // show listener. Despite the method name, it tints the neutral cancel button.
    Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    neutralButton.setTextColor(getColor(R.color.alertdialog_button_cancel));
  }

  /**
   * In document mode on API 26+, taps are ignored so the tab keeps the position set in
   * setupDocumentMode.
   */
  private void onFilesTabClick(View view) {
    if (eventType != DOCUMENT_EVENT_TYPE || Build.VERSION.SDK_INT < 26) {
      toggleFilesTab();
    }
  }

  private void clearInputError() {
    contentEditText.setError(null);
  }

  private void onActualTimeChipClick(View view) {
    toggleActualTimeChip();
  }

  /**
   * Colors are chosen from the old value before the flag flips. onResult reads actualTimeChecked
   * to decide whether to save an actual-time timer for the created task.
   */
  private void toggleActualTimeChip() {
    if (actualTimeChecked) {
      actualTimeChip.setChipIconTintResource(R.color.addevent_public_icon);
      actualTimeChip.setTextColor(getResources().getColor(R.color.addevent_public_icon, null));
    } else {
      actualTimeChip.setChipIconTintResource(R.color.ticgal_logo_darkblue);
      actualTimeChip.setTextColor(getResources().getColor(R.color.black, null));
    }
    actualTimeChecked = !actualTimeChecked;
  }

  private void setupLayoutListener() {
    mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::onKeyboardVisibilityChanged);
  }

  /**
   * Empty text is rejected in every mode except documents.
   */
  private void onSendClick(View view) {
    if (keyboardVisible) {
      onBackPressed();
    } else {
      if (TextUtils.isEmpty(contentEditText.getText()) && eventType != DOCUMENT_EVENT_TYPE) {
        contentEditText.setError(getString(R.string.error_empty_field));
        contentEditText.requestFocus();
      } else {
        clearInputError();
        // The progress maximum comes from getFileCount before submitUpload appends the photo, so
        // the photo is already counted once.
        progressBar.setMax(getFileCount());
        // The soft keyboard is toggled away before the progress screen covers the form.
        if (isKeyboardVisible()) {
          InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
              Context.INPUT_METHOD_SERVICE
          );
          inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        submitUpload();
      }
    }
  }

  /**
   * The followup was stored before this upload started, so the screen ends with RESULT_OK_CODE
   * whatever the upload reported.
   */
  private void onFollowupUploaded(int requestCode, boolean successCode, GlpiApiError error,
                                  Object obj) {

    finishWithResult();
  }

  /**
   * The GLPIClass names list is matched against file extensions, and an empty list sets no limit.
   * When the list is not empty and lacks "jpg", the photo FAB and photo card are disabled and get
   * no listener.
   */
  private void setupPhotoFab() {
    if (!GLPIClass.Companion.getNames().contains("jpg")
        && !GLPIClass.Companion.getNames().isEmpty()) {
      fabPhoto.setEnabled(false);
      fabPhoto.setBackgroundTintList(
          ColorStateList.valueOf(getColor(R.color.addevent_fab_disabled)));
      photoCard.setEnabled(false);
      photoCard.setClickable(false);
      photoCard.setFocusable(false);
    } else {
      fabPhoto.setOnClickListener(this::onPhotoFabClick);
      fabPhotoLabel.setOnClickListener(this::onCameraClick);
    }
  }

  /**
   * Shared end for the successful paths: set the result first, then prompt for a rating, then
   * finish.
   */
  private void finishWithResult() {
    setResult(RESULT_OK_CODE, new Intent());
    promptRatingIfDue();
    finish();
  }

  /**
   * Clears the pending photo and puts the name row back to its placeholder. onClick also calls it
   * after an error dialog.
   */
  private void resetFollowupFile() {
    photoCard.setVisibility(View.GONE);
    photoUri = null;
    selectedFile = null;
    fileRowNameText.setText(getString(R.string.touch_here_to_change_filename));
    fileRowSizeText.setText("");
    refreshFileCounter();
  }

  /**
   * Decides whether back asks for confirmation. Any text, any picked file or a pending photo
   * counts as unsaved.
   */
  private boolean hasUnsavedContent() {
    return !TextUtils.isEmpty(contentEditText.getText()) ||
        !files.isEmpty() || selectedFile != null;
  }

  private void onSolutionUploaded(int requestCode, boolean successCode, GlpiApiError error,
                                  Object obj) {

    finishWithResult();
  }

  private void setupBackgroundClick() {
    // Tapping the dimmed background while the menu is open closes it.
    backgroundFaded.setOnClickListener(view -> onBackgroundClick(view));
  }

  private void onBackgroundClick(View view) {
    toggleFabMenu();
  }

  private void setupSendButton() {
    sendImage.setOnClickListener(view -> onSendClick(view));
  }

  private void setupPhotoAndFilesClick() {
    photoCard.setOnClickListener(view -> onAddPhotoClick(view));
    filesTabVisible.setOnClickListener(view -> onFilesTabClick(view));
  }

  private void onActualTimeUploaded(int requestCode, boolean successCode,
                                    GlpiApiError error, Object obj) {
    finishWithResult();
  }

  private void setupChipCloseIcons() {
    categoryChip.setOnCloseIconClickListener(view -> onTaskCategoryRemoved(view));
    solutionTypeChip.setOnCloseIconClickListener(view -> onSolutionTypeRemoved(view));
  }

  private void setupPublicChip() {
    actualTimeChip.setChipIconTintResource(R.color.addevent_public_icon);
    actualTimeChip.setTextColor(
        getResources().getColor(R.color.addevent_public_icon, null));
    actualTimeChip.setOnClickListener(this::onActualTimeChipClick);
  }

  /**
   * item must be a SearchableTaskCategory, or the cast throws. Its getOrder value becomes
   * taskCategoryId, the id that submitUpload sends.
   */
  private void onTaskCategorySelected(Object item) {
    TaskCategory selected = new TaskCategory((SearchableTaskCategory) item);
    categoryChip.setText(selected.getKey());
    categoryChip.setChipIconTintResource(R.color.addevent_chip_text_icon);
    categoryChip.setTextColor(getColor(R.color.addevent_chip_text_icon));
    categoryChip.setCloseIconVisible(true);
    taskCategoryId = selected.getOrder();
    templateDialog.dismiss();
  }

  @SuppressLint("SetTextI18n")
  private void openTemplateListForTask() {
    // The chosen template goes to applyTaskTemplate, which closes the dialog through the
    // templateDialog field.
    final ResultCallback templateCallback = this::applyTaskTemplate;
    templateDialog = new SearchableDialog.Builder(GLPIClass.getTaskTemplate())
        .title(getString(R.string.template))
        .logoRes(R.drawable.icon_template)
        .onClickListener(templateCallback)
        .build();
    templateDialog.show(getSupportFragmentManager(), "Template");
  }

  /**
   * Closing works at any time. Opening needs at least one picked file or a photo.
   */
  private void toggleFilesTab() {
    if (filesTabOpen) {
      clearInputError();
      fabMotion.transitionToStart();
      filesTabVisible.transitionToStart();
      filesTabOpen = false;
    } else if (!files.isEmpty() || photoUri != null) {
      clearInputError();
      fabMotion.transitionToEnd();
      filesTabVisible.transitionToEnd();
      filesTabOpen = true;
    }
  }

  /**
   * Ends without setResult, so the caller receives the platform's default canceled result.
   */
  private void onExitConfirmed(DialogInterface dialog, int which) {
    finish();
  }

  /**
   * Document uploads end the screen with RESULT_OK_CODE whatever the upload dialog reports. The
   * steps are the same as in finishWithResult.
   */
  private void onDocumentsUploaded(int requestCode, boolean successCode, GlpiApiError error,
                                   Object obj) {
    setResult(RESULT_OK_CODE, new Intent());
    promptRatingIfDue();
    finish();
  }

  private void setupTextSelection() {
    contentEditText.setCustomSelectionActionModeCallback(
        new StyleActionModeCallback(contentEditText));
  }

  /**
   * Runs when UploadManagerFragment has finished the solution's files. Only then is the solution
   * itself sent, and its reply reaches onResult under SOLUTION_EVENT_TYPE.
   */
  private void sendSolutionAfterFiles(int requestCode, boolean successCode, GlpiApiError error, Object object) {
    showUploadProgress();
    progressBar.setIndeterminate(true);
    fileNameUploadedText.setVisibility(View.INVISIBLE);
    uploadedCountText.setText(getString(R.string.uploading));
    TaskLauncher.startAddSolution(
            ticketId,
            AppUtils.getEditorHtml(contentEditText),
            solutionType,
            this,
            SOLUTION_EVENT_TYPE,
            user,
            config);
  }

  /**
   * Shows the dim overlay and the loading card. Callers then make the bar indeterminate and
   * replace the step text with the uploading string.
   */
  private void showUploadProgress() {
    finalBackgroundFaded.setVisibility(View.VISIBLE);
    loadingScreen.setVisibility(View.VISIBLE);
    uploadedCountText.setText(getString(R.string.upload_step_2));
    fileNameUploadedText.setVisibility(View.VISIBLE);
  }

  private void onTaskUploaded(int requestCode, boolean successCode, GlpiApiError error, Object obj) {
    finishWithResult();
  }

  /**
   * Mirrors currentStatus on the chip and on the destination image.
   */
  private void updateStatusChips() {
    switch (currentStatus) {
      case 1:
        statusChip.setChipIconResource(R.drawable.icon_status_new);
        statusChip.setChipIconTintResource(R.color.green_assigned);
        ticketStatusDestinationImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_new));
        break;
      case 2:
        statusChip.setChipIconResource(R.drawable.icon_status_assig);
        statusChip.setChipIconTintResource(R.color.green_assigned);
        ticketStatusDestinationImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_assig));
        break;
      case 3:
        statusChip.setChipIconResource(R.drawable.icon_status_planned);
        statusChip.setChipIconTintResource(R.color.blue_planned);
        ticketStatusDestinationImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_planned));
        break;
      case 4:
        statusChip.setChipIconResource(R.drawable.icon_status_pending);
        statusChip.setChipIconTintResource(R.color.orange_pending);
        ticketStatusDestinationImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_pending));
        break;
      case 5:
        statusChip.setChipIconResource(R.drawable.icon_status_solved);
        statusChip.setChipIconTintResource(R.color.black);
        ticketStatusDestinationImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_solved));
        break;
      case 6:
        statusChip.setChipIconResource(R.drawable.icon_status_closed);
        statusChip.setChipIconTintResource(R.color.black);
        ticketStatusDestinationImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.icon_status_closed));
        break;
      default:
        break;
    }
    // titleMotion reaches its end state only when the chosen status differs from the starting one,
    // so going back to the initial status hides the change again.
    if (initialStatus == currentStatus) {
      titleMotion.transitionToStart();
    } else {
      titleMotion.transitionToEnd();
    }
  }

  private void onTaskTemplateFabClick(View view) {
    clearInputError();
    openTemplateListForTask();
    toggleFabMenu();
  }

  /**
   * item must be a SearchableSolutionTemplate. The subject is parsed as HTML into a spannable,
   * replacing any text already typed.
   */
  private void applySolutionTemplate(Object item) {
    SolutionTemplate selected = new SolutionTemplate((SearchableSolutionTemplate) item);
    contentEditText.setText(HtmlText.toSpanned(selected.getSubject().trim()),
        TextView.BufferType.SPANNABLE);
    // A solution type name of "0" means the template carries no solution type.
    if (selected.getSolutionTypeName().equalsIgnoreCase("0")) {
      resetSolutionType();
    } else {
      solutionTypeChip.setVisibility(View.VISIBLE);
      solutionTypeChip.setText(selected.getSolutionTypeName());
      solutionTypeChip.setChipIconTintResource(R.color.addevent_chip_text_icon);
      solutionTypeChip.setTextColor(getColor(R.color.addevent_chip_text_icon));
      solutionTypeChip.setCloseIconVisible(true);
      solutionType = selected.getSolutionTypeId();
    }
    templateDialog.dismiss();
  }

  private void setupFabClick() {
    fabMain.setOnClickListener(view -> onFabMainClick(view));
  }

  /**
   * Loaded once in onCreate. The same Animation objects are reused by toggleFabMenu and
   * refreshFileCounter.
   */
  private void loadAnimations() {
    fabOpenAnim = AnimationUtils.loadAnimation(this, R.anim.fab_open);
    fabCloseAnim = AnimationUtils.loadAnimation(this, R.anim.fab_close);
    rotateForwardAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward);
    rotateBackwardAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward);
    fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.faded_in_background);
    fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.faded_out_background);
  }

  private void setupFileFabs() {
    fabFile.setOnClickListener(view -> onFileFabClick(view));
    fabFileLabel.setOnClickListener(view -> onFileLabelClick(view));
  }

  private void onFabMainClick(View view) {
    toggleKeyboard();
    toggleFabMenu();
  }

  /**
   * When storage permission has to be requested, the picker opens later from
   * onRequestPermissionsResult under FILE_PICK_PERMISSION_REQUEST.
   */
  private void onFileFabClick(View view) {
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          FILE_PICK_PERMISSION_REQUEST);
    } else {
      openFilePicker();
    }
    toggleFabMenu();
  }

  private void onTaskTemplateLabelClick(View view) {
    clearInputError();
    openTemplateListForTask();
    toggleFabMenu();
  }

  /**
   * Single toggle for the menu state in fabMenuOpen. Closing restores the navigation bar color
   * saved in initFromUser. Opening dims the bar and the screen and collapses the files tab, except
   * in document mode on API 26+.
   */
  private void toggleFabMenu() {
    clearInputError();
    if (fabMenuOpen) {
      window.setNavigationBarColor(savedNavigationBarColor);
      backgroundFaded.startAnimation(fadeOutAnim);
      backgroundFaded.setVisibility(View.GONE);
      fabMain.startAnimation(rotateBackwardAnim);
      fabMain.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
          R.color.addevent_fab_background_unselected)));
      fabMain.setImageTintList(ColorStateList.valueOf(getColor(R.color.main_fab_tint)));
      fabPhoto.startAnimation(fabCloseAnim);
      fabPhoto.setClickable(false);
      fabPhotoLabel.startAnimation(fabCloseAnim);
      fabPhotoLabel.setClickable(false);
      fabFile.startAnimation(fabCloseAnim);
      fabFile.setClickable(false);
      fabFileLabel.startAnimation(fabCloseAnim);
      fabFileLabel.setClickable(false);
      if (eventType == SOLUTION_EVENT_TYPE ||
          (eventType == TASK_EVENT_TYPE && hasTemplates)) {
        fabSolutionTemplate.startAnimation(fabCloseAnim);
        fabSolutionTemplate.setClickable(false);
        fabTemplateLabel.startAnimation(fabCloseAnim);
        fabTemplateLabel.setClickable(false);
      }
      fabMenuOpen = false;
    } else {
      if (eventType != DOCUMENT_EVENT_TYPE || Build.VERSION.SDK_INT < 26) {
        fabMotion.transitionToStart();
        filesTabVisible.transitionToStart();
        filesTabOpen = false;
      }
      window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(),
          R.color.grey_background_T));
      backgroundFaded.startAnimation(fadeInAnim);
      backgroundFaded.setVisibility(View.VISIBLE);
      fabMain.startAnimation(rotateForwardAnim);
      fabMain.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
          R.color.addevent_fab_background_selected)));
      fabMain.setImageTintList(ColorStateList.valueOf(getColor(R.color.fab_tint)));
      fabFile.startAnimation(fabOpenAnim);
      fabFile.setClickable(true);
      fabFileLabel.startAnimation(fabOpenAnim);
      fabFileLabel.setClickable(true);
      fabPhoto.startAnimation(fabOpenAnim);
      fabPhoto.setClickable(true);
      fabPhotoLabel.startAnimation(fabOpenAnim);
      fabPhotoLabel.setClickable(true);
      // The template FAB opens with the menu only in solution or task mode, and only after a
      // template list with items has loaded.
      if ((eventType == SOLUTION_EVENT_TYPE || eventType == TASK_EVENT_TYPE) && hasTemplates) {
        fabSolutionTemplate.startAnimation(fabOpenAnim);
        fabSolutionTemplate.setClickable(true);
        fabTemplateLabel.startAnimation(fabOpenAnim);
        fabTemplateLabel.setClickable(true);
      }
      fabMenuOpen = true;
    }
  }

  /**
   * Same permission and picker flow as onFileFabClick, for the text label beside the file FAB.
   */
  private void onFileLabelClick(View view) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          FILE_PICK_PERMISSION_REQUEST);
    } else openFilePicker();
    toggleFabMenu();
  }

  /**
   * First step of the photo chain: storage permission, then requestCameraPermission, then
   * PhotoActivity. A denial at any step stops the chain.
   */
  private void onPhotoFabClick(View view) {
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          STORAGE_PERMISSION_REQUEST);
    } else {
      requestCameraPermission();
    }
    toggleFabMenu();
  }

  private void setupRemovePhoto() {
    clearInputError();
    followupPhotoDeleteImage.setOnClickListener(this::onRemovePhotoClick);
  }

  private void onTimeChipClick(View view) {
    clearInputError();
    // A new dialog is built on each tap, starting at 00:00 in 24-hour mode, so it does not start
    // from the time already chosen.
    timePickerDialog = new TimePickerDialog(AddEventActivity.this, this::onTimeSet,
        0, 0, true);
    timePickerDialog.show();
    // Buttons exist only after show(), so the tint has to follow it.
    Button positive =
        timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    positive.setTextColor(getColor(R.color.alertdialog_button_accept));

    Button negative =
        timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    negative.setTextColor(getColor(R.color.alertdialog_button_cancel));
  }

  private void updateTimeChipColor() {
    // The exact text "00:00h" counts as no time and greys the chip. Any other value, including one
    // set by a template, uses the active color.
    if (timeChip.getText().toString().equalsIgnoreCase("00:00h")) {
      timeChip.setChipIconTintResource(R.color.addevent_chip_disabled);
      timeChip.setTextColor(getResources().getColor(
          R.color.addevent_chip_disabled,
          null));
    } else {
      timeChip.setChipIconTintResource(R.color.addevent_chip_text_icon);
      timeChip.setTextColor(getResources().getColor(
          R.color.addevent_chip_text_icon,
          null));
    }
  }

  private void onCategoryChipClick(View view) {
    clearInputError();
    ResultCallback result = this::onTaskCategorySelected;
    SearchableTaskCategory item = null;
    // When a category is already set, the dialog opens on it. findItemById looks it up in the
    // loaded category list by taskCategoryId.
    if (taskCategoryId != -1) {
      item = ((SearchableTaskCategory) SearchableItem.findItemById(taskCategoryId,
          GLPIClass.getTaskCategory()));
    }
    templateDialog = new SearchableDialog.Builder(GLPIClass.getTaskCategory())
        .title(getString(R.string.task_category))
        .logoRes(R.drawable.icon_category)
        .onClickListener(result)
        .startingItem(item)
        .build();
    templateDialog.show(getSupportFragmentManager(), "Categorias");
  }

  private void addFileFromUri(Uri uri) {
    // UriFileCopier copies the picked content, and a null copy is dropped without a message.
    GappFile copied = UriFileCopier.copyFromUri(this, uri);
    if (copied != null) {
      copied.setMime(contentResolver.getType(copied.getSourceUri()));
      // Checks run in this order: duplicate, size, extension. So a file already in the list
      // reports "already selected" even when it is also too large.
      if (files.contains(copied)) {
        // A max file size of 0 skips the size check. Example: with a limit of 2000000 bytes, a
        // 3000000-byte file is refused.
        AppUtils.showSnackbar(fabMotion, AddEventActivity.this.getApplicationContext().getString(R.string.already_selected));
      } else if (copied.getSizeBytes() > config.getMaxFileSize() && config.getMaxFileSize() != 0) {
        AppUtils.showSnackbar(fabMotion, AddEventActivity.this.getApplicationContext().getString(R.string.limit_exceeded));
      } else if (!GLPIClass.Companion.getNames().contains(copied.getFileExtension())
          && !GLPIClass.Companion.getNames().isEmpty()) {
        AppUtils.showSnackbar(fabMotion, getString(R.string.file_not_allowed));
      } else {
        files.add(copied);
        // Written from files alone; refreshFileCounter then rewrites the counter with the photo
        // included.
        filesCounterText.setText(String.valueOf(files.size()));
        filesAdapter.notifyDataSetChanged();
        refreshFileCounter();
      }
    }
  }

  /**
   * Any MIME type is offered. onActivityResult accepts a single URI through getData or several
   * through getClipData.
   */
  private void openFilePicker() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    startActivityForResult(intent, FILE_PICK_REQUEST);
  }

  /**
   * PhotoActivity returns the picture's URI in the "uri" extra, which onActivityResult reads.
   */
  private void openCamera() {
    startActivityForResult(new Intent(this, PhotoActivity.class), PHOTO_REQUEST);
  }

  @SuppressLint("SetTextI18n")
  public void setPhotoUri(Uri uri) {
    // The file name is the URI's last path segment, and the MIME type is fixed to image/jpeg.
    selectedFile = new GappFile(uri.getLastPathSegment(), uri, uri, null, "image/jpeg");
    photoUri = uri.toString();
  }

  private void onFilenameEntered(EditText input, DialogInterface dialog, int i) {
    // Empty text only marks the field with an error.
    if (TextUtils.isEmpty(input.getText())) {
      input.setError(getString(R.string.error_empty_field));
    } else {
      // Example: "invoice" becomes "invoice.jpg" on both the row label and the pending file.
      fileRowNameText.setText(input.getText() + ".jpg");
      selectedFile.rename(input.getText() + ".jpg");
      dialog.dismiss();
    }
  }

  // chips
  private void setPrivateChipState(@org.jetbrains.annotations.NotNull Boolean state) {
    // Sets the private state directly from a value, as templates need. privateChipChecked toggles
    // it instead.
    if (state) {
      privateChip.setChipIconResource(R.drawable.icon_processing_private);
      privateChip.setChipIconTintResource(R.color.addevent_private_icon);
    } else {
      privateChip.setChipIconResource(R.drawable.icon_processing_public);
      privateChip.setChipIconTintResource(R.color.addevent_public_icon);
    }
    isPrivate = state;
  }

  /**
   * Draws the icon for the current taskType. Values 0, 1 and 2 each have an icon; any other value
   * keeps the previous one.
   */
  private void updateTaskTypeIcon() {
    typeChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.addevent_chip_text_icon)));
    switch (taskType) {
      case 0:
        typeChip.setChipIconResource(R.drawable.icon_task_information);
        break;
      case 1:
        typeChip.setChipIconResource(R.drawable.chip_task_unchecked);
        break;
      case 2:
        typeChip.setChipIconResource(R.drawable.chip_task_uncheck);
        break;
    }
  }

  /**
   * Stores a template's state as taskType. A value outside 0 to 2 is still stored but leaves the
   * icon unchanged.
   */
  private void setTaskType(int value) {
    typeChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.addevent_chip_text_icon)));
    taskType = value;
    switch (value) {
      case 0:
        typeChip.setChipIconResource(R.drawable.icon_task_information);
        break;
      case 1:
        typeChip.setChipIconResource(R.drawable.chip_task_unchecked);
        break;
      case 2:
        typeChip.setChipIconResource(R.drawable.chip_task_uncheck);
        break;
    }
  }

  private void clearTaskCategory() {
    clearInputError();
    categoryChip.setText(getString(R.string.task_category));
    categoryChip.setChipIconTintResource(R.color.addevent_chip_disabled);
    categoryChip.setTextColor(getColor(R.color.addevent_chip_disabled));
    categoryChip.setCloseIconVisible(false);
    // -1 is the value onCategoryChipClick tests to skip preselection.
    taskCategoryId = -1;
  }

  private void applyTaskTemplate(Object item) {
    // item must be a SearchableTaskTemplate. The content, privacy, type, category and time from
    // the template each overwrite what the user had set.
    TaskTemplate selected = new TaskTemplate((SearchableTaskTemplate) item);
    contentEditText.setText(HtmlText.toSpanned(selected.getContent().trim()),
        TextView.BufferType.SPANNABLE);
    setPrivateChipState(selected.isPrivate());
    setTaskType(selected.getState());
    // As with solution types, a category name of "0" means the template has no category.
    if (!selected.getTaskCategories().getName().equalsIgnoreCase("0")) {
      categoryChip.setText(selected.getTaskCategories().getName());
      categoryChip.setChipIconTintResource(R.color.addevent_chip_text_icon);
      categoryChip.setTextColor(getColor(R.color.addevent_chip_text_icon));
      categoryChip.setCloseIconVisible(true);
      taskCategoryId = selected.getTaskCategories().getId();
    } else clearTaskCategory();
    int secs = selected.getActionTime();
    taskTimeSeconds = secs;
    // Example: 5430 s gives hh = 1 and mm = (5430 - 3600) / 60 = 30, shown as "01:30h". The
    // leftover 30 seconds stay in taskTimeSeconds.
    int hh = secs / 3600;
    int mm = (secs - hh * 3600) / 60;
    timeChip.setText((String.valueOf(hh).length() < 2 ? "0" + hh : hh) + ":"
        + (String.valueOf(mm).length() < 2 ? "0" + mm : mm) + "h");
    updateTimeChipColor();
    templateDialog.dismiss();
  }

  //-------------------------FALLOS

  private void showFixItTaskTemplateLabel(String errorMessage, View view) {
    clearInputError();
    // Builds a long snackbar from the error message plus a fix-it link. Linkify and
    // LinkMovementMethod make the link tappable.
    String actionStr = HtmlStrings.FACTORY.toLink(getString(R.string.fix_it));
    Snackbar errorSnack = Snackbar.make(fabMotion, "", Snackbar.LENGTH_LONG);
    final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)
        errorSnack.getView();
    TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
    // HtmlCompat parses the message together with the link markup, so any HTML in errorMessage is
    // rendered too.
    tv.setText(HtmlCompat.fromHtml(errorMessage + " " + actionStr,
        HtmlCompat.FROM_HTML_MODE_COMPACT));
    LinkifyCompat.addLinks(tv, Linkify.ALL);
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    errorSnack.show();
  }

  private void showFixItSolutionTemplateLabel(String errorMessage, View view) {
    // Same snackbar, shown from the solution template label when the template list failed to load.
    clearInputError();
    String actionStr = HtmlStrings.FACTORY.toLink(getString(R.string.fix_it));
    Snackbar errorSnack = Snackbar.make(fabMotion, "", Snackbar.LENGTH_LONG);
    final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)
        errorSnack.getView();
    TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
    tv.setText(HtmlCompat.fromHtml(errorMessage + " " + actionStr,
        HtmlCompat.FROM_HTML_MODE_COMPACT));
    LinkifyCompat.addLinks(tv, Linkify.ALL);
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    errorSnack.show();
  }

  private void showFixItTaskTemplateFab(String errorMessage, View view) {
    // Same snackbar, shown from the template FAB when task templates failed to load.
    clearInputError();
    String actionStr = HtmlStrings.FACTORY.toLink(getString(R.string.fix_it));
    Snackbar errorSnack = Snackbar.make(fabMotion, "", Snackbar.LENGTH_LONG);
    final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)
        errorSnack.getView();
    TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
    tv.setText(HtmlCompat.fromHtml(errorMessage + " " + actionStr,
        HtmlCompat.FROM_HTML_MODE_COMPACT));
    LinkifyCompat.addLinks(tv, Linkify.ALL);
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    errorSnack.show();
  }

  private void showFixItSolutionTemplateFab(String errorMessage, View view) {
    // Same snackbar, shown from the template FAB when solution templates failed to load.
    clearInputError();
    String actionStr = HtmlStrings.FACTORY.toLink(getString(R.string.fix_it));
    Snackbar errorSnack = Snackbar.make(fabMotion, "", Snackbar.LENGTH_LONG);
    final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)
        errorSnack.getView();
    TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
    tv.setText(HtmlCompat.fromHtml(errorMessage + " " + actionStr,
        HtmlCompat.FROM_HTML_MODE_COMPACT));
    LinkifyCompat.addLinks(tv, Linkify.ALL);
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    errorSnack.show();
  }

  private void showFixItCategory(String errorMessage, View view) {
    // Same snackbar, shown from the category chip when categories failed to load.
    clearInputError();
    String actionStr = HtmlStrings.FACTORY.toLink(getString(R.string.fix_it));
    Snackbar errorSnack = Snackbar.make(fabMotion, "", Snackbar.LENGTH_LONG);
    final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)
        errorSnack.getView();
    TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
    tv.setText(HtmlCompat.fromHtml(errorMessage + " " + actionStr,
        HtmlCompat.FROM_HTML_MODE_COMPACT));
    LinkifyCompat.addLinks(tv, Linkify.ALL);
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    errorSnack.show();
  }

  /**
   * Called from onResult when task templates load. An empty list sets hasTemplates false and
   * attaches no listener, so toggleFabMenu never opens the template FAB. A failed load attaches
   * handlers that show the fix-it snackbar instead.
   */
  private void setupTaskTemplateFab(boolean successCode, final String errorMessage) {
    if (successCode) {
      if (GLPIClass.getTaskTemplate().getItems().isEmpty()) {
        //no hay plantillas
        hasTemplates = false;
        return;
      }
      hasTemplates = true;
      fabSolutionTemplate.setOnClickListener(view -> onTaskTemplateFabClick(view));
      fabTemplateLabel.setOnClickListener(view -> onTaskTemplateLabelClick(view));
    } else {
      fabSolutionTemplate.setOnClickListener(view -> showFixItTaskTemplateFab(errorMessage, view));
      fabTemplateLabel.setOnClickListener(view -> showFixItTaskTemplateLabel(errorMessage, view));
    }
  }

  /**
   * The parameter shadows the field and holds the load success flag, hence this.hasTemplates. Both
   * the FAB and its label share one listener.
   */
  private void setupSolutionTemplateFab(boolean hasTemplates, final String errorMessage) {
    if (hasTemplates) {
      if (GLPIClass.getSolutionTemplate().getItems().isEmpty()) {
        this.hasTemplates = false;
        return;
      }
      this.hasTemplates = true;
      final ResultCallback callback = this::applySolutionTemplate;
      View.OnClickListener listener = view -> openTemplateDialog(callback, view);
      fabSolutionTemplate.setOnClickListener(listener);
      fabTemplateLabel.setOnClickListener(listener);
    } else {
      fabSolutionTemplate.setOnClickListener(view -> showFixItSolutionTemplateFab(errorMessage, view));
      fabTemplateLabel.setOnClickListener(view -> showFixItSolutionTemplateLabel(errorMessage, view));
    }
  }

  /**
   * After the dialog is shown, the FAB menu is closed.
   */
  private void openTemplateDialog(ResultCallback callback, View view) {
    clearInputError();
    templateDialog = new SearchableDialog.Builder(GLPIClass.getSolutionTemplate())
        .title(getString(R.string.template))
        .logoRes(R.drawable.icon_template)
        .onClickListener(callback)
        .build();
    templateDialog.show(getSupportFragmentManager(), "Templates");
    toggleFabMenu();
  }

  /**
   * Setup order matters: views first, then the data that depends on them, then the mode setup,
   * then the listeners.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_event_activity);
    // Initialized before any org.threeten.bp use, such as LocalDateTime.now() in onResult.
    com.jakewharton.threetenabp.AndroidThreeTen.init(this);
    bindViews();
    loadAnimations();
    // Must follow bindViews, because it reads the window, the progress bar and the size label. It
    // must precede readIntentExtras, which uses the intent stored here.
    initFromUser();
    readIntentExtras();
    setupHeader();
    // An unknown event type runs no mode setup, which leaves every chip visible.
    switch (eventType) {
      case DOCUMENT_EVENT_TYPE:
        setupDocumentMode();
        break;
      case FOLLOWUP_EVENT_TYPE:
        setupFollowupMode();
        break;
      case SOLUTION_EVENT_TYPE:
        setupSolutionMode();
        break;
      case TASK_EVENT_TYPE:
        setupTaskMode();
        break;
      default:
        break;
    }
    // Runs after the mode setup so its locks take precedence.
    lockChipsForUser();
    setupFilesList();
    applyCurrentStatusIcons();
    initViews();
    setSupportActionBar(toolbar);
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    Objects.requireNonNull(actionBar);
    actionBar.setDisplayHomeAsUpEnabled(true);
    // Runs last so the counter and the document send image start from the empty file list.
    refreshFileCounter();
  }

  private void bindViews() {
    mainLayout = findViewById(R.id.main_tree_layout);
    window = getWindow();
    toolbar = findViewById(R.id.toolbar);
    eventTypeText = findViewById(R.id.event_type);
    ticketNumberText = findViewById(R.id.ticket_number);
    filesCounterText = findViewById(R.id.files_counter);
    ticketStatusImage = findViewById(R.id.ticket_status);
    filesTabArrowImage = findViewById(R.id.files_tab_arrow_up);
    filesTab = findViewById(R.id.files_tab);
    ticketStatusArrowImage = findViewById(R.id.ticket_status_arrow);
    ticketStatusDestinationImage = findViewById(R.id.ticket_status_destination);
    sendImage = findViewById(R.id.send);
    followupPhotoImage = findViewById(R.id.followup_photo_image);
    photoCard = findViewById(R.id.photo_card);
    infoCard = findViewById(R.id.info_card);
    ticketTypeImage = findViewById(R.id.ticket_type);
    filesTabVisible = findViewById(R.id.files_tab_visible);
    followupPhotoDeleteImage = findViewById(R.id.followup_photo_delete);
    fabMain = findViewById(R.id.fab);
    fabFile = findViewById(R.id.fab_file);
    fabFileLabel = findViewById(R.id.fab_file_label);
    fabPhoto = findViewById(R.id.fab_photo);
    fabPhotoLabel = findViewById(R.id.fab_photo_label);
    fabSolutionTemplate = findViewById(R.id.fab_solution_template);
    fabTemplateLabel = findViewById(R.id.fab_template_label);
    backgroundFaded = findViewById(R.id.background_faded);
    finalBackgroundFaded = findViewById(R.id.final_background_faded);
    filesRecycler = findViewById(R.id.files_recycler);
    contentEditText = findViewById(R.id.contenido);
    textBox = findViewById(R.id.text_box);
    statusChip = findViewById(R.id.chip_status);
    timeChip = findViewById(R.id.chip_time);
    actualTimeChip = findViewById(R.id.chip_actualtime);
    privateChip = findViewById(R.id.chip_private);
    typeChip = findViewById(R.id.chip_type);
    categoryChip = findViewById(R.id.chip_category);
    solutionTypeChip = findViewById(R.id.chip_solution_type);
    loadingScreen = findViewById(R.id.loading_screen);
    uploadedCountText = findViewById(R.id.number_of_files_uploaded);
    fileNameUploadedText = findViewById(R.id.file_name_uploaded);
    progressBar = findViewById(R.id.cargando_proceso);
    titleMotion = findViewById(R.id.title_motion);
    fileRowNameText = findViewById(R.id.file_row_name);
    fileRowSizeText = findViewById(R.id.file_row_size);
    maxFileSizeText = findViewById(R.id.files_max_size);
    fabMotion = findViewById(R.id.fab_motion);
  }

  @SuppressLint("SetTextI18n")
  private void initFromUser() {
    // Saved before any change, so toggleFabMenu can restore it.
    savedNavigationBarColor = window.getNavigationBarColor();
    intent = getIntent();
    // user and config are parcelables from the intent. The code after this dereferences config
    // without a null check, so the caller must supply both.
    user = intent.getParcelableExtra("USER");
    config = intent.getParcelableExtra("CONFIG");
    contentResolver = getContentResolver();
    files = new ArrayList<>();
    fabMenuOpen = false;
    isPrivate = false;
    previousFileCount = 0;
    progressBar.setIndeterminate(true);
    // taskType starts at 1, the value taskChipChecked steps from.
    taskType = 1;
    filesTabOpen = false;
    // A max size of 0 is shown as unknown, matching addFileFromUri, which skips the size check for
    // 0.
    if (config.getMaxFileSize() != 0) {
      maxFileSizeText.setText(
          getString(R.string.max_file_size) +
              " " +
              AppUtils.formatFileSize(
                  config.getMaxFileSize(),
                  true
              )
      );
    } else {
      maxFileSizeText.setText(
          getString(R.string.max_file_size) + " " + getString(R.string.unknown)
      );
    }
  }

  /**
   * Single entry point for every asynchronous reply, chosen by requestCode. For followups and
   * tasks the chain is: record, then status change if needed, then actual time if checked, then
   * files, then finish.
   */
  @Override
  public void onResult(
      int requestCode,
      boolean successCode,
      @org.jetbrains.annotations.NotNull GlpiApiError error,
      Object result
  ) {
    // Once a token error has closed the screen, later replies, such as the other template load,
    // are dropped.
    if (sessionInvalid) {
      return;
    }
    // An expired session is signalled in the error header. GappTasks handles it with a TokenState
    // built from the user and ticket, and this screen closes.
    if (TextUtils.equals("ERROR_SESSION_TOKEN_INVALID", error.getHeaderOrDefault(""))) {
      sessionInvalid = true;
      GappTasks.UserResolver.handleInvalidToken(
          this,
          new TokenState(
              user,
              ticketId,
              3
          )
      );
      finish();
      return;
    }
    switch (requestCode) {
      case AddEventActivity.REMOVE_FILE_REQUEST:
        Uri uriToRemove = (Uri) result;
        // Removal compares against a GappFile built from an empty name and the URI, so whether it
        // matches depends on how GappFile defines equality.
        if (files.remove(new GappFile("", uriToRemove))) {
          filesAdapter.notifyDataSetChanged();
        }
        refreshFileCounter();
        break;
      case AddEventActivity.SOLUTION_TEMPLATES_REQUEST:
        setupSolutionTemplateFab(successCode, error.toString());
        break;
      case AddEventActivity.CATEGORY_REQUEST:
        setupCategoryChip(successCode, error.toString());
        break;
      case AddEventActivity.ACTUAL_TIME_SAVE_REQUEST:
        // A saved timer is recorded locally with the current time. A failure only shows a toast,
        // and the flow still goes on to the files.
        if (successCode) {
          ActualtimeMoment savedEvent = (ActualtimeMoment) result;
          GappTasks.saveActualtimeTimer(AddEventActivity.this,
              savedEvent,
              org.threeten.bp.LocalDateTime.now(),
              user);
        } else {
          AppUtils.showToast(
              this,
              "Actualtime -> " + error.getErrorMessage().replaceAll("\"", "")
          );
        }
        loadingScreen.setVisibility(View.GONE);
        finalBackgroundFaded.setVisibility(View.GONE);
        // Same tail as the other branches: append the photo, then finish if nothing is left,
        // otherwise upload.
        if (selectedFile != null) {
          files.add(selectedFile);
        }
        if (files.isEmpty()) {
          finishWithResult();
        } else {
          UploadManagerFragment.newInstance(files, ticketId, user, config, this::onActualTimeUploaded)
              .show(getSupportFragmentManager(), "UPLOAD");
        }
        break;
      case AddEventActivity.TASK_TEMPLATES_REQUEST:
        setupTaskTemplateFab(successCode, error.toString());
        break;
      case AddEventActivity.FOLLOWUP_EVENT_TYPE:
        if (successCode) {
          // A status request is sent when the status changed, or for a non-regular user whose
          // ticket starts and stays at 4. Its reply continues under UPDATE_STATUS_REQUEST.
          if (initialStatus != currentStatus
              || (!user.isRegularUser() && initialStatus == 4 && currentStatus == 4)) {
            TaskLauncher.startChangeTicketStatus(ticketId, currentStatus, this, UPDATE_STATUS_REQUEST, user, config);
          } else {
            loadingScreen.setVisibility(View.GONE);
            finalBackgroundFaded.setVisibility(View.GONE);
            if (selectedFile != null) {
              files.add(selectedFile);
            }
            if (files.isEmpty()) {
              finishWithResult();
            } else {
              UploadManagerFragment.newInstance(files, ticketId, user, config, this::onFollowupUploaded)
                  .show(getSupportFragmentManager(), "UPLOAD");
            }
          }
        } else {
          showErrorDialog(getString(R.string.error_followup), error.toString(), false);
        }
        break;
      case AddEventActivity.SOLUTION_EVENT_TYPE:
        if (successCode) {
          // Marks the user's ticket as status 5 in memory. A solution's files were already
          // uploaded in submitUpload, so nothing is left to send.
          user.getTicket().setStatus(5);
          setResult(RESULT_OK_CODE, new Intent());
          promptRatingIfDue();
          finish();
        } else {
          showErrorDialog(getString(R.string.error_solution), error.toString(), false);
        }
        break;
      case AddEventActivity.TASK_EVENT_TYPE:
        if (successCode) {
          // On success the header carries the new task's id, which the actual-time save needs.
          // parseInt throws on an empty or non-numeric header.
          createdTaskId = Integer.parseInt(error.getHeaderOrDefault(""));
          if (initialStatus != currentStatus) {
            TaskLauncher.startChangeTicketStatus(ticketId, currentStatus, this, UPDATE_STATUS_REQUEST, user, config);
          } else {
            // With no status change, the actual-time save or the file upload starts straight away.
            if (actualTimeChecked) {
              GappTasks.handleCommand(
                  0,
                  createdTaskId,
                  AddEventActivity.this,
                  ACTUAL_TIME_SAVE_REQUEST,
                  user,
                  config
              );
            } else {
              loadingScreen.setVisibility(View.GONE);
              finalBackgroundFaded.setVisibility(View.GONE);
              if (selectedFile != null) {
                files.add(selectedFile);
              }
              if (files.isEmpty()) {
                finishWithResult();
              } else {
                UploadManagerFragment.newInstance(files, ticketId, user, config, this::onTaskUploaded)
                    .show(getSupportFragmentManager(), "UPLOAD");
              }
            }
          }
        } else {
          showErrorDialog(getString(R.string.error_task), error.toString(), false);
        }
        break;
      case AddEventActivity.UPDATE_STATUS_REQUEST:
        if (successCode) {
          // Shared by followups and tasks after a status change. The ticket's in-memory status is
          // updated before the remaining steps.
          user.getTicket().setStatus(currentStatus);
          if (actualTimeChecked) {
            GappTasks.handleCommand(
                0,
                createdTaskId,
                AddEventActivity.this,
                AddEventActivity.ACTUAL_TIME_SAVE_REQUEST,
                user,
                config
            );
          } else {
            loadingScreen.setVisibility(View.GONE);
            finalBackgroundFaded.setVisibility(View.GONE);
            if (selectedFile != null) {
              files.add(selectedFile);
            }
            if (files.isEmpty()) {
              finishWithResult();
            } else {
              // This upload completes through onSolutionUploaded, which like the other upload
              // callbacks ends with finishWithResult.
              UploadManagerFragment.newInstance(files, ticketId, user, config, this::onSolutionUploaded)
                  .show(getSupportFragmentManager(), "UPLOAD");
            }
          }
        } else {
          // true because the followup or task is already stored, so dismissing the dialog still
          // reports success.
          showErrorDialog(getString(R.string.error_ticket_status), error.toString(), true);
        }
        break;
      default:
        break;
    }
  }

  private void setupCategoryChip(boolean success, @Nullable final String message) {
    // An empty category list disables the chip. A failed load turns taps into the fix-it snackbar.
    if (success) {
      if (GLPIClass.getTaskCategory().getItems().isEmpty()) {
        categoryChip.setEnabled(false);
        return;
      }
      categoryChip.setOnClickListener(this::onCategoryChipClick);
    } else {
      categoryChip.setOnClickListener(view -> showFixItCategory(message, view));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the platform RESULT_OK is accepted. With multiple selection getData is null and the
    // URIs come from getClipData.
    if (requestCode == FILE_PICK_REQUEST && resultCode == RESULT_OK) {
      if (data.getData() != null) {
        addFileFromUri(data.getData());
      } else {
        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
          addFileFromUri(data.getClipData().getItemAt(i).getUri());
        }
      }
    } else if (requestCode == PHOTO_REQUEST && resultCode == RESULT_OK) {
      // The URI is read from the "uri" extra that PhotoActivity sets. Picasso loads the preview
      // into the photo image.
      Uri imageUri = (Uri) data.getExtras().get("uri");
      setPhotoUri(imageUri);
      Picasso.get()
          .load(imageUri)
          .into(followupPhotoImage);
      // The photo card appears once selectedFile holds the photo, and refreshFileCounter then
      // counts it.
      if (selectedFile != null) {
        photoCard.setVisibility(View.VISIBLE);
      }
      refreshFileCounter();
    }
  }

  @Override
  public void onBackPressed() {
    // Back is handled in priority order: keyboard, then an open files tab, then exit confirmation
    // when anything is unsaved. Document mode before API 26 skips the tab step.
    clearInputError();
    if (keyboardVisible) {
      toggleKeyboard();
    } else if (eventType == DOCUMENT_EVENT_TYPE && Build.VERSION.SDK_INT < 26) {
      if (hasUnsavedContent()) {
        confirmExit();
      } else super.onBackPressed();
    } else {
      if (filesTabOpen) {
        toggleFilesTab();
      } else if (hasUnsavedContent()) {
        confirmExit();
      } else super.onBackPressed();
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Positive button of the dialogs from showErrorDialog. It hides the loading overlay and drops
    // the pending photo, then finishOnDismiss decides between ending with RESULT_OK_CODE and
    // staying on the form.
    loadingScreen.setVisibility(View.GONE);
    finalBackgroundFaded.setVisibility(View.GONE);
    resetFollowupFile();
    if (finishOnDismiss) {
      setResult(RESULT_OK_CODE, new Intent());
      finish();
    } else {
      dialog.dismiss();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar up arrow follows the same path as back, including the exit confirmation.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @org.jetbrains.annotations.NotNull String[] permissions,
      @org.jetbrains.annotations.NotNull int[] grantResults
  ) {
    // Resumes the interrupted flow only when the first grant result is granted. A denial, or an
    // empty result from a cancelled request, does nothing. A storage grant leads to the camera
    // permission request, not straight to the camera.
    switch (requestCode) {
      case FILE_PICK_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          openFilePicker();
        }
        break;
      case AddEventActivity.STORAGE_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          requestCameraPermission();
        }
        break;
      case AddEventActivity.CAMERA_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          openCamera();
        }
        break;
    }
  }

  // chips
  public void privateChipChecked(View view) {
    clearInputError();
    // Flips isPrivate and its icon. The followup and task setups call it once to apply the config
    // default.
    if (isPrivate) {
      privateChip.setChipIconResource(R.drawable.icon_processing_public);
      privateChip.setChipIconTintResource(R.color.addevent_public_icon);
      isPrivate = false;
    } else {
      privateChip.setChipIconResource(R.drawable.icon_processing_private);
      privateChip.setChipIconTintResource(R.color.addevent_private_icon);
      isPrivate = true;
    }
  }

  public void taskChipChecked(View view) {
    clearInputError();
    // Cycles 0 to 1 to 2 and back to 0, redrawing each time. Any other value leaves taskType
    // unchanged.
    switch (taskType) {
      case 0:
        taskType = 1;
        updateTaskTypeIcon();
        break;
      case 1:
        taskType = 2;
        updateTaskTypeIcon();
        break;
      case 2:
        taskType = 0;
        updateTaskTypeIcon();
        break;
    }
  }
}
