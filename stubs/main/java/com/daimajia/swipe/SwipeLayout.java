// Stand-in for com.daimajia.swipe.SwipeLayout (the swipe library, not served here), written from
// the app's calls: a row whose top child follows a horizontal drag and opens past half its width.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SwipeLayout extends FrameLayout {

	public interface SwipeListener {
		void onStartOpen(SwipeLayout layout);

		void onOpen(SwipeLayout layout);

		void onStartClose(SwipeLayout layout);

		void onClose(SwipeLayout layout);

		/** The top child's offsets while it is dragged. */
		void onUpdate(SwipeLayout layout, int surfaceLeft, int surfaceTop);

		/** The top child's offsets when the finger is lifted. */
		void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset);
	}

	private final ArrayList<SwipeListener> listeners = new ArrayList<SwipeListener>();
	private final int touchSlop;
	private float downX, downY;
	private boolean dragging;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addSwipeListener(SwipeListener listener) {
		listeners.add(listener);
	}

	public void removeAllSwipeListener() {
		listeners.clear();
	}

	private View surface() {
		return getChildAt(getChildCount() - 1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return track(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!track(event)) {
			return event.getActionMasked() == MotionEvent.ACTION_DOWN;
		}
		View surface = surface();
		float offset = event.getX() - downX;
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			surface.setTranslationX(offset);
			for (SwipeListener listener : listeners) {
				listener.onUpdate(this, surface.getLeft() + (int) offset, surface.getTop());
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			dragging = false;
			for (SwipeListener listener : listeners) {
				listener.onHandRelease(this, surface.getLeft() + offset, surface.getTop());
			}
			settle(Math.abs(offset) > getWidth() / 2f ? Math.signum(offset) * getWidth() : 0);
		}
		return true;
	}

	/** Whether the events so far make a horizontal drag. */
	private boolean track(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
			float dx = Math.abs(event.getX() - downX);
			if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}

	/** Moves the top child to target: open at either side, closed at 0. */
	private void settle(final float target) {
		final boolean open = target != 0;
		for (SwipeListener listener : listeners) {
			if (open) {
				listener.onStartOpen(this);
			} else {
				listener.onStartClose(this);
			}
		}
		surface().animate().translationX(target).setDuration(200).withEndAction(new Runnable() {
			@Override
			public void run() {
				for (SwipeListener listener : listeners) {
					if (open) {
						listener.onOpen(SwipeLayout.this);
					} else {
						listener.onClose(SwipeLayout.this);
					}
				}
			}
		});
	}
}
