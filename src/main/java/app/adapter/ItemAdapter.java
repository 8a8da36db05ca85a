/*
 * Lists items as cards that show each item's name, category, id and icon. A tap opens
 * ItemActivity, with the item's fields plus the adapter's user and config passed as intent extras.
 * When the user is helpdesk, no click listener is set at all. The user is the same for every row,
 * so either every card opens or none does.
 */
package app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Item;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.ItemActivity;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    private ArrayList<Item> items;
    private GlpiUser user;
    private ConfigGapp config;

    public ItemAdapter(ArrayList<Item> items, GlpiUser user, ConfigGapp config) {
        this.items = items;
        this.user = user;
        this.config = config;
    }

    /**
     * ItemActivity reads these extras under the keys "type", "id", "name", "icon", "link", "USER"
     * and "CONFIG", so renaming a key here means changing the reader too.
     */
    private void openItem(Item item, View view) {

        Intent intent = new Intent(view.getContext(), ItemActivity.class);
        intent.putExtra("type", item.getCategory());
        intent.putExtra("id", item.getId());
        intent.putExtra("name", item.getName());
        intent.putExtra("icon", item.getIconResource());
        intent.putExtra("link", item.getUrl());
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        view.getContext().startActivity(intent);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Item item = items.get(position);
        holder.nameView.setText(items.get(position).getName());
        holder.categoryView.setText(items.get(position).getCategory());
        // The id is turned into a String first, because setText with an int would treat it as a
        // string resource id.
        holder.idView.setText(String.valueOf(items.get(position).getId()));
       // getIconResource() must return a valid drawable resource id, or the drawable lookup fails.
       holder.logoView.setImageDrawable(ContextCompat.getDrawable(holder.logoView.getContext(), items.get(position).getIconResource()));

        if (!user.isHelpdesk()) {
            holder.layoutView.setOnClickListener(v -> openItem(item, v));
        }
    }

    @Override
    public @org.jetbrains.annotations.NotNull ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_row, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView, categoryView, idView;
        public ImageView logoView;
        public CardView layoutView;

        public ItemViewHolder(View v) {

            super(v);
            idView = v.findViewById(R.id.item_id);
            nameView = v.findViewById(R.id.ticket_item_row_name);
            categoryView = v.findViewById(R.id.ticket_item_row_category);
            logoView = v.findViewById(R.id.item_logo);
            layoutView = v.findViewById(R.id.item_layout);
        }
    }
}
