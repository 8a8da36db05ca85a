/*
 * Binds history entries to timeline rows that show the entry's date, its update text, an optional
 * field name and an optional user name. Each optional view has its visibility set in both
 * branches. This keeps a recycled row from carrying over hidden or shown views from the entry it
 * showed before. The adapter only reads the list it is given.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gal.tic.gapp.elementos.HistoryEntry;
import gal.tic.gapp.selfservice.R;

import java.util.ArrayList;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private ArrayList<HistoryEntry> entries;

    public HistoryAdapter(ArrayList<HistoryEntry> entries) {
        this.entries = entries;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {

        // Formats the date with a full date style and a short time style in the device's default
        // locale, with the system default zone set on the formatter. The date's wording and order
        // therefore change with the device settings.
        holder.dateView.setText(entries.get(position).getDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
        holder.descriptionView.setText(entries.get(position).getUpdate());
        // getField() must not be null, because isEmpty() is called on it directly. An empty field
        // hides the field label.
        if (entries.get(position).getField().isEmpty()) {
            holder.fieldView.setVisibility(View.GONE);
        } else {
            holder.fieldView.setVisibility(View.VISIBLE);
            holder.fieldView.setText(entries.get(position).getField());
        }
        // When getShowTime() is true the date and dot are hidden; when false they are shown.
        if (entries.get(position).getShowTime()) {
            holder.dateView.setVisibility(View.GONE);
            holder.dotView.setVisibility(View.GONE);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dotView.setVisibility(View.VISIBLE);
        }
        // An empty user name hides the avatar image and the user label together. The name must not
        // be null.
        if (entries.get(position).getUserName().isEmpty()) {
            holder.imageView.setVisibility(View.GONE);
            holder.userView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.userView.setVisibility(View.VISIBLE);
            holder.userView.setText(entries.get(position).getUserName());
        }
    }

    @Override
    public @NotNull HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_log_row, parent, false);
        return new HistoryViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView dateView, descriptionView , fieldView, userView;
        public View dotView;
        public ImageView imageView;
        

        public HistoryViewHolder(View v) {
            super(v);

            dateView = v.findViewById(R.id.log_date);
            descriptionView = v.findViewById(R.id.log_description);
            dotView = v.findViewById(R.id.log_dot);
            fieldView = v.findViewById(R.id.log_field);
            imageView = v.findViewById(R.id.log_image);
            userView = v.findViewById(R.id.log_user);

        }
    }
}
