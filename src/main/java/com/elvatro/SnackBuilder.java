package com.elvatro;

import android.content.Context;
import android.view.ViewGroup;

import com.github.mrengineer13.snackbar.SnackBar;

/**
 * Builds a snack shown in the given container. Unless told otherwise, a snack clears the snacks
 * waiting to show, stays 3.5 s and fades in.
 */
class SnackBuilder {
	private final Context context;
	private final ViewGroup container;
	private String message;
	private String actionMessage;
	private SnackBar.Style style;
	private int duration = 3500;
	private boolean animation = true;
	private boolean clearQueued = true;
	private SnackBarAction onClick;
	private SnackBarAction onHide;

	SnackBuilder(Context context, ViewGroup container) {
		this.context = context;
		this.container = container;
	}

	SnackBuilder withMessage(String message) {
		this.message = message;
		return this;
	}

	SnackBuilder withMessageId(int messageId) {
		return withMessage(context.getString(messageId));
	}

	SnackBuilder withActionMessageId(int actionMessageId) {
		this.actionMessage = context.getString(actionMessageId);
		return this;
	}

	SnackBuilder withStyle(SnackBar.Style style) {
		this.style = style;
		return this;
	}

	SnackBuilder withDuration(Integer duration) {
		this.duration = duration;
		return this;
	}

	SnackBuilder withAnimation(boolean animation) {
		this.animation = animation;
		return this;
	}

	SnackBuilder withClearQueued(boolean clearQueued) {
		this.clearQueued = clearQueued;
		return this;
	}

	/** Called when the action button is pressed. */
	SnackBuilder withOnClickListener(SnackBarAction onClick) {
		this.onClick = onClick;
		return this;
	}

	/** Called once the snack is gone. */
	SnackBuilder withOnHideListener(SnackBarAction onHide) {
		this.onHide = onHide;
		return this;
	}

	/**
	 * Shows the snack at once when immediately is set (the one showing goes), else behind the
	 * one showing.
	 */
	SnackBar show(boolean immediately) {
		SnackBar snackBar = new SnackBar(context, container, message, actionMessage, style, duration,
				animation, onClick, onHide);
		snackBar.show(clearQueued, immediately);
		return snackBar;
	}
}
