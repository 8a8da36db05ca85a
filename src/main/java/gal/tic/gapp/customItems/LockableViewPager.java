/*
 * Lets a ViewPager's paging be switched off. While swipeable is false, both touch hooks return
 * false without calling the ViewPager, so drags are neither intercepted nor used to change pages.
 */
package gal.tic.gapp.customItems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {

  private boolean swipeable;

  public LockableViewPager(Context context) {
    // swipeable keeps its default false here, so this instance ignores swipes until
    // setSwipeable(true) is called.
    super(context);
  }

  public LockableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.swipeable = true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {return this.swipeable && super.onInterceptTouchEvent(ev); }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {return this.swipeable && super.onTouchEvent((ev)); }

  public void setSwipeable(boolean swipeable) { this.swipeable = swipeable; }
}
