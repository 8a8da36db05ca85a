/*
 * Array adapter that relies on the superclass's default row rendering. It answers count and item
 * lookups directly from the list passed to the constructor, which is also the superclass's backing
 * list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.List;

public class PlainListAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List items;

    public PlainListAdapter(@NonNull Context context, int resource, @NonNull List objects) {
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
    public Object getItem(int position) {
        return items.get(position);
    }
}
