/*
 * Supplies the two pages of a category tab pager. Page 0 is a CategoryListFragment, and every
 * other position gets a CategoryEditFragment. Each page is built with whatever target callback is
 * set when it is created. Call setTarget before the pager first asks for its pages, or the
 * fragments receive null. The paging flag is only stored and returned here; the component that
 * reads it decides whether swiping is allowed.
 */
package app.adapter;

import androidx.fragment.app.Fragment;

import app.callback.ValueCallback;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import app.ticket.detail.CategoryEditFragment;
import app.ticket.detail.CategoryListFragment;

import org.jetbrains.annotations.NotNull;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private boolean pagingEnabled;
    private ValueCallback target;
    /**
     * Two pages, matching the two branches in getItem.
     */
    private static final int PAGE_COUNT = 2;

    public TabPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
        pagingEnabled = true;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * FragmentPagerAdapter calls this only when the fragment for a page does not exist yet. A
     * target set later does not reach pages that are already created.
     */
    @Override
    public @NotNull Fragment getItem(int position) {
        return (position == 0) ? new CategoryListFragment(target) : new CategoryEditFragment(target);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    public void setTarget(ValueCallback target) {
        this.target = target;
    }
}
