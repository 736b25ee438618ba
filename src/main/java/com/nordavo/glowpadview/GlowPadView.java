/*
 * Lays circular target views evenly round a ring and lets the user drag a centre handle onto one
 * of them. onSizeChanged fixes the centre and ring radius and places the targets. A touch that
 * starts inside the handle circle grabs. moveHandle keeps the handle within the ring and marks the
 * nearest target in reach. release reports a trigger only when the handle is lifted over a target.
 * Drawable states and mIsSelected are shared with the targets. Each frame draws the ring, the glow
 * dots, the targets and then the handle.
 */
package com.nordavo.glowpadview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.nordavo.circularView.CustomCircularView;

import java.util.ArrayList;

/**
 * A handle in the middle of a ring of user pictures. Dragging the handle onto a picture marks
 * it, and releasing there triggers that target.
 */
public class GlowPadView extends View
{
	/** Diameter, in pixels, that each target picture is drawn at. */
	public static final int CIRCLE_DIAMETER = 120;
	/**
	 * 60 pixels; it is also the grab radius round the centre and the hit radius round each target.
	 */
	public static final int CIRCLE_RADIUS = CIRCLE_DIAMETER / 2;

	/** Count of glow dots drawn round the ring while the handle is held. */
	private static final int POINT_COUNT = 24;

	/**
	 * A negative attribute id means that state must be absent, so STATE_INACTIVE matches only when
	 * the item is not active.
	 */
	private static final int[] STATE_ACTIVE = new int[] { android.R.attr.state_enabled,
			android.R.attr.state_active, android.R.attr.state_focused };
	private static final int[] STATE_INACTIVE = new int[] { android.R.attr.state_enabled,
			-android.R.attr.state_active };
	private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_enabled,
			android.R.attr.state_pressed };
	private static final int[] STATE_NORMAL = new int[] { android.R.attr.state_enabled };

	/** What the pad is built from. */
	public static class Values
	{
		final Context mContext;
		final ArrayList<CustomCircularView> mTargets;
		final ArrayList<String> mDescriptions;
		final ArrayList<String> mDirections;
		final Drawable mPointDrawable;
		final ArrayList<TargetDrawable> mOthers;

		/**
		 * @param others the touch handle and the outer ring, told apart by their kind
		 */
		public Values(Context context, ArrayList<CustomCircularView> targets,
				ArrayList<String> descriptions, ArrayList<String> directions,
				Drawable pointDrawable, ArrayList<TargetDrawable> others)
		{
			mContext = context;
			mTargets = targets;
			mDescriptions = descriptions;
			mDirections = directions;
			mPointDrawable = pointDrawable;
			mOthers = others;
		}
	}

	public interface OnTriggerListener
	{
		public void onGrabbed(View v, int handle);

		public void onReleased(View v, int handle);

		public void onTrigger(View v, int target);

		public void onGrabbedStateChange(View v, int handle);

		public void onFinishFinalAnimation();
	}

	/** Set by a target's setState while the handle is over it. */
	public boolean mIsSelected = false;
	/** True from a grab until the listener clears it. */
	public boolean mIsHeld = false;

	private final ArrayList<CustomCircularView> mTargets;
	private final Drawable mPointDrawable;
	private TargetDrawable mHandleDrawable;
	private TargetDrawable mOuterRing;
	private OnTriggerListener mOnTriggerListener;
	private boolean mShowTargetsOnIdle = false;

	private boolean mGrabbed = false;
	/**
	 * -1 while no target is under the handle; otherwise an index into mTargets and both offset
	 * arrays.
	 */
	private int mActiveTarget = -1;
	private float mCenterX;
	private float mCenterY;
	private float mRingRadius;
	private float mHandleX;
	private float mHandleY;
	/**
	 * Each target's offset from the centre in pixels, filled by layoutTargets and read by
	 * moveHandle. The length is fixed to the target count at construction, so the target list must
	 * not grow afterwards.
	 */
	private float[] mTargetOffsetX;
	private float[] mTargetOffsetY;

	public GlowPadView(Values values)
	{
		super(values.mContext);
		mTargets = values.mTargets;
		mPointDrawable = values.mPointDrawable;
		// An entry of any other kind is ignored, and with several of one kind the last one wins.
		for (TargetDrawable other : values.mOthers)
		{
			if (other.getKind() == TargetDrawable.KIND_HANDLE)
				mHandleDrawable = other;
			else if (other.getKind() == TargetDrawable.KIND_OUTER_RING)
				mOuterRing = other;
		}
		mTargetOffsetX = new float[mTargets.size()];
		mTargetOffsetY = new float[mTargets.size()];
		for (CustomCircularView target : mTargets)
		{
			target.setParentView(this);
		}
		if (mHandleDrawable != null)
			mHandleDrawable.setState(STATE_NORMAL);
	}

	public void setOnTriggerListener(OnTriggerListener listener)
	{
		mOnTriggerListener = listener;
	}

	/** Whether the targets are drawn while the handle is not grabbed. */
	public void setShowTargetsOnIdle(boolean show)
	{
		mShowTargetsOnIdle = show;
		invalidate();
	}

	public int getResourceIdForTarget(int index)
	{
		return mTargets.get(index).getResourceId();
	}

	/** Puts the handle back in the centre and redraws. */
	public void ping()
	{
		mHandleX = mCenterX;
		mHandleY = mCenterY;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Twice two diameters plus a radius: 2 × (240 + 60) = 600 pixels plus the horizontal
		// padding. The smaller resolved side is used for both, so the view is square.
		int wanted = 2 * (2 * CIRCLE_DIAMETER + CIRCLE_RADIUS) + getPaddingLeft() + getPaddingRight();
		int size = Math.min(resolveSize(wanted, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mCenterX = w / 2f;
		mCenterY = h / 2f;
		// The ring runs through the target centres, one circle radius in from the edge, so the
		// targets fit: 600 wide gives centre 300 and ring radius 240. Views smaller than one
		// diameter get radius 0.
		mRingRadius = Math.max(0f, Math.min(w, h) / 2f - CIRCLE_RADIUS);
		mHandleX = mCenterX;
		mHandleY = mCenterY;
		layoutTargets();
	}

	/** Spreads the targets evenly round the ring, the first one at the top. */
	private void layoutTargets()
	{
		int count = mTargets.size();
		for (int i = 0; i < count; i++)
		{
			CustomCircularView target = mTargets.get(i);
			// Starts at −π/2, which is the top because screen y grows downward, and steps
			// clockwise: four targets sit at top, right, bottom and left.
			double angle = -Math.PI / 2 + 2 * Math.PI * i / count;
			mTargetOffsetX[i] = (float) (mRingRadius * Math.cos(angle));
			mTargetOffsetY[i] = (float) (mRingRadius * Math.sin(angle));

			Drawable picture = target.getDrawable();
			// Falls back to the fixed diameter when the target has no picture or the picture has
			// no intrinsic width.
			int size = picture != null && picture.getIntrinsicWidth() > 0 ? picture.getIntrinsicWidth() : CIRCLE_DIAMETER;
			target.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
			target.layout(0, 0, size, size);
			// The target scales about its position before it moves by its offset, so the offset
			// is given in unscaled units.
			float scale = (float) CIRCLE_DIAMETER / size;
			target.setScaleX(scale);
			target.setScaleY(scale);
			target.setPositionX(mCenterX);
			target.setPositionY(mCenterY);
			// A 240-pixel picture gets scale 0.5, so a 240-pixel offset is set as 480 and the
			// scale halves it back.
			target.setX(mTargetOffsetX[i] / scale);
			target.setY(mTargetOffsetY[i] / scale);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mOuterRing != null && mOuterRing.getWidth() > 0)
		{
			mOuterRing.setPositionX(mCenterX);
			mOuterRing.setPositionY(mCenterY);
			// Makes the ring image as wide as the ring's diameter; the width check above avoids
			// dividing by zero.
			mOuterRing.setScale(2 * mRingRadius / mOuterRing.getWidth());
			mOuterRing.draw(canvas);
		}

		if (mIsHeld && mPointDrawable != null)
		{
			int w = mPointDrawable.getIntrinsicWidth();
			int h = mPointDrawable.getIntrinsicHeight();
			for (int i = 0; i < POINT_COUNT; i++)
			{
				// 24 dots, one every 15 degrees from the right, each centred on the ring.
				double angle = 2 * Math.PI * i / POINT_COUNT;
				int x = Math.round(mCenterX + (float) (mRingRadius * Math.cos(angle)));
				int y = Math.round(mCenterY + (float) (mRingRadius * Math.sin(angle)));
				mPointDrawable.setBounds(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
				mPointDrawable.draw(canvas);
			}
		}

		// Targets are drawn only while grabbed, unless setShowTargetsOnIdle(true) was called.
		if (mShowTargetsOnIdle || mGrabbed)
		{
			for (CustomCircularView target : mTargets)
			{
				target.doDraw(canvas);
			}
		}

		// Drawn last so the handle sits above the targets.
		if (mHandleDrawable != null)
		{
			mHandleDrawable.setPositionX(mHandleX);
			mHandleDrawable.setPositionY(mHandleY);
			mHandleDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			float dx = x - mCenterX;
			float dy = y - mCenterY;
			// A touch further than one circle radius from the centre is refused, so the view gets
			// no more events from that gesture.
			if (dx * dx + dy * dy > CIRCLE_RADIUS * CIRCLE_RADIUS)
				return false;
			grab();
			// Moves right away so a target under the first touch point is marked at once.
			moveHandle(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mGrabbed)
				moveHandle(x, y);
			return mGrabbed;
		case MotionEvent.ACTION_UP:
			if (!mGrabbed)
				return false;
			// Moves to the lift point first so the target under it decides the trigger.
			moveHandle(x, y);
			release(true);
			return true;
		// A cancelled gesture releases without triggering.
		case MotionEvent.ACTION_CANCEL:
			if (mGrabbed)
				release(false);
			return true;
		default:
			return mGrabbed;
		}
	}

	private void grab()
	{
		mGrabbed = true;
		mIsHeld = true;
		setActiveTarget(-1);
		if (mHandleDrawable != null)
			mHandleDrawable.setState(STATE_PRESSED);
		if (mOnTriggerListener != null)
		{
			mOnTriggerListener.onGrabbed(this, 0);
			mOnTriggerListener.onGrabbedStateChange(this, 1);
		}
		invalidate();
	}

	/** Moves the handle towards (x, y), no further than the ring, and marks the target under it. */
	private void moveHandle(float x, float y)
	{
		float dx = x - mCenterX;
		float dy = y - mCenterY;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		// Pulls an outside point back onto the ring in the same direction: a touch 480 away with
		// ring radius 240 has dx and dy halved.
		if (distance > mRingRadius && distance > 0f)
		{
			dx = dx * mRingRadius / distance;
			dy = dy * mRingRadius / distance;
		}
		mHandleX = mCenterX + dx;
		mHandleY = mCenterY + dy;

		int hit = -1;
		// Starts at 3600, one circle radius squared, so only a target whose centre is within 60
		// pixels of the handle can win. The nearest wins, and a tie keeps the lower index.
		float best = CIRCLE_RADIUS * CIRCLE_RADIUS;
		for (int i = 0; i < mTargets.size(); i++)
		{
			// Compared as offsets from the centre, the same frame as mTargetOffsetX and
			// mTargetOffsetY.
			float tx = dx - mTargetOffsetX[i];
			float ty = dy - mTargetOffsetY[i];
			float d = tx * tx + ty * ty;
			if (d < best)
			{
				best = d;
				hit = i;
			}
		}
		// States change only when the hit target changes, so moving within one target does not
		// clear mIsSelected on each event.
		if (hit != mActiveTarget)
			setActiveTarget(hit);
		invalidate();
	}

	private void setActiveTarget(int index)
	{
		mActiveTarget = index;
		// Cleared before the states are set, so a target that sets it during
		// setState(STATE_ACTIVE) leaves it true.
		mIsSelected = false;
		for (CustomCircularView target : mTargets)
		{
			// Every target goes inactive first, then only the chosen one turns active; -1 leaves
			// them all inactive.
			target.setState(STATE_INACTIVE);
		}
		if (index >= 0)
			mTargets.get(index).setState(STATE_ACTIVE);
	}

	private void release(boolean trigger)
	{
		// Saved because setActiveTarget(-1) below resets the field, and onTrigger needs the index.
		int target = mActiveTarget;
		mGrabbed = false;
		if (mHandleDrawable != null)
			mHandleDrawable.setState(STATE_NORMAL);
		if (mOnTriggerListener != null)
		{
			// Listener order is onReleased, then onTrigger only for a real lift over a target,
			// then onGrabbedStateChange(0). onFinishFinalAnimation follows once the handle is back
			// at the centre.
			mOnTriggerListener.onReleased(this, 0);
			if (trigger && target >= 0)
				mOnTriggerListener.onTrigger(this, target);
			mOnTriggerListener.onGrabbedStateChange(this, 0);
		}
		setActiveTarget(-1);
		ping();
		if (mOnTriggerListener != null)
			mOnTriggerListener.onFinishFinalAnimation();
	}
}
