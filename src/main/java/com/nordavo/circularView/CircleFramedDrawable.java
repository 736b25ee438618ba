/*
 * Draws a bitmap cut to a circle through a shader, optionally ringed by a stroked frame with a
 * shadow, and turns it step by step. The constructor scales the shader once to size by size. draw
 * then fills the circle with that shader and, when the stroke width is positive, strokes the
 * frame, all rotated about the centre. The frame, stroke and shadow setters invalidate, so the
 * next draw picks up their values.
 */
package com.nordavo.circularView;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to a circle, with a frame of the given colour and stroke width round it, at
 * its own size from its origin (0, 0) whatever its bounds.
 */
public class CircleFramedDrawable extends Drawable
{
	private final Bitmap mBitmap;
	private final int mSize;
	private int mFrameColor;
	private float mStrokeWidth;
	private int mFrameShadowColor;
	private float mShadowRadius;
	private int mHighlightColor;
	private float mRotation;
	/**
	 * Drawable alpha, 0 to 255, multiplied into the frame colour's alpha at each draw.
	 */
	private int mAlpha = 255;
	private final Paint mBitmapPaint;
	private final Paint mFramePaint;

	public CircleFramedDrawable(Bitmap bitmap, int size, int frameColor, float strokeWidth,
			int frameShadowColor, float shadowRadius, int highlightColor)
	{
		mBitmap = bitmap;
		mSize = size;
		mFrameColor = frameColor;
		mStrokeWidth = strokeWidth;
		mFrameShadowColor = frameShadowColor;
		mShadowRadius = shadowRadius;
		mHighlightColor = highlightColor;

		mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// X and Y scale separately: a 200×100 bitmap at size 100 scales by 0.5 and 1.0, so a
		// non-square picture is stretched rather than cropped.
		matrix.setScale((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
		shader.setLocalMatrix(matrix);
		mBitmapPaint.setShader(shader);

		mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFramePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void draw(Canvas canvas)
	{
		float half = mSize / 2f;
		canvas.save();
		canvas.rotate(mRotation, half, half);
		// The picture's radius is half minus the whole stroke, and the frame is centred half a
		// stroke further out, so the frame's inner edge meets the picture. For size 120 and stroke
		// 4, the picture radius is 56 and the frame, centred at 58, spans 56 to 60.
		canvas.drawCircle(half, half, half - mStrokeWidth, mBitmapPaint);
		if (mStrokeWidth > 0f)
		{
			mFramePaint.setColor(mFrameColor);
			// Scales the frame colour's own alpha by mAlpha: a frame alpha of 128 at drawable
			// alpha 128 gives 64. setColor comes first because it also sets the alpha.
			mFramePaint.setAlpha(Color.alpha(mFrameColor) * mAlpha / 255);
			mFramePaint.setStrokeWidth(mStrokeWidth);
			if (mShadowRadius > 0f)
				mFramePaint.setShadowLayer(mShadowRadius, 0f, 0f, mFrameShadowColor);
			else
				mFramePaint.clearShadowLayer();
			canvas.drawCircle(half, half, half - mStrokeWidth / 2f, mFramePaint);
		}
		canvas.restore();
	}

	/**
	 * While rotate is true, each call turns the picture on by delta degrees.
	 */
	public void setRotateAnim(boolean rotate, float delta)
	{
		if (rotate)
		{
			// The remainder keeps the angle within ±360: 350 plus 20 gives 10. A negative delta
			// can leave it negative, which rotate accepts.
			mRotation = (mRotation + delta) % 360f;
			invalidateSelf();
		}
	}

	@Override
	public int getIntrinsicWidth()
	{
		return mSize;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return mSize;
	}

	@Override
	public void setAlpha(int alpha)
	{
		mAlpha = alpha;
		// Only the picture's paint takes the alpha here; the frame gets it from mAlpha in draw.
		mBitmapPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		mBitmapPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		// Translucent because the corners outside the circle are never drawn.
		return PixelFormat.TRANSLUCENT;
	}

	public float getShadowRadius()
	{
		return mShadowRadius;
	}

	public void setShadowRadius(float shadowRadius)
	{
		mShadowRadius = shadowRadius;
		invalidateSelf();
	}

	public float getStrokeWidth()
	{
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth)
	{
		mStrokeWidth = strokeWidth;
		invalidateSelf();
	}

	public int getFrameColor()
	{
		return mFrameColor;
	}

	public void setFrameColor(int frameColor)
	{
		mFrameColor = frameColor;
		invalidateSelf();
	}

	public int getHighlightColor()
	{
		return mHighlightColor;
	}

	public void setHighlightColor(int highlightColor)
	{
		mHighlightColor = highlightColor;
	}

	public int getFrameShadowColor()
	{
		return mFrameShadowColor;
	}

	public void setFrameShadowColor(int frameShadowColor)
	{
		mFrameShadowColor = frameShadowColor;
		invalidateSelf();
	}
}
