/*
 * Lists the categories held in DataCache as single-choice checked rows. When a ValueCallback was
 * given, each tap passes it the category object behind the row. The adapter is built from
 * DataCache.getCategories() each time the view is created, and the click handler reads items back
 * through the same ListView.
 */
package app.ticket.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import androidx.annotation.Nullable;
import org.jetbrains.annotations.NotNull;

import app.callback.ValueCallback;
import app.gapp.DataCache;

import gal.tic.gapp.selfservice.R;

public class CategoryListFragment extends Fragment {

    /**
     * Stays null with the no-argument constructor; onCategoryItemClick tests for null before each
     * call.
     */
    private ValueCallback listener = null;
    private ListView listView;

    /**
     * Leaves listener null, so a tapped row is only checked; the framework re-creates the fragment
     * through this constructor. Use the callback constructor when rows can be clicked.
     */
    public CategoryListFragment(){

    }
    public CategoryListFragment(final ValueCallback l){
        this.listener = l;
    }
    @Override
    public @Nullable
    View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.add_wizard_fragment_category, container, false);

        this.listView = content.findViewById(R.id.fragment_list_category);

        // The raw ArrayAdapter shows each category's toString() in a checked text row. Together
        // with CHOICE_MODE_SINGLE, the ListView checks the tapped row and unchecks the one checked
        // before.
        final ArrayAdapter adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_checked, DataCache.getCategories());
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this::onCategoryItemClick);
        return content;
    }

    private void onCategoryItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        // getItemAtPosition returns the adapter's element, so the callback receives the category
        // object itself rather than the row's text.
        if (this.listener != null) this.listener.onValue(this.listView.getItemAtPosition(position));
    }
}
