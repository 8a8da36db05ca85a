/*
 * Array adapter for a searchable list that colours the parts of each row matching the current
 * query red. The filter is created once and takes a snapshot of the items at that moment. It
 * filters the snapshot by case-insensitive substring match on toString() and publishes by clearing
 * the adapter and adding the matches back. While filtering it also stores an accent-stripped,
 * lower-cased form of the query in the adapter's query field, which getView reads to highlight.
 * The filter writes query on its worker thread, and binds read it on the UI thread.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import gal.tic.gapp.selfservice.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HighlightListAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * The same list handed to ArrayAdapter as its backing list, so the clear and add calls in
     * publishResults change this list and getCount follows them.
     */
    private List items;
    private String query = null;
    private Filter filter;

    public HighlightListAdapter(@NonNull Context context, int resource, @NonNull List objects) {
        super(context, resource, objects);
        this.items = objects;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public @NotNull Filter getFilter() {
        // Built lazily on first use, so the filter's snapshot is the item list at that moment.
        // Later changes to items are not seen by the filter.
        if (filter == null) filter = new ItemFilter<>(items);
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Compares against an accent-stripped, lower-cased copy of the text and applies the match
     * offsets to the original text. Each new search starts where the last match ended. For
     * example, query "fe" in "Café" strips to "cafe", matches at 2, and colours "fé" from 2 to 4.
     * The query must already be normalized the same way and must be non-empty, because an empty
     * query matches at offset 0 forever without moving on. getView only calls this with a
     * non-empty query.
     */
    public static CharSequence highlightMatches(String query, String text) {

        String compare = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        int index = compare.indexOf(query);
        // Returns the text unchanged, with no Spannable, when there is no match.
        if (index < 0) return text;

        Spannable spannable = new SpannableString(text);

        while (index >= 0) {
            // The clamping keeps each span inside the original text when the stripped copy's
            // offsets run past its end.
            int start = Math.min(index, text.length());
            int end = Math.min(index + query.length(), text.length());
            spannable.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = compare.indexOf(query, end);
        }
        return spannable;
    }

    @SuppressLint("InflateParams")
    @Override
    public @NotNull View getView(int position, View convertView,
                             @NotNull ViewGroup parent) {

        HighlightViewHolder holder;
        View rowView = convertView;

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated only when there is no view to recycle, and its holder is stored as
        // the tag. A recycled row gets its holder back from that tag. Inflating with a null parent
        // is why the InflateParams lint warning is suppressed.
        if (rowView == null) {

            holder = new HighlightViewHolder();
            rowView = vi.inflate(R.layout.list_row, null);
            holder.label = rowView.findViewById(R.id.list_text);
            rowView.setTag(holder);

        } else {
            holder = (HighlightViewHolder) convertView.getTag();
        }

        if (query != null && !TextUtils.isEmpty(query)) {
            holder.label.setText(highlightMatches(query, getItem(position).toString()));
        } else {
            holder.label.setText(getItem(position).toString());
        }

        return rowView;
    }

    public class ItemFilter<T> extends Filter {

        private ArrayList<T> allItems = new ArrayList<>();

        /**
         * Copies the items into its own list. This matters because publishResults clears the
         * adapter's backing list, and the copy is what lets an empty query bring every item back.
         */
        public ItemFilter(List<T> items) {

            synchronized (this) {
                allItems.addAll(items);
            }
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();

            // An empty or null constraint clears the highlight query and returns the whole
            // snapshot.
            if (constraint == null || TextUtils.isEmpty(constraint)) {

                query = null;

                synchronized (this) {
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                }

            } else {

                // Highlighting uses this accent-stripped form of the query, while the matching
                // below only lower-cases the constraint and the item text.
                query = Normalizer.normalize(constraint, Normalizer.Form.NFD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                        .toLowerCase();

                ArrayList<T> filteredList = new ArrayList<>();
                String filterText = constraint.toString().toLowerCase();

                for (T item : allItems) {

                    String valor = item.toString().toLowerCase();

                    // Plain substring test: the constraint "red" keeps "Printer RED" and "Shared
                    // drive".
                    if (valor.contains(filterText)) {
                        filteredList.add(item);
                    }
                }

                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
            }

            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked") // results.values is always ArrayList<T> set within this class
        public void publishResults(CharSequence constraint, FilterResults results) {

            // The cast holds because performFiltering always stores an ArrayList of the snapshot's
            // element type.
            ArrayList<T> filteredList = (ArrayList<T>) results.values;

            notifyDataSetChanged();
            // Replaces the adapter's contents with the filtered items, one add at a time, in the
            // order the filter produced them.
            clear();
            int count = filteredList.size();
            for (int i = 0; i < count; i++) {
                add(filteredList.get(i));
            }
            notifyDataSetInvalidated();
        }
    }

    public class HighlightViewHolder {
        public TextView label;
    }
}
