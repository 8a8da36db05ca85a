/*
 * Shows one ticket in four tabs (ticket, items, processing, history) that a bottom navigation bar
 * switches between. Each tab's data is requested through TaskLauncher and GappTasks, and every
 * answer comes back through onResult, keyed by the REQ_ constants. onCreate reads the ticket, user
 * and config from the intent and starts the history load. onStart then launches the requests for
 * the chosen starting point, and their results fill tri-state flags until tryShowStartingScreen
 * either opens the first tab or closes the activity. Events added from the processing tab's
 * floating menu come back through onActivityResult, and onComplete starts a full resync whose
 * answers meet in onAllRequestsLoaded to refresh that tab.
 */
package gal.tic.gapp.vista;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.DialogTitle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import app.adapter.TicketStatusAdapter;
import app.callback.ApiCallback;
import app.callback.CompletionCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.gapp.CustomDialog;
import app.gapp.DataCache;
import app.gapp.GappTasks;
import app.gapp.TaskLauncher;
import app.ticket.detail.TicketFragment;
import app.ticket.detail.TicketHistoryFragment;
import app.ticket.detail.TicketItemsFragment;
import app.ticket.detail.TicketProcessingFragment;

import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.HistoryEntry;
import gal.tic.gapp.elementos.Index;
import gal.tic.gapp.elementos.TicketStatus;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.selfservice.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Serves both as the CompletionCallback that onAttachFragment hands to the processing fragment and
 * as the ApiCallback for every request it launches. Reload triggers and network answers therefore
 * both end up in this class.
 */
public class TicketActivity extends BaseActivity implements CompletionCallback, ApiCallback {
    // <editor-fold defaultstate="collapsed" desc="Elementos de la vista">
    public static final int REQ_TICKET = 1;
    public static final int REQ_DOCUMENT = 2;
    public TextView titleText, subtitleText, loadingText;
    /**
     * True only after a reload round has finished in onAllRequestsLoaded with the first screen
     * already open. onResume reloads only while it is set, and onComplete clears it while a resync
     * is in flight so a resume cannot start a second one.
     */
    public boolean screenUpdatable;
    public Toolbar toolbar;
    public static final int REQ_RELATED_TICKETS = 3;
    public static final int REQ_TICKET_USERS = 4;
    public static final int REQ_ITEMS_LOAD = 5;
    /**
     * REQ_FOLLOWUPS through REQ_DOCUMENTS (6 to 10) must stay consecutive. The range check at the
     * end of onResult uses that range, together with REQ_USERS, to decide when to call
     * onAllRequestsLoaded.
     */
    public static final int REQ_FOLLOWUPS = 6;
    public static final int REQ_SOLUTIONS = 7;
    public static final int REQ_TASKS = 8;
    public static final int REQ_DOCUMENT_LIST = 9;
    public static final int REQ_DOCUMENTS = 10;
    public static final int REQ_SOLUTION_EVENT = 11;
    public static final int REQ_TICKET_DETAIL = 12;
    public static final int REQ_USERS = 13;
    public static final int REQ_HISTORY_LOAD = 14;
    public static final int REQ_TASK_EVENT = 15;
    public static final int REQ_FOLLOWUP_EVENT = 16;
    public static final int REQ_STATUS_CHANGE = 17;
    private FrameLayout fragmentContainer;
    private FrameLayout backgroundFrame;
    private BottomNavigationView bottomNav;
    private View progressView;
    private ImageView statusIcon;
    private MaterialCardView documentLabel;
    private MaterialCardView followupLabel;
    private MaterialCardView solutionLabel;
    private MaterialCardView taskLabel;
    private FloatingActionButton processingFab;
    private FloatingActionButton documentsFab;
    private FloatingActionButton followupFab;
    private FloatingActionButton solutionFab;
    private FloatingActionButton taskFab;
    private Window window;
    private androidx.appcompat.app.AlertDialog updateDialog;
    /**
     * Status picked in the dialog; it is written into the local ticket only when REQ_STATUS_CHANGE
     * reports success.
     */
    private int selectedStatus = 0;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Variables y Objetos">
    private boolean pendingReload;
    /**
     * False until openStartingPoint runs. Before that, results feed tryShowStartingScreen; after
     * it, they refresh tabs and onComplete is allowed to reload.
     */
    private boolean initialLoadDone;
    /**
     * Captured in initViews before the FAB menu can change the navigation bar, and restored when
     * the menu closes.
     */
    private int originalNavBarColor;
    /**
     * Tab to open first, read from the intent with 3 as the default. Following openStartingPoint,
     * 1 is ticket, 2 items, 3 processing and 4 history.
     */
    private int startingPoint;
    /**
     * Kept by setLoadingState; while it is true, onBackPressed ignores back unless the FAB menu is
     * open.
     */
    private boolean isLoading = true;
    /**
     * Changed only by toggleFabMenu, which acts only while the processing tab is current.
     */
    private boolean fabMenuOpen;
    private int ticketId;
    private GlpiUser user;
    private ConfigGapp config;
    /**
     * One flag per tab records whether its fragment is already in the container. Each show method
     * therefore adds its fragment once and afterwards only hides and shows it.
     */
    private boolean ticketFragmentAdded = false;
    private boolean itemsFragmentAdded = false;
    /**
     * Latch set when the session token is rejected; after that, onResult drops every later answer
     * while the login screen opens.
     */
    private boolean tokenInvalid = false;
    private boolean processingFragmentAdded = false;
    private boolean historyFragmentAdded = false;
    /**
     * Starts empty and is replaced by the REQ_HISTORY_LOAD result. showHistoryFragment passes the
     * current list to the fragment on every visit.
     */
    private ArrayList<HistoryEntry> historyEntries = new ArrayList<>();
    // flags de red (null = pendiente, true = OK, false = error)
    private Boolean ticketLoaded = null;
    private Boolean followupsOk = null;
    private Boolean solutionsOk = null;
    private Boolean tasksOk = null;
    private Boolean docListOk = null;
    private Boolean documentsOk = null;
    private Boolean usersLoaded = null;
    private Boolean ticketDetailsOk = null;
    private Boolean relationsOk = null;
    private Boolean itemsOk = null;
    /**
     * Set only by onAllRequestsLoaded during the first round, and only starting point 3 waits on
     * it.
     */
    private Boolean startingPointDone = null;
    /**
     * Last failure text of each sync request, read only when the matching flag is false; a later
     * success leaves the old text in place. docListError also fills the documents line of the
     * summary toast.
     */
    private String docListError = "";
    private String solutionsError = "";
    private String followupsError = "";
    private String tasksError = "";
    // fragments
    private final Fragment ticketFragment = new TicketFragment();
    private final Fragment itemsFragment = new TicketItemsFragment();
    private final Fragment historyFragment = new TicketHistoryFragment();
    private final Fragment processingFragment = new TicketProcessingFragment();
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Fragment that the next tab switch hides. onStart sets it to the starting tab before any
     * fragment is added, and onComplete and toggleFabMenu check it so they act only on the
     * processing tab.
     */
    private Fragment currentFragment;
    // animaciones
    private Animation fabOpenAnim;
    private Animation fabCloseAnim;
    private Animation rotateForwardAnim;
    private Animation rotateBackwardAnim;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    // </editor-fold>
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ticket_ticket_menu_ticket:
                    TicketActivity.selectTicketTab(TicketActivity.this);
                    return true;
                case R.id.ticket_ticket_menu_items:
                    if (!TicketActivity.isItemsTabAdded(TicketActivity.this)) {
                        TaskLauncher.startFetchTicketItems(TicketActivity.getTicketId(TicketActivity.this), TicketActivity.this, REQ_ITEMS_LOAD, TicketActivity.getUser(TicketActivity.this), TicketActivity.getConfig(TicketActivity.this));
                        TicketActivity.setLoadingStateStatic(TicketActivity.this, true);
                    } else {
                        TicketActivity.showItemsTabStatic(TicketActivity.this);
                    }
                    return true;
                case R.id.ticket_ticket_menu_processing:
                    if (!TicketActivity.isProcessingTabAdded(TicketActivity.this)) {
                        TaskLauncher.startFullSync(TicketActivity.getTicketId(TicketActivity.this), TicketActivity.this, REQ_FOLLOWUPS, REQ_SOLUTIONS, REQ_TASKS, REQ_DOCUMENT_LIST, TicketActivity.getUser(TicketActivity.this), TicketActivity.getConfig(TicketActivity.this));
                        TicketActivity.setLoadingStateStatic(TicketActivity.this, true);
                    } else {
                        TicketActivity.showProcessingTabStatic(TicketActivity.this);
                    }
                    return true;
                case R.id.ticket_ticket_menu_historical:
                    // The history menu item is hidden in onCreate and made visible only by a
                    // successful REQ_HISTORY_LOAD, so a tap can reach this case only after that.
                    TicketActivity.showHistoryTabStatic(TicketActivity.this);
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Looks up the views that every other method uses, so it must run right after setContentView.
     * It also installs the toolbar as the action bar, which onCreate relies on when it enables the
     * up button.
     */
    private void initViews() {
        titleText = findViewById(R.id.tam_title);
        subtitleText = findViewById(R.id.tam_subtitle);
        fragmentContainer = findViewById(R.id.ticket_fragment_container);
        bottomNav = findViewById(R.id.ticket_navigation);
        progressView = findViewById(R.id.ticket_progress);
        loadingText = findViewById(R.id.ticket_texto_carga);
        backgroundFrame = findViewById(R.id.ticket_frame_background);
        window = getWindow();
        originalNavBarColor = window.getNavigationBarColor();
        toolbar = findViewById(R.id.ticket_toolbar);
        setSupportActionBar(toolbar);
        statusIcon = toolbar.findViewById(R.id.statusicon);
        processingFab = findViewById(R.id.processing_fab);
        documentsFab = findViewById(R.id.fab_documents);
        documentLabel = findViewById(R.id.fab_document_label);
        followupFab = findViewById(R.id.fab_followup);
        followupLabel = findViewById(R.id.fab_followup_label);
        solutionFab = findViewById(R.id.fab_solution);
        solutionLabel = findViewById(R.id.fab_solution_label);
        taskFab = findViewById(R.id.fab_task);
        taskLabel = findViewById(R.id.fab_task_label);
    }

    /**
     * The answer arrives as REQ_TICKET_DETAIL, which onResult uses only to redraw the status icon.
     */
    private void refreshTicket() {
        TaskLauncher.startFetchTicket(ticketId, this, REQ_TICKET_DETAIL, user, config);
    }

    /**
     * menuPosition is an index into the bottom menu (this class uses 0 and 3). The badge is
     * created on first use, and later calls overwrite its number.
     */
    private void setBadgeCount(int menuPosition, int count) {
        final com.google.android.material.badge.BadgeDrawable badge = bottomNav.getOrCreateBadge(bottomNav.getMenu().getItem(menuPosition).getItemId());
        badge.setNumber(count);
        badge.setBackgroundColor(getColor(R.color.ticket_bottomnav_badge_color));
        badge.setVisible(true);
    }

    /**
     * A missing id reads as 0 and a missing starting point as 3. USER must carry a ticket, since
     * onCreate reads its name right after this call.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();
        ticketId = intent.getIntExtra("id", 0);
        startingPoint = intent.getIntExtra("starting_point", 3);
        user = intent.getParcelableExtra("USER");
        config = intent.getParcelableExtra("CONFIG");
    }

    /**
     * Sets the entries on each visit so the tab reflects the latest loaded list. On first use the
     * fragment is added hidden, and the shared hide/show transaction then swaps it in.
     */
    private void showHistoryFragment() {
        processingFab.hide();
        ((TicketHistoryFragment) historyFragment).setEntries(historyEntries);
        if (!historyFragmentAdded) {
            // Fragment tags 1 to 4 match the starting point numbers that openStartingPoint uses
            // for the same fragments.
            fragmentManager.beginTransaction().add(R.id.ticket_fragment_container, historyFragment, "4").hide(historyFragment).commit();
            historyFragmentAdded = true;
        }
        fragmentManager.beginTransaction().hide(currentFragment).show(historyFragment).commit();
        currentFragment = historyFragment;
        setLoadingState(false);
    }

    /**
     * Reached from the items result handler and from later tab visits; it also ends the loading
     * state that the first visit turned on.
     */
    private void showItemsFragment() {
        processingFab.hide();
        if (!itemsFragmentAdded) {
            fragmentManager.beginTransaction().add(R.id.ticket_fragment_container, itemsFragment, "2").hide(itemsFragment).commit();
            itemsFragmentAdded = true;
        }
        fragmentManager.beginTransaction().hide(currentFragment).show(itemsFragment).commit();
        currentFragment = itemsFragment;
        setLoadingState(false);
    }

    /**
     * Unlike the other show methods, it does not hide the floating button first. Instead it shows
     * the button only while the ticket status is below 5; statuses 5 and 6 are built as solved and
     * closed in the status dialog.
     */
    private void showProcessingFragment() {
        if (!processingFragmentAdded) {
            fragmentManager.beginTransaction().add(R.id.ticket_fragment_container, processingFragment, "3").hide(processingFragment).commit();
            processingFragmentAdded = true;
        }
        fragmentManager.beginTransaction().hide(currentFragment).show(processingFragment).commit();
        if (user.getTicket().getStatus() >= 5) {
            processingFab.hide();
        } else {
            processingFab.show();
        }
        currentFragment = processingFragment;
        setLoadingState(false);
    }

    /**
     * Redraws the status icon before showing the tab, so returning here reflects the current
     * ticket status.
     */
    private void showTicketFragment() {
        processingFab.hide();
        if (!ticketFragmentAdded) {
            fragmentManager.beginTransaction().add(R.id.ticket_fragment_container, ticketFragment, "1").hide(ticketFragment).commit();
            ticketFragmentAdded = true;
        }
        refreshStatusIcon();
        fragmentManager.beginTransaction().hide(currentFragment).show(ticketFragment).commit();
        currentFragment = ticketFragment;
        setLoadingState(false);
    }

    /**
     * Meeting point of one full sync round. It returns until the five sync flags and ticketLoaded
     * are all set, then reports failures, updates the shared event list, and either refreshes the
     * processing tab or, before the first screen, releases the starting gate.
     */
    private void onAllRequestsLoaded() {
        if (followupsOk == null || solutionsOk == null
                || tasksOk == null || docListOk == null
                || documentsOk == null || ticketLoaded == null) return;

        // usersLoaded is never reset, so the user lookup runs once, on the first complete round.
        // Its REQ_USERS result re-enters this method through the check at the end of onResult.
        if (usersLoaded == null) {
            GappTasks.UserResolver.loadUsers(this, REQ_USERS, user, config);
            return;
        }

        // Adds a header line and the stored error text for each failed request. Example: if only
        // tasks fail with error text E, the toast reads "    TASKS: FAIL\nE\n"; when everything
        // succeeds the string stays empty and no toast appears.
        final StringBuilder result = new StringBuilder();
        result.append(followupsOk ? "" : "FOLLOWUPS: FAIL\n");
        if (!followupsOk) {
            result.append(followupsError).append("\n");
        }
        result.append(solutionsOk ? "" : "SOLUTIONS: FAIL\n");
        if (!solutionsOk) {
            result.append(solutionsError).append("\n");
        }
        result.append(tasksOk ? "" : "    TASKS: FAIL\n");
        if (!tasksOk) {
            result.append(tasksError).append("\n");
        }
        result.append(docListOk ? "" : "DOCS LIST: FAIL\n");
        if (!docListOk) {
            result.append(docListError).append("\n");
        }
        // The documents line appends docListError, since no error text is kept for REQ_DOCUMENTS.
        result.append(documentsOk ? "" : "DOCUMENTS: FAIL");
        if (!documentsOk) {
            result.append(docListError).append("\n");
        }

        if (!result.toString().equalsIgnoreCase("")) {
            AppUtils.showToast(this, result.toString());
        }
        // The badge takes the event count before the ticket's own entry is inserted below: with 3
        // cached events it shows 3, and the list then holds 4.
        setBadgeCount(0, DataCache.getEvents().size());

        String assignedUserName = user.getTicket().getOwnerDisplayName();
        // Every completed round inserts, at position 0 of the shared event list, a new Index built
        // from the ticket's creation date, owner name, content, owner id and name.
        DataCache.getEvents().add(0, new Index(user.getTicket().getCreationDate(), assignedUserName, user.getTicket().getTicketContent(), user.getTicket().getOwnerId(), user.getTicket().getTicketName()));

        // Only the five sync flags return to null, so the next round waits again for all five
        // answers. ticketLoaded and usersLoaded keep their values, so the user lookup is not
        // repeated.
        resetRelationStates();

        // Before the first screen, only onStart's starting point 3 launches the full sync, so the
        // else branch is how that point's gate receives startingPointDone.
        if (initialLoadDone) {
            showProcessingFragment();
            // When onComplete left a reload pending, the processing fragment is also told to
            // refresh; otherwise the tab is only shown again.
            if (!pendingReload) {
                showProcessingFragment();
            } else {
                refreshProcessingFragment();
            }
            refreshStatusIcon();
            if (user.getTicket().getStatus() >= 5) {
                processingFab.hide();
            } else {
                processingFab.show();
            }
            setLoadingState(false);
            pendingReload = false;
            // From here on, onResume may reload again, since this round has finished.
            screenUpdatable = true;
        } else {
            startingPointDone = Boolean.TRUE;
            tryShowStartingScreen();
        }
    }

    /**
     * Gate for the first screen. Each starting point waits for its own set of flags to leave null.
     * Point 2 needs the attachment result (itemsOk). Point 3 also needs startingPointDone, which
     * only the relations summary sets. Every other point needs the ticket details and relations
     * results.
     */
    private void tryShowStartingScreen() {
        // ticketLoaded is already TRUE from onCreate, so point 2 effectively waits for the
        // REQ_ITEMS_LOAD answer alone.
        if (startingPoint == 2) {
            if (ticketLoaded != null && itemsOk != null) {
                if (ticketLoaded && itemsOk) {
                    openStartingPoint(startingPoint);
                } else {
                    // si falla la carga, cerrar la activity
                    finish();
                }
            }
        } else if (startingPoint == 3) {
            // relationsOk only has to be non-null here, so a failed relations request does not
            // block the screen; a failed ticket detail request closes the activity.
            if (ticketLoaded != null && startingPointDone != null && ticketDetailsOk != null && relationsOk != null) {
                if (ticketLoaded && ticketDetailsOk) {
                    openStartingPoint(startingPoint);
                } else {
                    // si falla la carga, cerrar la activity
                    finish();
                }
            }
        } else {
            // Points 1 and 4, and any other value, wait on REQ_TICKET_USERS and
            // REQ_RELATED_TICKETS, which onStart's default branch launches.
            if (ticketLoaded != null && ticketDetailsOk != null && relationsOk != null) {
                if (ticketLoaded && ticketDetailsOk) {
                    openStartingPoint(startingPoint);
                } else {
                    // si falla la carga, cerrar la activity
                    finish();
                }
            }
        }
    }



    /**
     * The argument is inverted: true disables all four menu items and false enables them. This
     * lets setLoadingState pass its own flag to lock navigation while loading.
     */
    private void setBottomNavEnabled(boolean enabled) {
        bottomNav.getMenu().getItem(0).setEnabled(!enabled);
        bottomNav.getMenu().getItem(1).setEnabled(!enabled);
        bottomNav.getMenu().getItem(2).setEnabled(!enabled);
        bottomNav.getMenu().getItem(3).setEnabled(!enabled);
    }

    /**
     * Swaps the fragment container with the progress views, so a tab only appears once loading is
     * switched off.
     */
    private void setLoadingState(boolean show) {
        if (!show) {
            isLoading = false;
            setBottomNavEnabled(false);
            fragmentContainer.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        } else {
            isLoading = true;
            setBottomNavEnabled(true);
            fragmentContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the starting fragment visible and sets its added flag so the show method that follows
     * does not add it again, then marks the first screen as done. Values outside 1 to 4 add
     * nothing but still set initialLoadDone.
     */
    private void openStartingPoint(int point) {
        switch (point) {
            case 4:
                fragmentManager.beginTransaction()
                        .add(R.id.ticket_fragment_container, historyFragment, "4")
                        .commit();
                historyFragmentAdded = true;
                showHistoryFragment();
                break;
            case 3:
                Log.d("Pruebesita", "Transacci\u00f3n Fragmento 3");
                fragmentManager.beginTransaction()
                        .add(R.id.ticket_fragment_container, processingFragment, "3")
                        .commit();
                processingFragmentAdded = true;
                showProcessingFragment();
                break;
            case 2:

                fragmentManager.beginTransaction()
                        .add(R.id.ticket_fragment_container, itemsFragment, "2")
                        .commit();
                itemsFragmentAdded = true;
                showItemsFragment();
                break;
            case 1: {
                Log.d("Pruebesita", "Transacci\u00f3n Fragmento 1");
                fragmentManager.beginTransaction()
                        .add(R.id.ticket_fragment_container, ticketFragment, "1")
                        .commit();
                ticketFragmentAdded = true;
                showTicketFragment();
                break;
            }
        }
        initialLoadDone = true;
    }

    /**
     * Lists statuses 1 to 6 that canChangeStatus allows from the current one, with the current status
     * marked. Returning true consumes the long click.
     */
    private boolean showStatusDialog(View v) {
        // Reuses the language picker layout: its advert text is hidden, and its list shows the
        // statuses instead.
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this).setView(R.layout.language_window).setTitle(R.string.change_status);
        final ArrayList<TicketStatus> statuses = new ArrayList<>();
        final int currentStatus = user.getTicket().getStatus();
        // Each target status from 1 to 6 is listed only if canChangeStatus allows it from the
        // current status, and the current one is flagged as selected.
        if (user.canChangeStatus(currentStatus, 1)) {
            statuses.add(TicketStatus.createNew(getString(R.string.ticket_status_no1), currentStatus == 1));
        }
        if (user.canChangeStatus(currentStatus, 2)) {
            statuses.add(TicketStatus.createAssigned(getString(R.string.ticket_status_no2), currentStatus == 2));
        }
        if (user.canChangeStatus(currentStatus, 3)) {
            statuses.add(TicketStatus.createPlanned(getString(R.string.ticket_status_no3), currentStatus == 3));
        }
        if (user.canChangeStatus(currentStatus, 4)) {
            statuses.add(TicketStatus.createPending(getString(R.string.ticket_status_no4), currentStatus == 4));
        }
        if (user.canChangeStatus(currentStatus, 5)) {
            statuses.add(TicketStatus.createSolved(getString(R.string.ticket_status_no5), currentStatus == 5));
        }
        if (user.canChangeStatus(currentStatus, 6)) {
            statuses.add(TicketStatus.createClosed(getString(R.string.ticket_status_no6), currentStatus == 6));
        }
        final TicketStatusAdapter adapter = new TicketStatusAdapter(this, statuses);
        // The title and list are looked up after show, once the dialog's content views exist.
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        final DialogTitle title = dialog.findViewById(R.id.alertTitle);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, 30);
        title.setTextSize(24);
        title.setTextColor(getColor(R.color.settings_language_header_text));
        TextView advert = dialog.findViewById(R.id.language_advertising);
        advert.setVisibility(View.GONE);
        ListView listView = dialog.findViewById(R.id.language_listview);
        listView.setAdapter(adapter);
        // A click runs onStatusSelected, which closes the dialog and sends the change only for a
        // status other than the current one.
        listView.setOnItemClickListener((viewinf, view, position, id) -> onStatusSelected(adapter, dialog, viewinf, view, position, id));
        return true;
    }

    /**
     * Opens AddEventActivity for a followup, passing the ticket id, its current status, the user
     * and the config. A result code of 1 from that screen triggers the reload in onActivityResult,
     * and toggleFabMenu then closes the menu.
     */
    private void openFollowupEvent(View v) {
        Intent intent = new Intent(v.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", AddEventActivity.FOLLOWUP_EVENT_TYPE);
        intent.putExtra("status_ticket", user.getTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, REQ_FOLLOWUP_EVENT);
        toggleFabMenu();
    }

    /**
     * Builds the same intent as openFollowupEvent; the button and its label each use one method of
     * the pair.
     */
    private void openFollowupEventFromLabel(View v) {
        Intent intent = new Intent(v.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", AddEventActivity.FOLLOWUP_EVENT_TYPE);
        intent.putExtra("status_ticket", user.getTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, REQ_FOLLOWUP_EVENT);
        toggleFabMenu();
    }

    private void onMainFabClick(View v) {
        toggleFabMenu();
    }

    /**
     * Same pattern as the followup pair, using the document event type and REQ_DOCUMENT.
     */
    private void openDocumentEvent(View v) {
        Intent intent = new Intent(v.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", AddEventActivity.DOCUMENT_EVENT_TYPE);
        intent.putExtra("status_ticket", user.getTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, REQ_DOCUMENT);
        toggleFabMenu();
    }

    private void openDocumentEventFromLabel(View v) {
        Intent intent = new Intent(v.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", AddEventActivity.DOCUMENT_EVENT_TYPE);
        intent.putExtra("status_ticket", user.getTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, REQ_DOCUMENT);
        toggleFabMenu();
    }

    /**
     * Solution events come back under REQ_SOLUTION_EVENT. Their button and label become clickable
     * only for non-helpdesk users, in toggleFabMenu.
     */
    private void openSolutionEvent(View v) {
        Intent intent = new Intent(v.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", AddEventActivity.SOLUTION_EVENT_TYPE);
        intent.putExtra("status_ticket", user.getTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, REQ_SOLUTION_EVENT);
        toggleFabMenu();
    }

    private void openSolutionEventFromLabel(View v) {
        Intent intent = new Intent(v.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", AddEventActivity.SOLUTION_EVENT_TYPE);
        intent.putExtra("status_ticket", user.getTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, REQ_SOLUTION_EVENT);
        toggleFabMenu();
    }

    /**
     * Task events come back under REQ_TASK_EVENT and, like solutions, are offered only to
     * non-helpdesk users.
     */
    private void openTaskEvent(View v) {
        Intent intent = new Intent(v.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", AddEventActivity.TASK_EVENT_TYPE);
        intent.putExtra("status_ticket", user.getTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, REQ_TASK_EVENT);
        toggleFabMenu();
    }

    private void openTaskEventFromLabel(View v) {
        Intent intent = new Intent(v.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", AddEventActivity.TASK_EVENT_TYPE);
        intent.putExtra("status_ticket", user.getTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, REQ_TASK_EVENT);
        toggleFabMenu();
    }

    /**
     * Tapping the dimmed backdrop closes the open menu.
     */
    private void onBackdropClick(View v) {
        toggleFabMenu();
    }

    private void onStatusSelected(TicketStatusAdapter adapter, androidx.appcompat.app.AlertDialog dialog, AdapterView viewinf, View view, int position, long id) {
        // The position indexes the filtered list given to the adapter, so the status value is read
        // from the item, not taken from the position.
        selectedStatus = adapter.getItem(position).getValue();
        // Picking the current status does nothing and leaves the dialog open. Otherwise a loading
        // dialog stays up until REQ_STATUS_CHANGE dismisses it in onResult.
        if (selectedStatus != user.getTicket().getStatus()) {
            dialog.cancel();
            updateDialog = CustomDialog.FACTORY.createLoadingDialog(this);
            updateDialog.show();
            TaskLauncher.startChangeTicketStatus(ticketId, selectedStatus, this, REQ_STATUS_CHANGE, user, config);
        }
    }

    /**
     * Each floating button and its label card open the same event screen; the main button only
     * toggles the menu.
     */
    private void bindFabListeners() {
        processingFab.setOnClickListener(this::onMainFabClick);
        documentLabel.setOnClickListener(this::openDocumentEvent);
        documentsFab.setOnClickListener(this::openDocumentEventFromLabel);
        solutionFab.setOnClickListener(this::openSolutionEvent);
        solutionLabel.setOnClickListener(this::openSolutionEventFromLabel);
        taskFab.setOnClickListener(this::openTaskEvent);
        taskLabel.setOnClickListener(this::openTaskEventFromLabel);
        followupLabel.setOnClickListener(this::openFollowupEvent);
        followupFab.setOnClickListener(this::openFollowupEventFromLabel);
    }

    private void bindBackdropListener() {
        backgroundFrame.setOnClickListener(this::onBackdropClick);
    }

    /**
     * Static entry points like this one let the anonymous navListener reach private tab methods
     * and fields through the activity instance.
     */
    public static void selectTicketTab(TicketActivity activity) {
        activity.showTicketFragment();
    }

    private void loadFabAnimations() {
        fabOpenAnim = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        fabCloseAnim = AnimationUtils.loadAnimation(this, R.anim.fab_close);
        rotateForwardAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward);
        rotateBackwardAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.faded_in_background);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.faded_out_background);
    }

    public static boolean isItemsTabAdded(TicketActivity activity) {
        return activity.itemsFragmentAdded;
    }

    /**
     * Tells the first TicketProcessingFragment that the manager holds to refresh through its
     * onComplete. The floating button is hidden meanwhile and shown again only for a status below
     * 5.
     */
    private void refreshProcessingFragment() {
        processingFab.hide();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TicketProcessingFragment f) {
                f.onComplete();
                break;
            }
        }
        if (user.getTicket().getStatus() < 5) {
            processingFab.show();
        }
    }

    public static int getTicketId(TicketActivity activity) {
        return activity.ticketId;
    }

    private void resetRelationStates() {
        followupsOk = null;
        solutionsOk = null;
        tasksOk = null;
        docListOk = null;
        documentsOk = null;
    }

    public static GlpiUser getUser(TicketActivity activity) {
        return activity.user;
    }

    public static ConfigGapp getConfig(TicketActivity activity) {
        return activity.config;
    }

    public static void setLoadingStateStatic(TicketActivity activity, boolean show) {
        activity.setLoadingState(show);
    }

    public static void showItemsTabStatic(TicketActivity activity) {
        activity.showItemsFragment();
    }

    public static boolean isProcessingTabAdded(TicketActivity activity) {
        return activity.processingFragmentAdded;
    }

    public static void showProcessingTabStatic(TicketActivity activity) {
        activity.showProcessingFragment();
    }

    public static void showHistoryTabStatic(TicketActivity activity) {
        activity.showHistoryFragment();
    }

    /**
     * Redraws the icon from the ticket status and attaches the long-click status dialog. If this
     * throws, the exception is sent to Crashlytics only when AppState has notifications enabled;
     * the fallback icon is then shown, and this call does not attach the listener.
     */
    private void refreshStatusIcon() {
        try {
            setStatusIcon(user.getTicket().getStatus());
            statusIcon.setOnLongClickListener(this::showStatusDialog);
        } catch (Exception ex) {
            if (AppState.getNotificationsEnabled()) {
                if (user.getTicket() != null) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(user.getTicket().toString());
                }
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            }
            setStatusIcon(0);
        }
    }

    /**
     * Statuses 1 to 6 each have their own drawable. The 0 passed by the error path, and any other
     * value, fall to the default icon.
     */
    private void setStatusIcon(int statusId) {
        switch (statusId) {
            case 1 ->
                    statusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_new));
            case 2 ->
                    statusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_assig));
            case 3 ->
                    statusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_planned));
            case 4 ->
                    statusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_pending));
            case 5 ->
                    statusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_solved));
            case 6 ->
                    statusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_status_closed));
            default ->
                    statusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_solution_type));
        }
    }

    /**
     * Acts only while the processing tab is current; elsewhere both branches are skipped and
     * fabMenuOpen keeps its value. Opening shows the backdrop, tints the navigation bar and the
     * main button, and animates the secondary buttons in and makes them clickable; closing
     * reverses each of these steps.
     */
    private void toggleFabMenu() {
        if (fabMenuOpen && currentFragment instanceof TicketProcessingFragment) {
            // Cerrar menú
            window.setNavigationBarColor(originalNavBarColor);
            backgroundFrame.startAnimation(fadeOutAnim);
            backgroundFrame.setVisibility(View.INVISIBLE);
            processingFab.startAnimation(rotateBackwardAnim);
            processingFab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.ticket_fab_background_unselected)));
            processingFab.setImageTintList(ColorStateList.valueOf(getColor(R.color.main_fab_tint)));
            documentLabel.startAnimation(fabCloseAnim);
            documentLabel.setClickable(false);
            documentsFab.startAnimation(fabCloseAnim);
            documentsFab.setClickable(false);
            // Helpdesk users never get the solution and task buttons animated or made clickable,
            // when opening or when closing.
            if (!AppUtils.isHelpdesk(user)){
                solutionFab.startAnimation(fabCloseAnim);
                solutionFab.setClickable(false);
                solutionLabel.startAnimation(fabCloseAnim);
                solutionLabel.setClickable(false);
                taskFab.startAnimation(fabCloseAnim);
                taskFab.setClickable(false);
                taskLabel.startAnimation(fabCloseAnim);
                taskLabel.setClickable(false);
            }
            followupLabel.startAnimation(fabCloseAnim);
            followupLabel.setClickable(false);
            followupFab.startAnimation(fabCloseAnim);
            followupFab.setClickable(false);
            fabMenuOpen = false;
        } else if (!fabMenuOpen && currentFragment instanceof TicketProcessingFragment) {
            // Abrir menú
            window.setNavigationBarColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.grey_background_T));
            backgroundFrame.startAnimation(fadeInAnim);
            backgroundFrame.setVisibility(View.VISIBLE);
            processingFab.startAnimation(rotateForwardAnim);
            processingFab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.ticket_fab_background_selected)));
            processingFab.setImageTintList(ColorStateList.valueOf(getColor(R.color.fab_tint)));
            followupLabel.startAnimation(fabOpenAnim);
            followupLabel.setClickable(true);
            followupFab.startAnimation(fabOpenAnim);
            followupFab.setClickable(true);
            if (!AppUtils.isHelpdesk(user)){
                solutionFab.startAnimation(fabOpenAnim);
                solutionFab.setClickable(true);
                solutionLabel.startAnimation(fabOpenAnim);
                solutionLabel.setClickable(true);
                taskFab.startAnimation(fabOpenAnim);
                taskFab.setClickable(true);
                taskLabel.startAnimation(fabOpenAnim);
                taskLabel.setClickable(true);
            }
            documentLabel.startAnimation(fabOpenAnim);
            documentLabel.setClickable(true);
            documentsFab.startAnimation(fabOpenAnim);
            documentsFab.setClickable(true);
            fabMenuOpen = true;
        }
    }

    /**
     * Wires fragments up as the manager attaches them. The processing fragment reports back
     * through this activity's onComplete, and user and config are set on the itemsFragment field.
     */
    @Override
    public void onAttachFragment(@org.jetbrains.annotations.NotNull Fragment frg) {
        if (frg instanceof TicketProcessingFragment f) {
            f.setListener(this);
        } else if (frg instanceof TicketItemsFragment) {
            ((TicketItemsFragment) itemsFragment).setUserAndConfig(user, config);
        }
    }

    /**
     * Starts a resync only after the first screen and only on the processing tab: it fetches the
     * ticket and runs the full sync with the spinner on, and onAllRequestsLoaded ends the round.
     * Calls at any other time are ignored.
     */
    @Override
    public void onComplete() {
        Log.d("GAPP", "screenIsUpdatable -> " + screenUpdatable);
        if (!initialLoadDone) return;
        if(currentFragment == processingFragment){
            // Cleared so onResume cannot start a second resync while this one runs;
            // onAllRequestsLoaded sets it again.
            screenUpdatable = false;
            processingFab.hide();
            pendingReload = true;
            refreshTicket();
            TaskLauncher.startFullSync(ticketId, this, REQ_FOLLOWUPS, REQ_SOLUTIONS, REQ_TASKS, REQ_DOCUMENT_LIST, user, config);
            setLoadingState(true);
        }
    }

    // ==================== LIFECYCLE ====================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 from the event screens counts; the ticket and icon then refresh, and
        // onComplete reloads the processing tab if it is showing. Android delivers this before
        // onResume, so in that case onComplete has already cleared screenUpdatable and the
        // following resume does not start a second resync.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            if (requestCode == REQ_TICKET || requestCode == REQ_DOCUMENT
                    || requestCode == REQ_SOLUTION_EVENT || requestCode == REQ_TASK_EVENT || requestCode == REQ_FOLLOWUP_EVENT) {
                refreshTicket();
                refreshStatusIcon();
                onComplete();
            }
        }
    }

    /**
     * Back first closes an open FAB menu. While loading, back is ignored, so it does not leave the
     * activity mid-load.
     */
    @Override
    public void onBackPressed() {
        if (fabMenuOpen) {
            toggleFabMenu();
        } else if (!isLoading) {
            super.onBackPressed();
        }
    }

    /**
     * Setup before any request: the tabs start hidden behind the spinner, the history menu item is
     * hidden, and processingFab stays hidden until the processing tab shows it.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_activity);
        initialLoadDone = false;
        pendingReload = false;
        screenUpdatable = false;
        fabMenuOpen = false;

        initViews();
        // The history tab stays hidden until REQ_HISTORY_LOAD succeeds. Starting point 4 shows
        // the history before that, with an empty list that a later result replaces.
        bottomNav.getMenu().getItem(3).setVisible(false);
        setLoadingState(true);

        readIntentExtras();
        // The ticket already arrives inside the USER extra, so ticketLoaded is TRUE from the start
        // and every gate condition on it is met.
        ticketLoaded = Boolean.TRUE;
        subtitleText.setText(user.getTicket().getTicketName());
        titleText.setText(getString(R.string.ticket) + " #" + ticketId);

        // Runs for every starting point. Its answer only fills the history tab and reveals its
        // menu item; it never holds back the first screen.
        GappTasks.UserResolver.fetchHistory(ticketId, this, REQ_HISTORY_LOAD, user, config);

        statusIcon.setBackgroundColor(Color.parseColor("#90FFFFFF"));
        loadFabAnimations();
        bindBackdropListener();

        processingFab.hide();
        documentsFab.hide();
        followupFab.hide();
        solutionFab.hide();
        taskFab.hide();
        bindFabListeners();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Fails here if initViews did not install the toolbar as the action bar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Any recreation from saved state closes the activity instead of rebuilding it, since the tab
     * flags and request flags exist only in memory.
     */
    @Override
    public void onRestoreInstanceState(@org.jetbrains.annotations.NotNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finish();
    }

    /**
     * Returning to the activity reloads only after a completed resync has set screenUpdatable, and
     * a menu left open is closed as well.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (screenUpdatable) {
            refreshTicket();
            onComplete();
            refreshStatusIcon();
            if (fabMenuOpen) {
                toggleFabMenu();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start, each nav item is selected before the listener is attached, so that
        // selection does not fire navListener and start a second fetch.
        if (!initialLoadDone) {
            switch (startingPoint) {
                // Point 2 waits only on the items fetch. Point 3 also runs the full sync, whose
                // round supplies startingPointDone. Every other point fetches only the users and
                // linked tickets.
                case 2 -> {
                    currentFragment = itemsFragment;
                    TaskLauncher.startFetchTicketItems(ticketId, this, REQ_ITEMS_LOAD, user, config);
                    bottomNav.setSelectedItemId(R.id.ticket_ticket_menu_items);
                }
                case 3 -> {
                    currentFragment = processingFragment;
                    TaskLauncher.startFetchTicketUsers(ticketId, this, REQ_TICKET_USERS, user, config);
                    TaskLauncher.startFetchLinkedTickets(ticketId, this, REQ_RELATED_TICKETS, user, config);
                    TaskLauncher.startFullSync(ticketId, this, REQ_FOLLOWUPS, REQ_SOLUTIONS, REQ_TASKS, REQ_DOCUMENT_LIST, user, config);
                    bottomNav.setSelectedItemId(R.id.ticket_ticket_menu_processing);
                }
                default -> {
                    currentFragment = ticketFragment;
                    TaskLauncher.startFetchTicketUsers(ticketId, this, REQ_TICKET_USERS, user, config);
                    TaskLauncher.startFetchLinkedTickets(ticketId, this, REQ_RELATED_TICKETS, user, config);
                    bottomNav.setSelectedItemId(R.id.ticket_ticket_menu_ticket);
                }
            }
            bottomNav.setOnNavigationItemSelectedListener(navListener);
        }
    }


    /**
     * Every request answer lands here. Ticket, items and relations answers fill the starting gate
     * flags; sync answers fill their own flags and, through the range check at the end, drive
     * onAllRequestsLoaded.
     */
    @Override
    public void onResult(int requestCode, boolean success, @org.jetbrains.annotations.NotNull GlpiApiError error, Object result) {
        if (tokenInvalid) return;
        // Verificar token inválido
        if (TextUtils.equals("ERROR_SESSION_TOKEN_INVALID", error.getErrorCode(""))) {
            // A rejected session token opens the login screen with the user and ticket id, then
            // closes this activity. The latch keeps any answer still in flight from touching the
            // closed screen.
            AppUtils.showToast(this, error.getErrorMessage());
            tokenInvalid = true;
            GappTasks.UserResolver.openLogin(this, new TokenState(user, ticketId, 1));
            finish();
            return;
        }
        switch (requestCode) {
            // REQ_RELATED_TICKETS fills relationsOk and REQ_TICKET_USERS fills ticketDetailsOk.
            // Keep the senders in TaskLauncher and this switch in step.
            case REQ_RELATED_TICKETS -> {
                if (success) {
                    relationsOk = Boolean.TRUE;
                    ((TicketFragment) ticketFragment).setRelatedTickets((ArrayList) result);
                } else {
                    relationsOk = Boolean.FALSE;
                    AppUtils.showToast(this, error.toString());
                }
                Log.d("Pruebesita", "Petici\u00f3n relaciones");
                if (!initialLoadDone) {
                    tryShowStartingScreen();
                }
            }
            case REQ_TICKET_USERS -> {
                if (success) {
                    ticketDetailsOk = Boolean.TRUE;
                } else {
                    ticketDetailsOk = Boolean.FALSE;
                    AppUtils.showToast(this, error.toString());
                }
                if (!initialLoadDone) {
                    tryShowStartingScreen();
                }
            }
            case REQ_ITEMS_LOAD -> {
                if (success) {
                    itemsOk = Boolean.TRUE;
                } else {
                    itemsOk = Boolean.FALSE;
                    AppUtils.showToast(this, error.toString());
                }
                if (!initialLoadDone) {
                    tryShowStartingScreen();
                } else {
                    // After the first screen, the items tab is shown even when the fetch failed,
                    // following the toast.
                    showItemsFragment();
                }
            }
            case REQ_FOLLOWUPS -> {
                followupsOk = success;
                if (!success) followupsError = error.toString();
                if (!initialLoadDone) tryShowStartingScreen();
            }
            case REQ_SOLUTIONS -> {
                solutionsOk = success;
                if (!success) solutionsError = error.toString();
                if (!initialLoadDone) tryShowStartingScreen();
            }
            case REQ_TASKS -> {
                tasksOk = success;
                if (!success) tasksError = error.toString();
                if (!initialLoadDone) tryShowStartingScreen();
            }
            case REQ_DOCUMENT_LIST -> {
                docListOk = success;
                if (!success) docListError = error.toString();
                // On success the error object carries a code rather than a failure. Any other
                // value starts the document sync, whose REQ_DOCUMENTS answer sets documentsOk
                // later.
                if (docListOk) {
                    // "0" y "2" indican que no hay documentos que descargar
                    if (error.toString().equalsIgnoreCase("0")) {
                        documentsOk = Boolean.TRUE;
                    } else if (error.toString().equalsIgnoreCase("2")) {
                        documentsOk = Boolean.TRUE;
                    } else {
                        TaskLauncher.startSyncDocuments(this, REQ_DOCUMENTS, user, config);
                    }
                } else {
                    // A failed list sets documentsOk at once, so the round does not wait on a
                    // document sync that never started.
                    documentsOk = Boolean.TRUE;
                }
                if (!initialLoadDone) tryShowStartingScreen();
            }
            // Answer of the document sync started from the list result; a failure here keeps no
            // error text of its own.
            case REQ_DOCUMENTS -> {
                documentsOk = success;
                if (!initialLoadDone) tryShowStartingScreen();
            }
            case REQ_TICKET_DETAIL -> {
                refreshStatusIcon();
            }
            // Answer of the one-time user lookup from onAllRequestsLoaded. A failure still stores
            // FALSE, which also keeps the lookup from running again.
            case REQ_USERS -> {
                usersLoaded = success;
                refreshStatusIcon();
            }
            // A failed history load leaves the tab hidden and the list empty. Success shows the
            // tab, with the entry count as a badge on menu position 3.
            case REQ_HISTORY_LOAD -> {
                if (success) {
                    historyEntries = (ArrayList<HistoryEntry>) result;
                    ((TicketHistoryFragment) historyFragment).setEntries(historyEntries);
                    bottomNav.getMenu().getItem(3).setVisible(true);
                    setBadgeCount(3, historyEntries.size());
                }
            }
            case REQ_STATUS_CHANGE -> {
                if (success) {
                    user.getTicket().setStatus(selectedStatus);
                    refreshStatusIcon();
                    // Statuses above 4 hide the floating button right away, matching the below-5
                    // rule in showProcessingFragment. The loading dialog is dismissed whatever the
                    // outcome.
                    if (selectedStatus > 4) {
                        processingFab.hide();
                    }
                } else {
                    AppUtils.showToast(this, error.getErrorMessage());
                }
                updateDialog.dismiss();
            }
        }
        // comprobar si todas las peticiones de relaciones han terminado
        if (requestCode >= REQ_FOLLOWUPS && requestCode <= REQ_DOCUMENTS
                || requestCode == REQ_USERS) {
            // Runs after the switch so the flag just set is already visible. REQ_USERS is included
            // because its answer is what lets a round continue past the user lookup.
            onAllRequestsLoaded();
        }
    }
}
