/*
 * Inflates the wizard content layout, keeps its title and text input boxes, and exposes them and a
 * Category set from outside through getters. setCategory writes the category's toString() into the
 * title box's EditText. It therefore only works after onCreateView has assigned the boxes, which
 * are null until then.
 */
package app.ticket.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import androidx.annotation.Nullable;
import org.jetbrains.annotations.NotNull;

import app.callback.ValueCallback;

import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.selfservice.R;

import java.util.Objects;

public class CategoryEditFragment extends Fragment {

    private TextInputLayout textBox;
    private TextInputLayout titleBox;
    private Category category;

    public CategoryEditFragment(){
    }

    /**
     * Precondition: the view must exist, because titleBox is only set in onCreateView.
     * requireNonNull makes a TextInputLayout without an inner EditText fail at once with a
     * NullPointerException. A null category also fails, at toString(), but only after the field
     * has already been overwritten.
     */
    public void setCategory(Category category){
        this.category=category;
        EditText editText = this.titleBox.getEditText();
        Objects.requireNonNull(editText);
        editText.setText(category.toString());

    }

    public CategoryEditFragment(final ValueCallback l){
    }
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching it here as well would give the view two parents.
        View content = inflater.inflate(R.layout.add_wizard_fragment_content, container, false);
        this.titleBox = content.findViewById(R.id.titulo_box);
        this.textBox = content.findViewById(R.id.text_box);

        return content;
    }




    @Override
    public void onStart() {
        super.onStart();
    }


    public Category getCategory() {
        return category;
    }

    public TextInputLayout getTextBox() {
        return textBox;
    }

    public TextInputLayout getTitleBox() {
        return titleBox;
    }
}
