package com.lorlalin.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells its listener when a scroll begins. A scroll begins with the
 * first change of position after a touch goes down.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	public interface OnScrollListener {
		public void onScrollStart();
	}

	private OnScrollListener mOnScrollListener;
	private boolean mIsScrolling = false;

	public CustomHorizontalScrollView(Context context) {
		super(context);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			mIsScrolling = false;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!mIsScrolling) {
			mIsScrolling = true;
			if (mOnScrollListener != null)
				mOnScrollListener.onScrollStart();
		}
	}
}
