/*
 * One Runnable posted on a Handler performs each step and reposts itself, so the loop runs until
 * its callbacks are removed. startAutoScroll sets the autoScroll flag and restarts the loop.
 * Detaching stops it and reattaching restarts it after one interval, as long as the flag is set.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** ViewPager that moves to the next page every interval, wrapping to the first. */
public class AutoScrollViewPager extends ViewPager {
	long interval = 3000;
	boolean autoScroll = false;
	/**
	 * The Handler is bound to the thread that builds the view.
	 */
	final Handler handler = new Handler();
	final Runnable step = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			// With no adapter or only one page nothing moves, but the step still reposts, so
			// scrolling begins once pages arrive.
			int count = adapter == null ? 0 : adapter.getCount();
			if (count > 1)
				setCurrentItem((getCurrentItem() + 1) % count, true);
			// interval is read at each step, so setInterval takes effect from the next post.
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void startAutoScroll(int delay) {
		autoScroll = true;
		// Removing first keeps a single pending step, so repeated calls do not make pages advance
		// faster.
		handler.removeCallbacks(step);
		handler.postDelayed(step, delay);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoScroll)
			startAutoScroll((int) interval);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(step);
		super.onDetachedFromWindow();
	}
}
