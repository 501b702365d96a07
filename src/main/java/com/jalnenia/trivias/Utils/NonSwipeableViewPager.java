package com.jalnenia.trivias.Utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that, with swiping disabled, ignores the user's touches; the code still pages it
 * with setCurrentItem.
 */
public class NonSwipeableViewPager extends ViewPager {

	private boolean swipeDisabled = false;

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeDisabled(boolean swipeDisabled) {
		this.swipeDisabled = swipeDisabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return !swipeDisabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !swipeDisabled && super.onTouchEvent(event);
	}
}
