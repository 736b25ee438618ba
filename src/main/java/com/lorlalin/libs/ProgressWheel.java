package com.lorlalin.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn round a login row's picture. load() grows two arcs from the top, one clockwise
 * and one counter-clockwise, until they meet at the bottom: getProgress() moves from {0, 0} to
 * {200, -200} in steps posted on the view's handler.
 */
public class ProgressWheel extends View {

	private static final int FULL = 200;
	private static final int STEP = 8;
	private static final long STEP_DELAY = 20;

	private final int[] mProgress = new int[2];
	private boolean mIsLoading = false;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			mProgress[0] = Math.min(FULL, mProgress[0] + STEP);
			mProgress[1] = Math.max(-FULL, mProgress[1] - STEP);
			invalidate();
			if (mProgress[0] < FULL) {
				postDelayed(this, STEP_DELAY);
			} else {
				mIsLoading = false;
			}
		}
	};

	public ProgressWheel(Context context) {
		super(context);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		mPaint.setColor(0xFF33B5E5);
	}

	/**
	 * Starts the wheel from empty.
	 */
	public void load() {
		removeCallbacks(mStep);
		mProgress[0] = 0;
		mProgress[1] = 0;
		mIsLoading = true;
		post(mStep);
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * Returns {clockwise, counter-clockwise} progress: 0 to 200 and 0 to -200.
	 */
	public int[] getProgress() {
		return new int[] { mProgress[0], mProgress[1] };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mProgress[0] == 0 && mProgress[1] == 0)
			return;
		float inset = mPaint.getStrokeWidth() / 2;
		mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth()
				- getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		canvas.drawArc(mBounds, -90, mProgress[0] * 180f / FULL, false, mPaint);
		canvas.drawArc(mBounds, -90, mProgress[1] * 180f / FULL, false, mPaint);
	}
}
