/*
 * Shows GLPIClass's item list through an ItemAdapter that also gets the user and config held here.
 * The adapter is made in onCreateView, so setUserAndConfig must come first; the retained instance
 * keeps both fields when the view is rebuilt.
 */
package app.ticket.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemAdapter;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.selfservice.R;

public class TicketItemsFragment extends Fragment {


    /**
     * Both stay null until setUserAndConfig runs, and the adapter then receives null.
     */
    private ConfigGapp config;
    private GlpiUser user;

    /**
     * Call before the view is built: the adapter gets the field values at that moment, so a later
     * call does not reach an existing list.
     */
    public void setUserAndConfig(GlpiUser user, ConfigGapp config){
        this.user=user;
        this.config=config;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained, so user and config set once survive an activity recreation and reach the
        // rebuilt adapter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ticket_fragment_items, container, false);

        // Same layout and list id as the history tab.
        RecyclerView items = root.findViewById(R.id.ticket_item_recyclerview);

        // The item list is fetched once each time the view is built and is not read again
        // afterwards.
        ItemAdapter itemAdapter = new ItemAdapter(GLPIClass.Companion.getItems(),user,config);

        items.setHasFixedSize(true);
        items.setLayoutManager(new LinearLayoutManager(getContext()));
        items.setAdapter(itemAdapter);



        return root;
    }
}
