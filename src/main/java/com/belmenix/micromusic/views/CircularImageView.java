/*
 * Draws the current image as a disc inside a stroked ring, on top of AutoImageView. Setting any
 * image marks the view dirty; onDraw then rescales the last seen bitmap to the view size less the
 * stroke width and ring offset on each side, wraps it in a BitmapShader, and paints a filled
 * circle with that shader and a ring around it. The rescale is redone only when dirty or when the
 * target size changes. The superclass onDraw is not called, so only the circle and the ring
 * appear.
 */
package com.belmenix.micromusic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belmenix.common.AutoImageView;
import com.belmenix.micromusic.R;

public class CircularImageView extends AutoImageView {

    /**
     * Set by each setImage override and cleared after a rescale, forcing a new scaled bitmap even
     * when the size is unchanged.
     */
    private boolean dirty;
    /**
     * Extra gap in px between the ring and the image, added to the stroke width on each side;
     * setRingOffset does not invalidate, so it takes effect on the next draw.
     */
    private float ringOffset;

	public CircularImageView(Context context) {
		super(context);
        initPaints(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initPaints(context);
    }

	public CircularImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        initPaints(context);
    }
	
	/**
	 * Refreshed at the start of every onDraw from getWidth and getHeight.
	 */
	protected int viewWidth;
    protected int viewHeight;

    protected Rect clipBounds = new Rect();

    private Paint fillPaint;
    private Paint strokePaint;
    private float strokeWidth;
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private BitmapShader shader;

    private void initPaints(Context context) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The stroke width, in px from a dimension resource, is also part of the inset that
        // shrinks the image.
        strokeWidth = context.getResources().getDimension(R.dimen.album_art_stroke);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(0xff37474F);
    }

    public void setRingOffset(float ringOffset) {
        this.ringOffset = ringOffset;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        dirty = true;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        dirty = true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        dirty = true;
    }

    @Override
	protected void onDraw(Canvas canvas) {
		// The size is the view's own, whatever part of it the canvas clip covers.
		canvas.getClipBounds(clipBounds);
		viewWidth = getWidth();
        viewHeight = getHeight();

        if (getDrawable() instanceof BitmapDrawable) {
            sourceBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        }

        // sourceBitmap keeps the last bitmap seen, so it is still drawn if the drawable later
        // becomes null or is not a bitmap.
        if (sourceBitmap != null) {
            // Example: a 100 px view with stroke 4 and offset 2 gives 100 - 2 * 6 = 88 px.
            int desiredWidth = (int) (viewWidth - (strokeWidth + ringOffset) * 2);
            int desiredHeight = (int) (viewHeight - (strokeWidth + ringOffset) * 2);

            if (dirty || scaledBitmap == null || scaledBitmap.getWidth() != desiredWidth || scaledBitmap.getHeight() != desiredHeight) {
                // The view must be wider and taller than twice the inset, because
                // createScaledBitmap rejects a width or height of zero or less.
                scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, desiredWidth, desiredHeight, true);
                // CLAMP repeats the edge pixels past the bitmap, though the circle drawn below
                // stays within its bounds.
                shader = new BitmapShader(scaledBitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                fillPaint.setShader(shader);
                dirty = false;
            }

            // The radius comes from the width only, so the drawing assumes a square view; for the
            // 100 px example it is 50, and the disc gets radius 50 - 4 - 2 = 44.
            int outerRadius = viewWidth / 2;

            // The shader maps the bitmap from the canvas origin, so shifting the canvas by the
            // inset puts the scaled bitmap's corner at the inset corner; the disc centre 44,44
            // lands at 50,50 in view coordinates, and restore undoes the shift before the ring.
            canvas.save();
            canvas.translate(strokeWidth + ringOffset, strokeWidth + ringOffset);
            canvas.drawCircle(outerRadius - strokeWidth - ringOffset, outerRadius - strokeWidth - ringOffset, outerRadius - strokeWidth - ringOffset, fillPaint);
            canvas.restore();
            // The ring's stroke is centred on radius 44, so with a 4 px stroke it spans 42 to 46
            // px from the centre and covers the outer edge of the disc.
            canvas.drawCircle(outerRadius, outerRadius, outerRadius - strokeWidth - ringOffset, strokePaint);
        }
	}
}
