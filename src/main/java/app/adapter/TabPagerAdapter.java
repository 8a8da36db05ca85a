package app.adapter;

import androidx.fragment.app.Fragment;

import app.callback.ValueCallback;

import d.b.h0;
import d.t.b.m;

import app.ticket.detail.CategoryEditFragment;
import app.ticket.detail.CategoryListFragment;

import l.b.a.d_2;

public class TabPagerAdapter extends d.t.b.s {

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean pagingEnabled;
    private ValueCallback target;
    private static final int PAGE_COUNT = 2;

    public TabPagerAdapter(@h0 m fm, int behavior) {
        super(fm, behavior);
        pagingEnabled = true;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public @d_2 Fragment v(int position) {
        // Any position other than 0 gives the edit fragment. target is read when the fragment is
        // built, so call setTarget before pages are created.
        return (position == 0) ? new CategoryListFragment(target) : new CategoryEditFragment(target);
    }

    @Override
    public int e() {
        return PAGE_COUNT;
    }

    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    public void setTarget(ValueCallback target) {
        this.target = target;
    }
}
