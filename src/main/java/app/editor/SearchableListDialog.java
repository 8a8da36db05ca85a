/*
 * Shows a title, a SearchView and a ListView of items in an AlertDialog. Typed text filters the
 * list through HighlightListAdapter's filter, and a tapped row is reported to the
 * ItemSelectedListener before the dialog is dismissed. Callers build it with newInstance(items)
 * and then use the setters before showing it, because onCreateDialog reads the title, icon, button
 * and listener once, while building the view. setupViews wires the views. onSaveInstanceState and
 * onCreateDialog carry the selection listener across recreation under the "item" key.
 */
package app.editor;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import app.adapter.HighlightListAdapter;
import gal.tic.gapp.selfservice.R;

import java.io.Serializable;
import java.util.List;

/**
 * Searchable list dialog. The items travel in the arguments bundle; only the selection listener is
 * kept in saved state. Title, icon, button and query listener are plain fields and are empty after
 * recreation.
 */
public class SearchableListDialog extends DialogFragment  implements
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener {

    /**
     * Serializable so that it can be put into the saved-state bundle.
     */
    public interface ItemSelectedListener<T> extends Serializable {
        /**
         * position is the row index in the list as currently filtered, not in the original items.
         */
        void onItemSelected(T item, int position);
    }

    public interface QueryListener
    {
        void onQueryChanged(String queryText);
    }

    private TextView titleView;
    private SearchView searchView;
    private ListView listView;
    private String title;
    private int iconResId;
    /**
     * Raw type, so onItemSelected receives the adapter item as a plain Object.
     */
    private ItemSelectedListener selectedItem;
    private QueryListener queryListener;
    private String buttonText;
    private DialogInterface.OnClickListener buttonListener;
    /**
     * The same object that onQueryTextChange reaches through listView.getAdapter().
     */
    private HighlightListAdapter adapter;

    /**
     * Shared by newInstance, which writes the list, and setupViews, which reads it back.
     */
    private static final String ITEMS_KEY = "items";

    /**
     * The list must really be Serializable, or the cast throws.
     */
    public static SearchableListDialog newInstance(List<?> items) {
        SearchableListDialog searchableDialog = new SearchableListDialog();
        Bundle args = new Bundle();
        // When the fragment's state is saved, the arguments bundle is written out, so the elements
        // must also serialize.
        args.putSerializable(ITEMS_KEY, (Serializable) items);
        searchableDialog.setArguments(args);
        return searchableDialog;
    }

    private void setupViews(View rootView) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        titleView = rootView.findViewById(R.id.dialog_title);
        titleView.setText(title);
        // An iconResId of 0, the default, puts no drawable beside the title.
        titleView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        searchView = rootView.findViewById(R.id.search);
        // The search settings are taken from the hosting activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Keeps the query field expanded instead of collapsing it to a search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Focus is cleared and the keyboard hidden so the dialog opens without the keyboard. The
        // window is also set to keep it hidden.
        searchView.clearFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        // Read from the arguments set in newInstance.
        List<?> items = (List) getArguments().getSerializable(ITEMS_KEY);

        listView = rootView.findViewById(R.id.listItems);
        // Each row uses the platform's single-text-line layout over the items from the arguments.
        adapter = new HighlightListAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View lv, int pos, long id) {
                // The listener must be set before any click. pos refers to what the adapter
                // currently shows.
                selectedItem.onItemSelected(adapter.getItem(pos), pos);
                // Dismissal comes after the listener call, so the listener runs while the dialog
                // is still showing.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // A bundle is present only when the fragment is being recreated, which is the only case
        // where a saved listener exists.
        if(savedInstanceState!=null)
        {
            // Restores the listener saved in onSaveInstanceState after recreation.
            selectedItem = (ItemSelectedListener) savedInstanceState.getSerializable("item");
        }

        // Inflated without a parent because the AlertDialog hosts it through setView.
        final View dialog = factory.inflate(R.layout.list_searchable_dialog, null);
        setupViews(dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialog);
        // "CLOSE" is the label when no button text was set.
        builder.setPositiveButton(buttonText == null ? "CLOSE" : buttonText, buttonListener);

        Dialog dialog1 = builder.create();
        // The window's soft-input mode keeps the keyboard hidden when the dialog first appears.
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateDialog has already run by this point, so getDialog() returns the dialog built
        // there.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onClose() {
        // Returning false leaves SearchView's default close handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Drops focus from the query field once the user submits.
        searchView.clearFocus();
        // Returning true marks the submit as handled, so SearchView starts no search of its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // An empty query is filtered with null, not with an empty string.
        if (TextUtils.isEmpty(newText)) {
            ((HighlightListAdapter)listView.getAdapter()).getFilter().filter(null);
        } else {
            ((HighlightListAdapter)listView.getAdapter()).getFilter().filter(newText);
        }
        // The query listener is optional.
        if(queryListener!=null) {
            // Receives the raw text, including an empty string when the query is cleared.
            queryListener.onQueryChanged(newText);
        }
        // Returning true marks the change as handled.
        return true;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    public void setSelectedItem(ItemSelectedListener selectedItem) {
        // Must be called before the user can tap a row, since the click handler calls it without a
        // null check.
        this.selectedItem = selectedItem;
    }

    public void setButtonText(String buttonText) {
        // Changes only the label and keeps any listener set earlier through setButton.
        this.buttonText = buttonText;
    }

    public void setButton(String buttonText, DialogInterface.OnClickListener clickListener)
    {
        this.buttonText = buttonText;
        this.buttonListener = clickListener;
    }

    public void setTitle(String title) {
        // Same effect as setDialogTitle; both take effect only if called before onCreateDialog.
        this.title = title;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Works because ItemSelectedListener extends Serializable; the key "item" matches the read
        // in onCreateDialog.
        outState.putSerializable("item", selectedItem);
        super.onSaveInstanceState(outState);
    }
}
