/*
 * Immutable value holding a category's key, display label and sort order, built either directly or
 * from a SearchableTaskCategory, and shown as its label.
 */
package gal.tic.gapp.elementos;

import org.jetbrains.annotations.NotNull;

import app.callback.RuntimeMarker;

@RuntimeMarker
public class TaskCategory
{
    private final String key;
    private final String label;
    private final int order;

    /**
     * The order is stored exactly as given; no range or sign check is made.
     */
    public TaskCategory(String key, String label, int order)
    {
        this.key = key;
        this.label = label;
        this.order = order;
    }

    public String getLabel()
    {
        return label;
    }

    public int getOrder()
    {
        return order;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Copies key, label and order from the searchable category's name, alias and numeric id.
     */
    public TaskCategory(@NotNull SearchableTaskCategory searchableTaskCategory)
    {
        this.key = searchableTaskCategory.getName();
        this.label = searchableTaskCategory.getAlias();
        this.order = searchableTaskCategory.getNumericId();
    }

    /**
     * Returning the label means any view that renders this object through toString shows the label
     * rather than the key.
     */
    @NotNull
    @Override
    public String toString()
    {
        return this.label;
    }
}
