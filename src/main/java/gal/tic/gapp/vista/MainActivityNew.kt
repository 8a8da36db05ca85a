/*
 * Runs the main ticket screen. A left navigation drawer picks which ticket list or the planning
 * calendar is shown, a right drawer edits that list's filter, and a floating button menu starts
 * new tickets. Startup reads the user, config and entity/profile JSON from the launching intent,
 * wires views and listeners, then checks a default drawer item; that goes through selectDrawerItem
 * and refreshTickets to an asynchronous ticket search. Most server requests carry a request code,
 * and onResult receives each answer and either updates views or starts the next request.
 * actualFilter points at one of four per-tab FilterStatus objects and is edited in place, while
 * the appliedStatus flags hold the last applied checkbox state so unapplied edits in the filter
 * drawer can be thrown away.
 */
package gal.tic.gapp.vista

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.TicketAdapter
import app.gapp.AppState
import app.gapp.BuildFlavor
import app.gapp.CustomDialog
import app.gapp.core.api.GlpiRequests
import app.gapp.core.api.Messages
import app.gapp.core.api.RequestTracker
import app.gapp.core.api.ServerFeatures
import app.gapp.TaskLauncher
import app.gapp.core.api.TicketFilter
import app.gapp.TicketLauncher
import app.gapp.core.auth.GoogleSignInHelper
import app.cyravia.calendar.CalendarPanel
import app.callback.ApiCallback
import app.callback.ResultCallback
import app.editor.SearchableDialog
import app.gapp.core.parse.DateFormats
import app.gapp.core.parse.SearchableParser
import app.html.CircleTransformation
import app.gapp.core.ui.SessionUi
import app.gapp.core.util.ToastHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.JsonParser
import com.squareup.picasso.Picasso
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Entity
import gal.tic.gapp.elementos.FilterStatus
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Plugin
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.elementos.SearchableProfile
import gal.tic.gapp.elementos.TamInstant
import gal.tic.gapp.elementos.Ticket
import gal.tic.gapp.elementos.TokenState
import gal.tic.gapp.selfservice.R
import java.util.Calendar
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/**
 * Implements ApiCallback for server answers, the navigation listener for both drawers' menus and
 * the item listener for the sort spinner, so all three kinds of event arrive in this one class.
 */
class MainActivityNew : BaseActivity(), ApiCallback, NavigationView.OnNavigationItemSelectedListener,
    AdapterView.OnItemSelectedListener {

    /**
     * Both are filled in readIntentExtras from the CONFIG and USER parcelables with a non-null
     * assertion, so nothing that touches them may run before that call in onCreate.
     */
    lateinit var configGapp: ConfigGapp
    lateinit var userGapp: GlpiUser
    /**
     * Parsed from the ENTITYLIST JSON at startup and replaced when REQUEST_MY_ENTITIES answers;
     * the entity dialog and every lookup of an entity by id read from it.
     */
    private lateinit var entitiesList: SearchableEntity
    /**
     * Parsed from the PROFILELIST JSON; with one profile or none the profile selector stays
     * hidden.
     */
    private lateinit var profilesList: SearchableProfile
    /**
     * The entity treated as current: found in entitiesList by the user's entity id, or built from
     * userGapp.entity when the selector is hidden. Its alias, else its name, is what
     * AddTicketActivity receives.
     */
    private lateinit var activeSEntity: SearchableEntity
    /**
     * Points at one of the four per-tab filters below, not a copy, so applyFilterFromViews changes
     * that tab's stored filter directly. setLoadingState(false) reads its page, so a tab must have
     * been selected before the first search answers.
     */
    private lateinit var actualFilter: FilterStatus
    /**
     * Set from outside through the companion setter and dismissed when REQUEST_TICKET_BY_ID
     * answers; that answer needs it assigned first, or the lateinit read throws.
     */
    private lateinit var loadingDialog: AlertDialog
    /**
     * Holds whichever searchable dialog, profiles or entities, was opened last, so the pick
     * callback can dismiss it.
     */
    private lateinit var dialog: SearchableDialog
    /**
     * Working dates of the filter drawer; they reach actualFilter only when the filter is applied.
     * startDate is midnight and endDateTime 23:59 of the picked day.
     */
    private var startDate: LocalDateTime? = null
    private var endDateTime: LocalDateTime? = null
    /**
     * True when the launching intent carried TICKET; onCreate consumes it once to open that
     * ticket.
     */
    private var hasTicketExtra = false
    /**
     * Once an invalid-session answer has been handled this stays true, and onResult ignores every
     * later answer while the activity finishes.
     */
    private var sessionErrorShown = false
    /**
     * True while a non-list drawer item such as planning is selected; onResume then skips the
     * ticket refresh.
     */
    private var planningModeFlag = false
    /**
     * Whether the floating menu is open; toggleFab flips it, and resume, back and the add-ticket
     * listeners close the menu through it.
     */
    private var fabExpanded = false
    /**
     * Set when the profile selector is shown; it then keeps the entity selector visible even when
     * there is only one entity.
     */
    private var profileSelected = false
    private var entitySelected = false
    /**
     * Tracks whether the TAM banner (counterLayout) is shown: setActualTimeVisible(true) hides it
     * and sets this false, setActualTimeVisible(false) shows it and sets this true.
     */
    private var planningVisible = false
    /**
     * Checkbox states as last applied, written by applyFilterToViews; restoreFilterViews puts them
     * back when a drawer opens, so unapplied ticks are dropped.
     */
    private var appliedStatus1 = false
    private var appliedStatus2 = false
    private var appliedStatus3 = false
    private var appliedStatus4 = false
    private var appliedStatus5 = false
    private var appliedStatus6 = false
    /**
     * Ticket to open at startup and the screen code forwarded as starting_point; SCREEN defaults
     * to 3 when the intent lacks it.
     */
    private var ticketId = 0
    private var startingPoint = 0
    /**
     * Ticket number from the search dialog, stored by its listener through the companion; the
     * failed lookup path reads it for the missing-right screen and then resets it to 0.
     */
    private var searchedTicketId = 0
    /**
     * onCreate already starts a search through updateMenuItems, so the first onResume skips its
     * refresh instead of sending a second one.
     */
    private var skipFirstResume = true
    /**
     * State of the sort icon; it is copied into the filter as sortReversed = !sortAscending only
     * when the filter is applied.
     */
    private var sortAscending = true

    /**
     * Request codes tag each asynchronous server call so onResult can tell the answers apart;
     * TICKET_ACTIVITY_CODE and ADD_TICKET_CODE tag started activities instead. INCIDENT and
     * REQUEST are the ticket types handed to AddTicketActivity as its "type" extra.
     */
    companion object {
        const val REQUEST_APPROVAL_COUNT = 1
        const val REQUEST_OPEN_TICKET = 2
        const val REQUEST_SEARCH_TICKETS = 3
        const val REQUEST_CHANGE_ENTITY = 4
        const val REQUEST_CHANGE_PROFILE = 5
        const val REQUEST_ACTIVE_ENTITY = 6
        const val REQUEST_TEST_DIALOG = 7
        const val REQUEST_MY_ENTITIES = 8
        const val REQUEST_FULL_SESSION = 9
        const val TICKET_ACTIVITY_CODE = 10
        const val ADD_TICKET_CODE = 11
        const val REQUEST_TICKET_BY_ID = 12
        const val REQUEST_TAM_STATUS = 13
        const val REQUEST_PLUGINS = 14
        const val INCIDENT = 1
        const val REQUEST = 2
        const val NO_VALUE = "0"

        // Access for the ticket-number dialog listeners (ValidateInputClickListener).
        fun refreshTicketView(activity: MainActivityNew) = activity.setTicketView(true)
        /**
         * These accessors let the listener classes of the ticket-number dialog reach private state
         * of a given activity instance.
         */
        fun getDrawer(activity: MainActivityNew): DrawerLayout = activity.drawerLayout
        fun getLoadingDialog(activity: MainActivityNew): AlertDialog = activity.loadingDialog
        fun setLoadingDialog(activity: MainActivityNew, dialog: AlertDialog) {
            activity.loadingDialog = dialog
        }
        /**
         * The id stored here is the one the REQUEST_TICKET_BY_ID failure path passes to the
         * missing-right screen.
         */
        fun getPendingTicketId(activity: MainActivityNew): Int = activity.searchedTicketId
        fun setPendingTicketId(activity: MainActivityNew, ticketId: Int) {
            activity.searchedTicketId = ticketId
        }
    }

    //<editor-fold desc="View properties">
    private val calendarView: CalendarPanel by lazy { CalendarPanel(this) }
    /**
     * Every view below is looked up lazily on first use, so none may be read before setContentView
     * in onCreate; each lookup then runs once and is cached.
     */
    private val ticketToolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.ticket_toolbar) }
    private val filterOpenIcon: ImageView by lazy { ticketToolbar.findViewById<ImageView>(R.id.openfilter) }
    /**
     * Captures the window's navigation bar colour the first time it is read; readIntentExtras
     * reads it before the floating menu can recolour the bar, and toggleFab restores this value on
     * close.
     */
    private val navigationBarColorValue: Int by lazy { window.navigationBarColor }
    private val drawerLayout: DrawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout) }
    private val frameBackground: FrameLayout by lazy { findViewById<FrameLayout>(R.id.main_frame_background) }
    private val swipeRefresh: SwipeRefreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.main_swipe) }
    private val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.vista_reciclada) }
    private val motionLayout: MotionLayout by lazy { findViewById<MotionLayout>(R.id.main_motion_layout) }
    private val coordinatorLayout: CoordinatorLayout by lazy { findViewById<CoordinatorLayout>(R.id.main_coordinator) }
    private val counterLayout: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.warning) }
    private val noTicketLogo: ImageView by lazy { findViewById<ImageView>(R.id.no_ticket_logo) }
    private val noTicketText: TextView by lazy { findViewById<TextView>(R.id.no_ticket_text) }
    private val fabMain: FloatingActionButton by lazy { findViewById<FloatingActionButton>(R.id.processing_fab) }
    private val fabRequest: FloatingActionButton by lazy { findViewById<FloatingActionButton>(R.id.fab_request) }
    private val fabIncident: FloatingActionButton by lazy { findViewById<FloatingActionButton>(R.id.fab_incident) }
    private val fabIncidentLabel: MaterialCardView by lazy { findViewById<MaterialCardView>(R.id.fab_incident_label) }
    private val fabRequestLabel: MaterialCardView by lazy { findViewById<MaterialCardView>(R.id.fab_request_label) }
    private val fabOpenAnimation: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.fab_open) }
    private val fabCloseAnimation: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.fab_close) }
    private val fabRotateForwardAnimation: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward) }
    private val fabRotateBackwardAnimation: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward) }
    private val fadedInBackgroundAnimation: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.faded_in_background) }
    private val fadeOutBackgroundAnimation: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.faded_out_background) }
    private val swipeUpAnimation: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.swipe_up) }
    private val swipeDownAnimation: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.swipe_down) }
    private val navigationView: NavigationView by lazy { findViewById<NavigationView>(R.id.nav_view) }
    /**
     * The navigation header at index 0 holds the user name, photo, profile and entity selectors
     * and the recursion switch.
     */
    private val headerView: View by lazy { navigationView.getHeaderView(0) }
    private val navMenu: Menu by lazy { navigationView.menu }
    /**
     * The badge layouts are the menu items' action views cast to ConstraintLayout; the cast throws
     * if the menu resource gives those items another kind of view.
     */
    private val approvalBadgeLayout: ConstraintLayout by lazy {
        navMenu.findItem(R.id.drawer_approval_pending).actionView as ConstraintLayout
    }
    private val tamBadgeLayout: ConstraintLayout by lazy {
        navMenu.findItem(R.id.drawer_plugins_tam).actionView as ConstraintLayout
    }
    private val tamAdviceText: TextView by lazy { tamBadgeLayout.findViewById<TextView>(R.id.tam_text) }
    private val actualTimeLayout: ConstraintLayout by lazy {
        navMenu.findItem(R.id.drawer_plugins_actualtime).actionView as ConstraintLayout
    }
    private val actTimeAdviceText: TextView by lazy { actualTimeLayout.findViewById<TextView>(R.id.actualtime_text) }
    private val counterText: TextView by lazy { approvalBadgeLayout.findViewById<TextView>(R.id.counter) }
    private val entitySwitch: SwitchMaterial by lazy { headerView.findViewById<SwitchMaterial>(R.id.entity_switch) }
    private val profileSelector: ConstraintLayout by lazy { headerView.findViewById<ConstraintLayout>(R.id.profile_selector) }
    private val profileSelectorText: TextView by lazy { headerView.findViewById<TextView>(R.id.profile_selector_text) }
    private val entitySelector: ConstraintLayout by lazy { headerView.findViewById<ConstraintLayout>(R.id.entity_selector) }
    private val entitySelectorText: TextView by lazy { headerView.findViewById<TextView>(R.id.entity_selector_text) }
    private val recursiveLogo: ImageView by lazy { headerView.findViewById<ImageView>(R.id.recursive_logo) }
    /**
     * Registered as a listener on the drawer layout, this toggle hears the opening of either
     * drawer, so opening the navigation drawer or the filter drawer both reset the filter widgets
     * to the applied state.
     */
    private val drawerToggle: ActionBarDrawerToggle by lazy {
        object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            ticketToolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                restoreFilterViews()
            }
        }
    }
    /**
     * Right-hand drawer; its header holds every filter widget declared below.
     */
    private val filterNavigationView: NavigationView by lazy { findViewById<NavigationView>(R.id.filter_nav_view) }
    private val filterView: View by lazy { filterNavigationView.getHeaderView(0) }
    private val spinnerSort: Spinner by lazy { filterView.findViewById<Spinner>(R.id.spinner_sort) }
    private val sortIconButton: ImageView by lazy { filterView.findViewById<ImageView>(R.id.sort_order) }
    private val applyFilterButton: ImageView by lazy { filterView.findViewById<ImageView>(R.id.apply_filter) }
    private val resetFilterButton: ImageView by lazy { filterView.findViewById<ImageView>(R.id.reset_filter) }
    private val startDateLayout: LinearLayout by lazy { filterView.findViewById<LinearLayout>(R.id.start_date) }
    private val endDateLayout: LinearLayout by lazy { filterView.findViewById<LinearLayout>(R.id.end_date) }
    private val startDeleteButton: ImageView by lazy { filterView.findViewById<ImageView>(R.id.start_delete) }
    private val endDeleteButton: ImageView by lazy { filterView.findViewById<ImageView>(R.id.end_delete) }
    private val startDateText: TextView by lazy { filterView.findViewById<TextView>(R.id.start_date_text) }
    private val endDateText: TextView by lazy { filterView.findViewById<TextView>(R.id.end_date_text) }
    private val statusCb1: MaterialCheckBox by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb1) }
    private val statusCb2: MaterialCheckBox by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb2) }
    private val statusCb3: MaterialCheckBox by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb3) }
    private val statusCb4: MaterialCheckBox by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb4) }
    private val statusCb5: MaterialCheckBox by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb5) }
    private val statusCb6: MaterialCheckBox by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb6) }
    /**
     * Order matters: the selected position is stored as the filter's page, and position 2, the
     * third label, makes onItemSelected switch off statuses 4 to 6.
     */
    private val sortOptions: ArrayList<String> by lazy {
        arrayListOf(
            getString(R.string.last_update),
            getString(R.string.priority),
            getString(R.string.ttr)
        )
    }
    /**
     * Captured once at first use, so the date pickers keep opening on that day if the activity
     * stays alive past midnight.
     */
    private val todayCalendar: Calendar by lazy {
        Calendar.getInstance()
    }
    private val todayYear: Int by lazy { todayCalendar.get(Calendar.YEAR) }
    private val todayMonth: Int by lazy { todayCalendar.get(Calendar.MONTH) }
    private val todayDay: Int by lazy { todayCalendar.get(Calendar.DAY_OF_MONTH) }
    /**
     * Preference file opened with mode 0; it holds the login values cleared on logout, cached
     * photo URLs, the timeout and the rating flags.
     */
    private val preferences: SharedPreferences by lazy { getSharedPreferences("perfil", 0) }

    /**
     * Each ticket tab keeps its own filter object here, so switching tabs brings back that tab's
     * settings; resetFilterToMenu replaces only the one for the checked tab.
     */
    private var assignedFilter: FilterStatus = FilterStatus(2)
    private var myTicketsFilter: FilterStatus = FilterStatus(1)
    private var techFilter: FilterStatus = FilterStatus.default
    private var approvalFilter: FilterStatus = FilterStatus.closed

    // a long click leaves only the pressed status checked
    private val longClickListener: View.OnLongClickListener = View.OnLongClickListener { pressed ->
        statusCb1.isChecked = pressed == statusCb1
        statusCb2.isChecked = pressed == statusCb2
        statusCb3.isChecked = pressed == statusCb3
        statusCb4.isChecked = pressed == statusCb4
        statusCb5.isChecked = pressed == statusCb5
        statusCb6.isChecked = pressed == statusCb6
        // Returning true marks the long click as handled.
        true
    }
    //</editor-fold>

    private fun showEndDatePicker() {
        val datePickerDialog = DatePickerDialog(this, { _, year, month, day ->
            val parsedMonth =
                if ((month + 1) < 10) "0" + (month + 1) else (month + 1).toString() + ""
            val parsedDay = if (day < 10) "0$day" else day.toString() + ""
            endDateTime = LocalDateTime.parse("$year-$parsedMonth-$parsedDay 23:59:00", DateFormats.parser())
            updateEndDateView()
        }, todayYear, todayMonth, todayDay)
        // Days after today or before the start date cannot be picked. The end row stays hidden
        // until a start date exists, so minDate normally comes from startDate.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.datePicker.minDate =
            (startDate?.atZone(ZoneId.systemDefault())?.toInstant()
                ?: LocalDateTime.MIN.atZone(ZoneId.systemDefault()).toInstant()).toEpochMilli()
        // The dialog's buttons exist only after show(), so they are recoloured afterwards.
        datePickerDialog.show()
        datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(getColor(R.color.alertdialog_button_accept))
        datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(getColor(R.color.alertdialog_button_cancel))
    }

    /**
     * Shows the real name with the login below it, or only the login when no real name is set. In
     * the full flavor the photo is loaded as a circle; a blank URL or one containing
     * pics/picture.png falls back to the URL cached under USER_PHOTO_<userId>, and to the bundled
     * user logo when nothing is cached. Other flavors show a fixed logo.
     */
    private fun loadUserPhoto() {
        val imgNavigationLogo = headerView.findViewById<ImageView>(R.id.user_image)
        val tvPrimaryUsername = headerView.findViewById<TextView>(R.id.real_name)
        val tvSecondaryUsername = headerView.findViewById<TextView>(R.id.login_name)
        if (userGapp.realName.isNullOrBlank()) {
            tvPrimaryUsername.text = userGapp.loginName
        } else {
            tvPrimaryUsername.text = userGapp.realName
            tvSecondaryUsername.text = userGapp.loginName
        }
        if (BuildFlavor.isFull()) {
            val photo = userGapp.imageUrl
            if (photo.isNullOrBlank()) {
                val fallback = preferences.getString("USER_PHOTO_" + userGapp.userId, "")
                if (fallback.isNullOrBlank()) {
                    Picasso.get().load(R.drawable.logo_user).error(R.drawable.logo_user)
                        .transform(CircleTransformation()).into(imgNavigationLogo)
                } else {
                    Picasso.get().load(fallback).error(R.drawable.logo_user).transform(CircleTransformation())
                        .into(imgNavigationLogo)
                }
            } else if (photo.contains("pics/picture.png")) {
                val fallback = preferences.getString("USER_PHOTO_" + userGapp.userId, "")
                if (fallback.isNullOrBlank()) {
                    Picasso.get().load(R.drawable.logo_user).error(R.drawable.logo_user)
                        .transform(CircleTransformation()).into(imgNavigationLogo)
                } else {
                    Picasso.get().load(fallback).error(R.drawable.logo_user).transform(CircleTransformation())
                        .into(imgNavigationLogo)
                }
            } else {
                // Only a real photo URL is cached, so a later run that gets the placeholder path
                // still shows the last known photo.
                preferences.edit().putString("USER_PHOTO_" + userGapp.userId, userGapp.imageUrl).apply()
                Picasso.get().load(userGapp.imageUrl).error(R.drawable.logo_user).transform(CircleTransformation())
                    .into(imgNavigationLogo)
            }
        } else {
            imgNavigationLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logo_svg))
        }
    }

    /**
     * The activity itself listens for spinner selections; the sort icon only flips its own state,
     * which takes effect when the filter is applied.
     */
    private fun setupSortSpinner() {
        val sortAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, sortOptions)
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerSort.adapter = sortAdapter
        spinnerSort.onItemSelectedListener = this
        sortIconButton.setOnClickListener { setSortOrder(!sortAscending) }
    }

    /**
     * Runs at startup and again after the active entity changes. With two or more profiles the
     * profile selector is shown, and picking a profile different from the label sends
     * changeProfile. The entity selector is hidden only when there is at most one entity and no
     * profile selector; activeSEntity is then built from the user's own entity.
     */
    private fun setupProfileAndEntitySelectors() {
        // profiles
        if (profilesList.items.size <= 1) {
            profileSelector.visibility = View.GONE
        } else {
            profileSelector.visibility = View.VISIBLE
            this.profileSelected = true
            var activeProfile: SearchableProfile? = null
            for (sp in profilesList.items) {
                // Keeps the last profile whose id matches the active one; with no match the label
                // becomes empty and the dialog opens with no starting item.
                if (sp.id == userGapp.activeProfileId) activeProfile = sp as SearchableProfile
            }
            profileSelectorText.text = activeProfile?.name
            profileSelector.setOnClickListener {
                val callback = object : ResultCallback {
                    override fun onResult(value: Any) {
                        val newProfile: SearchableProfile = value as SearchableProfile
                        val currentProfile = SearchableProfile(profileSelectorText.text.toString())
                        // The pick is compared with a profile built from the label text; a pick
                        // with a null id still updates the label but sends no change.
                        if (value != currentProfile) {
                            val newProfileId = newProfile.id
                            if (newProfileId != null) {
                                changeProfile(newProfileId)
                            }
                            profileSelectorText.text = newProfile.name
                        }
                        dialog.dismiss()
                    }
                }
                dialog = SearchableDialog.Builder(profilesList)
                    .title(getString(R.string.profiles_list))
                    .logoRes(R.drawable.icon_relation_user)
                    .startingItem(activeProfile)
                    .onClickListener(callback)
                    .build()
                dialog.show(supportFragmentManager, "Profiles")
            }
        }
        // entities
        if (entitiesList.items.size <= 1 && !this.profileSelected) {
            entitySelector.visibility = View.GONE
            this.entitySelected = false
            val userEntity = userGapp.entity
            val searchableEntity = SearchableEntity(userEntity.name)
            searchableEntity.numericId = userEntity.id
            activeSEntity = searchableEntity
        } else {
            entitySelector.visibility = View.VISIBLE
            this.entitySelected = true
            activeSEntity = SearchableItem.findById(
                userGapp.entity.id,
                entitiesList
            ) as SearchableEntity
            entitySelectorText.text = activeSEntity.name
            entitySelector.setOnClickListener {
                val callback = object : ResultCallback {
                    override fun onResult(value: Any) {
                        val newEntity = value as SearchableEntity
                        // The non-short-circuit or checks both sides: a different entity, or any
                        // entity whose isEnabled is true, even the current one, sends a change.
                        // isEnabled is passed as both the wanted and the applied recursion flag,
                        // and a null id throws at the assertion.
                        if ((newEntity != activeSEntity) or newEntity.isEnabled) {
                            changeEntity(
                                Entity(
                                    newEntity.id!!,
                                    newEntity.alias ?: newEntity.name
                                ),
                                newEntity.isEnabled,
                                newEntity.isEnabled
                            )
                            entitySelectorText.text = newEntity.name
                        }
                        dialog.dismiss()
                    }
                }
                dialog = SearchableDialog.Builder(entitiesList)
                    .title(getString(R.string.entities_list))
                    .logoRes(R.drawable.icon_ticket_entity)
                    .onClickListener(callback)
                    .startingItem(activeSEntity)
                    .build()
                dialog.show(supportFragmentManager, "Entities")
            }
        }
        // Writes the alias, else the name, back into the user's entity, so labels elsewhere on the
        // screen use the same text.
        userGapp.entity.name = activeSEntity.alias ?: activeSEntity.name
    }

    /**
     * Every extra read here is required: the lists are parsed from JSON strings and CONFIG and
     * USER are asserted non-null. A TICKET extra also reads SCREEN, which defaults to 3.
     */
    private fun readIntentExtras() {
        val bundle = intent
        entitiesList = SearchableParser.parseEntities(
            JsonParser.parseString(bundle.getStringExtra("ENTITYLIST")).asJsonArray
        )
        profilesList = SearchableParser.parseProfiles(
            JsonParser.parseString(bundle.getStringExtra("PROFILELIST")).asJsonArray
        )
        configGapp = bundle.getParcelableExtra("CONFIG")!!
        userGapp = bundle.getParcelableExtra("USER")!!
        hasTicketExtra = bundle.hasExtra("TICKET")
        if (hasTicketExtra) {
            ticketId = bundle.getIntExtra("TICKET", 0)
            startingPoint = bundle.getIntExtra("SCREEN", 3)
        }
        fabExpanded = false
        profileSelected = false
        // keeps the original colour before the fab menu changes it
        navigationBarColorValue
        // Plugins are fetched only for non-helpdesk users on a supported server; "and" evaluates
        // both sides before testing.
        val needsPlugins: Boolean = !userGapp.isHelpdesk and ServerFeatures.isSupported(configGapp.appToken)
        if (needsPlugins) {
            TaskLauncher.fetchPlugins(
                4,
                this,
                REQUEST_PLUGINS,
                userGapp,
                configGapp
            )
        }
    }

    /**
     * A true argument hides the list and shows the empty-state logo and text; false shows the list
     * and hides both. setLoadingState passes whether the new adapter is empty.
     */
    private fun setListVisibility(visible: Boolean) {
        recyclerView.visibility = if (visible) View.GONE else View.VISIBLE
        noTicketLogo.visibility = if (!visible) View.GONE else View.VISIBLE
        noTicketText.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * While loading, every drawer is locked closed, the filter icon and drawer arrow are dimmed to
     * about 20% (alpha 0.2 and 51 of 255), the button is hidden and the motion layout goes to its
     * start. When loading ends each step is reversed, and a new adapter is built from the shared
     * GLPIClass.tickets and the filter's page.
     */
    private fun setLoadingState(isLoading: Boolean) {
        if (isLoading) {
            noTicketText.visibility = View.INVISIBLE
            noTicketLogo.visibility = View.INVISIBLE
            recyclerView.visibility = View.VISIBLE
            filterOpenIcon.isEnabled = false
            filterOpenIcon.alpha = 0.2f
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerToggle.drawerArrowDrawable.alpha = 51
            drawerToggle.syncState()
            fabMain.hide()
            motionLayout.transitionToStart()
        } else {
            filterOpenIcon.isEnabled = true
            filterOpenIcon.alpha = 1f
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            drawerToggle.drawerArrowDrawable.alpha = 255
            drawerToggle.syncState()
            fabMain.show()
            motionLayout.transitionToEnd()
            val ticketAdapter = TicketAdapter(
                actualFilter.page, GLPIClass.tickets, this, userGapp, configGapp
            )
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(this)
            // Passing true removes and recycles the views shown by the old adapter before the new
            // one binds.
            recyclerView.swapAdapter(ticketAdapter, true)
            val empty: Boolean = ticketAdapter.itemCount == 0
            setListVisibility(empty)
            if (ticketAdapter.itemCount == 0) {
                recyclerView.scrollBy(0, 0)
                fabMain.show()
            }
        }
    }

    /**
     * If the plugins item is checked, its screen state is left first. The method then asks for the
     * TAM status, shows the loading state and sends the approval count and the ticket search.
     * applyFilterToViews runs before the search so the drawer and the applied snapshot match the
     * filter being searched; only the search answer ends the loading state.
     */
    private fun refreshTickets(searchQuery: String) {
        val activeItem: MenuItem? = navigationView.checkedItem
        if (activeItem != null && activeItem.itemId == R.id.drawer_plugins) {
            filterOpenIcon.visibility = View.VISIBLE
            planningModeFlag = false
            swipeRefresh.isEnabled = true
        }
        checkPluginsAvailable()
        setLoadingState(true)
        GlpiRequests.fetchApprovalCount(REQUEST_APPROVAL_COUNT, this, userGapp, configGapp)
        applyFilterToViews(actualFilter)
        GlpiRequests.searchTickets(searchQuery, this, REQUEST_SEARCH_TICKETS, userGapp, configGapp)
    }

    /**
     * Asks for the TAM status only when the plugin list has an entry under key 3 (indexOfKey
     * returns -1 when the key is absent) and the user is enabled.
     */
    private fun checkPluginsAvailable() {
        if (configGapp.pluginList.indexOfKey(3) != -1) {
            if (userGapp.isEnabled) {
                TaskLauncher.fetchTamStatus(null, 0, this, REQUEST_TAM_STATUS, userGapp, configGapp)
            }
        }
    }

    /**
     * Copies a filter into the widgets and into the applied snapshot. The start date is handled
     * before the end date because clearStartDate also clears the end. Changing the spinner
     * selection can fire onItemSelected, which re-enables or clears statuses 4 to 6.
     */
    private fun applyFilterToViews(filter: FilterStatus) {
        statusCb1.isChecked = filter.showNew
        statusCb2.isChecked = filter.showAssigned
        statusCb3.isChecked = filter.showPlanned
        statusCb4.isChecked = filter.showPending
        statusCb5.isChecked = filter.showSolved
        statusCb6.isChecked = filter.showClosed
        appliedStatus1 = filter.showNew
        appliedStatus2 = filter.showAssigned
        appliedStatus3 = filter.showPlanned
        appliedStatus4 = filter.showPending
        appliedStatus5 = filter.showSolved
        appliedStatus6 = filter.showClosed
        spinnerSort.setSelection(filter.page)
        setSortOrder(!filter.sortReversed)
        if (filter.startDate == null) {
            clearStartDate()
        } else {
            startDate = filter.startDate
            updateStartDateView()
        }
        if (filter.endDate == null) {
            clearEndDate()
        } else {
            endDateTime = filter.endDate
            updateEndDateView()
        }
    }

    /**
     * The "now" label marks an open end; applyFilterFromViews detects that case by comparing the
     * text with this label.
     */
    private fun clearEndDate() {
        endDateText.text = getString(R.string.now)
        endDateText.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.main_filter_date_unselected
            )
        )
        endDateTime = null
        endDeleteButton.visibility = View.GONE
    }

    /**
     * Replaces the checked tab's filter with a fresh default and searches again; the approval tab
     * keeps its status boxes disabled. With no matching tab actualFilter is left as it was, but
     * the search still runs.
     */
    private fun resetFilterToMenu() {
        val checkedItemId: Int? = navigationView.checkedItem?.itemId
        when (checkedItemId) {
            R.id.drawer_my_tickets -> {
                myTicketsFilter = FilterStatus(1)
                actualFilter = myTicketsFilter
                setFilterEnabled(true)
            }
            R.id.drawer_assigned_tickets -> {
                assignedFilter = FilterStatus(2)
                actualFilter = assignedFilter
                setFilterEnabled(true)
            }
            R.id.drawer_approval_pending -> {
                approvalFilter = FilterStatus.closed
                actualFilter = approvalFilter
                setFilterEnabled(false)
            }
            R.id.drawer_tech_tickets -> {
                techFilter = FilterStatus.default
                actualFilter = techFilter
                setFilterEnabled(true)
            }
        }
        TicketFilter.update(actualFilter)
        refreshTickets(TicketFilter.execute(userGapp))
    }

    /**
     * Clearing the start also clears and hides the end, since an end date is only offered once a
     * start date is set.
     */
    private fun clearStartDate() {
        clearEndDate()
        endDateLayout.visibility = View.GONE
        startDate = null
        startDeleteButton.visibility = View.GONE
        startDateText.text = getString(R.string.anytime)
        startDateText.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.main_filter_date_unselected
            )
        )
    }

    /**
     * Checkboxes come from the applied snapshot, while sort and dates come straight from
     * actualFilter, which changes only on apply or reset.
     */
    private fun restoreFilterViews() {
        statusCb1.isChecked = appliedStatus1
        statusCb2.isChecked = appliedStatus2
        statusCb3.isChecked = appliedStatus3
        statusCb4.isChecked = appliedStatus4
        statusCb5.isChecked = appliedStatus5
        statusCb6.isChecked = appliedStatus6
        spinnerSort.setSelection(actualFilter.page)
        setSortOrder(!actualFilter.sortReversed)
        if (actualFilter.startDate == null) {
            clearStartDate()
        } else {
            startDate = actualFilter.startDate
            updateStartDateView()
        }
        if (actualFilter.endDate == null) {
            clearEndDate()
        } else {
            endDateTime = actualFilter.endDate
            updateEndDateView()
        }
    }

    /**
     * Sets which drawer items are visible from the user's role, the build flavor and the stored
     * plugins. needPlugins is false only when called from the plugins answer; true there would
     * fetch plugins again and loop. A helpdesk user left on the tech tab is moved to my tickets.
     */
    private fun updateMenuVisibility(needPlugins: Boolean = true) {
        navMenu.findItem(R.id.drawer_plugins).isVisible = userGapp.isRegularUser
        val autoCheckPlugins: Boolean = BuildFlavor.isFull()
        if (!userGapp.isHelpdesk) {
            if (ServerFeatures.isSupported(configGapp.appToken) && needPlugins) {
                TaskLauncher.fetchPlugins(
                    4,
                    this,
                    REQUEST_PLUGINS,
                    userGapp,
                    configGapp
                )
            }
        }
        if (userGapp.isHelpdesk) {
            if (navMenu.findItem(R.id.drawer_tech_tickets).isChecked) {
                navMenu.findItem(R.id.drawer_my_tickets).isChecked = true
                onNavigationItemSelected(navMenu.findItem(R.id.drawer_my_tickets))
            }
        }
        navMenu.findItem(R.id.drawer_notification_log).isVisible =
            ServerFeatures.isSupported(configGapp.appToken) and autoCheckPlugins
        navMenu.findItem(R.id.drawer_tech_tickets).isVisible = userGapp.isRegularUser
        navMenu.findItem(R.id.drawer_task_planning).isVisible = userGapp.isRegularUser and autoCheckPlugins
        // plugin tam hide/show
        val tamEnabled: Boolean = runCatching {
            (configGapp.pluginList[Plugin.TAM_ID] as Plugin).isEnabled
        }.getOrDefault(false)
        navMenu.findItem(R.id.drawer_plugins_tam).isVisible =
            tamEnabled and (userGapp.isRegularUser and autoCheckPlugins) and userGapp.isEnabled
        // plugin fusion hide/show
        val fusionEnabled: Boolean = runCatching {
            (configGapp.pluginList[Plugin.FUSION_ID] as Plugin).isEnabled
        }.getOrDefault(false)
        navMenu.findItem(R.id.drawer_plugins_fusion).isVisible = fusionEnabled and autoCheckPlugins
        // plugin credit hide/show
        val creditEnabled: Boolean = runCatching {
            (configGapp.pluginList[Plugin.CREDIT_ID] as Plugin).isEnabled
        }.getOrDefault(false)
        navMenu.findItem(R.id.drawer_plugins_credit).isVisible = creditEnabled and autoCheckPlugins
    }

    /**
     * Applies the same visibility rules as updateMenuVisibility without fetching plugins. It then
     * checks the default tab, tech tickets for regular users and my tickets otherwise, and calls
     * onNavigationItemSelected directly because setting isChecked does not fire the listener. This
     * call starts the first search.
     */
    private fun updateMenuItems() {
        navMenu.findItem(R.id.drawer_plugins).isVisible = userGapp.isRegularUser
        val autoCheckPlugins: Boolean = BuildFlavor.isFull()
        navMenu.findItem(R.id.drawer_notification_log).isVisible =
            ServerFeatures.isSupported(configGapp.appToken) and autoCheckPlugins
        navMenu.findItem(R.id.drawer_tech_tickets).isVisible = userGapp.isRegularUser
        navMenu.findItem(R.id.drawer_task_planning).isVisible = userGapp.isRegularUser and autoCheckPlugins
        val tamEnabled: Boolean = runCatching {
            (configGapp.pluginList[Plugin.TAM_ID] as Plugin).isEnabled
        }.getOrDefault(false)
        navMenu.findItem(R.id.drawer_plugins_tam).isVisible =
            tamEnabled and (userGapp.isRegularUser and autoCheckPlugins) and userGapp.isEnabled
        val fusionEnabled: Boolean = runCatching {
            (configGapp.pluginList[Plugin.FUSION_ID] as Plugin).isEnabled
        }.getOrDefault(false)
        navMenu.findItem(R.id.drawer_plugins_fusion).isVisible = fusionEnabled and autoCheckPlugins
        val creditEnabled: Boolean = runCatching {
            (configGapp.pluginList[Plugin.CREDIT_ID] as Plugin).isEnabled
        }.getOrDefault(false)
        navMenu.findItem(R.id.drawer_plugins_credit).isVisible = autoCheckPlugins and creditEnabled
        if (userGapp.isRegularUser) {
            val item: MenuItem = navMenu.findItem(R.id.drawer_tech_tickets)
            item.isChecked = true
            onNavigationItemSelected(item)
        } else {
            val item: MenuItem = navMenu.findItem(R.id.drawer_my_tickets)
            item.isChecked = true
            onNavigationItemSelected(item)
        }
    }

    /**
     * Opens the add-ticket screen for the given type and current entity; its result comes back to
     * onActivityResult under ADD_TICKET_CODE. The child buttons are clickable only while the menu
     * is open, so toggleFab here closes it.
     */
    private fun createAddTicketListener(ticketType: Int): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(this, AddTicketActivity::class.java)
            intent.putExtra("type", ticketType)
            intent.putExtra("entity", activeSEntity.alias ?: activeSEntity.name)
            intent.putExtra("CONFIG", configGapp)
            intent.putExtra("USER", userGapp)
            startActivityForResult(intent, ADD_TICKET_CODE)
            toggleFab()
        }
    }

    /**
     * Also shows the delete button, so the end can be cleared back to "now".
     */
    private fun updateEndDateView() {
        endDateText.text = endDateTime?.format(DateFormats.display())
        endDateText.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.main_filter_date_selected
            )
        )
        endDeleteButton.visibility = View.VISIBLE
    }

    private fun setupListeners() {
        // Wires every click, scroll, swipe and switch handler; it reads userGapp, so it must run
        // after readIntentExtras.
        frameBackground.setOnClickListener { toggleFab() }
        fabMain.setOnClickListener { toggleFab() }
        filterView.findViewById<MaterialButton>(R.id.search_ticket).setOnClickListener(TicketDialogClickListener(this))
        fabRequest.setOnClickListener(createAddTicketListener(REQUEST))
        fabRequestLabel.setOnClickListener(createAddTicketListener(REQUEST))
        fabIncident.setOnClickListener(createAddTicketListener(INCIDENT))
        fabIncidentLabel.setOnClickListener(createAddTicketListener(INCIDENT))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // On the plugins screen, scrolling leaves the button alone.
                if (ticketToolbar.title.toString() == getString(R.string.plugins)) return
                super.onScrolled(recyclerView, dx, dy)
                // A downward scroll of more than 2 pixels hides the button and any upward scroll
                // shows it; downward steps of 1 or 2 pixels change nothing.
                if (dy > 2) fabMain.hide()
                else if (dy < 0) fabMain.show()
            }
        })
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        // Pull to refresh calls onResume, which searches again unless planning mode is on and then
        // stops the spinner.
        swipeRefresh.setOnRefreshListener { onResume() }
        swipeRefresh.setColorSchemeResources(R.color.main_swipe)
        recursiveLogo.visibility = if (!userGapp.isRecursive) View.GONE else View.VISIBLE
        entitySwitch.isChecked = userGapp.isRecursive
        // Toggling the switch resends the current entity with the new recursion flag;
        // REQUEST_CHANGE_ENTITY receives the answer.
        entitySwitch.setOnCheckedChangeListener { _, newRecursivity ->
            changeEntity(userGapp.entity, newRecursivity, true)
        }
        startDeleteButton.setOnClickListener { clearStartDate() }
        endDeleteButton.setOnClickListener { clearEndDate() }
        startDateLayout.setOnClickListener { showStartDatePicker() }
        endDateLayout.setOnClickListener { showEndDatePicker() }
        // filter options
        statusCb1.setOnLongClickListener(longClickListener)
        statusCb2.setOnLongClickListener(longClickListener)
        statusCb3.setOnLongClickListener(longClickListener)
        statusCb4.setOnLongClickListener(longClickListener)
        statusCb5.setOnLongClickListener(longClickListener)
        statusCb6.setOnLongClickListener(longClickListener)
        // Opening the filter drawer fires drawerToggle's onDrawerOpened, so the widgets first show
        // the applied filter.
        filterOpenIcon.setOnClickListener { drawerLayout.openDrawer(GravityCompat.END, true) }
        // Closes the drawer, writes the widgets into actualFilter and searches again.
        applyFilterButton.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.END, true)
            applyFilterFromViews()
            Snackbar.make(coordinatorLayout, getString(R.string.filter_applied), Snackbar.LENGTH_SHORT)
                .show()
        }
        // Recreates the current tab's default filter and searches with it.
        resetFilterButton.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.END, true)
            resetFilterToMenu()
            Snackbar.make(coordinatorLayout, getString(R.string.filter_reset), Snackbar.LENGTH_SHORT)
                .show()
        }
        // menu bar
        navigationView.setNavigationItemSelectedListener(this)
        // Both drawers' menus report to the same onNavigationItemSelected.
        filterNavigationView.setNavigationItemSelectedListener(this)
    }

    // asks for a ticket number and opens that ticket
    private fun searchTicket() {
        val ticketInput = EditText(this)
        ticketInput.inputType = InputType.TYPE_CLASS_NUMBER
        AlertDialog.Builder(this)
            .setView(ticketInput)
            .setPositiveButton(R.string.ok) { _, _ ->
                val number = ticketInput.text.toString().toIntOrNull() ?: 0
                if (number != 0) {
                    val intent = Intent(this, TicketActivity::class.java)
                    intent.putExtra("id", number)
                    intent.putExtra("starting_point", 3)
                    intent.putExtra("CONFIG", configGapp)
                    intent.putExtra("USER", userGapp)
                    startActivity(intent)
                }
            }
            .show()
    }

    private fun updateStartDateView() {
        startDateText.text = startDate?.format(DateFormats.display())
        startDateText.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.main_filter_date_selected
            )
        )
        // Showing the end row here is what makes an end date selectable at all.
        endDateLayout.visibility = View.VISIBLE
        startDeleteButton.visibility = View.VISIBLE
    }

    /**
     * A true argument gives a green badge reading "working"; false gives a red one reading "off".
     */
    private fun updateTamAdvice(isWorking: Boolean) {
        tamBadgeLayout.background = ContextCompat.getDrawable(
            this,
            if (isWorking) R.drawable.background_badge_squared_green else R.drawable.background_badge_squared_red
        )
        tamAdviceText.text = getString(if (isWorking) R.string.working else R.string.off)
    }

    /**
     * Tickets and calendar are exclusive: true hides the calendar and shows the ticket layout,
     * false does the reverse.
     */
    private fun setTicketView(visible: Boolean) {
        calendarView.setHidden(visible)
        motionLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only the icon and sortAscending change here; the search picks the order up once
     * applyFilterFromViews copies it.
     */
    private fun setSortOrder(ascending: Boolean) {
        if (ascending) {
            sortIconButton.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.icon_sort_up_number
                )
            )
        } else {
            sortIconButton.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.icon_sort_down_number
                )
            )
        }
        sortAscending = ascending
    }

    /**
     * Clears the tech and my tickets items, except whichever of them is the item being selected.
     */
    private fun uncheckOtherTabs(@IdRes selectedMenuId: Int) {
        if (selectedMenuId != R.id.drawer_tech_tickets) navMenu.findItem(R.id.drawer_tech_tickets).isChecked = false
        if (selectedMenuId != R.id.drawer_my_tickets) navMenu.findItem(R.id.drawer_my_tickets).isChecked = false
    }

    //<editor-fold desc="Animations">
    private fun toggleFab() {
        // Opening tints the navigation bar, fades in an overlay behind the menu, rotates the main
        // button and makes the four child views clickable. Closing reverses each step and restores
        // the captured bar colour. The flag flips last, so callers test it before calling.
        if (fabExpanded) {
            window.navigationBarColor = navigationBarColorValue
            frameBackground.startAnimation(fadeOutBackgroundAnimation)
            frameBackground.visibility = View.GONE
            fabMain.startAnimation(fabRotateBackwardAnimation)
            fabMain.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,
                    R.color.main_fab_main_background_selected
                )
            )
            fabMain.imageTintList = ColorStateList.valueOf(getColor(R.color.main_fab_tint))
            fabRequest.startAnimation(fabCloseAnimation)
            fabRequest.isClickable = false
            fabRequestLabel.startAnimation(fabCloseAnimation)
            fabRequestLabel.isClickable = false
            fabIncident.startAnimation(fabCloseAnimation)
            fabIncident.isClickable = false
            fabIncidentLabel.startAnimation(fabCloseAnimation)
            fabIncidentLabel.isClickable = false
        } else {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.grey_background_T)
            frameBackground.startAnimation(fadedInBackgroundAnimation)
            frameBackground.visibility = View.VISIBLE
            fabMain.startAnimation(fabRotateForwardAnimation)
            fabMain.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,
                    R.color.main_fab_main_background_unselected
                )
            )
            fabMain.imageTintList = ColorStateList.valueOf(getColor(R.color.fab_tint))
            fabRequest.startAnimation(fabOpenAnimation)
            fabRequest.isClickable = true
            fabRequestLabel.startAnimation(fabOpenAnimation)
            fabRequestLabel.isClickable = true
            fabIncident.startAnimation(fabOpenAnimation)
            fabIncident.isClickable = true
            fabIncidentLabel.startAnimation(fabOpenAnimation)
            fabIncidentLabel.isClickable = true
        }
        fabExpanded = !fabExpanded
    }

    private fun setActualTimeVisible(visible: Boolean) {
        // True hides the counter banner with a swipe up, false shows it with a swipe down;
        // planningVisible ends up as the opposite of the argument.
        if (visible) {
            counterLayout.startAnimation(swipeUpAnimation)
            counterLayout.visibility = View.GONE
        } else {
            counterLayout.startAnimation(swipeDownAnimation)
            counterLayout.visibility = View.VISIBLE
        }
        planningVisible = !visible
    }
    //</editor-fold>

    private fun applyFilterFromViews() {
        // Writes the widgets into actualFilter in place. Dates are detected by comparing label
        // text, ignoring case: a start with an open end sets offset 2 and clears the end, a start
        // and an end set offset 1, and no start clears both and sets offset 0. refreshTickets then
        // refreshes the applied snapshot through applyFilterToViews.
        actualFilter.apply {
            showNew = statusCb1.isChecked
            showAssigned = statusCb2.isChecked
            showPlanned = statusCb3.isChecked
            showPending = statusCb4.isChecked
            showSolved = statusCb5.isChecked
            showClosed = statusCb6.isChecked
            page = spinnerSort.selectedItemPosition
            sortReversed = !sortAscending
        }
        if (!startDateText.text.toString().equals(getString(R.string.anytime), true)) {
            actualFilter.startDate = startDate
            actualFilter.offset = 2
            if (!endDateText.text.toString().equals(getString(R.string.now), true)) {
                actualFilter.endDate = endDateTime
                actualFilter.offset = 1
            } else {
                actualFilter.endDate = null
            }
        } else {
            actualFilter.apply {
                startDate = null
                endDate = null
                offset = 0
            }
        }
        TicketFilter.update(actualFilter)
        refreshTickets(TicketFilter.execute(userGapp))
    }

    private fun changeEntity(
        entity: Entity,
        wantRecursivity: Boolean,
        applyRecursivity: Boolean
    ) {
        // Shows the loading state and asks the server to switch; the answer arrives as
        // REQUEST_CHANGE_ENTITY along with the recursion flag.
        setLoadingState(true)
        GlpiRequests.changeActiveEntity(
            entity, wantRecursivity, applyRecursivity, this, REQUEST_CHANGE_ENTITY, userGapp, configGapp
        )
    }

    private fun changeProfile(newProfileId: Int) {
        // Starts a chain of requests, each sent from onResult: profile change, full session,
        // entity list and then active entity, before the list reloads.
        setLoadingState(true)
        GlpiRequests.changeActiveProfile(newProfileId, this, REQUEST_CHANGE_PROFILE, userGapp, configGapp)
    }

    private fun selectDrawerItem(selectable: Boolean, selectedMenuItem: MenuItem) {
        // The four ticket tabs pass true: each swaps actualFilter to that tab's stored filter,
        // sets the title and searches. False turns planning mode on and disables swipe refresh;
        // only the task planning item then switches to the calendar, and other items change just
        // those two flags.
        planningModeFlag = !selectable
        swipeRefresh.isEnabled = selectable
        uncheckOtherTabs(selectedMenuItem.itemId)
        if (selectable) {
            calendarView.clearEvents()
            when (selectedMenuItem.itemId) {
                // The approval tab disables both the sort spinner and the status boxes.
                R.id.drawer_approval_pending -> {
                    navMenu.findItem(R.id.drawer_tech_tickets).isChecked = false
                    setTicketView(true)
                    spinnerSort.isEnabled = false
                    actualFilter = approvalFilter
                    ticketToolbar.title = getString(R.string.drawer_tab_no3)
                    setFilterEnabled(false)
                }
                R.id.drawer_assigned_tickets -> {
                    navMenu.findItem(R.id.drawer_tech_tickets).isChecked = false
                    setTicketView(true)
                    spinnerSort.isEnabled = true
                    actualFilter = assignedFilter
                    ticketToolbar.title = getString(R.string.drawer_tab_no2)
                    setFilterEnabled(true)
                }
                R.id.drawer_my_tickets -> {
                    setTicketView(true)
                    spinnerSort.isEnabled = true
                    actualFilter = myTicketsFilter
                    ticketToolbar.title = getString(R.string.drawer_tab_no1)
                    setFilterEnabled(true)
                }
                R.id.drawer_tech_tickets -> {
                    selectedMenuItem.isChecked = true
                    setTicketView(true)
                    spinnerSort.isEnabled = true
                    actualFilter = techFilter
                    ticketToolbar.title = getString(R.string.drawer_tab_no4)
                    setFilterEnabled(true)
                }
            }
            filterOpenIcon.visibility = View.VISIBLE
            TicketFilter.update(actualFilter)
            refreshTickets(TicketFilter.execute(userGapp))
            // refreshTickets has just locked every drawer; this unlocks the filter drawer again,
            // while the filter icon stays disabled until the search answers.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END)
        } else if (selectedMenuItem.itemId == R.id.drawer_task_planning) {
            setTicketView(false)
            filterOpenIcon.visibility = View.GONE
            fabMain.hide()
            ticketToolbar.title = getString(R.string.planning)
            // The filter drawer stays locked closed in planning, which has no filter.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END)
            setListVisibility(false)
            calendarView.reload()
        }
    }

    private fun setFilterEnabled(enabled: Boolean) {
        statusCb1.isEnabled = enabled
        statusCb2.isEnabled = enabled
        statusCb3.isEnabled = enabled
        statusCb4.isEnabled = enabled
        statusCb5.isEnabled = enabled
        statusCb6.isEnabled = enabled
    }

    private fun showStartDatePicker() {
        // The start is midnight of the picked day, padded the same way as the end picker. With an
        // end date chosen, that end is the latest day that can be picked; otherwise today is.
        val datePickerDialog = DatePickerDialog(this, { _, year, month, day ->
            val parsedMonth =
                if ((month + 1) < 10) "0" + (month + 1) else (month + 1).toString() + ""
            val parsedDay = if (day < 10) "0$day" else day.toString() + ""
            startDate = LocalDateTime.parse("$year-$parsedMonth-$parsedDay 00:00:00", DateFormats.parser())
            updateStartDateView()
        }, todayYear, todayMonth, todayDay)
        datePickerDialog.datePicker.maxDate =
            endDateTime?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
                ?: System.currentTimeMillis()
        datePickerDialog.show()
        datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(getColor(R.color.alertdialog_button_accept))
        datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(getColor(R.color.alertdialog_button_cancel))
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handles items from both drawers, closes the navigation drawer afterwards and returns
        // true on every path.
        when (item.itemId) {
            R.id.drawer_logout -> {
                // Logout ends the server session and blanks the stored login and the logged flag.
                // It then opens the login screen with a logout extra and finishes this activity.
                GlpiRequests.killSession(userGapp, configGapp)
                val editor = preferences.edit()
                editor.putString("user", "")
                editor.putString("pass", "")
                editor.putBoolean("logged", false)
                if ("" != "") {
                    editor.putBoolean("googleSignIn", false)
                    GoogleSignInHelper().signOut(this)
                }
                editor.apply()
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("logout", true)
                startActivity(intent)
                finish()
            }
            R.id.drawer_approval_pending,
            R.id.drawer_assigned_tickets,
            R.id.drawer_my_tickets,
            R.id.drawer_tech_tickets,
            -> selectDrawerItem(true, item)
            R.id.drawer_notification_log -> TaskLauncher.openNotificationLog(this, userGapp, configGapp)
            R.id.drawer_options -> {
                val intentSettings = Intent(this, SettingsActivity::class.java)
                intentSettings.putExtra("logged", true)
                startActivity(intentSettings)
            }
            R.id.drawer_plugins -> {
                val intentPlugins = Intent(this, PluginActivity::class.java)
                intentPlugins.putExtra("CONFIG", configGapp)
                intentPlugins.putExtra("USER", userGapp)
                startActivity(intentPlugins)
            }
            R.id.drawer_plugins_actualtime -> {
                // A stored actualtime ticket of 0 means none is running, so a toast is shown
                // instead of opening a ticket.
                if (profilePrefs.getInt("actualtime_ticket", 0) == 0) {
                    ToastHelper.show(this, "Ticket not found", 1)
                } else {
                    TicketLauncher.show(
                        this,
                        profilePrefs.getInt("actualtime_ticket", 0),
                        configGapp,
                        userGapp
                    )
                }
            }
            R.id.drawer_plugins_credit -> TaskLauncher.openCredit(this, userGapp, configGapp)
            R.id.drawer_plugins_fusion -> TaskLauncher.openFusionInventory(this, "Fusion Inventory", userGapp, configGapp)
            R.id.drawer_plugins_tam -> TaskLauncher.openTam(this, userGapp, configGapp)
            R.id.drawer_task_planning -> selectDrawerItem(false, item)
            else -> selectDrawerItem(false, item)
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a ticket is created its id comes back as ticket_id and that ticket opens; with no
        // data, id 0 is passed.
        if (requestCode == ADD_TICKET_CODE && resultCode == RESULT_OK) {
            TicketLauncher.show(
                this,
                data?.getIntExtra("ticket_id", 0) ?: 0,
                configGapp,
                userGapp
            )
        }
    }

    override fun onBackPressed() {
        // Back first closes the floating menu, then the filter drawer, then the navigation drawer,
        // and only then leaves the screen.
        if (fabExpanded) toggleFab()
        else if (drawerLayout.isDrawerOpen(GravityCompat.END)) drawerLayout.closeDrawer(GravityCompat.END)
        else if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    //<editor-fold desc="Lifecycle">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_drawer)
        // Extras must be read first, since every later step uses the lateinit user and config.
        readIntentExtras()
        SessionUi.setup(this, configGapp, userGapp)
        setupSortSpinner()
        setupProfileAndEntitySelectors()
        setupListeners()
        loadUserPhoto()
        // Checking the default tab here starts the first ticket search.
        updateMenuItems()
        if (hasTicketExtra) {
            // The flag is cleared so the ticket opens only once, and the shared ticket list is
            // emptied before TicketActivity starts.
            hasTicketExtra = false
            if (ticketId != 0) {
                GLPIClass.clearTickets()
                val intent = Intent(this, TicketActivity::class.java)
                intent.putExtra("id", ticketId)
                intent.putExtra("starting_point", startingPoint)
                intent.putExtra("CONFIG", configGapp)
                intent.putExtra("USER", userGapp)
                startActivityForResult(intent, TICKET_ACTIVITY_CODE)
            }
        }
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // Position 2 is the third sort label: statuses 4 to 6 are unchecked and disabled. Any
        // other position re-enables them and ticks status 4 only, leaving 5 and 6 as they were.
        if (pos == 2) {
            // ttr
            statusCb4.isChecked = false
            statusCb5.isChecked = false
            statusCb6.isChecked = false
            statusCb4.isEnabled = false
            statusCb5.isEnabled = false
            statusCb6.isEnabled = false
        } else {
            statusCb4.isChecked = true
            statusCb4.isEnabled = true
            statusCb5.isEnabled = true
            statusCb6.isEnabled = true
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        // The floating menu is closed first. Outside planning mode the list reloads on every
        // resume except the first, and the request tracker is reset after the new requests go out.
        // The actualtime item shows only when a ticket is stored, the plugin is enabled, the user
        // is regular and the build is full; a stored ticket 42 shows as "#42".
        if (fabExpanded) toggleFab()
        if (!planningModeFlag) {
            if (skipFirstResume) skipFirstResume = false
            else {
                refreshTickets(TicketFilter.execute(userGapp))
                RequestTracker.reset()
            }
        }
        val ticket: Int = profilePrefs.getInt("actualtime_ticket", 0)
        val isPluginActive: Boolean = runCatching {
            (ticket != 0) and (configGapp.pluginList[Plugin.ACTUALTIME_ID] as Plugin).isEnabled
        }.getOrDefault(false)
        val fullFlavor: Boolean = BuildFlavor.isFull()
        val enableActualTime: Boolean = isPluginActive and (userGapp.isRegularUser and fullFlavor)
        navMenu.findItem(R.id.drawer_plugins_actualtime).isVisible = enableActualTime
        if (enableActualTime) actTimeAdviceText.text = "#$ticket"
        if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
        super.onResume()
    }

    override fun onStart() {
        // The timeout defaults to 5 when the preference was never set.
        configGapp.timeoutSeconds = preferences.getInt("timeout_value", 5)
        // The rating prompt needs both AppState's check and the rating_ask preference; the next
        // due day is stored two days ahead as LocalDateTime text.
        if (AppState.shouldAskRating() && preferences.getBoolean("rating_ask", false)) {
            preferences.edit().putString("rating_due_day", LocalDateTime.now().plusDays(2L).toString())
                .apply()
            CustomDialog.showRatePrompt(this)
        }
        // The calendar refreshes on start when the checked item's text form equals the planning
        // label.
        if (navigationView.checkedItem.toString() == getString(R.string.planning))
            calendarView.refresh()
        super.onStart()
    }
    //</editor-fold>

    //<editor-fold desc="ApiCallback actions">
    override fun onResult(requestCode: Int, result: Boolean, data: GlpiApiError, extra: Any?) {
        // After an invalid session the activity starts a session renewal for the current user and
        // finishes; the flag makes any answer still in flight return at once.
        if (sessionErrorShown) return
        if ("ERROR_SESSION_TOKEN_INVALID" == data.getHeaderOrDefault("")) {
            if (BuildFlavor.isDebug()) Messages.toast(this, data.errorMessage)
            sessionErrorShown = true
            TaskLauncher.renewSession(
                this,
                TokenState(userGapp, 0, 0)
            )
            finish()
            return
        }
        when (requestCode) {
            REQUEST_APPROVAL_COUNT -> {
                if (result) {
                    val pendingApprovals: Int = extra as Int
                    // The badge shows for one or more pending approvals, so a count of 0 hides it.
                    approvalBadgeLayout.visibility =
                        if (pendingApprovals >= 1) View.VISIBLE else View.GONE
                    counterText.text = pendingApprovals.toString()
                } else {
                    approvalBadgeLayout.visibility = View.GONE
                    // A failed hostname lookup shows a connection snackbar; any other error shows
                    // a toast with the request code.
                    if (data.errorMessage.contains("No address associated with hostname")) Messages.snackbar(
                        motionLayout, getString(R.string.check_connection)
                    )
                    else Messages.toast(this, "$data [$requestCode]")
                }
            }
            REQUEST_OPEN_TICKET -> {
                val ticket = extra as Ticket
                val intent = Intent(this, TicketActivity::class.java)
                intent.putExtra("id", ticket.id)
                intent.putExtra("starting_point", 3)
                intent.putExtra("CONFIG", configGapp)
                intent.putExtra("USER", userGapp)
                startActivityForResult(intent, TICKET_ACTIVITY_CODE)
            }
            REQUEST_SEARCH_TICKETS -> {
                // Ending the loading state first rebuilds the list from whatever the shared ticket
                // list holds, even after a failed search.
                setLoadingState(false)
                if (!result) {
                    if (data.errorMessage.contains("No address associated with hostname")) Messages.snackbar(
                        motionLayout, getString(R.string.check_connection)
                    )
                    else Messages.toast(this, "$data [$requestCode]")
                }
            }
            REQUEST_CHANGE_ENTITY -> {
                // extra holds the requested recursion. On success the switch is unticked when
                // recursion was not wanted, and the current entity is looked up again by the
                // user's entity id. On failure, a recursive request means recursion was refused;
                // otherwise the selector label goes back to the previous entity.
                val isRecursive = extra as Boolean
                if (result) {
                    if (!isRecursive) entitySwitch.isChecked = false
                    recursiveLogo.visibility = if (userGapp.isRecursive) View.VISIBLE else View.GONE
                    activeSEntity = SearchableItem.findById(
                        userGapp.entity.id,
                        entitiesList
                    ) as SearchableEntity
                    userGapp.entity = Entity(
                        activeSEntity.id!!,
                        activeSEntity.alias ?: activeSEntity.name
                    )
                    // The list is searched again under the new entity.
                    refreshTickets(TicketFilter.execute(userGapp))
                } else if (isRecursive) {
                    // recursivity was refused
                    recursiveLogo.visibility = View.GONE
                    Messages.toast(this, getString(R.string.recursivity_not_allowed))
                    setLoadingState(false)
                } else {
                    // the entity change was refused
                    entitySelectorText.text = activeSEntity.name
                    Messages.toast(this, "$data [$requestCode]")
                    setLoadingState(false)
                }
            }
            REQUEST_CHANGE_PROFILE -> {
                if (result) {
                    // Success continues the chain with the full session request.
                    GlpiRequests.fetchFullSession(this, REQUEST_FULL_SESSION, userGapp, configGapp)
                } else {
                    Messages.toast(this, "$data [$requestCode]")
                    setLoadingState(false)
                }
            }
            REQUEST_ACTIVE_ENTITY -> {
                // When the plugins item is checked the chain ends by leaving the loading state
                // rather than searching.
                val isAskingPlugins: Boolean =
                    navigationView.checkedItem?.itemId == R.id.drawer_plugins
                if (result) {
                    // The recursion flag arrives as text in errorMessage; String.toBoolean gives
                    // true only for "true", in any letter case.
                    userGapp.isRecursive = data.errorMessage.toBoolean()
                    userGapp.entity = extra as Entity
                    // Rebuilds the selectors from the lists refreshed earlier in the chain.
                    setupProfileAndEntitySelectors()
                    entitySwitch.isChecked = userGapp.isRecursive
                    recursiveLogo.visibility = if (userGapp.isRecursive) View.VISIBLE else View.GONE
                    updateMenuVisibility()
                    if (isAskingPlugins) setLoadingState(false)
                    else refreshTickets(TicketFilter.execute(userGapp))
                } else {
                    Messages.toast(this, "$data [$requestCode]")
                    setLoadingState(false)
                }
            }
            // Shows the error data in a one-button dialog.
            REQUEST_TEST_DIALOG -> CustomDialog.create().setPositiveButton("ok", null)
                .showDialog(this, "Titulaso", data, 1)
            REQUEST_MY_ENTITIES -> {
                if (result) {
                    val entityJson = extra as String
                    // Stores the fresh JSON in the activity's intent under ENTITYLIST, the key
                    // readIntentExtras reads, then asks for the active entity.
                    intent.putExtra("ENTITYLIST", entityJson)
                    entitiesList = SearchableParser.parseEntities(JsonParser.parseString(entityJson).asJsonArray)
                    GlpiRequests.fetchActiveEntity(this, REQUEST_ACTIVE_ENTITY, userGapp, configGapp)
                } else {
                    Messages.toast(this, "$data [$requestCode]")
                    setLoadingState(false)
                }
            }
            REQUEST_FULL_SESSION -> {
                // Menu visibility, including a plugin fetch, is updated whether or not the session
                // request succeeded.
                updateMenuVisibility()
                if (result) {
                    GlpiRequests.fetchMyEntities(this, REQUEST_MY_ENTITIES, userGapp, configGapp)
                } else {
                    Messages.toast(this, "$data [$requestCode]")
                    setLoadingState(false)
                }
            }
            REQUEST_TICKET_BY_ID -> {
                if (result) {
                    // On success the ticket id arrives as text in errorMessage and TicketActivity
                    // opens it. On failure, a missing-right header in the full flavor shows the
                    // missing-right screen for the typed number, and other errors show a
                    // non-cancellable dialog. The loading dialog is dismissed either way.
                    GLPIClass.clearTickets()
                    val autoSetTicket = Intent(this, TicketActivity::class.java)
                    autoSetTicket.putExtra("id", data.errorMessage.toInt())
                    autoSetTicket.putExtra("starting_point", 3)
                    autoSetTicket.putExtra("USER", userGapp)
                    autoSetTicket.putExtra("CONFIG", configGapp)
                    startActivity(autoSetTicket)
                } else {
                    if (data.getHeaderOrDefault("") == "ERROR_RIGHT_MISSING" && BuildFlavor.isFull()) {
                        TaskLauncher.showMissingRight(this, searchedTicketId)
                    } else {
                        CustomDialog()
                            .setPositiveButton(getString(R.string.ok)) { dialogInterface, _ -> dialogInterface.dismiss() }
                            .setCancellable(false, null)
                            .showDialog(this, getString(R.string.error), data, 1)
                    }
                    searchedTicketId = 0
                }
                loadingDialog.dismiss()
            }
            REQUEST_TAM_STATUS -> {
                if (result) {
                    val tamStateOsd: TextView = findViewById<TextView>(R.id.tam_status)
                    val tamInstant: TamInstant = extra as TamInstant
                    if (tamInstant.status) {
                        // Overtime means worked time has reached active time and the two are not
                        // both zero. Worked 30 with active 20, or 20 with 20, takes the extratime
                        // branch with a red banner; 0 with 0 takes the timer branch. Overtime
                        // shows the banner on a working day and hides it otherwise, and the timer
                        // branch does the opposite.
                        if (tamInstant.totalWorked >= tamInstant.activeTime &&
                            (tamInstant.totalWorked != 0L || tamInstant.activeTime != 0L)
                        ) {
                            tamStateOsd.setText(R.string.tam_extratime)
                            tamStateOsd.setTextColor(getColor(R.color.black_generic))
                            counterLayout.setBackgroundColor(getColor(R.color.red_not_found_T))
                            counterLayout.setOnClickListener {
                                TaskLauncher.openTam(this, userGapp, configGapp)
                            }
                            updateTamAdvice(tamInstant.workingDay)
                            if (tamInstant.workingDay) {
                                // Testing planningVisible first avoids replaying the animation
                                // when the banner is already in the wanted state.
                                if (!planningVisible) setActualTimeVisible(false)
                            } else {
                                if (planningVisible) setActualTimeVisible(true)
                            }
                        } else {
                            tamStateOsd.setText(R.string.tam_timer)
                            tamStateOsd.setTextColor(getColor(R.color.link_to_app))
                            counterLayout.setBackgroundColor(getColor(R.color.yellow_warning))
                            counterLayout.setOnClickListener {
                                TaskLauncher.openTam(this, userGapp, configGapp)
                            }
                            updateTamAdvice(tamInstant.workingDay)
                            if (tamInstant.workingDay) {
                                if (planningVisible) setActualTimeVisible(true)
                            } else {
                                if (!planningVisible) setActualTimeVisible(false)
                            }
                        }
                    } else {
                        // A TAM instant with status false hides the badge; a failed request
                        // changes nothing.
                        tamBadgeLayout.visibility = View.GONE
                    }
                }
            }
            REQUEST_PLUGINS -> {
                if (result) {
                    // Stores the plugins with the time they were fetched, then updates the menu
                    // with false so no second fetch starts.
                    TaskLauncher.storePlugins(
                        this,
                        extra!!,
                        LocalDateTime.now(),
                        userGapp
                    )
                }
                updateMenuVisibility(false)
            }
            else -> {
            }
        }
    }
    //</editor-fold>
}
