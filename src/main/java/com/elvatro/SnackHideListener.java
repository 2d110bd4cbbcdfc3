/*
 * Hide callback of the no-internet snack; it only clears Utils.snackBar and leaves
 * isSnackDismissed unchanged, so a later showNoInternetSnack can show the snack again.
 */
package com.elvatro;

import android.os.Parcelable;

class SnackHideListener implements SnackBarAction {
	final NoInternetSnackTask owner;

	SnackHideListener(NoInternetSnackTask noInternetSnackTask) {
		this.owner = noInternetSnackTask;
	}

	 @Override
     public void onAction(Parcelable token) {
         Utils.snackBar = null;
     }
}
