/*
 * A ViewPager whose touch interception treats an IllegalArgumentException from the parent class as
 * "not intercepted".
 */
package com.bravofen.broker.widget.image;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放图片的ViewPager：PhotoView缩放时多点触控会让ViewPager抛出IllegalArgumentException，这里把它吞掉
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the gesture with the child, so a multi-touch zoom goes on
			// instead of ending in a crash.
			return false;
		}
	}
}
