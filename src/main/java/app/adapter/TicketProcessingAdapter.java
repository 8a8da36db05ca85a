/*
 * Shows a ticket's timeline in a RecyclerView. Each Event becomes a card whose views, colors and
 * click handling depend on the event's runtime class name (Task, Index, FollowUp, Document or
 * Solution). An event whose id is -1 becomes a header row instead. onCreateViewHolder picks the
 * layout from getItemViewType. onBindViewHolder first fills the shared parts (description, date,
 * author and avatar), then switches on the class name to set every optional view and listener for
 * that row. Tapping a Task, FollowUp or Solution packs its fields plus the shared user and config
 * into an Intent for ViewEventActivity, started for result with request code 1. Header, avatar and
 * timer taps are not handled here; they are forwarded through the ApiCallback given to the
 * constructor.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.callback.ApiCallback;
import app.gapp.AppUtils;
import app.cyravia.parse.TimeFormatter;
import app.html.CircleTransformation;
import app.html.HtmlImageGetter;
import app.html.ImageLinkSpans;
import app.ticket.detail.TicketProcessingFragment;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Document;
import gal.tic.gapp.elementos.Event;
import gal.tic.gapp.elementos.FollowUp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Index;
import gal.tic.gapp.elementos.Plugin;
import gal.tic.gapp.elementos.Solution;
import gal.tic.gapp.elementos.Task;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.ImageViewerActivity;
import gal.tic.gapp.vista.ViewEventActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class TicketProcessingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Passed to AppUtils.buildErrorMessage, together with the caught exception and this class's
     * simple name, whenever an event date cannot be formatted during binding or on a click.
     */
    private static final String errorCode = "026";

    /**
     * The caller's own list is stored, not copied. Adapter positions are direct indexes into it,
     * and getItemCount reads its current size on every call.
     */
    private final ArrayList<Event> events;
    /**
     * Value returned by getItemViewType for ordinary event cards. onCreateViewHolder compares
     * against it, and any other value inflates the header layout.
     */
    private static final int typeItem = 0;
    /**
     * Returned for events whose id is -1. onBindViewHolder uses it to skip all card binding for
     * that position.
     */
    private static final int typeHeader = 1;
    /**
     * Receives the actions this adapter does not perform itself: avatar taps, timer-frame taps and
     * header taps. Each arrives as an onResult call with an action code and a payload.
     */
    private final ApiCallback listener;
    /**
     * Used for colors, strings, the "perfil" shared preferences and downloads. Colors are read
     * through its application context, so they do not depend on the hosting screen's theme.
     */
    private final Context context;
    /**
     * Its login name is compared, ignoring case, against authors and task titles to choose the
     * "own" styling. Its ticket supplies the text of Index rows, and the object itself is passed
     * on as the USER extra.
     */
    private final GlpiUser user;
    /**
     * Supplies the base URL for avatars and inline ticket images, the plugin list checked for the
     * timer frame, and link handling. It is passed on as the CONFIG extra.
     */
    private final ConfigGapp config;

    /**
     * Holds every view a card can use. Holders are reused across event types, so each case in
     * onBindViewHolder sets the visibility of every optional view rather than relying on the
     * layout's defaults.
     */
    public static class ProcessingViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView dateText;
        public TextView ownerText;
        public TextView techNameText;
        public TextView titleText;
        public ImageView ellipsisIcon;
        public TextView durationText;
        public TextView actualTimeText;
        public ConstraintLayout actualTimeFrame;

        public TextView sizeText;
        public TextView descText;
        public TextView planningText1;
        public TextView planningText2;
        public ImageView logoImage;
        public ImageView lockIcon;
        public ImageView todoIcon;
        public ImageView statusColorView;
        public ImageView techIcon;
        public ConstraintLayout techLayout;
        /**
         * Root area of the card. Its background color encodes the event type and ownership, and
         * its click listener is replaced or cleared on every bind.
         */
        public FrameLayout frame;
        public ImageView previewImage;
        public CardView previewCard;
        public CardView fileCard;
        public CardView urlCard;
        public TextView fileText;
        public TextView urlText;

        /**
         * All lookups run once per inflated row, so binding never searches the view tree. A view
         * missing from list_ticket_processing_row would leave its field null and fail later when
         * bound.
         */
        public ProcessingViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.ticket_processing_card);
            frame = itemView.findViewById(R.id.ticket_processing_frame);
            dateText = itemView.findViewById(R.id.ticket_processing_date);
            ownerText = itemView.findViewById(R.id.ticket_processing_owner);
            techNameText = itemView.findViewById(R.id.ticket_processing_tech_name);
            titleText = itemView.findViewById(R.id.ticket_processing_title);
            ellipsisIcon = itemView.findViewById(R.id.ticket_processing_ellipsis);
            sizeText = itemView.findViewById(R.id.ticket_processing_size);
            actualTimeFrame = itemView.findViewById(R.id.actualtime_frame);
            actualTimeText = itemView.findViewById(R.id.actualtime_text);
            descText = itemView.findViewById(R.id.ticket_processing_desc);
            logoImage = itemView.findViewById(R.id.ticket_processing_logo);
            lockIcon = itemView.findViewById(R.id.ticket_processing_lock);
            todoIcon = itemView.findViewById(R.id.ticket_processing_todo);
            statusColorView = itemView.findViewById(R.id.ticket_processing_status_color);
            techIcon = itemView.findViewById(R.id.ticket_processing_tech);
            techLayout = itemView.findViewById(R.id.ticket_processing_tech_constraint);
            durationText = itemView.findViewById(R.id.ticket_processing_duration);
            planningText1 = itemView.findViewById(R.id.ticket_planning1);
            planningText2 = itemView.findViewById(R.id.ticket_planning2);

            // These six views are used only by Document rows. The other cases hide the two link
            // cards, and every bind hides the preview card before the switch.
            previewImage = itemView.findViewById(R.id.processing_preview);
            previewCard = itemView.findViewById(R.id.processing_document_preview);
            fileCard = itemView.findViewById(R.id.processing_document_card_file);
            urlCard = itemView.findViewById(R.id.processing_document_card_url);
            fileText = itemView.findViewById(R.id.processing_document_file);
            urlText = itemView.findViewById(R.id.processing_document_url);
        }
    }

    /**
     * Header rows keep only their frame, looked up under the same id as the card frame but inside
     * list_ticket_processing_header_row. A tap on it is the header's only behavior.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout headerFrame;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerFrame = itemView.findViewById(R.id.ticket_processing_frame);
        }
    }

    /**
     * Only stores references; nothing is loaded or copied. The adapter does not check for null, so
     * each argument must be usable when the first row is bound.
     */
    public TicketProcessingAdapter(ArrayList<Event> events, Context context, GlpiUser user, ConfigGapp config, ApiCallback listener) {
        this.events = events;
        this.context = context;
        this.user = user;
        this.config = config;
        this.listener = listener;
    }

    /**
     * Inflates with attachToRoot set to false, because RecyclerView attaches the returned holder's
     * view itself.
     */
    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                   int viewType) {
        LayoutInflater inflater = LayoutInflater.from(
                parent.getContext());
        // Only typeItem gets the full card. Every other view type, which getItemViewType limits to
        // typeHeader, gets a HeaderViewHolder.
        if (viewType == typeItem) {
            View view = inflater.inflate(
                    R.layout.list_ticket_processing_row, parent, false);
            return new ProcessingViewHolder(view);
        } else {
            View view = inflater.inflate(
                    R.layout.list_ticket_processing_header_row, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        // Every event, header markers included, counts as one row.
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An id of -1 marks a header. For example, with events [id -1, Task id 12], position 0 is
        // a header and position 1 a card.
        if (events.get(position).getId() == -1) return typeHeader;
        else return typeItem;
    }

    /**
     * The header check must run before any cast to ProcessingViewHolder, because a header position
     * holds a HeaderViewHolder and the cast would throw ClassCastException.
     */
    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        // Header rows get only their click listener, which forwards ACTION_SCROLL_ACTUALTIME
        // through requestHeaderAction.
        if(getItemViewType(position) == typeHeader) {
            ((HeaderViewHolder) holder).headerFrame.setOnClickListener(this::requestHeaderAction);
            return;
        }

        // A recycled holder may still carry the 9-line limit of an earlier long description.
        ((ProcessingViewHolder) holder).descText.setMaxLines(Integer.MAX_VALUE);
        // Class names are compared by simple name, ignoring case. Every non-Index event shows its
        // own content as plain text and hides the title line.
        if (!events.get( position ).getClass().getSimpleName().equalsIgnoreCase( "Index" )) {

            ((ProcessingViewHolder) holder).titleText.setVisibility( View.GONE );

            // Long descriptions are cut to 9 lines and the ellipsis icon is shown
            ((ProcessingViewHolder) holder).descText.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        // The listener removes itself before doing anything else. Otherwise it
                        // would stay attached and run on every frame, repeatedly re-measuring and
                        // re-capping the text.
                        @Override
                        public boolean onPreDraw() {
                            ((ProcessingViewHolder) holder).descText.getViewTreeObserver().removeOnPreDrawListener(this);
                            // The line count is read after layout, when maxLines is still
                            // unlimited. For example, 12 laid-out lines cap the text at 9 and show
                            // the ellipsis icon, while 9 lines stay whole with the icon hidden.
                            if (((ProcessingViewHolder) holder).descText.getLineCount() < 10) {
                                ((ProcessingViewHolder) holder).ellipsisIcon.setVisibility(View.GONE);
                            } else {
                                ((ProcessingViewHolder) holder).ellipsisIcon.setVisibility(View.VISIBLE);
                                ((ProcessingViewHolder) holder).descText.setMaxLines(9);
                            }
                            // Returning true lets the current frame draw, now with the adjusted
                            // line limit.
                            return true;
                        }
                    });
            ((ProcessingViewHolder) holder).descText.setText( events.get( position ).getContent() );
        }
        else{
            ((ProcessingViewHolder) holder).titleText.setVisibility( View.VISIBLE );
            ((ProcessingViewHolder) holder).titleText.setText( ((Index) events.get( position )).getTitle() );

            // Index rows show the ticket's own description from user, not the event's content. The
            // Spanned text is turned into HTML (mode 1, each line its own paragraph) so that
            // relative image paths can be rewritten as text.
            String content = HtmlCompat.toHtml( user.getTicket().getTicketContent(), 1 );
            // A leading "/front" in an image source becomes the base URL followed by "front", so
            // HtmlImageGetter receives a full address it can fetch.
            content = content.replace( "src=\"/front", "src=\"" + config.getBaseUrl() + "front" );
            // HtmlImageGetter loads inline images through Picasso into descText. ImageLinkSpans
            // then adds link handling based on config. No pre-draw listener is added here, so
            // Index text is never capped at 9 lines.
            Spannable spannable = (Spannable) HtmlCompat.fromHtml( content, HtmlCompat.FROM_HTML_MODE_COMPACT, new HtmlImageGetter( Picasso.get(), ((ProcessingViewHolder) holder).descText ), null );
            ((ProcessingViewHolder) holder).descText.setText( new ImageLinkSpans( ((ProcessingViewHolder) holder).descText.getContext(), spannable ).applyLinks(config) );
            ((ProcessingViewHolder) holder).ellipsisIcon.setVisibility( View.GONE );
        }

        // Dates are shown as a MEDIUM date with a SHORT time, in the device locale and zone. A
        // null date makes format throw NullPointerException, which shows "Error!" in the row and a
        // toast instead of failing the bind.
        try {
            ((ProcessingViewHolder) holder).dateText.setText(
                    events.get(position).getDate().format(
                            DateTimeFormatter.ofLocalizedDateTime(
                                    FormatStyle.MEDIUM,
                                    FormatStyle.SHORT
                            ).withLocale( Locale.getDefault() ).withZone( ZoneId.systemDefault()
                            )
                    )
            );
        } catch (NullPointerException e) {
            ((ProcessingViewHolder) holder).dateText.setText("Error!");
            AppUtils.showToast(((ProcessingViewHolder) holder).descText.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
        }

        // An author of "0" shows the localized requester label. Any other value is shown exactly
        // as stored.
        if((events.get(position).getAuthor()).equalsIgnoreCase("0")) ((ProcessingViewHolder) holder).ownerText.setText(((ProcessingViewHolder) holder).ownerText.getContext().getString(R.string.requester));
        else ((ProcessingViewHolder) holder).ownerText.setText(events.get(position).getAuthor());

        // The avatar path comes from the static map in GLPIClass, keyed by the event's getPriority
        // value. The path "/pics/picture.png" counts as no picture.
        String logoPath = GLPIClass.Companion.getStatusNames().get(events.get(position).getPriority());
        if(TextUtils.equals(logoPath, "/pics/picture.png")) logoPath = null;

        // A found path is appended to the base URL and loaded with logo_user as the error image.
        // Without a path, logo_user is loaded directly. Both are cropped by CircleTransformation.
        if (logoPath != null) Picasso.get().load(config.getBaseUrl() + logoPath).error(R.drawable.logo_user).transform(new CircleTransformation()).into(((ProcessingViewHolder) holder).logoImage);
        else Picasso.get().load(R.drawable.logo_user).transform(new CircleTransformation()).into(((ProcessingViewHolder) holder).logoImage);
        ((ProcessingViewHolder) holder).logoImage.setOnClickListener(view -> requestUserInfo(position, view));
        ((ProcessingViewHolder) holder).previewCard.setVisibility( View.GONE );

        // Branches on the simple class name. Any other name reaches default, which changes no view
        // and no listener.
        switch (events.get(position).getClass().getSimpleName()) {
            case "Task":
                // The cast is safe because the case label matched this class's simple name.
                Task task = (Task) events.get(position);
                ((ProcessingViewHolder) holder).actualTimeFrame.setVisibility( View.GONE );
                ((ProcessingViewHolder) holder).todoIcon.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).techLayout.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).planningText1.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).planningText2.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).durationText.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).descText.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).sizeText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).statusColorView.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).fileCard.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).urlCard.setVisibility(View.GONE);

                ((ProcessingViewHolder) holder).techNameText.setText(task.getTitle());
                ((ProcessingViewHolder) holder).frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_task_background));
                ((ProcessingViewHolder) holder).ownerText.setTypeface(null, Typeface.NORMAL);
                ((ProcessingViewHolder) holder).dateText.setTypeface(null, Typeface.NORMAL);
                // A task whose title equals the user's login name, ignoring case, gets a bold
                // name, the own icon and the own background. This replaces the task background set
                // just above, so the order of these two color calls matters.
                if ((task.getTitle()).equalsIgnoreCase(user.getLoginName())) {
                    ((ProcessingViewHolder) holder).techNameText.setTypeface(null, Typeface.BOLD);
                    ((ProcessingViewHolder) holder).techIcon.setImageResource(R.drawable.icon_task_own);
                    ((ProcessingViewHolder) holder).frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_task_own_background));
                }
                else {
                    ((ProcessingViewHolder) holder).techNameText.setTypeface(null, Typeface.NORMAL);
                    ((ProcessingViewHolder) holder).techIcon.setImageResource(R.drawable.icon_task_alien);
                }

                ((ProcessingViewHolder) holder).techNameText.setVisibility(View.VISIBLE);
                // A title of "0" overrides the icon chosen above with the nobody icon. It hides
                // the name with INVISIBLE, which keeps its space in the layout, unlike GONE.
                if((task.getTitle()).equalsIgnoreCase("0")){
                    ((ProcessingViewHolder) holder).techIcon.setImageResource(R.drawable.icon_task_nobody);
                    ((ProcessingViewHolder) holder).techNameText.setVisibility(View.INVISIBLE);
                }

                // getPercentDone picks the icon: 2 shows checked, 1 shows unchecked, and any other
                // value shows the information icon.
                if(task.getPercentDone() == 2){
                    ((ProcessingViewHolder) holder).todoIcon.setImageResource(R.drawable.icon_task_checked);
                }
                else if (task.getPercentDone() == 1){
                    ((ProcessingViewHolder) holder).todoIcon.setImageResource(R.drawable.icon_task_unchecked);
                    // The timer frame, hidden at the top of this case, is shown only for an
                    // unchecked task whose id equals the int stored under "actualtime_task" in
                    // "perfil" (default 0). The plugin at index 5 of the config's list must also
                    // be enabled.
                    if(task.getId() == context.getSharedPreferences("perfil", Context.MODE_PRIVATE).getInt("actualtime_task", 0) && ((Plugin) config.getPlugins().get(5)).isEnabled()){
                        ((ProcessingViewHolder) holder).actualTimeFrame.setVisibility( View.VISIBLE );
                        ((ProcessingViewHolder) holder).actualTimeText.setText(context.getString(R.string.actualtime_timer_started));
                    }
                }
                else{
                    ((ProcessingViewHolder) holder).todoIcon.setImageResource(R.drawable.icon_task_information);
                }

                // Driven by isDone. The same value is passed as the "private" extra when the task
                // is opened.
                if (task.isDone()) {
                    ((ProcessingViewHolder) holder).lockIcon.setVisibility(View.VISIBLE);
                } else {
                    ((ProcessingViewHolder) holder).lockIcon.setVisibility(View.GONE);
                }

                // An estimated time of 0 hides the duration line. Otherwise TimeFormatter builds
                // the text from the task and receives the lock icon view as well.
                if (task.getEstimatedTime() == 0) {
                    ((ProcessingViewHolder) holder).durationText.setVisibility(View.GONE);
                } else {
                    ((ProcessingViewHolder) holder).durationText.setText(
                            TimeFormatter.formatTaskDuration(task,((ProcessingViewHolder) holder).lockIcon)
                    );
                }

                // With a start date, the two planning lines take the first and second parts of
                // getDateRangeWithDuration, which is called once per line. Without one, both lines
                // are hidden.
                if (task.getStartDate() != null) {
                    ((ProcessingViewHolder) holder).planningText1.setText((CharSequence) task.getDateRangeWithDuration().getFirst());
                    ((ProcessingViewHolder) holder).planningText2.setText((CharSequence) task.getDateRangeWithDuration().getSecond());
                } else {
                    ((ProcessingViewHolder) holder).planningText1.setVisibility(View.GONE);
                    ((ProcessingViewHolder) holder).planningText2.setVisibility(View.GONE);
                }

                ((ProcessingViewHolder) holder).frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds the Intent at tap time, so it reflects the task's fields as they
                        // are when tapped.
                        Intent intent = new Intent(view.getContext(), ViewEventActivity.class);
                        intent.putExtra("creator", task.getAuthor());
                        try {
                            // Uses the same date format as the row. A null date stores "Error!" in
                            // the extra and shows a toast, and the screen still opens.
                            intent.putExtra("creation_time", task.getDate().format(DateTimeFormatter.ofLocalizedDateTime(
                                            FormatStyle.MEDIUM,
                                            FormatStyle.SHORT)
                                            .withLocale(Locale.getDefault())
                                            .withZone( ZoneId.systemDefault())
                                    )
                            );
                        }
                        catch (NullPointerException e){
                            intent.putExtra("creation_time", "Error!");
                            AppUtils.showToast(((ProcessingViewHolder) holder).frame.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
                        }
                        // Inline base64 images are removed before the text is passed on
                        Spanned spanned = task.getContent();
                        // Inline base64 images are removed by deleting each span's text range from
                        // the content, which is cast to SpannableStringBuilder.
                        for (ImageSpan image : spanned.getSpans(0, task.getContent().length(), ImageSpan.class)) {
                            try {
                                // requireNonNull throws when a span has no source. That exception,
                                // or a failed cast, is caught below, so only that span is skipped.
                                if (Objects.requireNonNull(image.getSource()).contains("data:image")) {
                                    // Start and end are read fresh for each span, so earlier
                                    // deletions that shifted the text do not leave later ranges
                                    // stale.
                                    int start = task.getContent().getSpanStart(image);
                                    int end = task.getContent().getSpanEnd(image);
                                    ((SpannableStringBuilder) task.getContent()).delete(start, end);
                                }
                            } catch (Exception e) {
                                // Spans without a source are left as they are
                            }
                        }
                        // The extra is only added when a start date exists. Otherwise the
                        // receiving screen finds no "planning_text" at all.
                        if (task.getStartDate() != null) {
                            intent.putExtra("planning_text", task.getDateRangeText());
                        }
                        // Maps task getters to extra keys: creator_id from getPriority, tech from
                        // getTitle, tech_id from getImportance, and categories_id from
                        // getReference.
                        intent.putExtra("creator_id", task.getPriority());
                        // Converted after the image removal, so the removed data images are not
                        // part of the desc extra.
                        intent.putExtra("desc", HtmlCompat.toHtml(task.getContent(), 1));
                        // Each event kind sends a distinct type value: 0 for FollowUp, 1 for
                        // Solution and 2 for Task.
                        intent.putExtra("type", 2);
                        intent.putExtra("status", task.getPercentDone());
                        intent.putExtra("private", task.isDone());
                        intent.putExtra("duration", task.getEstimatedTime());
                        intent.putExtra("tech", task.getTitle());
                        intent.putExtra("tech_id", task.getImportance());
                        intent.putExtra("id", task.getId());
                        intent.putExtra("categories_id", task.getReference());
                        // putExtra only accepts objects such as Serializable or Parcelable values,
                        // so user and config are sent as whole objects under USER and CONFIG.
                        intent.putExtra("USER", user);
                        intent.putExtra("CONFIG", config);
                        ((Activity) view.getContext()).startActivityForResult(intent, 1);
                    }
                });

                ((ProcessingViewHolder) holder).actualTimeFrame.setOnClickListener(v -> requestTaskInfo(task, v));
                // The timer frame listener set just before this is the only place that forwards a
                // task id through ACTION_PRIMARY.
                break;

            // Index rows open nothing, so the listener a recycled row left on the frame is cleared.
            case "Index":
                ((ProcessingViewHolder) holder).actualTimeFrame.setVisibility( View.GONE );
                ((ProcessingViewHolder) holder).todoIcon.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).techLayout.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).lockIcon.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).sizeText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).descText.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).planningText1.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).planningText2.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).durationText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).statusColorView.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).fileCard.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).urlCard.setVisibility(View.GONE);

                ((ProcessingViewHolder) holder).frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.strong_documents));
                ((ProcessingViewHolder) holder).ownerText.setTypeface(null, Typeface.BOLD);
                ((ProcessingViewHolder) holder).dateText.setTypeface(null, Typeface.BOLD);
                ((ProcessingViewHolder) holder).frame.setOnClickListener(null);

                // The frame listener is cleared just before this, so tapping an Index card does
                // nothing.
                break;

            case "FollowUp":
                // Follow-up rows start bold on the follow-up background. The own-author check
                // below then switches to normal weight and the own background.
                FollowUp followUp = (FollowUp) events.get(position);
                ((ProcessingViewHolder) holder).actualTimeFrame.setVisibility( View.GONE );
                ((ProcessingViewHolder) holder).todoIcon.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).techLayout.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).lockIcon.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).sizeText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).descText.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).planningText1.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).planningText2.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).durationText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).statusColorView.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).fileCard.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).urlCard.setVisibility(View.GONE);

                ((ProcessingViewHolder) holder).frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_followup_background));
                ((ProcessingViewHolder) holder).ownerText.setTypeface(null, Typeface.BOLD);
                ((ProcessingViewHolder) holder).dateText.setTypeface(null, Typeface.BOLD);

                // Author and login name are compared ignoring case, the same rule used for tasks
                // and documents.
                if ((followUp.getAuthor()).equalsIgnoreCase(user.getLoginName())) {
                    ((ProcessingViewHolder) holder).frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_followup_own_background));
                    ((ProcessingViewHolder) holder).ownerText.setTypeface(null, Typeface.NORMAL);
                    ((ProcessingViewHolder) holder).dateText.setTypeface(null, Typeface.NORMAL);
                }

                // The lock was hidden at the top of this case, so a recycled holder only shows it
                // for private follow-ups.
                if(followUp.isPrivate()){
                    ((ProcessingViewHolder) holder).lockIcon.setVisibility(View.VISIBLE);
                }


                ((ProcessingViewHolder) holder).frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike a task, a follow-up sends the private flag from isPrivate and a
                        // source_id extra, and sends no status, duration or planning values.
                        Intent intent = new Intent(view.getContext(), ViewEventActivity.class);
                        intent.putExtra("creator", followUp.getAuthor());
                        intent.putExtra("creator_id", followUp.getPriority());
                        intent.putExtra("private", followUp.isPrivate());
                        try {
                            intent.putExtra("creation_time", followUp.getDate().format(DateTimeFormatter.ofLocalizedDateTime(
                                            FormatStyle.MEDIUM,
                                            FormatStyle.SHORT)
                                            .withLocale(Locale.getDefault())
                                            .withZone( ZoneId.systemDefault())
                                    )
                            );
                        }
                        catch (NullPointerException e){
                            intent.putExtra("creation_time", "Error!");
                            AppUtils.showToast(((ProcessingViewHolder) holder).frame.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
                        }
                        // Removes inline base64 images with the same per-span rules as the task
                        // handler, before the content is turned into HTML.
                        for (ImageSpan image : followUp.getContent().getSpans(0, followUp.getContent().length(), ImageSpan.class)) {
                            try {
                                if (Objects.requireNonNull(image.getSource()).contains("data:image")) {
                                    int start = followUp.getContent().getSpanStart(image);
                                    int end = followUp.getContent().getSpanEnd(image);
                                    ((SpannableStringBuilder) followUp.getContent()).delete(start, end);
                                }
                            } catch (Exception e) {
                                // Spans without a source are left as they are
                            }
                        }
                        intent.putExtra("desc", HtmlCompat.toHtml(followUp.getContent(), 1));
                        // Type 0 tells ViewEventActivity that the event is a follow-up.
                        intent.putExtra("type", 0);
                        intent.putExtra("id", followUp.getId());
                        // Passes getSourceId alongside the event id; it is not used anywhere else
                        // in this adapter.
                        intent.putExtra("source_id", followUp.getSourceId());
                        intent.putExtra("USER", user);
                        intent.putExtra("CONFIG", config);
                        ((Activity) view.getContext()).startActivityForResult(intent, 1);
                    }
                });

                break;

            case "Document":

                // Document rows hide the description entirely and show their data through the
                // preview, file and link cards.
                Document document = (Document) events.get(position);
                ((ProcessingViewHolder) holder).actualTimeFrame.setVisibility( View.GONE );
                ((ProcessingViewHolder) holder).todoIcon.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).techLayout.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).planningText1.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).planningText2.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).durationText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).sizeText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).statusColorView.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).lockIcon.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).descText.setVisibility(View.GONE);

                ((ProcessingViewHolder) holder).frame.setBackgroundColor(context.getColor(R.color.ticket_file_own_background));
                ((ProcessingViewHolder) holder).ownerText.setTypeface(null, Typeface.BOLD);
                ((ProcessingViewHolder) holder).dateText.setTypeface(null, Typeface.BOLD);

                // Documents by the current user switch from bold to normal weight but keep the
                // same background.
                if ((document.getAuthor()).equalsIgnoreCase(user.getLoginName())) {
                    ((ProcessingViewHolder) holder).ownerText.setTypeface(null, Typeface.NORMAL);
                    ((ProcessingViewHolder) holder).dateText.setTypeface(null, Typeface.NORMAL);
                }


                // Only MIME types containing "image/" get a preview card. For other documents, the
                // card stays hidden from the reset before the switch.
                if (document.getMimeType().contains("image/")) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);
                    // With "image_preview" on (the default), the image loads at once and a tap
                    // opens the viewer. With it off, the card is shown without loading, and the
                    // first tap calls loadPreviewThumbnail to load it.
                    if (sharedPreferences.getBoolean("image_preview", true)) {
                        ((ProcessingViewHolder) holder).previewCard.setVisibility(View.VISIBLE);
                        // The title value is used as the image address for Picasso.
                        Picasso.get().load(document.getTitle()).into(((ProcessingViewHolder) holder).previewImage);
                        ((ProcessingViewHolder) holder).previewCard.setOnClickListener(view -> openPreview(document, view));
                    } else {
                        ((ProcessingViewHolder) holder).previewCard.setVisibility(View.VISIBLE);
                        ((ProcessingViewHolder) holder).previewCard.setOnClickListener(view -> loadPreviewThumbnail(document, holder, view));
                    }
                }

                // The link value is used as the link target below. The text "null" is treated
                // the same as a real null.
                if (document.getUrl() == null || document.getUrl().equalsIgnoreCase("null")) {
                    ((ProcessingViewHolder) holder).urlCard.setVisibility(View.GONE);
                } else {
                    ((ProcessingViewHolder) holder).urlText.setText(document.getComment());
                    ((ProcessingViewHolder) holder).urlCard.setVisibility(View.VISIBLE);
                }

                // The file card needs a file name that is neither null nor the text "null".
                if (document.getFileName() == null || document.getFileName().equalsIgnoreCase("null")) {
                    ((ProcessingViewHolder) holder).fileCard.setVisibility(View.GONE);
                } else {
                    ((ProcessingViewHolder) holder).fileText.setText(document.getFileName());
                    ((ProcessingViewHolder) holder).fileCard.setVisibility(View.VISIBLE);
                    // A size of 0 leaves the size text hidden, as it was at the top of this case.
                    if (document.getSize() != 0) {
                        ((ProcessingViewHolder) holder).sizeText.setText(document.getFormattedSize());
                        ((ProcessingViewHolder) holder).sizeText.setVisibility(View.VISIBLE);
                    }
                }

                ((ProcessingViewHolder) holder).frame.setOnClickListener(null);
                ((ProcessingViewHolder) holder).urlCard.setOnClickListener(view -> {
                    // The link string is parsed as the URI to open.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(document.getUrl()));
                    ((ProcessingViewHolder) holder).urlCard.getContext().startActivity(intent);
                });
                ((ProcessingViewHolder) holder).fileCard.setOnClickListener(view -> downloadDocument(document, view));
                // The frame listener is cleared before this, so only the link, file and preview
                // cards react to taps.
                break;

            case "Solution":

                // Solution rows show a status color strip. They start with normal weight, and only
                // the in-progress state switches them to bold.
                Solution solution = (Solution) events.get(position);
                ((ProcessingViewHolder) holder).actualTimeFrame.setVisibility( View.GONE );
                ((ProcessingViewHolder) holder).todoIcon.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).techLayout.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).lockIcon.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).planningText1.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).planningText2.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).durationText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).descText.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).sizeText.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).statusColorView.setVisibility(View.VISIBLE);
                ((ProcessingViewHolder) holder).fileCard.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).urlCard.setVisibility(View.GONE);
                ((ProcessingViewHolder) holder).ownerText.setTypeface(null, Typeface.NORMAL);
                ((ProcessingViewHolder) holder).dateText.setTypeface(null, Typeface.NORMAL);

                // The three state checks run in order: in progress, closed, pending. If more than
                // one is true, the last matching check decides the strip and background colors.
                if(solution.isInProgress()){
                    ((ProcessingViewHolder) holder).statusColorView.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_accepted));
                    ((ProcessingViewHolder) holder).ownerText.setTypeface(null, Typeface.BOLD);
                    ((ProcessingViewHolder) holder).dateText.setTypeface(null, Typeface.BOLD);
                    ((ProcessingViewHolder) holder).frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_accepted_background));
                }

                // Closed and pending share the same background and differ only in the strip color.
                if(solution.isClosed()) {
                    ((ProcessingViewHolder) holder).statusColorView.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_rejected));
                    ((ProcessingViewHolder) holder).frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_background));
                }

                // If none of the three states holds, this case sets no strip or frame color.
                if(solution.isPending()) {
                    ((ProcessingViewHolder) holder).statusColorView.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_pending));
                    ((ProcessingViewHolder) holder).frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_background));
                }

                ((ProcessingViewHolder) holder).frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A solution sends its state, its getText value as solutiontypes_id,
                        // getReference as solution_user and getRank as solution_user_id.
                        Intent intent = new Intent(view.getContext(), ViewEventActivity.class);
                        intent.putExtra("creator", solution.getAuthor());
                        intent.putExtra("creator_id", solution.getPriority());
                        try {
                            intent.putExtra("creation_time", solution.getDate().format(DateTimeFormatter.ofLocalizedDateTime(
                                            FormatStyle.MEDIUM,
                                            FormatStyle.SHORT)
                                            .withLocale(Locale.getDefault())
                                            .withZone( ZoneId.systemDefault())
                                    )
                            );
                        }
                        catch (NullPointerException e){
                            intent.putExtra("creation_time", "Error!");
                            AppUtils.showToast(((ProcessingViewHolder) holder).frame.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
                        }
                        // Removes inline base64 images with the same per-span rules as the task
                        // handler.
                        Spanned spanned = solution.getContent();
                        for (ImageSpan image : spanned.getSpans(0, solution.getContent().length(), ImageSpan.class)) {
                            try {
                                if (Objects.requireNonNull(image.getSource()).contains("data:image")) {
                                    int start = solution.getContent().getSpanStart(image);
                                    int end = solution.getContent().getSpanEnd(image);
                                    ((SpannableStringBuilder) solution.getContent()).delete(start, end);
                                }
                            } catch (Exception e) {
                                // Spans without a source are left as they are
                            }
                        }
                        intent.putExtra("desc", HtmlCompat.toHtml(solution.getContent(), 1));
                        // Type 1 tells ViewEventActivity that the event is a solution.
                        intent.putExtra("type", 1);
                        intent.putExtra("solution_status", solution.getState());
                        intent.putExtra("solutiontypes_id", solution.getText());
                        intent.putExtra("solution_user", solution.getReference());
                        intent.putExtra("solution_user_id", solution.getRank());
                        // With an end date, approval_date holds the same formatted date and time
                        // as creation_time. Without one, it holds the text "0".
                        if (solution.getEndDate() != null) {
                            try {
                                intent.putExtra("approval_date", solution.getEndDate().format(DateTimeFormatter.ofLocalizedDateTime(
                                                FormatStyle.MEDIUM,
                                                FormatStyle.SHORT)
                                                .withLocale(Locale.getDefault())
                                                .withZone( ZoneId.systemDefault())
                                        )
                                );
                            }
                            catch (NullPointerException e){
                                intent.putExtra("approval_date", "Error!");
                                AppUtils.showToast(((ProcessingViewHolder) holder).frame.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
                            }

                        } else intent.putExtra("approval_date", "0");
                        // Like the other event screens, it is started for result with request code
                        // 1 from the Activity that hosts the tapped view.
                        intent.putExtra("id", solution.getId());
                        intent.putExtra("USER", user);
                        intent.putExtra("CONFIG", config);
                        ((Activity) view.getContext()).startActivityForResult(intent, 1);
                    }
                });

                break;

            // Classes not listed keep whatever views and listeners the holder had from its
            // previous row.
            default:
                break;
        }
    }

    /**
     * Forwards action code 77 with the getPriority value of the event at the captured position.
     * The value is read when tapped, so a changed list is read at that same index.
     */
    private void requestUserInfo(int position, View view) {
        // Each call passes a new GlpiApiError together with success set to true.
        listener.onResult(77, true, new GlpiApiError(), events.get(position).getPriority());
    }

    private void requestTaskInfo(Task task, View view) {
        // The payload is the task id. It is sent when the timer frame of the running task is
        // tapped.
        listener.onResult(TicketProcessingFragment.ACTION_PRIMARY, true, new GlpiApiError(), task.getId());
    }

    private void requestHeaderAction(View view) {
        // Sends no payload. The header row only asks the listener to scroll.
        listener.onResult(TicketProcessingFragment.ACTION_SCROLL_ACTUALTIME, true, new GlpiApiError(), null);
    }

    private void openPreview(Document document, View view) {
        // Opens the image viewer with the title value as URL and the file name as FILE. It uses
        // plain startActivity, so no result comes back.
        Intent intent = new Intent(view.getContext(), ImageViewerActivity.class);
        intent.putExtra("URL", document.getTitle());
        intent.putExtra("FILE", document.getFileName());
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        view.getContext().startActivity(intent);
    }

    private void loadPreviewThumbnail(Document document, RecyclerView.ViewHolder holder, View v) {
        // Reached only when image previews are off. The first tap loads the image into this
        // holder's preview view.
        RequestCreator imageRequest = Picasso.get().load(document.getTitle());
        // The listener is then replaced, so later taps open the viewer instead of reloading.
        // Binding the row again restores the loading listener.
        imageRequest.into(((ProcessingViewHolder) holder).previewImage);
        ((ProcessingViewHolder) holder).previewCard.setOnClickListener(view -> openImageViewer(document, view));
    }

    /**
     * Hands the file name and the title value to AppUtils.startDownload along with the user and
     * config.
     */
    private void downloadDocument(Document document, View v) {
        // Uses the adapter's stored context rather than the tapped view's context.
        AppUtils.startDownload(context, document.getFileName(), document.getTitle(), user, config);
    }

    private void openImageViewer(Document document, View view) {
        // Sends the same extras as openPreview, to the same viewer.
        Intent intent = new Intent(view.getContext(), ImageViewerActivity.class);
        intent.putExtra("URL", document.getTitle());
        intent.putExtra("FILE", document.getFileName());
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        view.getContext().startActivity(intent);
    }
}
