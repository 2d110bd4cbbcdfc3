/*
 * Builds and shows the no-internet snack bar, stores it in Utils.snackBar so HideSnackTask can
 * hide it later, and wires its hide and action callbacks, which both clear that shared reference.
 * showNoInternetSnack posts it through MainThreadRunner.
 */
package com.elvatro;

import android.view.ViewGroup;

import com.github.mrengineer13.snackbar.SnackBar;
import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.R;

class NoInternetSnackTask implements Runnable {
	private final ViewGroup container;

	NoInternetSnackTask(ViewGroup container) {
		this.container = container;
	}

	@Override
	public void run() {
		Utils.snackBar = new SnackBuilder(ApplicationPlayer.getContext(), container)
				.withMessageId(R.string.no_internet)
				.withActionMessageId(R.string.dismiss)
				.withStyle(SnackBar.Style.BUBBLE)
				.withDuration(Integer.MAX_VALUE)
				.withAnimation(false)
				.withOnHideListener(new SnackHideListener(this))
				.withOnClickListener(new SnackActionListener(this))
				.show(true);
	}
}
