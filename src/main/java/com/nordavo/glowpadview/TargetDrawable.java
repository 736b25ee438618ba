package com.nordavo.glowpadview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A drawable from resources with a position and scale, drawn by the glow pad centred on
 * its position.
 */
public class TargetDrawable {

	/** The kind that marks the touch handle. */
	public static final int KIND_HANDLE = 1;
	/** The kind that marks the outer ring. */
	public static final int KIND_OUTER_RING = 2;

	private final Drawable mDrawable;
	private final int mKind;
	private float mPositionX;
	private float mPositionY;
	private float mScale = 1.0f;

	public TargetDrawable(Resources res, int resId, int kind) {
		mDrawable = res.getDrawable(resId);
		mKind = kind;
	}

	public int getKind() {
		return mKind;
	}

	public int getWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	public int getHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	public void setPositionX(float x) {
		mPositionX = x;
	}

	public void setPositionY(float y) {
		mPositionY = y;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	public void setState(int[] state) {
		mDrawable.setState(state);
	}

	public void draw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.save();
		canvas.translate(mPositionX, mPositionY);
		canvas.scale(mScale, mScale);
		canvas.translate(-0.5f * w, -0.5f * h);
		mDrawable.setBounds(0, 0, w, h);
		mDrawable.draw(canvas);
		canvas.restore();
	}
}
