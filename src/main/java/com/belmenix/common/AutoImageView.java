/*
 * An ImageView that loads its bitmap by URL through ImageManager, shows a default resource until
 * then or on failure, and logs a warning for any step taking over 4 ms. loadImage stores the url,
 * filter and view size, then builds a NamedRunnable keyed by the url. That runnable runs at once,
 * or waits in pendingRequest until onLayout gives the view a size. imageCallback passes the key,
 * transform, size limits and bitmap config to the loader, and applies only results whose url still
 * matches. setImageBitmap clears url and pendingRequest, so later deliveries for an older url are
 * ignored.
 */
package com.belmenix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.handlerexploit.prime.utils.ImageManager;
import com.handlerexploit.prime.utils.ImageManager.Source;
import com.elvatro.AutoImageViewListener;
import com.elvatro.BitmapTransform;
import com.elvatro.ImageProcessor;
import com.elvatro.NamedRunnable;

public class AutoImageView
extends ImageView {
	static public boolean debug = false;
	/**
	 * Static, so one flag covers every instance; no shown code assigns it.
	 */
	private static boolean allowLayout = false;

	public AutoImageView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public AutoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public AutoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (!isInEditMode()) {
			// In the layout editor imageManager stays null.
			imageManager = ImageManager.a(context);
		}
		
		if (attrs != null) {
			// Yields -1 when android:src is absent, which showDefaultImage treats as no default.
			this.defaultResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
		}
	}
	
	private int defaultResId;

	String url;
	
	public void setDefaultResId(int defaultResId) {	this.defaultResId = defaultResId; }

	ImageManager imageManager;
	AutoImageViewListener listener;
	
	int viewWidth;
	int viewHeight;
	
	BitmapTransform bitmapFilter;
	
	/**
	 * Bridges this view and the loader: it reads url, bitmapFilter, viewWidth and viewHeight at
	 * call time, so it reflects the latest loadImage call.
	 */
	ImageProcessor imageCallback = new ImageProcessor() {
		@Override
		public String getKey() {
			return url;
		}

		@Override
		public void onImageLoaded(String url, Bitmap bitmap, Source source) {
			final String currentUrl = AutoImageView.this.url;
			// A delivery for a url that is no longer current is dropped, as is a null bitmap.
			// currentUrl is kept because setImageBitmap below nulls url.
			if (currentUrl != null && currentUrl.equals(url) && bitmap != null) {
				long ts = System.currentTimeMillis();
				
				if (debug) {
					String src = source == Source.MEMORY ? 
								ImageManager.b(ImageManager.b(url), imageCallback) :
								ImageManager.b(url);
					Log.d("n7.ImageCache.AutoImageView", "Got image: " + src + " from: " + source);
				}

				setImageBitmap(bitmap);
				
				if (listener != null) {
					listener.onViewLoaded(AutoImageView.this, bitmap, source);
				}
				
				final long ms = System.currentTimeMillis() - ts;
				// Same 4 ms threshold as every other timed step in this class.
				if (ms > 4) {
					Log.w("n7.ImageCache.AutoImageView", "onImageReceived() for: " + ImageManager.b(currentUrl) + " took: " + (ms) + " ms");
				}	
			}
		}

		@Override
		public void onLoadFailed(String url) {
			final String currentUrl = AutoImageView.this.url;
			if (currentUrl != null && currentUrl.equals(url)) {
				long ts = System.currentTimeMillis();
				
				showDefaultImage();
				
				if (listener != null) {
					listener.onViewFailed(AutoImageView.this);
				}
				
				final long ms = System.currentTimeMillis() - ts;
				if (ms > 4) {
					Log.w("n7.ImageCache.AutoImageView", "onNoImage() for: " + ImageManager.b(currentUrl) + " took: " + (ms) + " ms");
				}
			}
		}

		@Override
		public Bitmap transform(Bitmap source) {
			return bitmapFilter != null ? bitmapFilter.transform(source) : source;
		}
		
		@Override
		public String getId() {
			return bitmapFilter != null? bitmapFilter.getId() : null;
		}

		@Override
		public int getMaxWidth() {
			return viewWidth;
		}

		@Override
		public int getMaxHeight() {
			return viewHeight;
		}

		@Override
		public Bitmap.Config getConfig() {
			return Bitmap.Config.RGB_565;
		}

		@Override
		public boolean accepts(int size) {
			// Accepts a size up to one eighth of the value from ImageManager.a(getContext()).a();
			// for example, 8000000 allows up to 1000000.
			return size <= ImageManager.a(getContext()).a() / 8;
		}
	};
	private NamedRunnable pendingRequest;

	public void setImageUrl(String uri) {
		if (debug) {
			Log.d("n7.ImageCache.AutoImageView", "setImageURI for: " + uri + " t0: " + System.currentTimeMillis());
		}
		loadImage(uri, null);
	}

	public void loadImage(String uri, BitmapTransform filter) {
		long ts = System.currentTimeMillis();
		
		// A repeat call for the current url returns early when filter is null or equals the stored
		// one; a null uri is never treated as equal.
		boolean equal = uri != null && uri.equals(this.url);
		if (equal && (filter == null || filter.equals(this.bitmapFilter))) {
			return;
		}

		this.url = uri;
		this.bitmapFilter = filter;
		
		// Both are 0 before the first layout, which sends the request to pendingRequest instead of
		// running it.
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();

		if (this.url != null) {
			NamedRunnable request = new NamedRunnable(url) {						
				@Override
				public void run() {
					// threadName holds the url given to NamedRunnable. If imageManager.a returns
					// true, the bitmap from imageManager.c is shown and reported as from MEMORY.
					// Otherwise the default shows while imageManager.a(imageCallback) is called.
					if (imageManager.a(ImageManager.b(threadName), imageCallback)) {
						Bitmap bitmap = imageManager.c(ImageManager.b(threadName), imageCallback);
						setImageBitmap(bitmap);
						
						if (listener != null) {
							listener.onViewLoaded(AutoImageView.this, bitmap, Source.MEMORY);
						}
					} else {
						showDefaultImage();
						imageManager.a(imageCallback);
					}
				}
			};
			
			// without a size yet, the request waits for onLayout
			if (this.viewWidth > 0 && this.viewHeight > 0) {
				request.run();
			} else {
				pendingRequest = request;
			}
		} else {
			// A null url shows the default and reports failure straight away, with no request
			// made.
			showDefaultImage();
			if (listener != null) {
				listener.onViewFailed(AutoImageView.this);
			}
		}
		
		final long ms = System.currentTimeMillis() - ts;
		if (ms > 4) {
			Log.w("n7.ImageCache.AutoImageView", "setImageURI() for: " + ImageManager.b(this.url) + " took: " + (ms) + " ms");
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {
		if (uri != null) {
		    setImageUrl(uri.toString());
		}
	}

	private void showDefaultImage() {
		if (debug) {
			Log.d("n7.ImageCache.AutoImageView", "Using default resource for: " + ImageManager.b(url));
		}
		// Zero or a negative id leaves the current drawable in place.
		if (defaultResId > 0) {
			setImageResource(defaultResId);			
		}
	}

	@Override
	public void draw(Canvas canvas) {
		long ts = System.currentTimeMillis();
		super.draw(canvas);		
		final long ms = System.currentTimeMillis() - ts;
		if (ms > 4) {
			Log.w("n7.ImageCache.AutoImageView", "draw() for: " + ImageManager.b(url) + " took: " + (ms) + " ms");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long ts = System.currentTimeMillis();		
		super.onDraw(canvas);
		final long ms = System.currentTimeMillis() - ts;
		if (ms > 4) {
			Log.w("n7.ImageCache.AutoImageView", "onDraw() for: " + ImageManager.b(url) + " took: " + (ms) + " ms");
		}
	}

	@Override
	public void invalidate() {
		if (debug) {
			Log.d("n7.ImageCache.AutoImageView", "invalidate()");
		}
		super.invalidate();		
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		long ts = System.currentTimeMillis();
		super.setImageBitmap(bm);
		final long ms = System.currentTimeMillis() - ts;
		if (ms > 4) {
			Log.w("n7.ImageCache.AutoImageView", "setImageBitmap() for: " + ImageManager.b(url) + " took: " + (ms) + " ms");
		}
		// Clearing url means the next loadImage for the same url is not skipped as a repeat. It
		// also makes later callbacks for it fail the url match.
		url = null;
		pendingRequest = null;
	}

	@Override
	public void requestLayout() {
		if (debug) {
			Log.d("n7.ImageCache.AutoImageView", "requestLayout()");
		}
		// layout requests are dropped unless allowLayout is set
		if (allowLayout) {
			super.requestLayout();		
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);		 
		if (debug) {
			Log.d("n7.ImageCache.AutoImageView", "onLayout: " + left + ", " + top + ", "
					+ right + ", " + bottom);
		}
		
		NamedRunnable request = pendingRequest;
		// Runs only if the parked request is still for the current url; a superseded or cleared
		// request is skipped. The size is read again because loadImage saw 0.
		if (request != null && request.threadName != null && request.threadName.equals(url)) {
			this.viewWidth = getWidth();
			this.viewHeight = getHeight();
			request.run();
			pendingRequest = null;
		}
	}	
}
