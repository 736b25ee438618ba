/*
 * Draws a bitmap as a CircleFramedDrawable and places, scales and fades it through its own fields
 * rather than the View transform properties. The setCircularImage methods build the drawable from
 * the current frame color and stroke width. The frame setters store each value for the next build
 * and also push it into the installed drawable. On every draw, doDraw applies scale, translation
 * and alpha to the canvas and drawable and records the item's angle. setState switches the frame
 * between a white selected style and a gray plain one using the parent GlowPadView's selection
 * flag, and a Timer can drive a repeating rotation on the drawable.
 */
package com.nordavo.circularView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nordavo.glowpadview.GlowPadView;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class CustomCircularView extends ImageView
{

	// The x offset of this item
	private float mTranslationX;
	// The y offset of this item
	private float mTranslationY;
	// The x location of this item
	private float mPositionX;
	// The y location of this item
	private float mPositionY;
	// The x scale factor of this item
	private float mScaleX;
	// The y scale factor of this item
	private float mScaleY;
	// The degree of transparency of this item
	private float mAlpha;
	// The angle of this item around the circle centre, in radians
	public double mAngleRad;
	// Whether or not this view is enabled
	private boolean mEnabled;


	// Resource id in the resources of the object
	private final int mResourceId;

	/**
	 * Source bitmap kept by setCircularImageDrawable and setCircularImageResource;
	 * setCircularImageBitmap does not update it.
	 */
	private Bitmap mCircularBitmap;


	// The frame color
	private int mFrameColor;

	// The stroke width
	private float mStrokeWidth;


	/**
	 * These getters and the unguarded setters cast the installed drawable, so they require a
	 * CircleFramedDrawable; a null or different drawable makes them throw.
	 */
	public float getShadowRadius()
	{
		return ((CircleFramedDrawable) getDrawable()).getShadowRadius();
	}

	public void setShadowRadius(float shadowRadius)
	{
		((CircleFramedDrawable) getDrawable()).setShadowRadius(shadowRadius);
		this.invalidate();
	}

	public float getStrokeWidth()
	{
		return ((CircleFramedDrawable) getDrawable()).getStrokeWidth();
	}

	public void setStrokeWidth(float strokeWidth)
	{
		// Stored so the next drawable built by getRoundedRectBitmap uses it. It is applied now
		// only if the current drawable is already framed.
		mStrokeWidth = strokeWidth;
		if (getDrawable() instanceof CircleFramedDrawable)
			((CircleFramedDrawable) getDrawable()).setStrokeWidth(strokeWidth);
		this.invalidate();
	}

	public int getFrameColor()
	{
		return ((CircleFramedDrawable) getDrawable()).getFrameColor();
	}

	public void setFrameColor(int frameColor)
	{
		mFrameColor = frameColor;
		if (getDrawable() instanceof CircleFramedDrawable)
			((CircleFramedDrawable) getDrawable()).setFrameColor(frameColor);
		this.invalidate();
	}

	public int getHighlightColor()
	{
		return ((CircleFramedDrawable) getDrawable()).getHighlightColor();
	}

	public void setHighlightColor(int highlightColor)
	{
		((CircleFramedDrawable) getDrawable()).setHighlightColor(highlightColor);
		this.invalidate();
	}

	public int getFrameShadowColor()
	{
		return ((CircleFramedDrawable) getDrawable()).getFrameShadowColor();
	}

	public void setFrameShadowColor(int frameShadowColor)
	{
		((CircleFramedDrawable) getDrawable()).setFrameShadowColor(frameShadowColor);
		this.invalidate();
	}


	public CustomCircularView(Context context, int resourceId)
	{
		super(context);
		mResourceId = resourceId;
		this.mTranslationX = 0.0f;
		this.mTranslationY = 0.0f;
		this.mPositionX = 0.0f;
		this.mPositionY = 0.0f;
		this.mScaleX = 1.0f;
		this.mScaleY = 1.0f;
		this.mAlpha = 1.0f;
		this.mEnabled = true;
		this.mFrameColor = Color.GRAY;
		this.mStrokeWidth = 0f;

		// With a software layer, the view is rendered on the CPU into an offscreen bitmap rather
		// than by the hardware renderer.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		setMaxHeight(50);
		setMaxWidth(50);
	}



	@Override
	protected void onDraw(Canvas canvas)
	{
		doDraw(canvas);
	}


	private Drawable mDrawable;

	public void doDraw(Canvas canvas)
	{
		// Circular mode draws the installed framed drawable, which setFrameColor, setStrokeWidth,
		// setShadowRadius and the rotation act on.
		mDrawable = getDrawable();

		if (mDrawable != null && mEnabled)
		{
			// The save and restore pair keeps this item's scale and translations from affecting
			// later drawing on the canvas. With position (100,100), translation (10,-20) and a 50
			// by 50 view at scale 1, the origin ends at (85,55), so the view's center falls on
			// (110,80). Scale values other than 1 grow or shrink the item around (100,100).
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// The center point depends on the specified scale x, y
			canvas.scale(mScaleX, mScaleY, mPositionX, mPositionY);
			// Move the item Rect to the target location
			canvas.translate(mPositionX + mTranslationX, mPositionY + mTranslationY);
			// Move the Draw location to the item center
			canvas.translate(-0.5f * getWidth(), -0.5f * getHeight());

			// The angle adds GlowPadView.CIRCLE_RADIUS to both offsets and negates y because
			// screen y grows downward. For radius R and translation (-R, -2R), the adjusted point
			// is (0, -R), and atan2(R, 0) gives π/2.
			float adjustedX = mTranslationX + GlowPadView.CIRCLE_RADIUS;
			float adjustedY = mTranslationY + GlowPadView.CIRCLE_RADIUS;
			mAngleRad = Math.atan2(-adjustedY, adjustedX);

			// Alpha in 0..1 maps to the drawable's 0..255 range; for example, 0.5 rounds to 128.
			mDrawable.setAlpha(Math.round(mAlpha * 255f));

			mDrawable.draw(canvas);
			canvas.restore();
		}
	}

	private onCircularClickListener onClickListener;

	private onCircularLongClickListener onLongClickListener;

	public interface onCircularClickListener
	{
		public void onCircularButtonClick(View view);
	}

	public interface onCircularLongClickListener
	{
		public void onCircularLongButtonClick(View view);
	}


	public void setOnCircularClickListener(onCircularClickListener onClickListener)
	{
		this.onClickListener = onClickListener;
	}


	public void setOnCircularLongClickListener(onCircularLongClickListener onLongClickListener)
	{
		this.onLongClickListener = onLongClickListener;
	}


	public void setCircularImageDrawable(Drawable drawable)
	{
		// Only a BitmapDrawable is accepted; any other Drawable fails the cast.
		mCircularBitmap = ((BitmapDrawable) drawable).getBitmap();


		setImageDrawable(getRoundedRectBitmap(mCircularBitmap));
	}

	public void setCircularImageResource(int resId)
	{
		mCircularBitmap = BitmapFactory.decodeResource(getResources(), resId);

		setImageDrawable(getRoundedRectBitmap(mCircularBitmap));
	}

	public void setCircularImageBitmap(Bitmap bitmap)
	{
		setImageDrawable(getRoundedRectBitmap(bitmap));
	}

	private static int imageWidth;
	private static int imageHeight;

	/**
	 * Builds the framed drawable from the bitmap width, the current mFrameColor and mStrokeWidth,
	 * and fixed values for the remaining arguments. If construction throws, the exception is
	 * dropped and null is returned, so the caller installs no image.
	 */
	public Drawable getRoundedRectBitmap(Bitmap bitmap)
	{
		CircleFramedDrawable circleFramedRect = null;
		try
		{
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getWidth();
			if (imageWidth > imageHeight)
			{
				circleFramedRect = new CircleFramedDrawable(bitmap, imageWidth, mFrameColor, mStrokeWidth, 0xffcccccc, 0f, 0xffcccccc);
			}
			else if (imageHeight > imageWidth)
			{
				circleFramedRect = new CircleFramedDrawable(bitmap, imageWidth, mFrameColor, mStrokeWidth, 0xffcccccc, 0f, 0xffcccccc);
			}
			else
			{
				circleFramedRect = new CircleFramedDrawable(bitmap, imageWidth, mFrameColor, mStrokeWidth, 0xffcccccc, 0f, 0xffcccccc);
			}
		}
		catch (Exception e)
		{
		}

		return circleFramedRect;
	}

	private Timer mRotateTimer;

	/**
	 * Each call replaces the previous Timer thread. After 100 ms and then every 500 ms, it passes
	 * delta to setRotateAnim and redraws. Detaching the view cancels it.
	 */
	public void setClockWiseRotateAnim(final float delta)
	{

		final int delay = 100; // initial delay in ms

		final int period = 500; // repeat interval in ms

		if (mRotateTimer != null)
			mRotateTimer.cancel();
		Timer timer = new Timer();
		mRotateTimer = timer;

		timer.scheduleAtFixedRate(new TimerTask()
		{
			// This flag is never changed, so every tick passes true along with the same delta.
			boolean setRotation = true;

			@Override
			public void run()
			{
				try
				{
					((CircleFramedDrawable) CustomCircularView.this.getDrawable()).setRotateAnim(setRotation, delta);
					// run executes on the Timer thread, so the redraw is requested with
					// postInvalidate, which may be called off the UI thread.
					CustomCircularView.this.postInvalidate();
				}
				catch (Exception e)
				{
					// A failed tick, such as one where the drawable is not framed, is printed and
					// the timer keeps firing.
					e.printStackTrace();
				}
			}
		}, delay, period);

	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (mRotateTimer != null)
			mRotateTimer.cancel();
	}

	/**
	 * Both position setters record the value as the draw offset that doDraw uses and also forward
	 * it to the View setter; getX and getY below return the recorded value.
	 */
	@Override
	public void setX(float x)
	{
		this.mTranslationX = x;
		super.setX(mTranslationX);
	}

	@Override
	public void setY(float y)
	{
		this.mTranslationY = y;
		super.setY(mTranslationY);
	}

	/**
	 * Scale and alpha are kept only in fields and reach the screen through doDraw; the View's own
	 * scale and alpha properties are left untouched.
	 */
	@Override
	public void setScaleX(float x)
	{
		this.mScaleX = x;
	}

	@Override
	public void setScaleY(float y)
	{
		this.mScaleY = y;
	}

	@Override
	public void setAlpha(float alpha)
	{
		this.mAlpha = alpha;
	}

	@Override
	public float getX()
	{
		return this.mTranslationX;
	}

	@Override
	public float getY()
	{
		return this.mTranslationY;
	}

	@Override
	public float getScaleX()
	{
		return this.mScaleX;
	}

	@Override
	public float getScaleY()
	{
		return this.mScaleY;
	}

	@Override
	public float getAlpha()
	{
		return this.mAlpha;
	}

	/**
	 * The position is the pivot for scaling and the base point that the translation is added to in
	 * doDraw.
	 */
	public void setPositionX(float positionX)
	{
		this.mPositionX = positionX;
	}

	public void setPositionY(float positionY)
	{
		this.mPositionY = positionY;
	}

	public float getPositionX()
	{
		return this.mPositionX;
	}

	public float getPositionY()
	{
		return this.mPositionY;
	}

	public int getResourceId()
	{
		return mResourceId;
	}



	/**
	 * A null array does nothing, and setParentView must be called first. An array of three or more
	 * entries counts as selected: the parent is flagged and the frame turns white with stroke
	 * width 5. A shorter array restores the gray, strokeless frame only while the parent is not
	 * flagged, and nothing here clears that flag.
	 */
	public void setState(int[] state)
	{
		if (state != null)
		{
			if (state.length >= 3) // selected
			{
				mParentView.mIsSelected = true;
				setStrokeWidth(5f);
				setFrameColor(Color.WHITE);
			}
			else
			{
				if (!mParentView.mIsSelected)
				{
					setFrameColor(Color.GRAY);
					setStrokeWidth(0f);
				}
			}
		}
	}

	private GlowPadView mParentView;

	public void setParentView(GlowPadView glowPadView)
	{
		mParentView = glowPadView;
	}

}
