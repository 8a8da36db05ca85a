/*
 * Binds ticket relation rows to a RecyclerView list and wires the actions a row can trigger. Each
 * row's look and click behaviour is chosen in onBindViewHolder by the relation's code: code 1 is a
 * user row, 2 a group row, 3 a supplier row, and 10, 11 and 12 are header rows. The user row and
 * the rank-0 header buttons call the private handlers. Those handlers first push the user and
 * config through the shared ApiCallback and then start a background fetch or assignment task, so
 * results come back through the same callback.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;
import app.gapp.GappTasks;
import app.html.CircleTransformation;
import app.cyravia.tasks.AssignUserTask;

import com.squareup.picasso.Picasso;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.UserGroupRelation;
import gal.tic.gapp.selfservice.R;

import java.util.ArrayList;

import androidx.annotation.NonNull;

public class TicketRelationAdapter extends RecyclerView.Adapter<TicketRelationAdapter.TicketRelationHolder> {

    /**
     * Rows are read by position from this list, and getItemCount returns its size, so the list
     * must not change size without the adapter being told.
     */
    private ArrayList<UserGroupRelation> relations;
    /**
     * Compared with each relation's level to mark the user's own row, checked for helpdesk status
     * and permission, and handed on to the tasks started from row clicks.
     */
    private GlpiUser user;
    private ConfigGapp config;
    private final ApiCallback callback;

    public TicketRelationAdapter(ArrayList<UserGroupRelation> relations, ApiCallback callback, GlpiUser user, ConfigGapp config) {
        this.relations = relations;
        this.user = user;
        this.config = config;
        this.callback = callback;
    }

    @NonNull
    @Override
    public TicketRelationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ticket_relation_row, parent, false);

        return new TicketRelationHolder(rootView);
    }

    /**
     * Does nothing for helpdesk users. Otherwise it sends the user on callback id 10 and the
     * config on id 11 before starting the fetch. The callback therefore has both of them when the
     * fetch, which uses request id 0 and the clicked relation's level, reports back.
     */
    private void onRelationClick(UserGroupRelation relation, View view) {
        if (!user.isHelpdesk()) {
            callback.onResult(10, true, new GlpiApiError(), user);
            callback.onResult(11, true, new GlpiApiError(), config);
            GappTasks.UserResolver.startFetchUser(relation.getLevel(), callback, 0, user, config);
        }
    }

    /**
     * Reports id 2 first, then the user and config on ids 10 and 11, then assigns the current user
     * to the current ticket. Only header rows with code 10 or 11 wire this handler, so the third
     * argument maps code 11 to 3 and code 10 to 2.
     */
    private void submitRelationAction(UserGroupRelation relation, View view) {
        callback.onResult(2, true, new GlpiApiError(), null);

        callback.onResult(10, true, new GlpiApiError(), user);
        callback.onResult(11, true, new GlpiApiError(), config);

        AssignUserTask mTask = new AssignUserTask(user.getTicket().getId(), user.getUserId(), (relation.getCode() == 11 ? 3 : 2), callback, 1, user, config);
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so it
        // does not wait behind other queued tasks.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBindViewHolder(@NonNull TicketRelationHolder holder, int position) {
        UserGroupRelation relation = relations.get(position);

        // A name of "0" means no usable name. For example, name "0" with title "Printer" shows
        // "Printer" at 0.6 alpha, while name "0" with an empty title shows the unknown-string
        // resource, also dimmed.
        if (!TextUtils.equals(relations.get(position).getName(), "0")) {
            holder.title.setText(relations.get(position).getName());
            holder.title.setAlpha(1.0f);
        } else if (!TextUtils.isEmpty(relations.get(position).getTitle())) {
            holder.title.setText(relations.get(position).getTitle());
            holder.title.setAlpha(0.6f);
        } else {
            holder.title.setText(holder.title.getContext().getString(R.string.unknown));
            holder.title.setAlpha(0.6f);
        }

        // Holders are recycled, so both buttons are hidden on every bind before the code-specific
        // branch decides what to show again.
        holder.addButton.setVisibility(View.GONE);
        holder.selfButton.setVisibility(View.GONE);

        switch(relations.get(position).getCode()) {
            case 1:
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.title.setTextColor(holder.rowCard.getContext().getColor(R.color.ticket_relation_row_text));
                // The default colours are set before the own-row check so that a recycled holder
                // that last showed the user's own row gets the normal colours back.
                holder.colorBar.setBackgroundColor(holder.rowCard.getContext().getColor(R.color.ticket_relation_row_background));

                Picasso.get().load(R.drawable.logo_user)
                        .transform(new CircleTransformation())
                        .into(holder.icon);

                // The relation's level is matched against the user's id; on a match the bar and
                // text switch to the own-row colours.
                if (relation.getLevel() == this.user.getUserId()) {
                    holder.colorBar.setBackgroundColor(holder.rowCard.getContext().getColor(R.color.ticket_relation_ownrow_background));
                    holder.title.setTextColor(holder.rowCard.getContext().getColor(R.color.ticket_relation_ownrow_text));
                }

                holder.rowCard.setOnClickListener(view -> onRelationClick(relation, view));

                break;

            case 10:
            case 11:
                holder.applyHeaderStyle();
                // The self button appears only on a rank-0 header when the user holds permission
                // flag 32768. INVISIBLE, unlike GONE, keeps the button's space so the header text
                // stays centred the same way.
                if (relation.getRank() == 0 && GLPIClass.Companion.hasPermission(this.user, 32768)) {
                    holder.selfButton.setVisibility(View.VISIBLE);
                    holder.selfButton.setOnClickListener(view -> submitRelationAction(relation, view));
                } else {
                    holder.selfButton.setVisibility(View.INVISIBLE);
                }
                // Clearing the listener stops a recycled holder from firing the click action of a
                // user row it showed before.
                holder.rowCard.setOnClickListener(null);
                break;
            case 12:
                holder.applyHeaderStyle();
                holder.selfButton.setVisibility(View.INVISIBLE);
                holder.rowCard.setOnClickListener(null);
                break;
            case 2:
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageTintList(ColorStateList.valueOf(holder.rowCard.getContext().getColor(R.color.ticket_relation_row_text)));
                holder.title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.title.setTextColor(holder.rowCard.getContext().getColor(R.color.ticket_relation_row_text));
                holder.colorBar.setBackgroundColor(holder.rowCard.getContext().getColor(R.color.ticket_relation_row_background));

                holder.icon.setImageResource(R.drawable.icon_group);
                holder.icon.setImageTintList(ColorStateList.valueOf(holder.icon.getContext().getColor(R.color.ticket_relation_row_icon)));

                holder.rowCard.setOnClickListener(null);
                break;
            case 3:
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageTintList(ColorStateList.valueOf(holder.rowCard.getContext().getColor(R.color.ticket_relation_row_icon)));
                holder.icon.setImageResource(R.drawable.icon_suppliers);
                holder.title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.title.setTextColor(holder.rowCard.getContext().getColor(R.color.ticket_relation_row_text));
                holder.colorBar.setBackgroundColor(holder.rowCard.getContext().getColor(R.color.ticket_relation_row_background));

                holder.rowCard.setOnClickListener(null);
                break;

            // Codes other than 1, 2, 3, 10, 11 and 12 change nothing beyond the button reset
            // above.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return relations.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binds only set their properties.
     */
    public static class TicketRelationHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;
        public ImageView selfButton;
        public ImageView addButton;
        public FrameLayout colorBar;
        public CardView rowCard;

        public TicketRelationHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.ticket_relation_user_text);
            icon = itemView.findViewById(R.id.ticket_relation_user_icon);
            selfButton = itemView.findViewById(R.id.ticket_relation_user_self);
            addButton = itemView.findViewById(R.id.ticket_relation_user_add);
            colorBar = itemView.findViewById(R.id.ticket_relation_color_layout);
            rowCard = itemView.findViewById(R.id.ticket_relation_user_layout);
        }

        // Styles the row as a section header: bold centered text, no icon.
        public void applyHeaderStyle() {
            colorBar.setBackgroundColor(rowCard.getContext().getColor(R.color.ticket_relation_header_background));
            icon.setVisibility(View.GONE);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(rowCard.getContext().getColor(R.color.ticket_relation_header_text));
            title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            addButton.setVisibility(View.GONE);
        }
    }

}
