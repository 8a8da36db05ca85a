/*
 * Replaces the text-selection menu of an edit text with bold, italic and underline toggles. Each
 * click copies the current text into a SpannableStringBuilder, drops matching spans that overlap
 * the selection or, when none exist, adds one over it. It then writes the copy back with setText
 * and places the cursor at the selection end.
 */
package app.editor

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.google.android.material.textfield.TextInputEditText
import gal.tic.gapp.selfservice.R

class StyleActionModeCallback(private val editText: TextInputEditText) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        try {
            // Removing item 0 until it is null empties the menu, so only the edit_menu items
            // remain.
            while (true) {
                menu!!.removeItem(menu.getItem(0)?.itemId ?: break)
            }
        } catch (_: Exception) {
            // getItem throws once the menu is empty, which ends the loop
        }

        mode?.menuInflater?.inflate(R.menu.edit_menu, menu)

        return true
    }

    /**
     * Returning false reports that the menu was left unchanged.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        val start = editText.selectionStart
        val end = editText.selectionEnd
        // Edits go to a copy, and nothing changes in the field until setText.
        val editor = SpannableStringBuilder(editText.text)

        // styleSpans holds every StyleSpan overlapping the selection, italic ones included.
        val styleSpans = editor.getSpans(start, end, StyleSpan::class.java)
        val underlineSpans = editor.getSpans(start, end, UnderlineSpan::class.java)

        when (item?.itemId) {
            R.id.bold -> {
                val span = StyleSpan(Typeface.BOLD)

                // Whole overlapping bold spans are removed, not just the selected part: with bold
                // over 0..10 and 3..5 selected, all ten characters are cleared and nothing is
                // added.
                var removed = false
                styleSpans.forEach {
                    if (it.style == Typeface.BOLD) {
                        editor.removeSpan(it)
                        removed = true
                    }
                }

                if (!removed) {
                    editor.getSpanFlags(span)
                    // Exclusive at both ends, so text typed at either edge of the range is not
                    // styled.
                    editor.setSpan(
                        span,
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                editText.setText(editor)
                // Collapses the selection onto its former end.
                editText.setSelection(end)

                return true
            }

            R.id.italic -> {
                val span = StyleSpan(Typeface.ITALIC)

                var removed = false
                styleSpans.forEach {
                    if (it.style == Typeface.ITALIC) {
                        editor.removeSpan(it)
                        removed = true
                    }
                }

                if (!removed) {
                    editor.setSpan(
                        span,
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                editText.setText(editor)
                editText.setSelection(end)

                return true
            }

            R.id.underline -> {
                val span = UnderlineSpan()

                var removed = false
                // Every overlapping underline span counts, so this branch toggles off whenever any
                // exists.
                underlineSpans.forEach {
                    editor.removeSpan(it)
                    removed = true
                }

                if (!removed) {
                    editor.setSpan(
                        span,
                        start,
                        end,
                        1
                    )
                }

                editText.setText(editor)
                editText.setSelection(end)

                return true
            }
        }

        // False for other ids leaves the click unhandled here.
        return false
    }

    /**
     * There is no state to release when the menu closes.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {}
}
