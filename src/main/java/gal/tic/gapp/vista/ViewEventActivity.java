/*
 * Shows one followup, solution or task of a ticket, described by Intent extras, and lets permitted
 * users edit a task, accept or refuse a solution and rate an accepted one. onCreate runs
 * findViews, readIntentExtras, populateTicket and setupListeners in that order, because each step
 * reads fields the one before it filled. Each editable value is kept as an original/current pair.
 * Every chip handler recolors its chip and calls updateEditButton, which asks hasNoChanges whether
 * any pair differs. Server work goes through TaskLauncher, tagged with an OP_ code. onResult
 * dispatches on that code, chains further requests where needed, and finishes with RESULT_CHANGED
 * once the ticket has changed.
 */
package gal.tic.gapp.vista;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.callback.ApiCallback;
import app.callback.ResultCallback;
import app.editor.SearchableDialog;
import app.editor.StyleActionModeCallback;
import app.html.HtmlImageGetter;
import app.html.ImageLinkSpans;
import app.cyravia.parse.TimeFormatter;
import app.cyravia.parse.VersionComparer;
import app.gapp.AppUtils;
import app.gapp.CustomDialog;
import app.gapp.HtmlStrings;
import app.gapp.TaskLauncher;

import com.squareup.picasso.Picasso;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.SearchableItem;
import gal.tic.gapp.elementos.SearchableTaskCategory;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.elementos.UserGroupRelation;
import gal.tic.gapp.selfservice.R;

import java.util.Objects;

/**
 * Is passed as the callback to each TaskLauncher request and handles their results in onResult. It
 * is also the DialogInterface.OnClickListener that showErrorDialog gives to its only button, so
 * the dialog's outcome lands in onClick.
 */
public class ViewEventActivity extends BaseActivity implements ApiCallback, DialogInterface.OnClickListener
{
    
    //////////////////////////////////////////////////////////////////////
    // Constantes
    //////////////////////////////////////////////////////////////////////
    
    // Tipo de evento
    public static final int TYPE_FOLLOWUP = 0 ;
    /**
     * Event kinds, matched against the "type" Intent extra in readIntentExtras and populateTicket.
     * Any other value, such as the default 9 used when the extra is missing, matches no case, so
     * every type-specific step in both methods is skipped.
     */
    public static final int TYPE_SOLUTION = 1 ;
    public static final int TYPE_TASK = 2 ;
    
    // Tipo de operación
    private static final int OP_UPDATE_STATUS = 0 ;
    /**
     * Request codes passed to TaskLauncher and received back as the operation argument of
     * onResult. The values 0 to 6 must stay distinct, because onResult picks its branch by this
     * number alone.
     */
    private static final int OP_LOAD_CATEGORIES = 1 ;
    private static final int OP_EDIT = 2 ;
    private static final int OP_APPROVE = 3 ;
    private static final int OP_SURVEY = 4 ;
    private static final int OP_SATISFACTION_SAVE = 5 ;
    private static final int OP_SATISFACTION_LOAD = 6 ;
    
    // Resultado enviado a la Activity padre
    private static final int RESULT_CHANGED = 1 ;
    
    // Estados de la solución
    private final static int SOLUTION_WAITING = 2 ;
    /**
     * Values of the "solution_status" extra that populateTicket tells apart. Any other value,
     * including the default 0, runs none of its three solution branches.
     */
    private final static int SOLUTION_ACCEPTED = 3 ;
    private final static int SOLUTION_REFUSED = 4 ;
    
    //////////////////////////////////////////////////////////////////////
    // Variables miembro de clase : Vistas
    //////////////////////////////////////////////////////////////////////
    
    // Toolbar
    private Toolbar         toolbar ;
    
    // Vistas del layout
    private TextView        eventTypeView;
    /**
     * statusImage shows the loaded ticket status, set once by updateStatusIcons. typeImage shows
     * the ticket type, set in populateTicket.
     */
    private ImageView       statusImage ;
    private ImageView       typeImage ;
    private TextView        ticketNumberView ;
    private TextView        entityView ;
    private TextView        fileNameView ;
    private TextView        fileCountView ;
    /**
     * progressBar, fadedBackground and loadingCard form the overlay that setLoading raises while a
     * request runs. fileNameView and fileCountView are reused inside that card for the uploading
     * text.
     */
    private ProgressBar     progressBar ;
    private FrameLayout     fadedBackground ;
    private MaterialCardView loadingCard ;

    // Solution Layout
    private ConstraintLayout        solutionGroup ;
    private ConstraintLayout        solutionDetails ;
    private ConstraintLayout        solutionTextView ;
    /**
     * Accept and refuse chips are shown only for a waiting solution, when the user is allowed and
     * the ticket status is 5. Their clicks open the approval and reject dialogs.
     */
    private Chip                    refuseChip ;
    private Chip                    acceptChip ;
    private Chip                    approverChip ;
    private Chip                    approvalDateChip ;
    /**
     * Shows a stored satisfaction rating loaded through OP_SATISFACTION_LOAD. showSurveyDialog has
     * a separate local RatingBar with the same name for entering a new rating.
     */
    private RatingBar               ratingBar ;
    private ChipGroup               solutionChipGroup ;
    private ImageView               solutionImage ;
    private TextView                satisfactionView ;
    private ConstraintLayout        satisfactionLayout ;
    
    /**
     * contentView shows the rendered description, read-only, inside scrollView. In edit mode
     * setEditable copies its text into contentInput inside textBoxLayout and swaps which of the
     * two containers is visible.
     */
    private TextView                contentView ;
    private ScrollView              scrollView ;
    private TextInputLayout         textBoxLayout ;
    
    private TextInputEditText       contentInput ;
    
    // Chips
    private Chip                    statusChip ;
    private Chip                    typeChip ;
    private Chip                    timeChip ;
    private Chip                    techChip ;
    private ConstraintLayout        actualTimeFrame ;
    
    private ChipGroup               planningChipGroup ;
    private ChipGroup               extraChipGroup ;
    
    private Chip                    privateChipView ;
    private Chip                    categoryChip ;
    private Chip                    userChip ;
    private Chip                    creationDateChip ;
    private Chip                    planningDateChip ;
    /**
     * ratingChip is made visible only when onResult learns that a survey is still open. A tap
     * reopens the survey dialog with the stored surveyId.
     */
    private Chip                    ratingChip ;
    private Chip                    sourceChip ;
    
    // Botones Acción
    private ImageView               editImage ;
    
    //////////////////////////////////////////////////////////////////////
    // Miembros de clase Extra
    //////////////////////////////////////////////////////////////////////
    
    // Otras variables de la clase
    private boolean         loading ;
    /**
     * The launching Intent, stored by findViews. readIntentExtras reads it, so it has to run after
     * findViews.
     */
    private Intent          intent  ;
    
    // Variables para el seguimiento de cambios
    private int                         ticketId        ;
    /**
     * One of TYPE_FOLLOWUP, TYPE_SOLUTION or TYPE_TASK, or an unmatched value when the extra is
     * absent.
     */
    private int                         eventType       ;
    private int                         originalStatus  ;
    /**
     * Ticket status pair. populateTicket fills originalStatus from the user's ticket, and
     * chipStatus cycles status. A difference makes onResult send a separate status change after a
     * successful task edit.
     */
    private int                         status          ;
    private String                      originalCategory ;
    private String                      category        ;
    /**
     * Category id to send with a task edit, or -1 while the category shown equals
     * originalCategory. category and originalCategory hold names, and updateCategoryChip shows a
     * name of "0" as the placeholder label.
     */
    private int                         categoryId      ;
    /**
     * Text of the loaded duration as TimeFormatter formats it. updateTimeChip treats the time as
     * unchanged only while the chip's text equals this text, ignoring case.
     */
    private String                      originalTime    ;
    /**
     * Task durations in seconds. onTimeSet builds duration from hours and minutes, so 1:30 gives
     * 5400.
     */
    private int                         duration        ;
    private int                         originalDuration ;
    private boolean                     originalPrivate ;
    private boolean                     isPrivate       ;
    private String                      originalText = "" ;
    /**
     * True means the next press of the edit button enters edit mode. setEditable flips it to
     * false, so the press after that submits. Only the TYPE_TASK branch of populateTicket sets it
     * true.
     */
    private boolean                     editing ;
    /**
     * originalTaskStatus is the task's done state as loaded; taskStatus is the value being edited.
     */
    private int                         originalTaskStatus ;
    private int                         taskStatus ;
    /**
     * Compared with the SOLUTION_ constants in populateTicket to choose the solution panel's look.
     */
    private int                         solutionStatus ;
    private String                      creator ;
    private String                      tech ;
    private String                      creationTime ;
    private String                      planningText ;
    private String                      description ;
    private String                      comment ;
    private String                      solutionUser ;
    private String                      approvalDate ;
    private String                      solutionType ;
    private String                      sourceId ;
    private int                         eventId ;
    /**
     * Survey id received through OP_SATISFACTION_LOAD and used by the rating chip to reopen the
     * survey dialog. The OP_SURVEY branch uses its own local id and leaves this field unchanged.
     */
    private int                         surveyId ;
    
    private ConfigGapp                      config ;
    private GlpiUser                        user ;
    
    // Selector de tiempo
    private TimePickerDialog                timePicker ;
    
    // Selector de categoría
    private SearchableDialog                categoryDialog ;
    
    // Flags
    private boolean                     sessionExpired = false ;
    /**
     * Set by showErrorDialog so that the dialog's button, handled in onClick, finishes the
     * activity. Once set it stays true.
     */
    private boolean                     closeOnDismiss = false ;
    
    //////////////////////////////////////////////////////////////////////
    // Lógica de la clase
    //////////////////////////////////////////////////////////////////////
    
    //
    // OnCategoryClearAction-> Restaurar la categoría original al pulsar el icono de cerrar del chip
    //
    private void clearCategory (View view)
    {
        // Asignar categoría original
        categoryId = -1 ;
        // categoryId -1 marks the category as unchanged for hasNoChanges and submitEdit, so
        // restoring the original name must reset it too.
        category = originalCategory ;
        categoryChip.setText(category);
        
        // Actualizar el botón de editar
        updateEditButton() ;
    
        // updateCategoryChip runs after setText, so an original category of "0" ends with the
        // placeholder label rather than "0". The close icon also hides, because the names match
        // again.
        updateCategoryChip() ;
    
    }

    //
    // PrivateChipAction-> Cambiar icono y color según si es privado o no
    //
    public void privateChip (View v)
    {
        // Flips isPrivate and swaps the icon. The background then shows whether the new value
        // differs from the value received, so two taps return the chip to its unchanged look.
        if (isPrivate)
        {
            // No Privado
            privateChipView.setChipIconResource(R.drawable.icon_processing_public);
            privateChipView.setChipIconTintResource(R.color.viewevent_public_icon);
            
            isPrivate = false ;
        }
        else
        {
            // Privado
            privateChipView.setChipIconResource(R.drawable.icon_processing_private) ;
            privateChipView.setChipIconTintResource(R.color.viewevent_private_icon);
            
            isPrivate = true ;
        }
        
        if (isPrivate == originalPrivate)
            privateChipView.setChipBackgroundColorResource(R.color.viewevent_chip_activated_background) ;
        else
            privateChipView.setChipBackgroundColorResource(R.color.viewevent_chip_modified) ;
        
        // Actualizar el botón de editar
        updateEditButton() ;
    }

    //
    // StatusChipAction-> Cambiar status según el actual y el original
    //
    public void chipStatus (View v)
    {
        // Cycles the ticket status on each tap. From a loaded 1 it goes 1, 2, 3, 4 and back to 1.
        // From a loaded 2 or 3 it goes 2, 3, 4 and back to 2, so 1 can only come back when the
        // ticket began as 1. Statuses 5 and 6 reach the empty default and stay as they are.
        switch (status)
        {
            case 1:
            case 2:
                if (status == 1 && originalStatus == 1)
                {
                    // Si era nuevo pasa a ser asignado
                    status = 2 ;
                    updateStatusChip() ;
                }
                else
                {
                    // Planificar
                    status = 3 ;
                    updateStatusChip() ;
                }
                
                break ;
            
            case 3:
                status = 4 ;
                updateStatusChip() ;
                break ;
            
            case 4:
                if (originalStatus == 1)
                {
                    status = 1 ;
                }
                else
                    status = 2 ;
                
                updateStatusChip() ;
                break ;
            
            default:
        }
    }

    //
    // TaskChipAction-> Cambiar status según el actual
    //
    public void taskChip (View view)
    {
        // Cycles the task's done state through 0, 1 and 2. From 2 it returns to 0 only when the
        // task was loaded as 0, so a task loaded as 1 or 2 alternates between 1 and 2. Any other
        // value stays as it is, but updateTaskChip still runs.
        switch (taskStatus)
        {
            case 0:
                taskStatus = 1 ;
                break;
            case 1:
                taskStatus = 2 ;
                break;
            case 2:
                taskStatus = (originalTaskStatus == 0) ? 0 : 1 ;
                break;
        }
        
        updateTaskChip() ;
    }

    //
    // Respuesta de las operaciones lanzadas contra el servidor
    //
    @Override
    public void onResult (int operation, boolean success, @org.jetbrains.annotations.NotNull GlpiApiError error, Object data)
    {
        // Once a session-expiry redirect has started, later results are dropped, so no second
        // login screen or dialog is opened.
        if (sessionExpired) return;

        // Sesión caducada: volver al login
        if (TextUtils.equals("ERROR_SESSION_TOKEN_INVALID", error.getErrorCode("")))
        {
            // This check runs before the operation switch, so it covers every request. The login
            // activity starts in a cleared task with a TokenState holding the user and ticket id,
            // and this activity finishes.
            sessionExpired = true ;
            Intent relogin = new Intent(this, LoginActivity.class);
            relogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            relogin.putExtra("token_state", new TokenState(user, ticketId, 3));
            startActivity(relogin);
            finish();
            return;
        }

        // Each branch does one of three things: finishes with RESULT_CHANGED, starts a further
        // request whose result comes back here, or reports the error. The chains are OP_EDIT to
        // OP_UPDATE_STATUS, and OP_APPROVE to OP_SURVEY. OP_SURVEY may open the survey dialog,
        // which leads to OP_SATISFACTION_SAVE.
        switch (operation)
        {
            case OP_UPDATE_STATUS:
                if (success)
                {
                    // Writes the new status into the user's ticket object before telling the
                    // caller through RESULT_CHANGED.
                    user.getTicket().setStatus(status);
                    setResult (RESULT_CHANGED, new Intent());
                    finish();
                }
                else
                    showErrorDialog(getString(R.string.error_ticket_status), error.toString());
                break ;
            case OP_EDIT:
                if (success)
                {
                    // The task edit succeeded. If the status chip was also changed, the status
                    // goes out as a second request, and the screen closes only when
                    // OP_UPDATE_STATUS returns.
                    if (originalStatus != status)
                        TaskLauncher.startChangeTicketStatus(ticketId, status, ViewEventActivity.this, OP_UPDATE_STATUS, user, config);
                    else
                    {
                        setResult (RESULT_CHANGED, new Intent());
                        finish();
                    }
                }
                else
                    showErrorDialog(getString(R.string.error_edit), error.toString());
                break ;
            case OP_SATISFACTION_LOAD:
                // A failed load, or one with no data, does nothing and leaves the rating views
                // hidden.
                if (success && data != null)
                {
                    // Here the error object's text carries the stored rating. Any value other than
                    // "0" is parsed as a float and shown in ratingBar, so "4" shows a rating of 4,
                    // and data then holds the comment text. With "0" there is no rating yet, and
                    // data holds the survey id instead.
                    if (!error.toString().equalsIgnoreCase("0"))
                    {
                        ratingBar.setVisibility (View.VISIBLE);
                        ratingBar.setRating (Float.parseFloat (error.toString()));
                        String text = (String) data;
                        // A comment of "null" or an empty one keeps satisfactionLayout hidden.
                        if (!text.equalsIgnoreCase("null") && !text.equalsIgnoreCase(""))
                        {
                            satisfactionLayout.setVisibility(View.VISIBLE);
                            satisfactionView.setText(text);
                        }
                    }
                    else
                    {
                        // Keeps the survey id for the rating chip. The chip's listener is bound
                        // only here, so the chip does nothing before a survey is known.
                        surveyId = (int) data;
                        ratingChip.setVisibility (View.VISIBLE);
                        bindRatingClick();
                    }
                }
                break ;
            
            case OP_SATISFACTION_SAVE:
                // loading is cleared first so that, on failure, back navigation works again.
                // setLoading(false) on the failure path also hides the overlay.
                loading = false ;
                if (success)
                {
                    setResult (RESULT_CHANGED, new Intent());
                    AppUtils.promptRatingIfDue(ViewEventActivity.this);
                    finish();
                }
                else
                {
                    setLoading(false);
                    AppUtils.showToast(ViewEventActivity.this, error.toString());
                }
                break ;
            
            case OP_APPROVE:
                if (success)
                {
                    // data is read as a boolean. True sets the ticket to status 6, which
                    // updateStatusIcons shows with the closed icon, and checks for a survey when
                    // isVersionSupported("9.4.0", config) holds; otherwise the screen closes.
                    // False puts the ticket back to status 2 and closes.
                    if ((boolean) data)
                    {
                        user.getTicket().setStatus(6);
                        if (VersionComparer.isVersionSupported("9.4.0", config))
                            TaskLauncher.startSurveyCheck(ticketId, this, OP_SURVEY, user, config);
                        else
                        {
                            setResult (RESULT_CHANGED, new Intent());
                            finish();
                        }
                    }
                    else
                    {
                        user.getTicket().setStatus(2);
                        setResult (RESULT_CHANGED, new Intent());
                        finish();
                    }
                }
                else
                {
                    setLoading(false);
                    AppUtils.showToast(ViewEventActivity.this, error.toString());
                }
                break ;
            
            case OP_SURVEY:
                if (success)
                {
                    // A non-null data is taken as the id of an open survey, and the survey dialog
                    // opens at once. Null means there is no survey, so the screen closes.
                    if (data != null)
                    {
                        int surveyId = (int) data;
                        
                        showSurveyDialog(surveyId);
                    }
                    else
                    {
                        setResult (RESULT_CHANGED, new Intent());
                        finish();
                    }
                }
                else
                {
                    setLoading(false);
                    AppUtils.showToast(ViewEventActivity.this, error.toString());
                }
                break ;
            
            case OP_LOAD_CATEGORIES:
                // Runs on success and on failure. The close icon always restores the original
                // category, while configureCategoryClick decides what a tap on the chip does.
                bindCategoryClose();
                configureCategoryClick(success, error.toString());
                break ;
        }
    }

    /**
     * When categories loaded, the picker is offered only if the root of the task category tree has
     * children; otherwise the chip is disabled. When loading failed, a tap shows errorDetail in a
     * snackbar instead.
     */
    private void configureCategoryClick (boolean categoriesAvailable, String errorDetail)
    {
        if (categoriesAvailable)
        {
            boolean hasSubcategories = !GLPIClass.getTaskCategory().getChildren().isEmpty();
            
            if (hasSubcategories)
                categoryChip.setOnClickListener(this ::openCategoryPicker);
            else
                categoryChip.setEnabled(false);
        }
        else
        {
            categoryChip.setOnClickListener(view -> showErrorSnackbar(errorDetail, view));
        }
        
    }

    /**
     * The message is built as HTML so the fix_it link from HtmlStrings renders as a link. Linkify
     * then adds any bare addresses found in the detail, and LinkMovementMethod makes taps on links
     * work. The snackbar is anchored to categoryChip, not to the tapped view v.
     */
    private void showErrorSnackbar (String detail, View v)
    {
        // Mostrar mensaje de error
        Snackbar snack = Snackbar.make(categoryChip, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snack.getView();
        TextView tview = layout.findViewById(R.id.snackbar_text);
        
        tview.setText(HtmlCompat.fromHtml(detail + " " + HtmlStrings.Companion.toLink(getString(R.string.fix_it)), HtmlCompat.FROM_HTML_MODE_COMPACT));
        LinkifyCompat.addLinks(tview, Linkify.ALL);
        tview.setMovementMethod(LinkMovementMethod.getInstance());
        snack.show();
    }

    private void openCategoryPicker (View view)
    {
        ResultCallback onSelect = this ::onCategorySelected;
        // Looks up the item that matches the current category name so the dialog opens on it. The
        // cast requires the tree from GLPIClass.getTaskCategory to hold SearchableTaskCategory
        // items.
        SearchableTaskCategory current = (SearchableTaskCategory)
                SearchableItem.findByName(category, GLPIClass.getTaskCategory());

        categoryDialog = new SearchableDialog.Builder(GLPIClass.getTaskCategory())
                .title(getString (R.string.task_category))
                .logoRes(R.drawable.icon_category)
                .startingItem(current)
                .onClickListener(onSelect)
                .build();

        // The dialog is kept in categoryDialog so onCategorySelected can dismiss it after a pick.
        categoryDialog.show(getSupportFragmentManager(), "Categorias");
    }

    private void onCategorySelected (Object item)
    {
        SearchableTaskCategory picked = (SearchableTaskCategory) item;
        categoryChip.setText (picked.getName());
        category = picked.getName ();

        // Picking the original category again resets categoryId to -1, so the chip and the edit
        // button both return to their unchanged state. Only a different name sends the picked id.
        if (TextUtils.equals(originalCategory, category))
            categoryId = -1;
        else
            categoryId = picked.getId();

        updateEditButton();
        updateCategoryChip();
        // Dismissed last, after the chip and the edit button reflect the pick.
        categoryDialog.dismiss();
    }

    private boolean hasNoChanges()
    {
        // Every edit the screen tracks must match its start value for the edit button to stay
        // disabled. The editor's text as edit mode filled it counts as no text change. categoryId -1
        // means the category was not changed. originalTaskStatus against taskStatus is the task's done
        // state. requireNonNull throws if the editor has no text object.
        return Objects.requireNonNull(contentInput.getText()).toString().equals(originalText)
                && originalDuration == duration
                && categoryId == -1
                && originalPrivate == isPrivate
                && originalTaskStatus == taskStatus
                && originalStatus == status;
    }

    /**
     * A refusal needs a comment. The OK button gets an empty listener at build time and its real
     * listener only after show(), when the button exists. AlertDialog's own button handling
     * dismisses on any click, while a listener set directly on the button can leave the dialog
     * open.
     */
    private void showRejectDialog (View view)
    {
        // Diálogo con campo de comentario
        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
        dialog.setTitle(getString(R.string.comments_rejected)) ;
        
        // Input
        EditText input = new EditText(view.getContext()) ;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setView(input) ;
        
        dialog.setPositiveButton(getString(R.string.ok), (dialog1, which) -> { }) ;
        
        dialog.setNegativeButton(getString(R.string.cancel), (dialog12, which) -> dialog12.cancel());
        
        AlertDialog dialogInterface = dialog.create() ;
        dialogInterface.show();
        
        // Button colors can be set only after show() has created the buttons.
        dialogInterface.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept))) ;
        dialogInterface.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel))) ;
        
        // El diálogo sólo se cierra si el comentario no está vacío
        dialogInterface.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submitRejection (input, dialogInterface, v));
    }

    private void submitRejection (EditText input, AlertDialog dialog, View v)
    {
        comment = input.getText().toString();
            
        // An empty comment puts an error on the field and returns, leaving the dialog open for
        // another try.
        if (TextUtils.isEmpty(comment))
        {
            input.setError(getString(R.string.error_empty_field));
            return;
        }
    
        // The overlay goes up before the request, so back navigation is blocked until onResult
        // answers under OP_APPROVE.
        setLoading(true);
        TaskLauncher.startAnswerSolution (false, comment, this, ticketId, OP_APPROVE, user, config) ;
        dialog.dismiss();
    
    }

    /**
     * Approval, unlike refusal, accepts an empty comment. The OK button therefore keeps its
     * default dismissing behavior, and submitApproval supplies a stock text.
     */
    private void showApprovalDialog (View view)
    {
        // Diálogo con campo de comentario
        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
        dialog.setTitle(getString(R.string.comments_approved)) ;
    
        // Input
        EditText input = new EditText(view.getContext()) ;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setView(input) ;
    
        dialog.setPositiveButton(getString(R.string.ok), (dialog1, which) -> submitApproval (input, dialog1, which)) ;
    
    
        dialog.setNegativeButton(getString(R.string.cancel), (dialog12, which) -> dialog12.cancel());
    
        AlertDialog dialogInterface = dialog.create() ;
        dialogInterface.show();
    
        dialogInterface.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept))) ;
        dialogInterface.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel))) ;
        
    }

    private void submitApproval (EditText input, DialogInterface dialog, int which)
    {
        comment = input.getText().toString();
        
        // An empty comment is replaced by the solution_approved string, so a blank approval still
        // sends that text.
        if (TextUtils.isEmpty(comment))
            comment = ViewEventActivity.this.getString(R.string.solution_approved);
        
        setLoading(true);
        TaskLauncher.startAnswerSolution (true, comment, ViewEventActivity.this, ticketId, OP_APPROVE, user, config) ;
    }

    private void showExitDialog ()
    {
        // The exit choice sits on the negative button and leaves without saving. The positive
        // button keeps the user on the screen with the edits intact.
        CustomDialog.FACTORY.create().setNegativeButton (getString(R.string.exit), this ::onExitConfirmed)
                .setPositiveButton (getString(R.string.continue_procedure), (dialog, w) -> dialog.dismiss())
                .setCancellable (false, null)
                .showDialog(this, getString(R.string.exit_question), getString(R.string.exit_confirmation), 1) ;
    }

    /**
     * Finishes without calling setResult, so the discarded edits are not reported as
     * RESULT_CHANGED.
     */
    private void onExitConfirmed (DialogInterface dialog, int which) { finish(); }

    //
    // Cambiar color y visibilidad del botón de cerrar del chip de categoría cuando se cambie la categoría
    //
    private void updateCategoryChip ()
    {
        // A category name of "0" means none. The chip then shows the task_category label in the
        // disabled color instead of "0".
        if (category.equalsIgnoreCase ("0"))
        {
            categoryChip.setText(getString(R.string.task_category)) ;
            categoryChip.setChipIconTintResource(R.color.viewevent_chip_disabled);
            categoryChip.setTextColor(getColor(R.color.viewevent_chip_disabled));
        }
        else
        {
            categoryChip.setChipIconTintResource(R.color.viewevent_chip_text_icon);
            categoryChip.setTextColor(getColor(R.color.viewevent_chip_text_icon));
        }
        
        // The close icon, which restores the original category, shows only while the name differs
        // from the original, ignoring case. The background follows the same test.
        categoryChip.setCloseIconVisible(!originalCategory.equalsIgnoreCase(category));
        categoryChip.setChipBackgroundColorResource(
                (originalCategory.equalsIgnoreCase(category) ? R.color.viewevent_chip_activated_background
                        : R.color.viewevent_chip_modified));
    }

    //
    // Cambiar icono de hecho en función del estado
    //
    private void updateTaskChip ()
    {
        // Picks the chip icon for the done state. Values outside 0 to 2 keep the previous icon.
        switch (taskStatus)
        {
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
        
        // The background shows whether the state differs from the loaded one. The edit button is
        // then rechecked, because taskStatus is part of hasNoChanges.
        typeChip.setChipBackgroundColorResource ((taskStatus == originalTaskStatus ?
                R.color.viewevent_chip_activated_background
                : R.color.viewevent_chip_modified));
        
        // Actualizar el botón de editar
        updateEditButton() ;
    }

    //
    // Cambiar fondo del chip de tiempo si es necesario
    //
    private void updateTimeChip ()
    {
        // The chip's text is compared, not duration, so picking a time whose text equals
        // originalTime counts as unchanged. The close icon shows only while the text differs.
        if (!timeChip.getText().toString().equalsIgnoreCase(originalTime))
        {
            timeChip.setChipBackgroundColorResource (R.color.viewevent_chip_modified) ;
            timeChip.setCloseIconVisible(true);
        }
        else
        {
            timeChip.setChipBackgroundColorResource (R.color.viewevent_chip_activated_background) ;
            timeChip.setCloseIconVisible(false);
        }
        
        // Actualizar el botón de editar
        updateEditButton() ;
    }

    /**
     * Changes only the chip, leaving statusImage on the loaded status, so the header keeps the
     * ticket's current state while the chip shows the pending one. Values outside 1 to 6 keep the
     * previous icon.
     */
    private void updateStatusChip ()
    {
        switch (status)
        {
            case 1:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_new);
                statusChip.setChipIconTintResource (R.color.green_assigned);
            }
            break ;
            
            case 2:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_assig);
                statusChip.setChipIconTintResource (R.color.green_assigned);
            }
            break ;
            
            case 3:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_planned);
                statusChip.setChipIconTintResource (R.color.blue_planned);
            }
            break ;
            
            case 4:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_pending);
                statusChip.setChipIconTintResource (R.color.orange_pending);
            }
            break ;
            
            case 5:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_solved);
                statusChip.setChipIconTintResource (R.color.black);
            }
            break ;
            
            case 6:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_closed);
                statusChip.setChipIconTintResource (R.color.black);
            }
            break ;
        }
        
        statusChip.setChipBackgroundColorResource (status == originalStatus ?
                R.color.viewevent_chip_activated_background
                : R.color.viewevent_chip_modified);
        
        // Actualizar el botón de editar
        updateEditButton() ;
    }

    //
    // TimeChipAction-> Abrir el selector de tiempo al pulsar el chip de tiempo
    //
    @SuppressLint("SetTextI18n")
    private void bindTimeClick()
    {
        // Setting a click listener makes a view clickable, which is why setupListeners makes the
        // chip unclickable again right after this call. setEditable enables it in edit mode.
        timeChip.setOnClickListener (this ::showTimePicker);
    }

    private void showTimePicker (View view)
    {
        // The picker always opens at 00:00 in 24-hour mode, not at the current duration.
        timePicker = new TimePickerDialog(this, this ::onTimeSet, 0, 0, true);
        timePicker.show();
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor (ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept)));
        timePicker.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor (ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel)));
    }

    private void onTimeSet (TimePicker v, int hourOfDay, int minute)
    {
        // Zero-pads hours and minutes to two digits and appends "h", so 9 hours 5 minutes shows
        // "09:05h".
        timeChip.setText(((String.valueOf(hourOfDay).length() < 2) ? "0" + hourOfDay : hourOfDay) + ":" + ((String.valueOf(minute).length() < 2) ? "0" + minute : minute) + "h");
        // Stored in seconds: 9 hours 5 minutes give 9*3600 + 5*60 = 32700.
        duration = hourOfDay * 3600 + minute * 60 ;
        updateTimeChip() ;
    }
    
    //
    // EditClickAction-> Pulsar el botón de editar: la primera vez pasa a modo edición, después envía los cambios
    //
    private void bindEditClick ()
    {
        editImage.setOnClickListener(this ::onEditClick);
    }

    private void onEditClick (View view)
    {
        // On the first press (editing true) the screen becomes editable, the task categories are
        // requested and the icon turns into send. setEditable also flips editing, so the next
        // press goes to submitEdit.
        if (editing)
        {
            // Categories load only when edit mode starts. The category chip's tap and close
            // actions are bound when OP_LOAD_CATEGORIES returns.
            TaskLauncher.startLoadTaskCategories(ViewEventActivity.this, OP_LOAD_CATEGORIES, user, config);
            setEditable(editing);
            // Typing re-checks the send button, as each chip does.
            contentInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) { updateEditButton(); }
            });
            editImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.button_send));
            // Rechecked at once. The button starts disabled, since setEditable has just set
            // originalText to the editor's text and every other pair still matches.
            updateEditButton();
        }
        else submitEdit();

    }

    /**
     * Raises the overlay and toggles the keyboard before the request. The answer arrives in
     * onResult as OP_EDIT.
     */
    private void submitEdit ()
    {
        setLoading(true);
        toggleKeyboard();
        // The text is always sent, converted by AppUtils.getEditorHtml, even when it is unchanged.
        String text         = AppUtils.getEditorHtml (contentInput) ;
        boolean isChangedPrivate = originalPrivate != isPrivate ;
        // -1 here too means the category is unchanged. onCategorySelected and clearCategory reset
        // it to -1 when the original is picked again.
        // -1 indica que el valor no ha cambiado
        int status          = this.originalTaskStatus == this.taskStatus ? -1 : taskStatus;
        // These locals shadow the fields. Here status is the task's done state, not the ticket
        // status, which onResult sends separately. A duration left at its loaded value, say 3600,
        // is sent as -1.
        int duration        = (this.duration != this.originalDuration) ? this.duration : -1 ;

        TaskLauncher.startUpdateTicketTask(eventId, text, isPrivate, isChangedPrivate, categoryId, status, duration, this, OP_EDIT, user, config);
    }

    //
    // Habilitar el botón de editar sólo si hay cambios
    //
    private void updateEditButton ()
    {
        // Disabling keeps the listener but turns off clickable and focusable, with half alpha as
        // the visual cue.
        if (hasNoChanges())
        {
            editImage.setAlpha( 0.5f);
            editImage.setClickable (false) ;
            editImage.setFocusable (false) ;
        }
        else
        {
            editImage.setAlpha( 1f) ;
            editImage.setClickable (true) ;
            editImage.setFocusable (true) ;
        }
    }

    //
    // Activar o desactivar el modo edición de la tarea
    //
    private void setEditable (boolean editable)
    {
        // editing flips whatever editable is, so the method must run once per switch into edit
        // mode. It is called only from onEditClick, with editing true.
        editing = !editing;
        
        privateChipView.setClickable (editable);
        privateChipView.setFocusable (editable);
        privateChipView.setChipBackgroundColorResource ((editable) ?
                R.color.viewevent_chip_activated_background :
                R.color.viewevent_chip_deactivated_background);
        
        timeChip.setClickable (editable);
        timeChip.setFocusable (editable);
        timeChip.setChipBackgroundColorResource ((editable) ?
                R.color.viewevent_chip_activated_background :
                R.color.viewevent_task_assignedtech_background);
        
        // statusChip shows only while editing; populateTicket hides it for every event type.
        statusChip.setVisibility (editable ? View.VISIBLE : View.GONE);

        typeChip.setClickable (editable);
        typeChip.setFocusable (editable);
        typeChip.setChipBackgroundColorResource ((editable) ?
                R.color.viewevent_chip_activated_background :
                R.color.viewevent_chip_deactivated_background);
    
        categoryChip.setClickable (editable);
        categoryChip.setFocusable (editable);
        categoryChip.setChipBackgroundColorResource ((editable) ?
                R.color.viewevent_chip_activated_background :
                R.color.viewevent_chip_deactivated_background);

        // A chip group hidden in populateTicket, for a task without a category, reappears here
        // while editing.
        solutionChipGroup.setVisibility (editable ? View.VISIBLE : View.GONE);
        
        // Quitar carácteres de salto de linea del final del texto, si los hubiera, por sobrantes
        int textEnding = 0;
        // Copies the displayed text into the editor without trailing newlines. For "Hola" followed
        // by two newlines (length 6), the last other character is at index 3, so textEnding is 4
        // and "Hola" is copied. Text made only of newlines leaves textEnding at 0 and copies
        // nothing.
        if (!TextUtils.isEmpty(contentView.getText()))
        {
            for (int i = contentView.length() - 1; i >= 0; i--)
            {
                if (!(contentView.getText().charAt(i) == '\n'))
                {
                    textEnding = i + 1;
                    break;
                }
            }
            contentInput.setText(contentView.getText().subSequence(0, textEnding));
            // originalText takes the editor's text after the trim, so hasNoChanges treats an
            // untouched editor as unchanged. With an empty description this block is skipped and
            // originalText stays "".
            originalText = contentInput.getText().toString();
        }
        textBoxLayout.setVisibility ((editable ? View.VISIBLE : View.GONE));
        scrollView.setVisibility(editable ? View.GONE : View.VISIBLE);

        if (editable)
            actualTimeFrame.setVisibility(View.GONE);

    }

    //
    // Mostrar un diálogo de error; al aceptarlo se cierra la actividad
    //
    private void showErrorDialog (String title, String message)
    {
        // closeOnDismiss is set on every call, so the dialog's button, routed to onClick, finishes
        // with RESULT_CHANGED whichever error was shown.
        closeOnDismiss = true ;
        CustomDialog.FACTORY.create().setPositiveButton(getString(R.string.ok), this)
                .setCancellable (false, null)
                .showDialog(this, title, message, 1) ;
    }

    private void bindRatingClick ()
    {
        ratingChip.setOnClickListener(ViewEventActivity.this ::onRatingChipClick);
    }


    /**
     * Reopens the survey using the id stored under OP_SATISFACTION_LOAD.
     */
    private void onRatingChipClick (View v)
    {
        showSurveyDialog(surveyId);
    }

    /**
     * The dialog has an add button and is not cancellable, so submitSatisfaction is the way it
     * closes once a rating is given. The button's real listener is set after show(), so a missing
     * rating can leave the dialog open.
     */
    private void showSurveyDialog (int surveyId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        View dialogView = getLayoutInflater().inflate(R.layout.survey_dialog, null) ;
        EditText comments = dialogView.findViewById(R.id.solution_survey_text) ;
        RatingBar ratingBar = dialogView.findViewById (R.id.solution_survey_rating);
        
        builder.setView (dialogView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.add), (dialog, which) -> {}) ;

        AlertDialog dialog = builder.create() ;
        // Any exception from showing or styling the dialog is caught and ignored.
        try
        {
            dialog.show() ;
            dialog.setCancelable(false);
        
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept))) ;
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel))) ;
        
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submitSatisfaction(ratingBar, comments, surveyId, dialog, v));
        }
        catch (Exception ignored) {}
    }

    private void submitSatisfaction (RatingBar ratingBar, EditText comments, int surveyId, AlertDialog dialog, View v)
    {
        float rating = ratingBar.getRating();

        // A rating of 0 means no star was set. A warning appears, and the survey dialog stays
        // open.
        if (rating == 0)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this) ;
            alert.setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.select_rating))
                    .setNeutralButton("OK", (dialog112, which) -> dialog112.dismiss()) ;

            alert.show() ;
        }
        else
        {
            String comment = comments.getText().toString();
            // Each run of line breaks becomes one backslash followed by n. So "a", a CR LF and
            // another LF, then "b" becomes a, backslash, n, b. The source literal is two
            // backslashes and n to the regex engine, which writes a single backslash.
            comment = comment.replaceAll ("(\\r|\\n|\\r\\n)+", "\\\\n");
            TaskLauncher.startUpdateSatisfaction(rating, comment, surveyId, this, OP_SATISFACTION_SAVE, user, config);
            // Dismissed right after the request starts, and no overlay is shown here. The result
            // arrives as OP_SATISFACTION_SAVE.
            dialog.dismiss();
        }
    }

    /////////////////////////////////////////////////////////////
    // FINDVIEWBYID                                            //
    /////////////////////////////////////////////////////////////
    
    //
    // Encontrar las vistas por su id en XML
    //
    private void findViews()
    {
        // Also stores the launching Intent, which readIntentExtras reads next.
        intent                      = getIntent() ;

        // Vista del tipo de evento
        eventTypeView               = findViewById(R.id.event_type);
        
        // Información del ticket
        ticketNumberView            = findViewById(R.id.ticket_number);
        entityView                  = findViewById(R.id.entity_name);
        fileNameView                = findViewById(R.id.file_name_uploaded);
        fileCountView               = findViewById(R.id.number_of_files_uploaded);
        
        // Botón de editar
        editImage                   = findViewById(R.id.edit);
        
        // Imagen del status del ticket
        statusImage                 = findViewById(R.id.ticket_status);
        
        // Imagen del tipo de ticket
        typeImage                   = findViewById(R.id.ticket_type);
        
        // Progress bar
        progressBar                 = findViewById(R.id.cargando_proceso);
        fadedBackground             = findViewById(R.id.final_background_faded);
        loadingCard                 = findViewById(R.id.loading_screen);
        
        solutionGroup               = findViewById(R.id.solution_group);
        solutionDetails             = findViewById(R.id.solution_details);
        approverChip                = findViewById(R.id.chip_user_approval);
        approvalDateChip            = findViewById(R.id.chip_date_approval);
        refuseChip                  = findViewById(R.id.chip_refuse);
        acceptChip                  = findViewById(R.id.chip_accept);

        solutionImage               = findViewById(R.id.solution_image);
        solutionTextView            = findViewById(R.id.solution_text);
        satisfactionView            = findViewById(R.id.satisfaction_text);
        satisfactionLayout          = findViewById(R.id.satisfaction_layout);

        actualTimeFrame             = findViewById(R.id.actualtime_frame);

        planningChipGroup           = findViewById(R.id.chip_group_3b);
        solutionChipGroup           = findViewById(R.id.chip_group_4);
        extraChipGroup              = findViewById(R.id.chip_group_5);

        techChip                    = findViewById(R.id.chip_tech);

        // Chips
        categoryChip                = findViewById(R.id.chip_category);
        timeChip                    = findViewById(R.id.chip_time);
        creationDateChip            = findViewById(R.id.chip_creation_date);
        typeChip                    = findViewById(R.id.chip_type);
        privateChipView             = findViewById(R.id.chip_private);
        statusChip                  = findViewById(R.id.chip_status);
        userChip                    = findViewById(R.id.chip_user);
        planningDateChip            = findViewById(R.id.chip_planning_date);

        ratingChip                  = findViewById(R.id.rating_chip);
        sourceChip                  = findViewById(R.id.chip_source);
        ratingBar                   = findViewById(R.id.rating);

        // Vistas de texto
        scrollView                  = findViewById(R.id.content_scroll);
        contentView                 = findViewById(R.id.contenido_fijo);
        textBoxLayout               = findViewById(R.id.text_box);
        contentInput                = findViewById(R.id.contenido);

        toolbar                     = findViewById(R.id.toolbar);
    }
    // END
    
    //
    // Asignar los listeners de las vistas
    //
    private void setupListeners ()
    {
        // Binds the edit, time, text-selection and solution-answer listeners. The category chip's
        // listeners wait for OP_LOAD_CATEGORIES. The time chip is made unclickable after
        // bindTimeClick, because setting its click listener made it clickable.
        bindEditClick() ;
        bindTimeClick() ;
        setupTextSelection() ;
        bindTimeCloseClick() ;
        bindApprovalClick() ;
        bindRejectClick() ;
        
        // Supresión de clicks
        timeChip.setClickable(false) ;
        timeChip.setFocusable(false) ;
    }

    /**
     * Fills the header and the shared chips from the user's ticket and the extras, then sets up
     * the views for the event type. It reads creator, description and the type-specific fields, so
     * readIntentExtras must run first.
     */
    @SuppressLint("SetTextI18n")
    private void populateTicket() {
        entityView.setText (user.getTicket().getEntityName());
        entityView.setCompoundDrawablesWithIntrinsicBounds (ContextCompat.getDrawable(this,R.drawable.icon_ticket_entity), null, null, null) ;
        TextViewCompat.setCompoundDrawableTintList (entityView, ColorStateList.valueOf(getColor(R.color.viewevent_entity_text_icon)));
        entityView.setCompoundDrawablePadding(16);
        
        // Ticket type 1 gets the incident icon; every other value gets the request icon.
        if (user.getTicket().getType() == 1)
            typeImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_status_incident_contrast));
        else
            typeImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_status_request_contrast));
        
    
        ticketId = user.getTicket().getId();
        // status and originalStatus start equal, so the status chip begins unchanged.
        status = originalStatus = user.getTicket().getStatus() ;
        
        ticketNumberView.setText(getString(R.string.ticket) + " #" + ticketId);
    
        updateStatusIcons(originalStatus);
        
        // A creator of "0" shows an empty chip with the nobody icon.
        if (creator.equalsIgnoreCase("0"))
        {
            userChip.setText("");
            userChip.setChipIcon(ContextCompat.getDrawable(this,R.drawable.chip_task_nobody));
            userChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.viewevent_chip_text_icon)));
            // Converts 20 dp and 8 dp to pixels by the display density plus 0.5, so at density 2
            // the icon size is 40.5 px.
            userChip.setChipIconSize((20 * getResources().getDisplayMetrics().density) + 0.5f);
            userChip.setChipStartPadding((8 * getResources().getDisplayMetrics().density) + 0.5f);
        }
        else
        {
            userChip.setText(creator);
        }
        creationDateChip.setText(creationTime);
        
        // Las imágenes con ruta relativa se resuelven contra la URL del servidor
        Spannable html = (Spannable) HtmlCompat.fromHtml(description.replaceAll("src=\"/front","src=\"" + config.getBaseUrl() + "front"), HtmlCompat.FROM_HTML_MODE_COMPACT, new HtmlImageGetter(Picasso.get(), contentView), null);
        // HtmlImageGetter is given Picasso and contentView for the image sources. ImageLinkSpans
        // then adds link spans using config, and LinkMovementMethod makes them tappable.
        contentView.setText(new ImageLinkSpans(this, html).applyLinks(config));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        // Establecer textos para los chips superiores en función del tipo de evento (seguimiento, solución o tarea)
        switch (eventType)
        {
            case TYPE_FOLLOWUP:
                eventTypeView.setText(getString(R.string.followup) + " #" + eventId);
                
                // Configurar el icono de privado
                if (originalPrivate)
                {
                    privateChipView.setChipIcon (ContextCompat.getDrawable(this,R.drawable.icon_processing_private)) ;
                    privateChipView.setChipIconTintResource(R.color.viewevent_private_icon);
                }
                else
                {
                    privateChipView.setChipIcon (ContextCompat.getDrawable(this,R.drawable.icon_processing_public)) ;
                    privateChipView.setChipIconTintResource(R.color.viewevent_public_icon);
                }
                
                // The source chip appears only when source_id is not "0".
                if (!sourceId.equalsIgnoreCase("0"))
                {
                    sourceChip.setVisibility(View.VISIBLE);
                    sourceChip.setText (sourceId);
                }

                solutionGroup.setVisibility (View.GONE) ;

                // Suprimir chips no necesarios
                planningChipGroup.setVisibility(View.GONE) ;
                extraChipGroup.setVisibility(View.GONE) ;
                solutionChipGroup.setVisibility(View.GONE) ;
                statusChip.setVisibility(View.GONE) ;
                typeChip.setVisibility (View.GONE) ;
                timeChip.setVisibility(View.GONE);

                // Suprimir cuadro de texto de edición
                textBoxLayout.setVisibility(View.GONE);

                // Suprimir botón de editar
                editImage.setVisibility (View.GONE) ;

                break ;

            // Only tasks can be edited here. editing true makes the first press of the edit button
            // enter edit mode.
            case TYPE_TASK:
                // La primera pulsación del botón de editar activa el modo edición
                editing = true ;
            
                eventTypeView.setText(getString(R.string.task) + " #" + eventId);
            
                // Configurar el icono de privado
                if (originalPrivate)
                {
                    privateChipView.setChipIcon (ContextCompat.getDrawable(this,R.drawable.icon_processing_private)) ;
                    privateChipView.setChipIconTintResource(R.color.viewevent_private_icon);
                }
                else
                {
                    privateChipView.setChipIcon (ContextCompat.getDrawable(this,R.drawable.icon_processing_public)) ;
                    privateChipView.setChipIconTintResource(R.color.viewevent_public_icon);
                }

                // Poner iconos en los chips que lo necesiten
                typeChip.setChipIconTint (ColorStateList.valueOf(getColor(R.color.viewevent_chip_text_icon)));
                // The loaded done state picks the icon. Unlike updateTaskChip, any value other
                // than 1 or 2 gets the information icon.
                switch (originalTaskStatus)
                {
                    case 1:
                        typeChip.setChipIcon (ContextCompat.getDrawable(this,R.drawable.chip_task_unchecked));
                        break ;
                    case 2:
                        typeChip.setChipIcon (ContextCompat.getDrawable(this,R.drawable.chip_task_uncheck));
                        break ;
                    default:
                        typeChip.setChipIcon (ContextCompat.getDrawable(this,R.drawable.icon_task_information));
                        break ;
                }

                // originalTime is built by TimeFormatter from the loaded seconds. updateTimeChip
                // compares against it, and clearTime restores it.
                originalTime = TimeFormatter.formatClock(originalDuration);
                timeChip.setText(originalTime);
            
                // The planning group shows only when the planning_text extra was present.
                if (planningText != null)
                {
                    planningChipGroup.setVisibility(View.VISIBLE) ;
                    planningDateChip.setText(planningText) ;
                }
                else planningChipGroup.setVisibility(View.GONE) ;

                categoryChip.setText(originalCategory);
                // A task without a category ("0") hides the category group, and updateCategoryChip
                // shows the placeholder label.
                if (originalCategory.equalsIgnoreCase("0"))
                {
                    solutionChipGroup.setVisibility(View.GONE);
                    updateCategoryChip();
                }
                
                // Suprimir el layout de solución
                solutionGroup.setVisibility (View.GONE);

                // Técnico asignado a la tarea
                if (tech.equalsIgnoreCase("0"))
                {
                    // Sin técnico asignado
                    techChip.setText("");
                    techChip.setChipIcon(ContextCompat.getDrawable(this,R.drawable.chip_task_nobody));
                    techChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.viewevent_chip_text_icon)));
                }
                else
                {
                    techChip.setText(tech);
                }

                statusChip.setVisibility(View.GONE);
                textBoxLayout.setVisibility(View.GONE);

                // Sólo el técnico o el creador pueden editar, y sólo si el ticket no está resuelto ni cerrado
                if (user.getTicket().getStatus() <= 4 && (tech.equalsIgnoreCase(user.getLoginName()) || creator.equalsIgnoreCase(user.getLoginName())))
                    editImage.setVisibility(View.VISIBLE);
                else editImage.setVisibility (View.GONE);
                
                break ;

            // Solutions are never edited here. The private chip is made invisible rather than
            // gone, so its space stays in the layout.
            case TYPE_SOLUTION:
                eventTypeView.setText(getString(R.string.solution) + " #" + eventId);
            
                // Agregar o quitar chips y chipgroups para la solución
                planningChipGroup.setVisibility(View.GONE) ;
                extraChipGroup.setVisibility(View.GONE) ;
                solutionChipGroup.setVisibility(View.VISIBLE) ;

                // Quitar propiedades del ticket
                statusChip.setVisibility (View.GONE);
                typeChip.setVisibility   (View.GONE);
                timeChip.setVisibility  (View.GONE);

                // Quitar cuadro de texto
                textBoxLayout.setVisibility (View.GONE) ;

                // Quitar chip de privado
                privateChipView.setVisibility(View.INVISIBLE);

                // Quitar botón de editar
                editImage.setVisibility(View.GONE);
                acceptChip.setVisibility(View.GONE);
                refuseChip.setVisibility(View.GONE);

                // Comprobar que el usuario pertenece al grupo
                boolean allowed = false;
                // The user may act on the solution if any group relation name equals the user's
                // getLoginName() value; the loop keeps going after a match.
                for (UserGroupRelation u: GLPIClass.Companion.getUserGroups())
                {
                    if (u.getName().equalsIgnoreCase(user.getLoginName()))
                    {
                        allowed = true;
                    }
                }

                // A waiting solution hides its details; for an allowed user on a ticket in status
                // 5, accept and refuse replace the text. An accepted or refused solution shows the
                // approver and the date in matching colors. Any other value leaves the panel as
                // laid out.
                switch (solutionStatus)
                {
                    case SOLUTION_WAITING:
                        solutionDetails.setVisibility(View.INVISIBLE);
                        solutionGroup.setBackgroundColor(getColor(R.color.viewevent_solution_pending_background));
                        if (allowed)
                        {
                            if (user.getTicket().getStatus() == 5)
                            {
                                acceptChip.setVisibility(View.VISIBLE);
                                refuseChip.setVisibility(View.VISIBLE);
                                solutionTextView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case SOLUTION_ACCEPTED:
                        solutionGroup.setBackgroundColor(getColor(R.color.viewevent_solution_approved_background));
                        approverChip.setChipBackgroundColorResource(R.color.viewevent_solution_approved_background);
                        approverChip.setText(solutionUser);

                        approvalDateChip.setText(approvalDate);
                        approvalDateChip.setChipBackgroundColorResource(R.color.viewevent_solution_approved_background);

                        solutionImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_solution_approved));
                        solutionImage.setImageTintList(getColorStateList(R.color.viewevent_solution_approved_logo));

                        solutionTextView.setVisibility(View.GONE);
                        // Satisfaction is fetched only for an accepted solution, an allowed user,
                        // and a config that passes isVersionSupported("9.4.0", config). The result
                        // fills the rating views through OP_SATISFACTION_LOAD.
                        if (VersionComparer.isVersionSupported("9.4.0", config) && allowed)
                            TaskLauncher.startFetchSatisfaction(ticketId, this, OP_SATISFACTION_LOAD, user, config);
                        break;
                    case SOLUTION_REFUSED:
                        solutionGroup.setBackgroundColor(getColor(R.color.viewevent_solution_refused_background));
                        approverChip.setChipBackgroundColorResource(R.color.viewevent_solution_refused_background);
                        approverChip.setText(solutionUser);

                        approvalDateChip.setText(approvalDate);
                        approvalDateChip.setChipBackgroundColorResource(R.color.viewevent_solution_refused_background);

                        solutionImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_solution_rejected));
                        solutionImage.setImageTintList(getColorStateList(R.color.viewevent_solution_refused_logo));

                        solutionTextView.setVisibility(View.GONE);
                        break;
                }

                categoryChip.setText(solutionType);
                // A solution type of "0" hides the chip group that shows the type.
                if (solutionType.equalsIgnoreCase("0"))
                    solutionChipGroup.setVisibility(View.GONE) ;

                break ;
        }
    }

    /**
     * Sets both the status chip and the header image; it is called once, from populateTicket, with
     * originalStatus. Values outside 1 to 6 leave both untouched.
     */
    private void updateStatusIcons (int status)
    {
        switch (status)
        {
            case 1:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_new) ;
                statusChip.setChipIconTintResource (R.color.green_assigned);

                statusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_status_new));
            }
            break ;

            case 2:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_assig) ;
                statusChip.setChipIconTintResource (R.color.green_assigned);

                statusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_status_assig));
            }
            break ;

            case 3:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_planned) ;
                statusChip.setChipIconTintResource (R.color.blue_planned);

                statusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_status_planned));
            }
            break ;

            case 4:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_pending) ;
                statusChip.setChipIconTintResource (R.color.orange_pending);

                statusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_status_pending));
            }
            break ;

            case 5:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_solved) ;
                statusChip.setChipIconTintResource (R.color.black);

                statusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_status_solved));
            }
            break ;

            case 6:
            {
                statusChip.setChipIconResource (R.drawable.icon_status_closed) ;
                statusChip.setChipIconTintResource (R.color.black);

                statusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_status_closed));
            }
            break ;
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    // Funciones de OnCreate
    //////////////////////////////////////////////////////////////////////
    
    //
    // Llamar a las funciones de la clase
    //
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_event_activity);

        loading = false ;
        
        // Initializes the ThreeTenABP time-zone data before any later step runs.
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);
        
        // Views come first, because readIntentExtras needs the stored Intent and hides
        // actualTimeFrame.
        findViews();
        
        readIntentExtras();
        
        populateTicket();
        
        setupListeners();
    
        // Establecer toolbar
        setSupportActionBar (toolbar);
        // Back button
        ActionBar actionBar = getSupportActionBar();
        // requireNonNull makes a missing action bar fail here, not at the up-arrow call.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled (true);
    }
    
    //
    // Leer los datos del evento recibidos en el Intent
    //
    private void readIntentExtras ()
    {
        // Tipo de evento
        eventType = intent.getIntExtra ("type", 9);
        
        // Creador del evento
        creator = intent.getStringExtra ("creator");
        
        // El usuario es necesario para las peticiones al servidor
        user = intent.getParcelableExtra("USER") ;

        // Obtener la configuración
        config = intent.getParcelableExtra("CONFIG");
        
        // Privado o no
        originalPrivate = intent.getBooleanExtra("private", false) ;
        // Both privacy values start equal, so the private chip starts unchanged.
        isPrivate = originalPrivate ;
        
        creationTime = intent.getStringExtra("creation_time");
        
        description = intent.getStringExtra("desc");
        
        // Defaults to 0. It labels the header and identifies the task in submitEdit.
        eventId = intent.getIntExtra("id", 0);
        
        
        // Only the task branch fills the done-state, duration and category pairs that edit
        // tracking uses.
        switch (eventType)
        {
            case TYPE_FOLLOWUP:
                actualTimeFrame.setVisibility(View.GONE);
                sourceId = intent.getStringExtra("source_id");
                break ;
            
            case TYPE_SOLUTION:
                actualTimeFrame.setVisibility(View.GONE);
                // The default 0 matches no SOLUTION_ constant.
                solutionStatus = intent.getIntExtra("solution_status", 0);
                solutionUser = intent.getStringExtra("solution_user");
                approvalDate = intent.getStringExtra("approval_date");
                solutionType = intent.getStringExtra("solutiontypes_id");
                break ;
            
            case TYPE_TASK:
                actualTimeFrame.setVisibility (View.GONE);
                
                originalTaskStatus    =  intent.getIntExtra ("status", 0);
                
                // Without the extra, planningText stays null, and populateTicket hides the
                // planning group.
                if (intent.hasExtra("planning_text"))
                    planningText    = intent.getStringExtra ("planning_text");
                
                taskStatus = originalTaskStatus;
    
                // -1 indica que la categoría no ha cambiado
                categoryId      = -1 ;

                // Seconds, defaulting to 0. Both pairs start equal, so the time chip starts
                // unchanged.
                duration        = intent.getIntExtra ("duration", 0);
                originalDuration = duration;
                
                tech            = intent.getStringExtra("tech");
                // Category name, where "0" means none; originalCategory keeps the loaded name for
                // clearCategory and the chip colors.
                category        = intent.getStringExtra("categories_id");
                originalCategory = category;
                break ;
        }
    }
    // END
    
    //
    // Pedir confirmación antes de salir si hay cambios sin guardar en una tarea
    //
    @Override
    public void onBackPressed()
    {
        // Unsaved task changes always prompt first, even while loading. Otherwise back is ignored
        // while a request runs. Followups and solutions skip the prompt.
        if (!hasNoChanges() && eventType == TYPE_TASK)
            showExitDialog();

        // Bloquear la acción de retorno hacia atrás si se está cargando algo
        else if (!loading)
            super.onBackPressed();
    }
    
    //////////////////////////////////////////////////////////////////////
    // Métodos UI
    //////////////////////////////////////////////////////////////////////
    
    private void setupTextSelection()
    {
        // The editor's text-selection menu is handled by a StyleActionModeCallback built on the
        // same editor.
        contentInput.setCustomSelectionActionModeCallback(new StyleActionModeCallback(contentInput));
    }
    
    //
    // Mostrar u ocultar el panel de carga con la barra de progreso
    //
    private void setLoading (boolean on)
    {
        // Raises the overlay, reusing the upload card: the file name is hidden and the count line
        // reads uploading. The loading flag makes onBackPressed ignore back.
        if (on)
        {
            loading = true ;
            progressBar.setIndeterminate (true);
            fileNameView.setVisibility(View.GONE);
            fileCountView.setText(getString(R.string.uploading));
            // Mostrar tarjeta de carga
            loadingCard.setVisibility(View.VISIBLE);
            fadedBackground.setVisibility(View.VISIBLE);
        }
        else
        {
            loading = false ;
            loadingCard.setVisibility(View.GONE);
            fadedBackground.setVisibility(View.GONE);
        }

    }

    //
    // Pulsar el botón del diálogo de error
    //
    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        // Hides the overlay however the dialog ends. The loading flag is not cleared here.
        loadingCard.setVisibility(View.GONE);
        fadedBackground.setVisibility(View.GONE);
        if (closeOnDismiss)
        {
            setResult (RESULT_CHANGED, new Intent());
            finish();
        }
        else
            dialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow toggles the keyboard, then takes the same path as system
            // back, including the exit prompt for unsaved task edits.
            case android.R.id.home:
                toggleKeyboard();
                onBackPressed();
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    private void bindApprovalClick()
    {
        acceptChip.setOnClickListener (this ::showApprovalDialog);
    }

    private void bindTimeCloseClick()
    {
        timeChip.setOnCloseIconClickListener (this ::clearTime);
    }

    //
    // OnClearAction-> Restaurar el tiempo original al pulsar el icono de cerrar del chip de tiempo
    //
    private void clearTime (View view)
    {
        // Asignar tiempo original
        duration = originalDuration ;
        // Restoring the text to originalTime makes updateTimeChip's text comparison match, so the
        // chip looks unchanged and the close icon hides.
        timeChip.setText(originalTime);
    
        // Cambiar el aspecto del chip de tiempo
        updateTimeChip();
    }

    private void bindCategoryClose()
    {
        categoryChip.setOnCloseIconClickListener (this ::clearCategory);
    }

    private void bindRejectClick()
    {
        // The refuse chip opens the dialog that requires a comment before submitting.
        refuseChip.setOnClickListener (this ::showRejectDialog) ;
    }
}
