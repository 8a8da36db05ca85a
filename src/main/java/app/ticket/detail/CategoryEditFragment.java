package app.ticket.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import d.b.i0;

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
     * Call only after the view is built, since titleBox is null before then. The title box must
     * wrap an EditText, which receives category.toString().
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
    public void E0(@l.b.a.d_2 Context context) {
        super.E0(context);
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);
    }

    @i0
    @Override
    public View L0(@l.b.a.d_2 LayoutInflater inflater, @i0 ViewGroup container, @i0 Bundle savedInstanceState) {
        super.L0(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.add_wizard_fragment_content, container, false);
        this.titleBox = content.findViewById(R.id.titulo_box);
        this.textBox = content.findViewById(R.id.text_box);

        return content;
    }




    @Override
    public void e1() {
        super.e1();
    }


    /**
     * Null until setCategory has been called.
     */
    public Category getCategory() {
        return category;
    }

    /**
     * Both boxes are null until the view has been built.
     */
    public TextInputLayout getTextBox() {
        return textBox;
    }

    public TextInputLayout getTitleBox() {
        return titleBox;
    }
}
