/*
 * Shows the available languages in a list. The selected language gets the duotone flag icon, a
 * highlight background and bold text. Unselected rows get the light icon and normal text, and only
 * even positions get a faint background. Each branch sets the icon, background and typeface, so a
 * recycled row never keeps the selected styling.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gal.tic.gapp.elementos.LanguageElement;
import gal.tic.gapp.selfservice.R;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<LanguageElement> {

    private final Context          context;
    private final List<LanguageElement> languages;

    public LanguageAdapter(@NonNull Context context, @NonNull List<LanguageElement> languages) {
        // Passes resource 0 because getView inflates its own row layout and never uses the
        // superclass's default view.
        super(context, 0, languages);
        this.languages = languages;
        this.context   = context;
    }

    @Override
    public LanguageElement getItem(int position) {
        return languages.get(position);
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public @NonNull View getView(int position, @Nullable View convertView,
                            @NonNull ViewGroup parent) {

        // Reuses the recycled row when there is one; its child views are looked up again on every
        // call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.language_listview_item, parent, false);
        }

        LanguageElement language = languages.get(position);
        ImageView flag = convertView.findViewById(R.id.language_flag);
        TextView  name = convertView.findViewById(R.id.language_text);

        name.setText(language.getName());

        if (language.getSelected()) {
            flag.setImageResource(R.drawable.logo_language_duotone);
            convertView.setBackgroundColor(
                    convertView.getContext().getColor(R.color.blue_solutions_T2));
            name.setTypeface(null, Typeface.BOLD);
        } else {
            flag.setImageResource(R.drawable.logo_language_light);
            // Alternating stripes: position 0 gets the faint background, position 1 has its
            // background cleared, position 2 is faint again.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(
                        convertView.getContext().getColor(R.color.black_almost_translucent));
            } else {
                convertView.setBackground(null);
            }
            name.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
    }
}
