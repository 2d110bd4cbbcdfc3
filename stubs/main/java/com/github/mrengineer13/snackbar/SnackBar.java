// Stand-in for com.github.mrengineer13.snackbar.SnackBar (the snackbar library, not served here in
// the form the app calls), written from the app's calls: a message with an action button, shown
// at the bottom of a container.
package com.github.mrengineer13.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.WeakHashMap;

public class SnackBar {

	public enum Style {
		BUBBLE
	}

	/** The snack's action was pressed, or the snack is gone. There is no token: it is null. */
	public interface ActionListener {
		void onAction(Parcelable token);
	}

	/** The snacks of each container: the first one shows, the others wait behind it. */
	private static final WeakHashMap<ViewGroup, LinkedList<SnackBar>> queues = new WeakHashMap<ViewGroup, LinkedList<SnackBar>>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ViewGroup container;
	private final LinearLayout view;
	private final int duration;
	private final boolean animate;
	private final ActionListener onHide;
	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			b();
		}
	};

	public SnackBar(Context context, ViewGroup container, String message, String action, Style style,
			int duration, boolean animate, final ActionListener onClick, ActionListener onHide) {
		this.container = container;
		this.duration = duration;
		this.animate = animate;
		this.onHide = onHide;

		float density = context.getResources().getDisplayMetrics().density;
		view = new LinearLayout(context);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding((int) (16 * density), 0, 0, 0);
		if (style == Style.BUBBLE) {
			GradientDrawable background = new GradientDrawable();
			background.setColor(0xE0323232);
			background.setCornerRadius(24 * density);
			view.setBackground(background);
		}
		TextView text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setText(message);
		view.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextColor(0xFFFFC107);
		button.setText(action);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClick != null) {
					onClick.onAction(null);
				}
				b();
			}
		});
		view.addView(button);
	}

	/**
	 * clearQueued drops the snacks waiting in the container; immediately hides the one showing, so
	 * this one shows now instead of waiting behind it.
	 */
	public void show(boolean clearQueued, boolean immediately) {
		LinkedList<SnackBar> queue = queues.get(container);
		if (queue == null) {
			queue = new LinkedList<SnackBar>();
			queues.put(container, queue);
		}
		while (clearQueued && queue.size() > 1) {
			queue.removeLast();
		}
		queue.add(this);
		if (queue.size() == 1) {
			attach();
		} else if (immediately) {
			queue.getFirst().b();
		}
	}

	private void attach() {
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = view.getPaddingLeft() / 2;
		params.setMargins(margin, margin, margin, margin);
		container.addView(view, params);
		if (animate) {
			view.setAlpha(0);
			view.animate().alpha(1);
		}
		handler.postDelayed(hideTask, duration);
	}

	/** Hides the snack at once and shows the next one waiting. */
	public void b() {
		LinkedList<SnackBar> queue = queues.get(container);
		if (queue == null || queue.peek() != this) {
			return;
		}
		queue.removeFirst();
		handler.removeCallbacks(hideTask);
		view.animate().cancel();
		container.removeView(view);
		if (onHide != null) {
			onHide.onAction(null);
		}
		if (!queue.isEmpty()) {
			queue.getFirst().attach();
		}
	}
}
