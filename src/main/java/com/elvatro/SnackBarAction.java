package com.elvatro;

import android.os.Parcelable;

import com.github.mrengineer13.snackbar.SnackBar;

/**
 * What a snack does when its action button is pressed, or once it is gone.
 */
interface SnackBarAction extends SnackBar.ActionListener {
	@Override
	void onAction(Parcelable token);
}
