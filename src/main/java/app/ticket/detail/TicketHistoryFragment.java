/*
 * Keeps the latest entry list in a field and shows it through a fresh HistoryAdapter, made in
 * onCreateView or by setEntries once the RecyclerView exists. Entries given before the view is
 * built wait in the field, and the retained instance keeps them for a rebuilt view.
 */
package app.ticket.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapter.HistoryAdapter;

import gal.tic.gapp.elementos.HistoryEntry;
import gal.tic.gapp.selfservice.R;

/**
 * History tab of a ticket: one row per HistoryEntry. It shares the list layout of the items tab.
 */
public class TicketHistoryFragment extends Fragment {

    /**
     * Starts empty, so a view built before any setEntries shows no rows.
     */
    private ArrayList<HistoryEntry> entries = new ArrayList<>();
    private RecyclerView history;

    /**
     * TicketActivity calls this before every show; when the list is already built it gets the new
     * entries at once.
     */
    public void setEntries(ArrayList<HistoryEntry> entries) {
        this.entries = entries;
        // Null until the first onCreateView; until then the new entries are only stored for it.
        if (history != null) {
            history.setAdapter(new HistoryAdapter(entries));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this object, and with it entries, when the activity is recreated; the view itself
        // is still built again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ticket_fragment_items, container, false);

        history = root.findViewById(R.id.ticket_item_recyclerview);
        history.setHasFixedSize(true);
        history.setLayoutManager(new LinearLayoutManager(getContext()));
        history.setAdapter(new HistoryAdapter(entries));

        return root;
    }
}
