/*
 * Renders tickets as cards showing the id, title, type badge, status icon, priority colour, entity
 * chip and one date. Whether the date is the TTR or the last update depends on the viewType passed
 * to the constructor, which applies to the whole adapter. Binding runs in a fixed order: TTR badge
 * colour, date icon and tint, TTR badge visibility, the date text, then a flavour override of the
 * badge visibility. Tapping a card opens the ticket through TicketLauncher, using the ApiCallback
 * listener as the host Activity.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.gapp.BuildFlavor;
import app.gapp.TicketLauncher;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Ticket;
import gal.tic.gapp.selfservice.R;

import java.util.ArrayList;
import java.util.Locale;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Equals 1. The binding code only checks for a viewType of 2, so 1 or any other value
         * gives the last-update mode.
         */
        public static final int VIEW_TYPE_TICKET = 1;

        /**
         * Error code that goes into the toast text when a date cannot be shown.
         */
        private static final String ERROR_CODE = "027";

        /**
         * The display mode for the whole adapter. A value of 2 shows the TTR date; anything else
         * shows the last-update date.
         */
        private final int viewType;
        private final ArrayList<Ticket> tickets;
        private final ApiCallback listener;
        private final GlpiUser user;
        private final ConfigGapp config;

        public TicketAdapter(int viewType, ArrayList<Ticket> tickets, ApiCallback listener, GlpiUser user, ConfigGapp config) {
            this.viewType = viewType;
            this.tickets = tickets;
            this.listener = listener;
            this.user = user;
            this.config = config;
        }

        /**
         * The listener must be an Activity. Any other ApiCallback makes this cast throw
         * ClassCastException when a card is tapped.
         */
        private void openTicket(Ticket ticket, View v) {

            Activity callback = (Activity) listener;
            TicketLauncher.show(callback, ticket.getTicketId(), config, user);
        }

        @Override
        public @NotNull RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {

            // This viewType parameter is RecyclerView's row type, not the adapter's mode field,
            // and every row gets the same layout and holder.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_ticket_row_new, parent, false);
            return new TicketViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Ticket ticket = tickets.get(position);
        boolean isTtrDefined = ticket.getTtr() != null;
        // A ticket is late when its TTR is earlier than the current local time on the device. With
        // no TTR, a ticket is never late.
        boolean isTtrLate = isTtrDefined && ticket.getTtr().isBefore(LocalDateTime.now());
        TicketViewHolder ticketViewHolder = (TicketViewHolder) holder;

        ticketViewHolder.titleView.setText(tickets.get(position).getTicketName());
        ticketViewHolder.titleView.setTypeface(null, Typeface.BOLD);
        ticketViewHolder.idView.setText("#" + tickets.get(position).getTicketId());
        ticketViewHolder.idView.setTypeface(null, Typeface.BOLD);

        // The badge colour is set only when a TTR exists. Without one, the visibility checks below
        // hide the badge.
        if (isTtrDefined) {

            if (isTtrLate) {
                ticketViewHolder.ttrLayout.setBackground(ContextCompat.getDrawable(ticketViewHolder.cardView.getContext(), R.drawable.background_badge_squared_red));
            } else {
                ticketViewHolder.ttrLayout.setBackground(ContextCompat.getDrawable(ticketViewHolder.cardView.getContext(), R.drawable.background_badge_squared_green));
            }
        }

        // There are three cases. TTR mode with a TTR shows the TTR icon, tinted red when late and
        // grey otherwise. TTR mode without a TTR shows the TTR icon on grey. Last-update mode
        // shows the last-update icon on grey.
        if (viewType == 2 && isTtrDefined) { // TTR rows

            ticketViewHolder.orderLogo.setImageDrawable(ContextCompat.getDrawable(ticketViewHolder.cardView.getContext(), R.drawable.icon_ttr));

            if (isTtrLate) {
                ticketViewHolder.dateLayout.setBackgroundColor(ContextCompat.getColor(ticketViewHolder.cardView.getContext(), R.color.red_not_found_T));
            } else {
                ticketViewHolder.dateLayout.setBackgroundColor(ContextCompat.getColor(ticketViewHolder.cardView.getContext(), R.color.grey_notfound));
            }
        } else if (viewType == 2) {
            ticketViewHolder.orderLogo.setImageDrawable(ContextCompat.getDrawable(ticketViewHolder.cardView.getContext(), R.drawable.icon_ttr));
            ticketViewHolder.dateLayout.setBackgroundColor(ContextCompat.getColor(ticketViewHolder.cardView.getContext(), R.color.grey_notfound));

        } else {
            ticketViewHolder.orderLogo.setImageDrawable(ContextCompat.getDrawable(ticketViewHolder.cardView.getContext(), R.drawable.icon_date_lastupdate));
            ticketViewHolder.dateLayout.setBackgroundColor(ContextCompat.getColor(ticketViewHolder.cardView.getContext(), R.color.grey_notfound));
        }

        // Statuses 1 to 3 are New, Assigned and Planned, per the status switch below. For example,
        // a Pending ticket (status 4) with a TTR hides the badge.
        if (ticket.getTicketStatus() <= 3 && isTtrDefined) {

            ticketViewHolder.ttrLayout.setVisibility(View.VISIBLE);

        } else {

            ticketViewHolder.ttrLayout.setVisibility(View.GONE);
        }

        try {

            // The TTR branch checks for null before formatting. The last-update branch does not,
            // so a null last-update date lands in the catch block.
            if (viewType == 2 && ticket.getTtr() != null) {
                ticketViewHolder.dateView.setText(tickets.get(position).getTtr().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
            } else if (viewType == 2) {
                // Shows a bold N/A from HTML when TTR mode has no date.
                ticketViewHolder.dateView.setText(HtmlCompat.fromHtml("<strong>N/A</strong>", HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS));
            } else {
                ticketViewHolder.dateView.setText(tickets.get(position).getTicketLastUpdate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
            }

        } catch (NullPointerException npe) {

            ticketViewHolder.dateView.setText("Error!");
            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().recordException(npe);
            AppUtils.showToast(ticketViewHolder.idView.getContext(), AppUtils.buildErrorMessage(npe, ERROR_CODE, this.getClass().getSimpleName()));
        }

        // Runs after the status check: custom builds hide the TTR badge from helpdesk users, and
        // other builds keep the status check's result.
        if (BuildFlavor.isCustomFlavor() && user.isHelpdesk()) {

            ticketViewHolder.ttrLayout.setVisibility(View.GONE);
            ticketViewHolder.dateLayout.setBackgroundColor(ContextCompat.getColor(ticketViewHolder.cardView.getContext(), R.color.grey_notfound));

        } else {
            ticketViewHolder.ttrLayout.setVisibility(ticket.getTicketStatus() <= 3 && isTtrDefined ? View.VISIBLE : View.GONE);
        }

        ticketViewHolder.chipView.setText(tickets.get(position).getEntityName());

        // The entity chip is hidden when the ticket's entity name matches the user's entity name,
        // ignoring case. The ticket's entity name must not be null.
        if (ticket.getEntityName().equalsIgnoreCase(user.getEntity().getName())) {
            ticketViewHolder.entityLayout.setVisibility(View.GONE);
        } else {
            ticketViewHolder.entityLayout.setVisibility(View.VISIBLE);
        }

        // Type 2 gets the blue badge and the request icon. Any other type gets the orange badge
        // and the incident icon.
        if (tickets.get(position).getTicketType() == 2) {
            ticketViewHolder.ticketIdLayout.setBackground(ContextCompat.getDrawable(ticketViewHolder.cardView.getContext(), R.drawable.background_badge_squared_blue));
            ticketViewHolder.typeImageView.setImageResource(R.drawable.icon_status_request);
        } else {
            ticketViewHolder.ticketIdLayout.setBackground(ContextCompat.getDrawable(ticketViewHolder.cardView.getContext(), R.drawable.background_badge_squared_orange));
            ticketViewHolder.typeImageView.setImageResource(R.drawable.icon_status_incident);
        }

        switch (tickets.get(position).getTicketStatus()) { // New, Assigned, Planned, Pending, Solved, Closed

            case 1: // New
                ticketViewHolder.statusImageView.setImageResource(R.drawable.icon_status_new);
                break;
            case 2: // Assigned
                ticketViewHolder.statusImageView.setImageResource(R.drawable.icon_status_assig);
                break;
            case 3: // Planned
                ticketViewHolder.statusImageView.setImageResource(R.drawable.icon_status_planned);
                break;
            case 4: // Pending
                ticketViewHolder.statusImageView.setImageResource(R.drawable.icon_status_pending);
                break;
            case 5: // Solved
                ticketViewHolder.statusImageView.setImageResource(R.drawable.icon_status_solved);
                break;
            case 6: // Closed
                ticketViewHolder.statusImageView.setImageResource(R.drawable.icon_status_closed);
                break;
            // Any other status value sets no icon, so the image keeps whatever it already showed.
            default:
                break;
        }

        // The priority is used as the key into the configured labels, and the value must be a
        // colour string that Color.parseColor accepts, such as "#FF0000". An unparsable value
        // throws IllegalArgumentException.
        ticketViewHolder.priorityView.setBackgroundColor(Color.parseColor(config.getLabels().get(tickets.get(position).getTicketPriority())));

        // The lambda captures the ticket bound here, so a recycled card opens the ticket it
        // currently shows.
        ticketViewHolder.cardView.setOnClickListener(view -> openTicket(ticket, view));
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter.
     */
    public class TicketViewHolder extends RecyclerView.ViewHolder {

        public TextView idView, titleView, dateView;
        public ImageView statusImageView, typeImageView, priorityView, orderLogo;
        public ConstraintLayout dateLayout, ttrLayout, ticketIdLayout, entityLayout;
        public CardView cardView;
        public TextView chipView;

        public TicketViewHolder(View v) {

            super(v);

            idView = v.findViewById(R.id.ticketid);
            titleView = v.findViewById(R.id.titulo);
            dateView = v.findViewById(R.id.ticket_date_shown);
            statusImageView = v.findViewById(R.id.statusImage);
            typeImageView = v.findViewById(R.id.typeImage);
            dateLayout = v.findViewById(R.id.date_background);
            ttrLayout = v.findViewById(R.id.ttr_layout);
            priorityView = v.findViewById(R.id.priorityColor);
            ticketIdLayout = v.findViewById(R.id.ticketid_layout);
            entityLayout = v.findViewById(R.id.entity_layout);
            orderLogo = v.findViewById(R.id.order_logo);
            chipView = v.findViewById(R.id.main_chip);
            cardView = v.findViewById(R.id.ticket_list_layout);
        }
    }
}
