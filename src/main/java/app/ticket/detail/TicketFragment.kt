/*
 * Shows one ticket taken from the activity's "USER" and "CONFIG" extras, and answers ApiCallback
 * results for the same screen. onCreateView fills the title, the HTML description, the date,
 * category, location, priority and type views, and up to eight related-ticket chips. It also wires
 * three collapsible panels, where opening one first closes any other open panel, and builds the
 * first list of user and group relations for the recycler. onResult dispatches on the integer
 * codes named in the companion object: 10 and 11 store the user and config once, 0 opens a
 * user-info dialog, 1 starts a user fetch that reports back with code 3, 3 rebuilds the relation
 * list, and 2 shows or hides the loading dialog. Codes 0, 1 and 3 read userGapp and configGapp, so
 * codes 10 and 11 must arrive first, or the lateinit access throws.
 */
package app.ticket.detail

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.util.PatternsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip

import com.squareup.picasso.Picasso

import app.adapter.TicketRelationAdapter
import app.callback.ApiCallback
import app.data.model.TicketLink
import app.gapp.CustomDialog
import app.gapp.TaskLauncher
import app.gapp.TicketLauncher
import app.gapp.AppUtils
import app.html.CircleTransformation
import app.html.HtmlImageGetter
import app.html.ImageLinkSpans
import app.util.makePhoneCall

import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.UserGroupRelation
import gal.tic.gapp.elementos.UserInfo
import gal.tic.gapp.selfservice.R

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Passes itself as the callback to TaskLauncher and to TicketRelationAdapter, so results from
 * those calls come back through onResult.
 */
class TicketFragment : Fragment(), ApiCallback {
    /**
     * Set only through onResult codes 10 and 11. They are separate from the user and gapp values
     * that onCreateView reads from the intent extras, and only the onResult paths use them.
     */
    lateinit var userGapp: GlpiUser
    lateinit var configGapp: ConfigGapp

    /**
     * Created in onCreateView and toggled by onResult code 2. A code 2 arriving before
     * onCreateView has run would touch it uninitialized.
     */
    private lateinit var dLoading: AlertDialog

    /**
     * The flags mirror the panels: rotation 180 means open and 0 means closed. infoExpanded starts
     * true because onCreateView calls transitionToEnd() on info_motion before any click, matching the expand
     * branch of the info toggle.
     */
    private var titleExpanded = false
    private var recyclerExpanded = false
    private var infoExpanded = true

    /**
     * Read once, inside onCreateView. It must be assigned before the view is created for any chip
     * to appear. Null and an empty list both hide all eight chips, and entries past the eighth get
     * no chip.
     */
    var relatedTickets: ArrayList<TicketLink>? = null

    /**
     * The argument is in dp and the result is in px, rounded to the nearest int using the display
     * density. For example, 192 at density 3.0 gives 576. It needs an attached context, because
     * requireContext throws otherwise.
     */
    private fun dpToPx(pixels: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, pixels.toFloat(),
            requireContext().resources.displayMetrics
        )
            .roundToInt()
    }

    /**
     * Uses matches(), so the whole text must fit the email pattern, not just a part of it.
     * onResult code 0 uses it to decide whether the user name doubles as a mail address.
     */
    private fun CharSequence.isValidEmail() = PatternsCompat.EMAIL_ADDRESS.matcher(this).matches()

    /**
     * setRetainInstance(true) keeps this instance across configuration changes while its view is
     * rebuilt, so relatedTickets, userGapp, configGapp and the panel flags survive a rotation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("Pruebesita", "Fragmento Creado")
        super.onCreate(savedInstanceState)
        setRetainInstance(true)
    }

    /**
     * Builds the whole ticket view in a single pass. Any exception in that pass is caught at the
     * end: a toast is shown, the activity is finished, and the partly filled view is still
     * returned.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.ticket_fragment_newticket, container, false)
        Log.d("Pruebesita", "Fragmento Iniciado")

        // There are exactly eight chip slots, and related-ticket index i maps to chip i.
        val listRelationChips = arrayListOf(
            v.findViewById<Chip>(R.id.info_chip_relation1),
            v.findViewById<Chip>(R.id.info_chip_relation2),
            v.findViewById<Chip>(R.id.info_chip_relation3),
            v.findViewById<Chip>(R.id.info_chip_relation4),
            v.findViewById<Chip>(R.id.info_chip_relation5),
            v.findViewById<Chip>(R.id.info_chip_relation6),
            v.findViewById<Chip>(R.id.info_chip_relation7),
            v.findViewById<Chip>(R.id.info_chip_relation8)
        )

        // A missing extra (the !! throws), a malformed priority color or a missing view all land
        // in the catch below rather than crashing.
        try {
            dLoading = CustomDialog.createLoadingDialog(requireContext())
            //Referenciar al Ticket y recoger extras
            val user = requireActivity().intent!!.getParcelableExtra<GlpiUser>("USER")!!
            val gapp = requireActivity().intent!!.getParcelableExtra<ConfigGapp>("CONFIG")!!

            val title =
                v.findViewById<TextView>(R.id.ticket_ticket_title)
            title.movementMethod = LinkMovementMethod.getInstance()
            title.text = user.ticket?.ticketName
            title.movementMethod = ScrollingMovementMethod()

            // toHtml turns the ticket's styled content back into HTML, with each paragraph line
            // emitted separately, so that image sources can be rewritten as text before the HTML
            // is parsed again.
            var content = HtmlCompat.toHtml(
                user.ticket.ticketContent,
                HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL
            )
            // Turns relative image sources into absolute ones. src="/front/x.png" becomes
            // src="<baseUrl>front/x.png". The leading slash is dropped, so the result joins
            // baseUrl directly to front.
            content = content.replace("src=\"/front".toRegex(), "src=\"" + gapp.baseUrl + "front")

            val description =
                v.findViewById<TextView>(R.id.content_description)
            // Images in the rewritten HTML are fetched through Picasso by this getter, which is
            // given the description view it fills.
            val htmlGetter =
                HtmlImageGetter(Picasso.get(), description)
            val htmlGap =
                HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT, htmlGetter, null) as Spannable
            // ImageLinkSpans adds its click spans to the parsed HTML using the config. The
            // LinkMovementMethod set just after is what lets those spans receive taps.
            val htmlClick = ImageLinkSpans(requireContext(), htmlGap).applyLinks(gapp)

            description.text = htmlClick
            description.movementMethod = LinkMovementMethod.getInstance()

            // No target time hides the chip. Otherwise it shows the time as a medium date and
            // short time in the device locale and zone, followed by " - " and ttr_name when
            // ttr_name is not empty.
            if (user.ticket.ttr == null) {
                val ttrDate =
                    v.findViewById<Chip>(R.id.ttr_chip_date)
                ttrDate.visibility = View.GONE
            } else {
                v.findViewById<Chip>(R.id.ttr_chip_date).visibility = View.VISIBLE
                v.findViewById<Chip>(R.id.ttr_chip_date).text =
                    user.ticket.ttr!!.format(
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                            .withLocale(Locale.getDefault())
                            .withZone(ZoneId.systemDefault())
                    ) +
                            if (user.ticket.ttr_name != "") " - " + user.ticket.ttr_name else ""
            }

            // info_text shows only the last update time, with no editor name.
            val lastUpdate =
                v.findViewById<TextView>(R.id.info_text)
            lastUpdate.text =
                user.ticket.ticketLastUpdate.format(
                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                        .withLocale(Locale.getDefault())
                        .withZone(ZoneId.systemDefault())
                )

            // The creation chip reads as the formatted creation time, then " - ", then the owner.
            val creationTime =
                v.findViewById<Chip>(R.id.info_chip_date_creation)
            creationTime.text = user.ticket.creationDate.format(
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(
                        Locale.getDefault()
                    )
                    .withZone(ZoneId.systemDefault())
            ) + " - " + user.ticket.ticketOwner

            val infoTime =
                v.findViewById<Chip>(R.id.info_chip_date)
            // Same format as the creation chip, but built from the last update time and the last
            // editor.
            infoTime.text = user.ticket.ticketLastUpdate.format(
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(
                        Locale.getDefault()
                    )
                    .withZone(ZoneId.systemDefault())
            ) + " - " + user.ticket.lastEditor
            // The chip is hidden only when both hold: the ticket was never updated after creation,
            // and the editor is empty or "Anonymous User".
            if (user.ticket.creationDate.isEqual(user.ticket.ticketLastUpdate)
                && (user.ticket.lastEditor == "" || user.ticket.lastEditor == "Anonymous User")
            )
                infoTime.visibility = View.GONE


            // "0" and "" both count as no category, and in that case the chip is hidden. Location
            // and source below follow the same rule.
            if (user.ticket.ticketCategory != "0" && user.ticket.ticketCategory != "")
                v.findViewById<Chip>(R.id.info_chip_category).text = user.ticket?.ticketCategory
            else
                v.findViewById<Chip>(R.id.info_chip_category).visibility = View.GONE

            if (user.ticket.ticketLocation != "0" && user.ticket.ticketLocation != "")
                v.findViewById<Chip>(R.id.info_chip_location).text = user.ticket?.ticketLocation
            else
                v.findViewById<Chip>(R.id.info_chip_location).visibility = View.GONE

            // Priority n from 1 to 6 uses gapp.labels[n] as the color for both the icon and the
            // background, plus the matching string. Any other value leaves the layout's defaults.
            // A null or malformed color string makes parseColor throw, which the outer catch turns
            // into closing the screen.
            when (user.ticket.ticketPriority) {
                6 -> {
                    v.findViewById<ImageView>(R.id.priority_icon)
                        .setColorFilter(Color.parseColor(gapp.labels[6] as String?))
                    v.findViewById<ImageView>(R.id.priority_background)
                        .setBackgroundColor(Color.parseColor(gapp.labels[6] as String?))
                    v.findViewById<TextView>(R.id.priority_text)
                        .setText(getString(R.string.priority_major))
                }
                5 -> {
                    v.findViewById<ImageView>(R.id.priority_icon)
                        .setColorFilter(Color.parseColor(gapp.labels[5] as String?))
                    v.findViewById<ImageView>(R.id.priority_background)
                        .setBackgroundColor(Color.parseColor(gapp.labels[5] as String?))
                    v.findViewById<TextView>(R.id.priority_text)
                        .setText(getString(R.string.priority_very_high))
                }
                4 -> {
                    v.findViewById<ImageView>(R.id.priority_icon)
                        .setColorFilter(Color.parseColor(gapp.labels[4] as String?))
                    v.findViewById<ImageView>(R.id.priority_background)
                        .setBackgroundColor(Color.parseColor(gapp.labels[4] as String?))
                    v.findViewById<TextView>(R.id.priority_text)
                        .setText(getString(R.string.priority_high))
                }
                3 -> {
                    v.findViewById<ImageView>(R.id.priority_icon)
                        .setColorFilter(Color.parseColor(gapp.labels[3] as String?))
                    v.findViewById<ImageView>(R.id.priority_background)
                        .setBackgroundColor(Color.parseColor(gapp.labels[3] as String?))
                    v.findViewById<TextView>(R.id.priority_text)
                        .setText(getString(R.string.priority_medium))
                }
                2 -> {
                    v.findViewById<ImageView>(R.id.priority_icon)
                        .setColorFilter(Color.parseColor(gapp.labels[2] as String?))
                    v.findViewById<ImageView>(R.id.priority_background)
                        .setBackgroundColor(Color.parseColor(gapp.labels[2] as String?))
                    v.findViewById<TextView>(R.id.priority_text)
                        .setText(getString(R.string.priority_low))
                }
                1 -> {
                    v.findViewById<ImageView>(R.id.priority_icon)
                        .setColorFilter(Color.parseColor(gapp.labels[1] as String?))
                    v.findViewById<ImageView>(R.id.priority_background)
                        .setBackgroundColor(Color.parseColor(gapp.labels[1] as String?))
                    v.findViewById<TextView>(R.id.priority_text)
                        .setText(getString(R.string.priority_very_low))
                }
            }

            // The type chip shows ticketSource, not ticketType. ticketType drives the icon further
            // down.
            val ticketType =
                v.findViewById<Chip>(R.id.info_chip_type)
            if (user.ticket?.ticketSource != "0" && user.ticket?.ticketSource != "")
                ticketType.text = user.ticket?.ticketSource
            else
                ticketType.visibility = View.GONE

            // Chips with an index below relatedTickets.size are shown and filled, and the rest are
            // hidden. With three relations, chips 0 to 2 show and chips 3 to 7 are hidden.
            if (relatedTickets != null) {
                if (relatedTickets!!.isNotEmpty()) {
                    for ((index, viewRelationChip) in listRelationChips.withIndex()) {
                        when (index) {
                            in 0 until relatedTickets!!.size -> {
                                viewRelationChip.visibility = View.VISIBLE
                                // ticketFor returns a pair built for the current ticket id. Its
                                // first value is shown after "#" and later opened on click, and
                                // its second value follows it in the label.
                                val ticket = relatedTickets!![index].ticketFor(user.ticket.ticketId)
                                val textRelation =
                                    HtmlCompat.fromHtml(
                                        "<b>#" + ticket.first + " " + ticket.second + "</b>",
                                        HtmlCompat.FROM_HTML_MODE_LEGACY
                                    )
                                // The bold HTML label is wrapped so that a color span can cover
                                // its full length, which paints the whole label in blue_link.
                                val spannableString = SpannableString.valueOf(textRelation)

                                spannableString.setSpan(
                                    ForegroundColorSpan(
                                        ContextCompat.getColor(viewRelationChip.context, R.color.blue_link)
                                    ),
                                    0,
                                    spannableString.length,
                                    512
                                )
                                viewRelationChip.text = spannableString
                                viewRelationChip.isClickable = true
                                viewRelationChip.isFocusable = true
                                // LINKED_TO and DUPLICATED each get their own icon. Every other
                                // relation type shows the father icon when isFirstTicket is true
                                // for this ticket's id, and the son icon otherwise.
                                viewRelationChip.chipIcon = ContextCompat.getDrawable(
                                    requireContext(),
                                    when (relatedTickets!![index].relation) {
                                        TicketLink.RelationType.LINKED_TO -> R.drawable.icon_ticket_linked
                                        TicketLink.RelationType.DUPLICATED -> R.drawable.icon_ticket_duplicated
                                        else -> if (relatedTickets!![index].isFirstTicket(
                                                user.ticket.ticketId
                                            )
                                        ) R.drawable.icon_ticket_father else R.drawable.icon_ticket_son
                                    }
                                )
                                // Each chip gets its own listener holding that chip's pair, so a
                                // tap opens the ticket whose number the chip shows.
                                viewRelationChip.setOnClickListener(
                                    RelatedTicketClickListener(
                                        ticket,
                                        index,
                                        relatedTickets as ArrayList<TicketLink>,
                                        this,
                                        listRelationChips,
                                        user,
                                        gapp
                                    )
                                )
                            }
                            else -> {
                                viewRelationChip.visibility = View.GONE
                            }
                        }
                    }
                } else
                    for (viewRelationChip in listRelationChips) {
                        viewRelationChip.visibility = View.GONE
                    }
            } else
                for (viewRelationChip in listRelationChips) {
                    viewRelationChip.visibility = View.GONE
                }


            // ticketType 2 shows the request icon and text. Any other value, including unknown
            // ones, shows the incident icon and text.
            if (user.ticket.ticketType == 2) {
                v.findViewById<ImageView>(R.id.type_icon)
                    .setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.icon_status_request,
                            null
                        )
                    )
                v.findViewById<TextView>(R.id.type_text)
                    .setText(getString(R.string.request))
            } else {
                v.findViewById<ImageView>(R.id.type_icon)
                    .setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.icon_status_incident,
                            null
                        )
                    )
                v.findViewById<TextView>(R.id.type_text)
                    .setText(getString(R.string.incident))
            }

            val moInfo =
                v.findViewById<MotionLayout>(R.id.info_motion)
            moInfo.transitionToEnd()
            // Closing only rotates the arrow and runs the motion back to start. Opening first
            // closes the title and recycler panels through their own listeners, then opens this
            // one. The closing branches never call other toggles, so these calls cannot loop.
            v.findViewById<ImageView>(R.id.info_toggle).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    if (infoExpanded) {
                        // The view passed in is the toggle itself, both for a real tap and for
                        // callOnClick from another toggle, so the !! holds in both cases.
                        view!!.rotation = 0.toFloat()
                        v.findViewById<MotionLayout>(R.id.info_motion).transitionToStart()
                        infoExpanded = false
                    } else {
                        if (titleExpanded) {
                            v.findViewById<ImageView>(R.id.title_toggle).callOnClick()
                        }

                        if (recyclerExpanded) {
                            v.findViewById<ImageView>(R.id.recycler_toggle).callOnClick()
                        }
                        view!!.rotation = 180.toFloat()
                        v.findViewById<MotionLayout>(R.id.info_motion).transitionToEnd()
                        infoExpanded = true
                    }
                }
            })

            // Closing collapses the title to one ellipsized line. Opening allows up to three
            // unellipsized lines, after first closing the info and recycler panels. Either way it
            // then rebuilds the layout params of the scroll view.
            v.findViewById<ImageView>(R.id.title_toggle).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    if (titleExpanded) {
                        view!!.rotation = 0.toFloat()
                        v.findViewById<MotionLayout>(R.id.title_motion).transitionToStart()

                        val ticketTitle =
                            v.findViewById<TextView>(R.id.ticket_ticket_title)
                        ticketTitle.ellipsize = TextUtils.TruncateAt.END
                        ticketTitle.isSingleLine = true

                        titleExpanded = false
                    } else {
                        if (infoExpanded) {
                            v.findViewById<ImageView>(R.id.info_toggle).callOnClick()
                        }

                        if (recyclerExpanded) {
                            v.findViewById<ImageView>(R.id.recycler_toggle).callOnClick()
                        }
                        view!!.rotation = 180.toFloat()
                        v.findViewById<MotionLayout>(R.id.title_motion).transitionToEnd()

                        val ticketTitle =
                            v.findViewById<TextView>(R.id.ticket_ticket_title)
                        ticketTitle.ellipsize = null
                        ticketTitle.isSingleLine = false
                        ticketTitle.maxLines = 3

                        titleExpanded = true
                    }


                    // The layout params are rebuilt on every title click, whichever way it
                    // toggles. The height is read at click time, so it is the laid-out size, not
                    // the zero height seen during onCreateView. volver.matchConstraintMaxHeight gets main_constraint's
                    // height less 186 dp. For example, 1600 px at density 2.0 gives 1600 − 372 =
                    // 1228.
                    val volver =
                        ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    volver.matchConstraintMaxHeight = v.findViewById<ConstraintLayout>(R.id.main_constraint).height -
                            dpToPx(186)
                    // New LayoutParams replace whatever the scroll view had from XML, so topToTop
                    // is the only constraint it keeps after any title click.
                    volver.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    requireView().findViewById<ScrollView>(R.id.scrollazo).layoutParams = volver
                }
            })


            // Follows the same pattern as the title toggle, but for the relation list. It then
            // rebuilds the recycler's params with a 192 dp offset, whichever way it toggled.
            v.findViewById<ImageView>(R.id.recycler_toggle).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    if (recyclerExpanded) {
                        view!!.rotation = 0.toFloat()
                        v.findViewById<MotionLayout>(R.id.recycler_motion).transitionToStart()
                        recyclerExpanded = false
                    } else {
                        if (infoExpanded) {
                            v.findViewById<ImageView>(R.id.info_toggle).callOnClick()
                        }

                        if (titleExpanded) {
                            v.findViewById<ImageView>(R.id.title_toggle).callOnClick()
                        }
                        view!!.rotation = 180.toFloat()
                        v.findViewById<MotionLayout>(R.id.recycler_motion).transitionToEnd()
                        recyclerExpanded = true
                    }

                    val volver =
                        ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    // The height is read at click time. For example, 1600 px at density 3.0 gives
                    // 1600 − 576 = 1024 px.
                    volver.matchConstraintMaxHeight = v.findViewById<ConstraintLayout>(R.id.main_constraint).height -
                            dpToPx(192)
                    volver.topToTop = ConstraintLayout.LayoutParams.PARENT_ID

                    requireView().findViewById<RecyclerView>(R.id.ticket_ticket_recycler).layoutParams =
                        volver
                }
            })

            // The order matters to the adapter. It is the requester label (12,0), then user
            // groups, then one assigned label, then group relations, then one watcher label, then
            // extra relations. The break adds at most one (10,1) label, and only when some
            // relation's level equals the user's userId or the ticket status is 6. Otherwise
            // (10,0) is added unless OWNER_RELATION is already in the list.
            val listRelation = arrayListOf<UserGroupRelation>()
            listRelation.add(UserGroupRelation(12, 0, getString(R.string.requester)))
            listRelation.addAll(GLPIClass.userGroups)
            // The break adds the label at most once. If groupRelations is empty the loop body
            // never runs, so even status 6 adds no (10,1) label here.
            for (relation in GLPIClass.groupRelations) {
                if (relation.level == user.userId || user.ticket.ticketStatus == 6) {
                    listRelation.add(UserGroupRelation(10, 1, getString(R.string.assigned_to)))
                    break
                }
            }
            // contains compares the entries against OWNER_RELATION using UserGroupRelation's
            // equality. That comparison decides whether the (10,0) fallback label is added.
            if (!listRelation.contains(UserGroupRelation.OWNER_RELATION))
                listRelation.add(UserGroupRelation(10, 0, getString(R.string.assigned_to)))
            listRelation.addAll(GLPIClass.groupRelations)
            // Mirrors the assigned block for watchers: at most one (11,1) label, then a (11,0)
            // fallback unless MANAGER_RELATION is present.
            for (relation in GLPIClass.extraGroupRelations) {
                if (relation.level == user.userId || user.ticket.ticketStatus == 6) {
                    listRelation.add(UserGroupRelation(11, 1, getString(R.string.watcher)))
                    break
                }
            }
            if (!listRelation.contains(UserGroupRelation.MANAGER_RELATION))
                listRelation.add(UserGroupRelation(11, 0, getString(R.string.watcher)))
            listRelation.addAll(GLPIClass.extraGroupRelations)
            // This first adapter is built from the local user and gapp extras. The one rebuilt by
            // code 3 uses userGapp and configGapp instead.
            val relationAdapter = TicketRelationAdapter(
                listRelation, this@TicketFragment,
                user, gapp
            )
            v.findViewById<RecyclerView>(R.id.ticket_ticket_recycler).apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(this@TicketFragment.context)
                adapter = relationAdapter
            }

        } catch (e: Exception) {
            // The error message is a fixed English string. context may be null here, and that is
            // passed on to showToast as is.
            AppUtils.showToast(context, "Error loading Ticket")
            activity?.finish()
        }
        return v
    }

    /**
     * Each result carries a code that picks the branch. result says whether the call succeeded,
     * and data is cast to the type that branch expects, so a code sent with the wrong data type
     * throws ClassCastException.
     */
    @SuppressLint("SetTextI18n")
    override fun onResult(code: Int, result: Boolean, error: GlpiApiError, data: Any?) {
        when (code) {
            10 -> {
                // Only the first code 10 is stored. Later ones are ignored, so once set, userGapp
                // stays fixed for this retained instance.
                if (!this::userGapp.isInitialized) {
                    userGapp = data as GlpiUser
                }
            }
            11 -> {
                if (!this::configGapp.isInitialized) {
                    configGapp = data as ConfigGapp
                }
            }
            // A failed code 0 does nothing. On success the dialog is shown before any lookups,
            // because its custom view is only installed when it is shown; lookups made earlier
            // return null.
            0 -> {
                if (result) {
                    val userDialog = AlertDialog.Builder(requireContext())
                        .setView(R.layout.user_info)
                        .create()
                    userDialog.show()

                    val user = data as UserInfo

                    // A blank picture field leaves the layout's default image. Otherwise Picasso
                    // loads it from the config's base URL, cropped to a circle, and falls back to
                    // logo_user if the load fails.
                    if (!user.pictureField.isBlank()) {
                        Picasso.get()
                            .load(configGapp.baseUrl + "/front/document.send.php?file=_pictures/" + user.pictureField)
                            .error(R.drawable.logo_user)
                            .transform(CircleTransformation())
                            .into(userDialog.findViewById<ImageView>(R.id.user_row_image) as ImageView?)
                    }

                    userDialog.findViewById<TextView>(R.id.user_row_username_text)!!.text =
                        user.userNameField

                    // Shows the real name followed by the id in brackets. For example, real name
                    // "R" and id 42 give "R (42)".
                    userDialog.findViewById<TextView>(R.id.user_row_realname_text)!!.text =
                        user.userRealNameField + " (" + user.userIdField + ")"


                    val tlf = userDialog.findViewById<TextView>(R.id.user_row_tlf_text)!!
                    val tlfImage = userDialog.findViewById<ImageView>(R.id.user_row_tlf_image)!!
                    // Each phone row follows the same rule. A non-blank number is shown and dials
                    // when tapped, and a blank one hides both the text and its icon. The second
                    // phone and mobile rows below repeat this.
                    if (!user.phoneField.isBlank()) {
                        tlf.text = user.phoneField
                        tlf.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                this@TicketFragment.makePhoneCall(user.phoneField)
                            }
                        })
                    } else {
                        tlf.visibility = View.GONE
                        tlfImage.visibility = View.GONE
                    }

                    val tlf2 = userDialog.findViewById<TextView>(R.id.user_row_tlf2_text)!!
                    val tlf2Image = userDialog.findViewById<ImageView>(R.id.user_row_tlf2_image)!!
                    if (!user.phone2Field.isBlank()) {
                        tlf2.text = user.phone2Field
                        tlf2.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                this@TicketFragment.makePhoneCall(user.phone2Field)
                            }
                        })
                    } else {
                        tlf2.visibility = View.GONE
                        tlf2Image.visibility = View.GONE
                    }

                    val mobile = userDialog.findViewById<TextView>(R.id.user_row_mobile_text)!!
                    val mobileImage = userDialog.findViewById<ImageView>(R.id.user_row_mobile_image)!!
                    if (!user.mobilePhoneField.isBlank()) {
                        mobile.text = user.mobilePhoneField
                        mobile.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                this@TicketFragment.makePhoneCall(user.mobilePhoneField)
                            }
                        })
                    } else {
                        mobile.visibility = View.GONE
                        mobileImage.visibility = View.GONE
                    }

                    val mail = userDialog.findViewById<TextView>(R.id.user_row_mail_text)!!
                    val mailImage = userDialog.findViewById<ImageView>(R.id.user_row_mail_image)!!
                    // The user name is shown as a mail address only when it fits the email
                    // pattern. Tapping it sends an ACTION_SENDTO intent with a mailto: URI for
                    // that name.
                    if (user.userNameField.isValidEmail()) {
                        mail.text = user.userNameField
                        mail.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                startActivity(
                                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + user.userNameField))
                                )
                            }

                        })
                    } else {
                        mail.visibility = View.GONE
                        mailImage.visibility = View.GONE
                    }

                    val lastLogin = userDialog.findViewById<TextView>(R.id.user_row_lastlogin_text)!!
                    val lastLoginImage =
                        userDialog.findViewById<ImageView>(R.id.user_row_lastlogin_image)!!
                    // The last login row is shown only when isEqual(LocalDateTime.MIN) is false; otherwise the row
                    // and its icon are hidden.
                    if (!user.lastLoginField.isEqual(LocalDateTime.MIN)) {
                        // Uses the same medium date, short time, locale and zone formatting as the
                        // ticket chips.
                        lastLogin.text = user.lastLoginField.format(
                            DateTimeFormatter.ofLocalizedDateTime(
                                FormatStyle.MEDIUM,
                                FormatStyle.SHORT
                            )
                                .withLocale(Locale.getDefault())
                                .withZone(ZoneId.systemDefault())
                        )
                    } else {
                        lastLoginImage.visibility = View.GONE
                        lastLogin.visibility = View.GONE
                    }
                }
            }
            // On success, data is a ticket id (Int), and the user fetch is started with callback
            // code 3 using the stored user and config. On failure, the loading dialog is dismissed
            // first and then an error dialog shows error.toString().
            1 -> {
                if (result) {
                    TaskLauncher.startFetchTicketUsers(
                        data as Int, this, 3, userGapp, configGapp
                    )
                } else {
                    // Calling onResult with code 2 and false just dismisses the loading dialog. It
                    // reuses that branch rather than touching dLoading directly.
                    onResult(2, false, GlpiApiError(), null)


                    CustomDialog.create()
                        .setPositiveButton(getString(R.string.ok), null)
                        .setCancellable(false, null)
                        .showDialog(
                            requireContext(),
                            getString(R.string.error),
                            error.toString(),
                            1
                        )
                }
            }
            // The rules here differ from the list built in onCreateView. There is no break and no
            // status 6 check, so each group relation whose level equals userGapp.userId adds its
            // own (10,1) label. Two such relations add two labels. The (10,0) fallback is added
            // only when groupRelations is empty. Watchers follow the same pattern.
            3 -> {
                if (result) {
                    val listRelation = arrayListOf<UserGroupRelation>()
                    listRelation.add(UserGroupRelation(12, 0, getString(R.string.requester)))
                    listRelation.addAll(GLPIClass.userGroups)
                    for (relation in GLPIClass.groupRelations) {
                        if (relation.level == userGapp.userId)
                            listRelation.add(UserGroupRelation(10, 1, getString(R.string.assigned_to)))
                    }
                    if (GLPIClass.groupRelations.isEmpty())
                        listRelation.add(UserGroupRelation(10, 0, getString(R.string.assigned_to)))
                    listRelation.addAll(GLPIClass.groupRelations)
                    for (relation in GLPIClass.extraGroupRelations) {
                        if (relation.level == userGapp.userId)
                            listRelation.add(UserGroupRelation(11, 1, getString(R.string.watcher)))
                    }
                    if (GLPIClass.extraGroupRelations.isEmpty())
                        listRelation.add(UserGroupRelation(11, 0, getString(R.string.watcher)))
                    listRelation.addAll(GLPIClass.extraGroupRelations)

                    val adapter = TicketRelationAdapter(
                        listRelation, this@TicketFragment,
                        userGapp, configGapp
                    )
                    val recycler =
                        requireView().findViewById<RecyclerView>(R.id.ticket_ticket_recycler)
                    // Clearing the adapter and layout manager before setting new ones makes the
                    // recycler drop every old row view and bind the new list from scratch.
                    recycler.adapter = null
                    recycler.layoutManager = null
                    recycler.adapter = adapter
                    recycler.layoutManager = LinearLayoutManager(recycler.context)
                    adapter.notifyDataSetChanged()

                    // The loading dialog is dismissed only after the new adapter is in place, and
                    // both outcomes dismiss it.
                    onResult(2, false, GlpiApiError(), null)

                } else {
                    onResult(2, false, GlpiApiError(), null)

                    CustomDialog.create()
                        .setPositiveButton(getString(R.string.ok), null)
                        .setCancellable(false, null)
                        .showDialog(
                            requireContext(),
                            getString(R.string.error),
                            error,
                            1
                        )
                }
            }
            // true shows the shared loading dialog and false dismisses it. Code 1 failures and
            // both outcomes of code 3 route through here.
            2 -> {
                if (result) {
                    dLoading.show()
                } else {
                    dLoading.dismiss()
                }

            }
        }
    }

    /**
     * onResult matches on the literal numbers, not on these names, so any change to a value here
     * must also be made in the when branches.
     */
    companion object {
        const val CODE_USER_INFO = 0
        const val CODE_TICKET_ID = 1
        const val CODE_LOADING = 2
        const val CODE_RELATIONS = 3
        const val CODE_USER = 10
        const val CODE_CONFIG = 11
    }

    /**
     * A tap opens the related ticket numbered pair.first, using the activity of fragment and the
     * config and user the listener was built with.
     */
    inner class RelatedTicketClickListener(
        val pair: Pair<Int, String>,
        val position: Int,
        val relatedList: ArrayList<TicketLink>,
        val fragment: TicketFragment,
        val chips: ArrayList<Chip>,
        val user: GlpiUser,
        val config: ConfigGapp
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            TicketLauncher.show(fragment.requireActivity(), pair.first, config, user)
        }
    }
}
