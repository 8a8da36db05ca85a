/*
 * Shows a ticket's events, taken from DataCache.sortEvents(), in a RecyclerView with an
 * empty-state logo and text, pull-to-refresh and a floating button that hides on scroll. While the
 * view is created it may open ViewEventActivity for one event, chosen by one-shot redirect flags
 * in the "perfil" shared preferences. As ApiCallback it routes request codes: data updates go
 * through GappHandler and end in a refresh, scroll codes move the list to a task, and 77/78 fetch
 * a user and show that user's details in a dialog. A refresh asks the listener to reload, and
 * onComplete then rebuilds the list and performs any pending scroll.
 */
package app.ticket.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import app.adapter.TicketProcessingAdapter;
import app.callback.ApiCallback;
import app.callback.CompletionCallback;
import app.gapp.AppUtils;
import app.gapp.DataCache;
import app.gapp.GappHandler;
import app.gapp.GappTasks;
import app.html.CircleTransformation;
import app.util.PhoneCallKt;

import gal.tic.gapp.customItems.RecyclerSmoothManager;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Event;
import gal.tic.gapp.elementos.FollowUp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Solution;
import gal.tic.gapp.elementos.Task;
import gal.tic.gapp.elementos.UserInfo;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.TicketActivity;
import gal.tic.gapp.vista.ViewEventActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class TicketProcessingFragment extends Fragment implements CompletionCallback, ApiCallback {
    public TicketProcessingFragment(){
    }


    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set through setListener. refreshTickets calls it without a null check, so it must be set
     * before a swipe or a successful update triggers a refresh.
     */
    private CompletionCallback listener;

    private ImageView emptyLogo;
    private TextView emptyText;
    /**
     * config and user are read from the host activity's intent extras "CONFIG" and "USER" in
     * onCreateView. user must be present, because its ticket is read on scroll and on every list
     * build.
     */
    private ConfigGapp config;
    private GlpiUser user;
    private GappHandler loader;

    /**
     * Request codes handled by onResult; 77 and 78 are handled there as literal codes.
     * ACTION_ERROR is also the code handed to the loader for the reply to an ACTION_PRIMARY
     * update, so that reply arrives in the ACTION_ERROR branch.
     */
    public static final int ACTION_PRIMARY                      = 0;
    public static final int ACTION_ERROR                        = 1;
    public static final int ACTION_SCROLL_ACTUALTIME            = 2;
    public static final int ACTION_SCROLL_TASK                  = 3;

    /**
     * Event id to scroll to once the list is rebuilt; 0 means none. It is set after a successful
     * update and is consumed and reset to 0 in onComplete.
     */
    private int pendingTaskId = 0;


    private FloatingActionButton fab;
    private TicketProcessingAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so listener and pendingTaskId survive
        // while the views are still re-created in onCreateView.
        setRetainInstance(true);
    }
    public void setListener(CompletionCallback listener) {
        this.listener=listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ticket_fragment_processing, container, false);
        user=requireActivity().getIntent().getParcelableExtra("USER");
        config = requireActivity().getIntent().getParcelableExtra("CONFIG");

        emptyLogo = root.findViewById(R.id.no_ticket_logo);
        emptyText = root.findViewById(R.id.no_ticket_text);
        recyclerView = root.findViewById(R.id.ticket_processing_recyclerview);
        swipeRefresh = root.findViewById(R.id.processing_swipe);
        // The button belongs to the activity's layout, not to root, so it is looked up on the
        // activity.
        fab = requireActivity().findViewById(R.id.processing_fab);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down by more than 2 pixels hides the button. Scrolling up shows it
                // only while the ticket status is below 5. For dy from 0 to 2 nothing changes; for
                // example, dy = 1 leaves the button as it is.
                if (dy > 2) { //check for scroll down

                    fab.hide();
                } else if (dy < 0 && user.getTicket().getStatus() < 5) {
                    fab.show();
                }
            }
        });


        swipeRefresh.setOnRefreshListener(this::refreshTickets);
        swipeRefresh.setColorSchemeResources(R.color.ticket_swipe);

        ArrayList<Event> events = DataCache.sortEvents();

        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("perfil",Context.MODE_PRIVATE);
        // Defaults to 0 when no ticket is stored.
        int actualid = sharedPreferences.getInt("actualtime_ticket",0);

        // When the stored ticket is this one, an empty FollowUp titled "Actualtime" is inserted at
        // position 0 so it appears first. The same insertion is repeated in onComplete.
        if(actualid == user.getTicket().getId())
            events.add(0,new FollowUp(LocalDateTime.now(), "Actualtime", new SpannableString(""),0,-1,"",-1));



        adapter = new TicketProcessingAdapter(events, getActivity(),user,config,this);

        recyclerView.setLayoutManager(new RecyclerSmoothManager(requireContext()));

        recyclerView.setAdapter(adapter);

        // INVISIBLE rather than GONE keeps each view's layout space, so switching between the list
        // and the empty state does not move the other views.
        if(adapter.getItemCount() == 0){
            recyclerView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyLogo.setVisibility(View.VISIBLE);
        }else{
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
            emptyLogo.setVisibility(View.INVISIBLE);
        }
        loader = new GappHandler(requireContext());


        // The three redirect flags are tested in this order and only the first one found set is
        // acted on. Each flag is cleared before its search, so the redirect happens at most once
        // even when no matching event exists.
        if(sharedPreferences.getBoolean("actualtime_redirect",false)){
            sharedPreferences.edit().putBoolean("actualtime_redirect",false).apply();
            // 0 means no task is stored; the same key is read again inside the loop for each
            // event.
            if(sharedPreferences.getInt("actualtime_task",0) != 0){
                for(Event event:events){
                    if(sharedPreferences.getInt("actualtime_task",0) == event.getId() && event instanceof Task){
                        Task task = (Task) event;
                        Intent intent = new Intent(requireContext(), ViewEventActivity.class);
                        intent.putExtra("creator",event.getAuthor());
                        try {
                            // Localized medium date with short time in the system zone. A null
                            // date raises a NullPointerException here, and the extra becomes
                            // "Error!".
                            intent.putExtra("creation_time", event.getDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                        }catch (NullPointerException e){
                            intent.putExtra("creation_time", "Error!");
                        }

                        // Spans whose source contains "data:image" (inline data URI images) have
                        // their text range deleted before the HTML conversion, so those images
                        // never reach the intent. If the content is not a SpannableStringBuilder
                        // the cast fails and the inner catch leaves it unchanged. A span with a
                        // null source throws in requireNonNull and is skipped by the outer catch.
                        // Start and end are looked up again for each span, because every deletion
                        // shifts later offsets.
                        final ImageSpan[] images = task.getContent().getSpans(0, task.getContent().length(), ImageSpan.class);

                        for(final ImageSpan span : images) {
                            try {
                                int index;
                                if (!Objects.requireNonNull(span.getSource()).contains("data:image")) {
                                    continue;
                                }
                                index = task.getContent().getSpanStart(span);

                                try {
                                    ((SpannableStringBuilder) task.getContent()).delete(index, task.getContent().getSpanEnd(span));

                                } catch (Exception ignored) {}
                            }catch(Exception ignored){}
                        }

                        // Flag 1 is HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL, which wraps
                        // each line in its own paragraph.
                        intent.putExtra("desc", HtmlCompat.toHtml(task.getContent(), 1));
                        // Type 2 is sent for tasks and 1 for solutions.
                        intent.putExtra("type",2);
                        intent.putExtra("status",task.getPercentDone());
                        intent.putExtra("private",task.isDone());
                        intent.putExtra("duration",task.getEstimatedTime());
                        intent.putExtra("tech",task.getTitle());
                        intent.putExtra("id",task.getId());
                        intent.putExtra("categories_id",task.getReference());
                        intent.putExtra("USER",this.user);
                        intent.putExtra("CONFIG",config);

                        // Started through the activity, so the result goes to the activity's
                        // onActivityResult, not to this fragment's. The cast requires the host to
                        // be a TicketActivity.
                        requireActivity().startActivityForResult(intent, 1);
                        ((TicketActivity)requireActivity()).screenUpdatable=true;
                        // Stops at the first task whose id matches.
                        break;
                    }
                }
            }
        }
        else if(sharedPreferences.getBoolean("REDIRECT_TYPE",false)) {
            // Cleared before the search, so it fires at most once. This branch runs only when
            // actualtime_redirect was not set.
            sharedPreferences.edit().putBoolean("REDIRECT_TYPE",false).apply();
            // Only the first solution of the list is considered
            for(Event event:events){
                // If the first solution is not in progress, the break below still ends the loop
                // and nothing opens.
                if(event instanceof Solution){
                    Solution solution = (Solution)event;
                    if(solution.isInProgress()) {
                        Intent intent = new Intent(requireContext(), ViewEventActivity.class);
                        intent.putExtra("creator",solution.getAuthor());
                        intent.putExtra("creator_id",solution.getPriority());
                        intent.putExtra("creation_time", solution.getDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                        final ImageSpan[] images = solution.getContent().getSpans(0, solution.getContent().length(), ImageSpan.class);

                        for (final ImageSpan span : images) {
                            try {
                                int index;

                                if (Objects.requireNonNull(span.getSource()).contains("data:image")) {
                                    index = solution.getContent().getSpanStart(span);
                                } else {
                                    continue;
                                }

                                try {
                                    ((SpannableStringBuilder) solution.getContent()).delete(index, solution.getContent().getSpanEnd(span));

                                } catch (Exception ignored) {
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        intent.putExtra("desc", HtmlCompat.toHtml(solution.getContent(), 1));
                        intent.putExtra("type",1);
                        intent.putExtra("solution_status",solution.getState());
                        intent.putExtra("solutiontypes_id",solution.getText());
                        intent.putExtra("solution_user",solution.getReference());
                        intent.putExtra("solution_user_id",solution.getRank());
                        // "0" is sent when the solution has no end date.
                        if(solution.getEndDate()!=null)
                            intent.putExtra("approval_date", solution.getEndDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                        else
                            intent.putExtra("approval_date", "0");
                        intent.putExtra("id",solution.getId());
                        intent.putExtra("USER",this.user);
                        intent.putExtra("CONFIG",config);



                        startActivityForResult(intent, 1);
                    }
                    break;
                }
            }
        }
        else if(sharedPreferences.getInt("REDIRECT_TASK",0)!=0) {
            // Holds the id of the task to open; reset to 0 before the search so the redirect is
            // one-shot.
            int id = sharedPreferences.getInt("REDIRECT_TASK",0);
            sharedPreferences.edit().putInt("REDIRECT_TASK",0).apply();

            // The task with the stored id is opened
            for(Event event:events){
                if(event instanceof Task){
                    if(event.getId() == id) {
                        Task task = (Task) event;
                        Intent intent = new Intent(requireContext(), ViewEventActivity.class);
                        intent.putExtra("creator",task.getAuthor());
                        intent.putExtra("creation_time", task.getDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));

                        final Spanned txt = task.getContent();
                        final ImageSpan[] images = txt.getSpans(0, task.getContent().length(), ImageSpan.class);

                        for(final ImageSpan span : images) {
                            try {
                                int index;
                                if (!Objects.requireNonNull(span.getSource()).contains("data:image")) {
                                    continue;
                                }
                                index = task.getContent().getSpanStart(span);
                                try {
                                    ((SpannableStringBuilder) task.getContent()).delete(index, task.getContent().getSpanEnd(span));

                                } catch (Exception ignored) {}
                            }catch(Exception ignored){}
                        }
                        // The planning text is only sent when the task has a start date.
                        if(task.getStartDate()!=null)
                            intent.putExtra("planning_text",task.getDateRangeText());



                        intent.putExtra("creator_id",task.getPriority());

                        intent.putExtra("desc", HtmlCompat.toHtml(task.getContent(), 1));
                        intent.putExtra("type",2);
                        intent.putExtra("status",task.getPercentDone());
                        intent.putExtra("private",task.isDone());
                        intent.putExtra("duration",task.getEstimatedTime());
                        intent.putExtra("tech",task.getTitle());
                        intent.putExtra("tech_id",task.getImportance());

                        intent.putExtra("id",task.getId());
                        intent.putExtra("categories_id",task.getReference());
                        intent.putExtra("USER",this.user);
                        intent.putExtra("CONFIG",config);

                        // The fragment's own startActivityForResult is used, so request code 1
                        // returns to this fragment, unlike the actualtime branch above.
                        startActivityForResult(intent, 1);
                        break;
                    }
                }
            }
        }
        return root;
    }

    /**
     * Rebuilds the list from the current cache exactly as onCreateView does, with a new adapter
     * and layout manager each time. requireContext() throws IllegalStateException when the
     * fragment is not attached, so a completion that arrives after detach is dropped by the catch.
     * The view fields must already exist, so this relies on onCreateView having run.
     */
    @Override
    public void onComplete() {
        ArrayList<Event> events = DataCache.sortEvents();
        try {
            SharedPreferences sharedPreferences = requireContext().getSharedPreferences("perfil", Context.MODE_PRIVATE);
            int actualid = sharedPreferences.getInt("actualtime_ticket", 0);
            if (actualid == user.getTicket().getId())
                events.add(0, new FollowUp(LocalDateTime.now(), "Actualtime", new SpannableString(""), 0, -1, "", -1));
            adapter = new TicketProcessingAdapter(events,getActivity(),user,config,this);

            recyclerView.setLayoutManager(new RecyclerSmoothManager(requireContext()));

            recyclerView.setAdapter(adapter);

            if(adapter.getItemCount()==0){
                recyclerView.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                emptyLogo.setVisibility(View.VISIBLE);
            }else{
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                emptyLogo.setVisibility(View.INVISIBLE);
            }
            // The scroll runs only after the new adapter is set, so the position refers to the
            // rebuilt list. The id is reset only after the scroll request has been issued.
            if(pendingTaskId!=0){
                onResult(TicketProcessingFragment.ACTION_SCROLL_TASK,true,new GlpiApiError(),null);
                pendingTaskId=0;
            }

        }catch(IllegalStateException ignored){}
    }

    @Override
    public void onResult(int requestType, boolean success, @NonNull GlpiApiError errorType, @Nullable Object data) {
        switch (requestType) {
            case ACTION_PRIMARY: // CASO ACTUALIZACIÓN DE DATOS
                // data must be an Integer. The loader is told to answer with ACTION_ERROR, so its
                // reply comes back to the next case.
                loader.handleResult(ACTION_ERROR, (Integer) data, this,user, config);
                break;

            case ACTION_ERROR: // RESPUESTA A UNA ACTUALIZACION DE DATOS
                // On success the cache is cleared, the value from loader.findIndex is kept for the
                // later scroll, and a refresh is started. reset() and the snackbar run on success
                // and on failure alike.
                if(success){
                    GappTasks.clearCache(requireContext());
                    if(data!=null) {
                        pendingTaskId = loader.findIndex(data);
                    }
                    refreshTickets();
                }
                loader.reset();
                AppUtils.showSnackbar(recyclerView,errorType.getErrorMessage());
                break;

            case ACTION_SCROLL_ACTUALTIME:
                // Finds the Task whose id equals the stored actualtime_task. It scrolls to that
                // task's index in a freshly sorted list, which is looked up again for each
                // iteration.
                for (Event event : DataCache.sortEvents()) {
                    if (event instanceof Task && event.getId() == requireContext().getSharedPreferences("perfil", Context.MODE_PRIVATE).getInt("actualtime_task", 0)) {
                        recyclerView.smoothScrollToPosition(DataCache.sortEvents().indexOf(event));
                        break;
                    }

                }
                break;

            // pendingTaskId is compared with event ids; with 0 no task matches, so nothing
            // scrolls.
            case ACTION_SCROLL_TASK:
                for (Event event : DataCache.sortEvents()) {
                    if (event instanceof Task && event.getId() == pendingTaskId) {
                        recyclerView.smoothScrollToPosition(DataCache.sortEvents().indexOf(event));
                        break;
                    }

                }
                break;

            case 77:
                // A user id of 0 means there is no user to show, so no request is made. Otherwise
                // the reply comes back under code 78.
                Integer userId = (Integer) data;
                // Si es distinto de 0 se piden los datos del usuario
                if (userId.intValue() != 0) {
                    GappTasks.UserResolver.requestUserInfo(userId,this, 78,user,config);
                }
                break;

            case 78:
                // Failed lookups are ignored without any message.
                if(success){
                    AlertDialog dialog = new AlertDialog.Builder(requireContext())
                            .setView(R.layout.user_info) // custom view
                            .create();
                    // The dialog is shown before its views are looked up, because an AlertDialog
                    // installs its content view only when it is created, which show() triggers;
                    // findViewById would return null before that.
                    dialog.show();

                    final UserInfo info = (UserInfo) data;
                    //Foto
                    if(!info.getPictureField().trim().equalsIgnoreCase("")){
                        final ImageView picture = dialog.findViewById(R.id.user_row_image);
                        Picasso.get().load(config.getBaseUrl() +  "/front/document.send.php?file=_pictures/"+ info.getPictureField()).error(R.drawable.logo_user).transform(new CircleTransformation()).into(picture);
                    }
                    //Nombre de usuario
                    final TextView user = dialog.findViewById(R.id.user_row_username_text);
                    user.setText(info.getUserNameField());
                    //Nombre y apellidos
                    final TextView realname = dialog.findViewById(R.id.user_row_realname_text);
                    // Shows the real name followed by the id in parentheses, for example "realname
                    // (12)".
                    realname.setText(info.getUserRealNameField()+" ("+info.getUserIdField()+")");

                    //Telefono Primario
                    final TextView telefono = dialog.findViewById(R.id.user_row_tlf_text);
                    final ImageView telefono_image = dialog.findViewById(R.id.user_row_tlf_image);
                    // Each phone row follows the same pattern: a blank number hides both text and
                    // icon with GONE, and otherwise tapping the text dials it.
                    if(!info.getPhoneField().trim().equalsIgnoreCase("")) {
                        telefono.setText(info.getPhoneField());
                        telefono.setOnClickListener(v -> callPrimaryPhone(info,v));
                    }
                    else {
                        telefono.setVisibility(View.GONE);
                        telefono_image.setVisibility(View.GONE);
                    }
                    //Telefono Secundario
                    final TextView telefono2 = dialog.findViewById(R.id.user_row_tlf2_text);
                    final ImageView telefono2_image = dialog.findViewById(R.id.user_row_tlf2_image);
                    if(!info.getPhone2Field().trim().equalsIgnoreCase("")) {
                        telefono2.setText(info.getPhone2Field());
                        telefono2.setOnClickListener(v -> callSecondaryPhone(info,v));
                    }
                    else {
                        telefono2.setVisibility(View.GONE);
                        telefono2_image.setVisibility(View.GONE);
                    }
                    //Telefono Movil
                    final TextView telefonom = dialog.findViewById(R.id.user_row_mobile_text);
                    final ImageView telefonom_image = dialog.findViewById(R.id.user_row_mobile_image);
                    if(!info.getMobilePhoneField().trim().equalsIgnoreCase("")) {
                        telefonom.setText(info.getMobilePhoneField());
                        telefonom.setOnClickListener(v -> callMobile(info,v));
                    } else {
                        telefonom.setVisibility(View.GONE);
                        telefonom_image.setVisibility(View.GONE);
                    }
                    //Correo Electronico
                    final TextView mail = dialog.findViewById(R.id.user_row_mail_text);
                    final ImageView mail_image = dialog.findViewById(R.id.user_row_mail_image);
                    // The mail row uses the user name field and is shown only when that name
                    // matches the email pattern.
                    if(isValidEmail(info.getUserNameField())) {
                        mail.setText(info.getUserNameField());
                        mail.setOnClickListener(v -> sendMail(info,v));
                    }else {
                        mail.setVisibility(View.GONE);
                        mail_image.setVisibility(View.GONE);
                    }
                    //Último acceso
                    final TextView logindate = dialog.findViewById(R.id.user_row_lastlogin_text);
                    final ImageView logindate_image = dialog.findViewById(R.id.user_row_lastlogin_image);
                    // LocalDateTime.MIN stands for "no last login" and hides the row; any other
                    // value is shown in the same localized format used above.
                    if(info.getLastLoginField().isEqual(LocalDateTime.MIN)) {
                        logindate_image.setVisibility(View.GONE);
                        logindate.setVisibility(View.GONE);
                    }else {
                        logindate.setText(info.getLastLoginField().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                    }
                }
                break;
        }
    }
    private boolean isValidEmail(CharSequence target) {
        // matches() requires the whole text to fit the pattern, not only a part of it.
        return PatternsCompat.EMAIL_ADDRESS.matcher(target).matches();

    }
    //Cuando se clicka el telefono1
    private void callPrimaryPhone(UserInfo info,View v) {
        PhoneCallKt.makePhoneCall(this,info.getPhoneField());
    }
    //Cuando se clicka el telefono2
    private void callSecondaryPhone(UserInfo info,View v) {
        PhoneCallKt.makePhoneCall(this,info.getPhone2Field());

    }
    //Cuando se clicka el telefonom
    private void callMobile(UserInfo info,View v) {
        PhoneCallKt.makePhoneCall(this,info.getMobilePhoneField());
    }

    //Cuando se clicka el mail
    private void sendMail(UserInfo info,View v) {
        // ACTION_SENDTO with a mailto URI offers only mail apps, with the user name field as
        // recipient. startActivity throws ActivityNotFoundException when no app handles it.
        Intent mailIntent =  new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + info.getUserNameField()));
        startActivity(mailIntent);
    }

    /**
     * Shows the list and hides the empty state right away, then asks the listener to reload. The
     * spinner is stopped as soon as that call returns, not when new data arrives.
     */
    private void refreshTickets() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.INVISIBLE);
        emptyLogo.setVisibility(View.INVISIBLE);
        listener.onComplete();


        swipeRefresh.setRefreshing(false);
    }
}
