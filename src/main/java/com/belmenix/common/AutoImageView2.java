/*
 * An ImageView that draws its own bitmap, sized to the view's content box (the view size minus
 * padding), instead of the drawable ImageView keeps. setImageUrl hands imageCallback to
 * ImageManager. The callback's transform scales each decoded bitmap through scaleBitmapToView and
 * buildDrawable, and its onImageLoaded or onLoadFailed stores the result in currentBitmap or falls
 * back to the android:src resource. onDraw draws currentBitmap at the padding offset only when its
 * size matches the content box; otherwise it resets the target size and passes the callback to the
 * manager again. The target size, the matrix field and a static resource cache are shared between
 * these paths.
 */
package com.belmenix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.handlerexploit.prime.utils.ImageManager;
import com.elvatro.AutoImageView2Listener;
import com.elvatro.ImageProcessor;

import java.util.HashMap;

public class AutoImageView2 extends ImageView {

	/**
	 * Static, so one switch covers every instance; the corrupted-cache and on-the-fly decode
	 * warnings are logged even when it is false.
	 */
	static boolean debugEnabled = false;

	/**
	 * Static, so shared by every instance in the process and keyed by resource id; each entry
	 * keeps the size of the view that last scaled it, and this class only ever puts entries.
	 */
	private static HashMap<Integer, Bitmap> resourceCache = new HashMap<Integer, Bitmap>();
	
    /**
     * ScaleToFit values for the FIT_* scale types
     */
    private static final Matrix.ScaleToFit sS2FArray[] = {
        Matrix.ScaleToFit.FILL,
        Matrix.ScaleToFit.START,
        Matrix.ScaleToFit.CENTER,
        Matrix.ScaleToFit.END
    };

    Animation fadeInAnimation;

	String imageUrl;
	ImageManager imageManager;
	boolean animateOnLoad;
	/**
	 * Content-box size in pixels; a value of zero or less means unknown and makes the next reader
	 * call updateTargetSize, which can leave it negative, e.g. -1 from MATCH_PARENT layout params
	 * before layout.
	 */
	int targetWidth;
	int targetHeight;
	/**
	 * Holds -1 when no android:src was given; showDefaultImage does nothing unless it is positive.
	 */
	private int resourceId;
	private boolean cropToPadding;
	/**
	 * When non-null and not recycled, onDraw draws this bitmap and skips ImageView's own drawing.
	 */
	private Bitmap currentBitmap;
	/**
	 * Holds the caller's matrix object as given, and buildDrawable writes the CENTER, CENTER_CROP,
	 * CENTER_INSIDE and FIT_* transforms into the same object.
	 */
	private Matrix imageMatrix = new Matrix();
	private Rect clipBounds = new Rect();

	AutoImageView2Listener listener;

    /**
     * getKey returns the view's current URL, so a result for a URL that has since been replaced
     * arrives with a different key and is ignored.
     */
    ImageProcessor imageCallback = new ImageProcessor() {

		@Override
		public String getKey() {
			return imageUrl;
		}

		@Override
		public void onImageLoaded(String key, Bitmap bitmap, ImageManager.Source source) {
			if (AutoImageView2.this.imageUrl != null && AutoImageView2.this.imageUrl.equals(key)) {
				if (bitmap != null) {
					long now = System.currentTimeMillis();
					if (AutoImageView2.debugEnabled) {
						Log.d("AutoImageView", "Got image: " + ((source == ImageManager.Source.MEMORY) ? ImageManager.b(ImageManager.b(key), AutoImageView2.this.imageCallback) : ImageManager.b(key)) + " from: " + source);
					}
					// Compares the bitmap against the current target size. On a mismatch the
					// cache entry is dropped, but the bitmap is still shown; onDraw then sees the
					// size mismatch and schedules a refetch.
					if (bitmap.getWidth() != this.getMaxWidth() || bitmap.getHeight() != this.getMaxHeight()) {
						Log.w("AutoImageView", "Bitmap memory cache corrupted for: " + ImageManager.b(key) + ". Removing corrupted entry.");
						AutoImageView2.this.imageManager.a(ImageManager.b(ImageManager.b(key), AutoImageView2.this.imageCallback));
					}
					setImageBitmap(bitmap);
					// The fade runs only for NETWORK results, and fill-after keeps the view at
					// full alpha once it ends.
					if (AutoImageView2.this.animateOnLoad && source == ImageManager.Source.NETWORK) {
						AutoImageView2.this.startAnimation(AutoImageView2.this.fadeInAnimation);
					}
					if (AutoImageView2.this.listener != null) {
						AutoImageView2.this.listener.onView2Loaded(AutoImageView2.this, bitmap);
					}
					if (AutoImageView2.debugEnabled && (System.currentTimeMillis() - now) > 4) {
						Log.w("AutoImageView", "onImageReceived() for: " + ImageManager.b(AutoImageView2.this.imageUrl) + " took: " + (System.currentTimeMillis() - now) + " ms");
					}
				}
			}
		}

		@Override
		public void onLoadFailed(String key) {
			// Same key guard as onImageLoaded, so a failure for a replaced URL leaves the view and
			// the listener untouched.
			if (AutoImageView2.this.imageUrl != null && AutoImageView2.this.imageUrl.equals(key)) {
				long now = System.currentTimeMillis();
				showDefaultImage();
				if (AutoImageView2.this.listener != null) {
					AutoImageView2.this.listener.onView2Failed(AutoImageView2.this);
				}
				if (AutoImageView2.debugEnabled && (System.currentTimeMillis() - now) > 4) {
					Log.w("AutoImageView", "onNoImage() for: " + ImageManager.b(AutoImageView2.this.imageUrl) + " took: " + (System.currentTimeMillis() - now) + " ms");
				}
			}
		}

		@Override
		public Bitmap transform(Bitmap image) {
			// Gets a bitmap of the target size; the input is recycled whenever a new bitmap is
			// produced.
			return scaleBitmapToView(image);
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public int getMaxWidth() {
			// Computes the target size lazily while it is still non-positive.
			if (targetWidth <= 0) {
				updateTargetSize();
			}
			return targetWidth;
		}

		@Override
		public int getMaxHeight() {
			if (targetHeight <= 0) {
				updateTargetSize();
			}
			return targetHeight;
		}

		@Override
		public Bitmap.Config getConfig() {
			// The output of transform is always ARGB_8888 when it rescales, whatever this returns.
			return Bitmap.Config.RGB_565;
		}

		@Override
		public boolean accepts(int size) {
			// Accepts sizes up to an eighth of the memory cache's, e.g. 2048 gives a limit of
			// 256.
			return (size <= (ImageManager.a(getContext()).a() / 8));
		}
    };

    /**
     * Scans column by column and stops at the first pixel whose value is not 0, so its cost grows
     * with width times height; it runs only on the debug path.
     */
    private boolean containsVisiblePixels(Bitmap bitmap) {
		for (int x = 0; x < bitmap.getWidth(); ++x) {
			for (int y = 0; y < bitmap.getHeight(); ++y) {
				if (bitmap.getPixel(x, y) != Color.TRANSPARENT) {
					return true;
				}
			}
		}

		return false;
	}
    
    @Override
	public void setImageMatrix(Matrix m) {
		super.setImageMatrix(m);
		if (debugEnabled)
			Log.w("AutoImageView", "Setting ViewMatrix: " + m);
		// Keeps the reference, not a copy, so buildDrawable later overwrites the caller's matrix.
		imageMatrix = m;
	}

	final Bitmap scaleBitmapToView(Bitmap bm) {
		if (bm == null) {
			return null;
		}

		// If the size is still unknown after recomputing, as before layout with no fixed layout
		// size, the input comes back unscaled and not recycled.
		if (targetWidth <= 0 || targetHeight <= 0) {
			updateTargetSize();
			if (targetWidth <= 0 || targetHeight <= 0) {
				return bm;
			}
		}
		
		// An exact match returns the same object, which stays usable.
		if (bm.getWidth() == targetWidth && bm.getHeight() == targetHeight) {
			return bm;
		} else {
			// render the bitmap into the expected destination size
			Pair<BitmapDrawable, Matrix> rval = buildDrawable(bm, targetWidth, targetHeight);
			BitmapDrawable bmd = rval.first;
			Matrix matrix = rval.second;

			final boolean debug = AutoImageView2.debugEnabled;

			// do the actual rendering
			Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			// Fast path: with no matrix, the drawable's bounds alone place it, e.g. FIT_XY
			// stretched to the full target.
			if (matrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
				bmd.draw(canvas);
			} else {
				if (cropToPadding) {
					final int scrollX = getScrollX();
					final int scrollY = getScrollY();
					// Limits drawing to the content box, offset by the current scroll position. The
					// bitmap holds the content box alone, so the box starts at its origin.
					canvas.clipRect(scrollX, scrollY, scrollX + targetWidth, scrollY + targetHeight);
				}
				if (matrix != null) {
					canvas.concat(matrix);
				}
				bmd.draw(canvas);
			}

			if (result != null) {
				// A new bitmap replaces the input, which is recycled here, so callers must not use
				// bm after this call unless it was returned.
				if (result != bm) {
					// recycle original bitmap
					bm.recycle();
					System.gc();
				}

				if (debug) {
					if (!containsVisiblePixels(result)) {
						Log.e("AutoImageView", "Image corrupted! Debug incoming.");
						Log.e("AutoImageView", "DrawMatrix: " + matrix);
						Log.e("AutoImageView", "ViewMatrix: " + imageMatrix);
						Log.e("AutoImageView", "CropToPadding: " + cropToPadding);
						Log.e("AutoImageView", "ScaleType: " + getScaleType());
						Log.e("AutoImageView", "Drawable bounds: " + bmd.getBounds());
						Log.e("AutoImageView", "Drawable intrinsics: " + bmd.getIntrinsicWidth() + " x " + bmd.getIntrinsicHeight());
						Log.e("AutoImageView", "View size: " + (getWidth() - getPaddingLeft() - getPaddingRight()) + " x " + (getHeight() - getPaddingTop() - getPaddingBottom()));		
					}
				}
				bm = result;
			}
			return bm;
		}
	}

    /**
     * Returns the drawable with its bounds set, together with the transform to apply, which is
     * null when the bounds alone place the image.
     */
    private Pair<BitmapDrawable, Matrix> buildDrawable(Bitmap bm, int width, int height) {
		BitmapDrawable bmd = new BitmapDrawable(getResources(), bm);
		Matrix matrix = null;
		Matrix drawMatrix = new Matrix();
		RectF mTempSrc = new RectF();
		RectF mTempDst = new RectF();
		// Check whether the bitmap already has the target size
		final int dwidth = bmd.getIntrinsicWidth();
        final int dheight = bmd.getIntrinsicHeight();
        final ScaleType scaleType = getScaleType();
        // A negative intrinsic size counts as matching, so only known dimensions have to equal the
        // target.
        final boolean fits = (dwidth < 0 || width == dwidth) &&
                (dheight < 0 || height == dheight);

        // FIT_XY, or an image with an unknown intrinsic size, takes the else branch and is
        // stretched by its bounds to the full target.
        if (dwidth > 0 && dheight > 0 && ScaleType.FIT_XY != scaleType) {
        	bmd.setBounds(0, 0, dwidth, dheight);
        	if (ScaleType.MATRIX == scaleType) {
                // Use the specified matrix as-is.
            	final Matrix mat = imageMatrix;
                // An identity matrix becomes null so scaleBitmapToView can take its fast path.
                if (mat.isIdentity()) {
                	matrix = null;
                } else {
                    matrix = mat;
                }
            } else if (fits) {
                // The bitmap fits exactly, no transform needed.
            	matrix = null;
            } else if (ScaleType.CENTER == scaleType) {
                // Center bitmap in view, no scaling.
                final Matrix mat = imageMatrix;
                // Offsets are rounded by adding 0.5 and truncating toward zero, e.g. 100x100 into
                // 60x80 gives (int)(-19.5) = -19 and (int)(-9.5) = -9.
                mat.setTranslate((int)((width - dwidth) * 0.5f + 0.5f),
                                 (int)((height - dheight) * 0.5f + 0.5f));
                matrix = mat;
            } else if (ScaleType.CENTER_CROP == scaleType) {
            	final Matrix mat = imageMatrix;
            	float scale;
            	float dx = 0, dy = 0;

                // Compares aspect ratios by cross-multiplying, and a source wider than the target
                // scales to the target height and crops its sides, e.g. 200x100 into 100x100 gives
                // scale 1 and a dx of -50, translated by (int)(-49.5) = -49.
                if (dwidth * height > width * dheight) {
                    scale = (float) height / (float) dheight; 
                    dx = (width - dwidth * scale) * 0.5f;
                } else {
                    scale = (float) width / (float) dwidth;
                    dy = (height - dheight * scale) * 0.5f;
                }

                mat.setScale(scale, scale);
                mat.postTranslate((int)(dx + 0.5f), (int)(dy + 0.5f));
                matrix = mat;
            } else if (ScaleType.CENTER_INSIDE == scaleType) {
                final Matrix mat = imageMatrix;
                float scale;
                float dx;
                float dy;
                
                // Never enlarges; e.g. 400x200 into 100x100 gives scale min(0.25, 0.5) = 0.25, dx
                // (int)0.5 = 0 and dy (int)25.5 = 25.
                if (dwidth <= width && dheight <= height) {
                    scale = 1.0f;
                } else {
                    scale = Math.min((float) width / (float) dwidth,
                            (float) height / (float) dheight);
                }

                dx = (int) ((width - dwidth * scale) * 0.5f + 0.5f);
                dy = (int) ((height - dheight * scale) * 0.5f + 0.5f);

                mat.setScale(scale, scale);
                mat.postTranslate(dx, dy);
                matrix = mat;
            } else {
                // Generate the required transform.
                mTempSrc.set(0, 0, dwidth, dheight);
                mTempDst.set(0, 0, width, height);

                final Matrix mat = imageMatrix;
                mat.setRectToRect(mTempSrc, mTempDst, toScaleToFit(scaleType));
                matrix = mat;
            }
        } else {
            // No need to do the whole dance if the image is not changed by matrix
        	bmd.setBounds(0, 0, width, height);
        }
		return Pair.create(bmd, matrix);
	}
    
    /** Return the Matrix.ScaleToFit value for a FIT_* scale type.
     *  Other scale types fall outside the table.
     */
    private static Matrix.ScaleToFit toScaleToFit(ScaleType st) {
        // The four FIT_* cases follow the table's order: FILL, START, CENTER, END.
        switch (st) {
            case FIT_XY:
                return sS2FArray[0];
            case FIT_START:
                return sS2FArray[1];
            case FIT_CENTER:
                return sS2FArray[2];
            case FIT_END:
                return sS2FArray[3];
            case CENTER:
                return sS2FArray[4];
            case CENTER_CROP:
                return sS2FArray[5];
            case CENTER_INSIDE:
                return sS2FArray[6];
        }
        return sS2FArray[-1];
    }

    public AutoImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	public AutoImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {		
		// In edit mode imageManager stays null.
		if (!isInEditMode()) {
			imageManager = ImageManager.a(context);
		}	

		if (attrs != null) {
			// Reads android:src straight from the attributes, not from styles, and -1 marks it
			// absent.
			resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
			cropToPadding = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "cropToPadding", false);
		}

		// Decodes each src resource once per process; at construction the view usually has no size
		// yet, so the entry is often stored unscaled and scaled later in setImageResource.
		if (resourceId > 0 && !resourceCache.containsKey(resourceId)) {
			Bitmap bitmap = scaleBitmapToView(BitmapFactory.decodeResource(getResources(), resourceId));
			if (bitmap != null) {
				resourceCache.put(resourceId, bitmap);
			}
		}
		
		// A 150 ms fade from transparent to opaque, used only for network loads.
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(150);
		fadeInAnimation.setFillAfter(true);
				
	}
	public void setImageUrl(String imageUrl) {
		long now = System.currentTimeMillis();
		// Setting the same non-null URL again does nothing, while null always clears the URL,
		// shows the default and notifies the listener.
		if (imageUrl == null || !imageUrl.equals(this.imageUrl)) {
			if (imageUrl != null) {
				// The target size is refreshed before the lookup so that the cache check and
				// transform see the current content size.
				updateTargetSize();
				this.imageUrl = imageUrl;
				// Check memory
				if (imageManager.a(ImageManager.b(imageUrl), imageCallback)) {
					setImageBitmap(imageManager.c(ImageManager.b(imageUrl), imageCallback));
				} else {
					// Init to temp image or null
					showDefaultImage();
					// Schedule fetch
					imageManager.a(imageCallback);
				}
			} else {
				this.imageUrl = null;
				showDefaultImage();
				if (AutoImageView2.this.listener != null) {
					AutoImageView2.this.listener.onView2Failed(AutoImageView2.this);
				}				
			}
			if (AutoImageView2.debugEnabled && (System.currentTimeMillis() - now) > 4) {
				Log.w("AutoImageView", "setImageURI() for: " + ImageManager.b(this.imageUrl) + " took: " + (System.currentTimeMillis() - now) + " ms");
			}
		}
	}
	
	final void showDefaultImage() {
		if (debugEnabled) {
			Log.d("AutoImageView","Using default resource for: " + ImageManager.b(imageUrl));
		}

		// Without a src resource the previous bitmap stays on screen.
		if (resourceId > 0) {
			setImageResource(resourceId);
		}
	}
	
	/**
	 * Tries the laid-out size, then the measured size, then the layout params, and subtracts
	 * padding only from positive values, e.g. params 120x80 with padding 10 all round give a
	 * target of 100x60.
	 */
	protected void updateTargetSize() {
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) {
			width = getMeasuredWidth();
			height = getMeasuredHeight();
		}
		if ((width <= 0 || height <= 0) && getLayoutParams() != null) {
			width = getLayoutParams().width;
			height = getLayoutParams().height;
		}
	
		if (width > 0) {
			width = width - getPaddingLeft() - getPaddingRight();
		}
		if (height > 0) {
			height = height - getPaddingTop() - getPaddingBottom();
		}
		
		targetWidth = width;
		targetHeight = height;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		long now = System.currentTimeMillis();
		// ImageView's own drawable is left as it was; only onDraw uses this field.
		currentBitmap = bm;
		invalidate();
		if (debugEnabled && (System.currentTimeMillis() - now) > 4) {
			Log.w("AutoImageView", "setImageBitmap() for: " + ImageManager.b(imageUrl) + " took: " + (System.currentTimeMillis() - now) + " ms");
		}
	}

	@Override
	public void setImageResource(int resId) {
		long now = System.currentTimeMillis();
		if (resourceCache.containsKey(resId)) {
			Bitmap bitmap = resourceCache.get(resId);
			if (bitmap != null) {
				updateTargetSize();
				// Rescales a copy of the shared entry to this view's size, as scaling recycles its
				// input and another view may still show the entry, and stores it back. Views of
				// different sizes using one resource therefore rescale on every switch.
				if (bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight) {
					if (debugEnabled)
						Log.w("AutoImageView", "Scalling resource on the fly: " + resId);
					// Takes a copy because scaleBitmapToView recycles its input, and the cache may
					// hold an entry another view is still showing.
					bitmap = scaleBitmapToView(bitmap.copy(bitmap.getConfig(), false));
					resourceCache.put(resId, bitmap);
				}
				setImageBitmap(bitmap);
			}
		} else {
			Log.w("AutoImageView", "Decoding resource on the fly: " + resId);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);

			if (bitmap != null) {
				updateTargetSize();
				// The decoded bitmap is cached only when it needed scaling, so one already at the
				// target size is decoded again on the next call.
				if (bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight) {
					if (debugEnabled)
						Log.w("AutoImageView", "Scalling resource on the fly: " + resId);
					bitmap = scaleBitmapToView(bitmap);
					resourceCache.put(resId, bitmap);
				}

				setImageBitmap(bitmap);
			}

		}
		// Also redraws when decoding gave null and setImageBitmap was never called.
		invalidate();
		if (debugEnabled && (System.currentTimeMillis() - now) > 4) {
			Log.w("AutoImageView", "setImageResource() for: " + ImageManager.b(imageUrl) + " took: " + (System.currentTimeMillis() - now) + " ms");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now = System.currentTimeMillis();
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			canvas.getClipBounds(clipBounds);

			// For example, a 200x150 view with padding 10 all round needs a 180x130 bitmap, drawn
			// at (10, 10).
			int clipWidth = getWidth() - getPaddingRight() - getPaddingLeft();
			int clipHeight = getHeight() - getPaddingBottom() - getPaddingTop();
			// When the bitmap does not match the view size minus padding, that becomes the new
			// target size, whatever part of the view the clip lets through. The default is shown,
			// and the refetch is scaled to the new size through transform.
			if (currentBitmap.getWidth() == clipWidth && currentBitmap.getHeight() == clipHeight) {
				// No scalling required
				canvas.drawBitmap(currentBitmap, getPaddingLeft(), getPaddingTop(), null);
			} else {
				// Out of sync!
				targetWidth = clipWidth;
				targetHeight = clipHeight;
				showDefaultImage();
				// Schedule fetch
				imageManager.a(imageCallback);
				if (debugEnabled)
					Log.w("AutoImageView", "onDraw Bitmap.width/height != Canvas.width/height! Scheduling rescale.");
			}
		} else {
			// With no usable bitmap, ImageView draws its own drawable as usual.
			super.onDraw(canvas);
		}
		if (debugEnabled && (System.currentTimeMillis() - now) > 4) {
			Log.w("AutoImageView", "onDraw() for: " + ImageManager.b(imageUrl) + " took: " + (System.currentTimeMillis() - now) + " ms");
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		// A null URI is ignored, unlike setImageUrl(null), which clears the view and notifies the
		// listener.
		if (uri != null) {
			setImageUrl(uri.toString());
		}
	}
}
