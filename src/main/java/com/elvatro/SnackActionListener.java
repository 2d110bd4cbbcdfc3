/*
 * Action-button callback of the no-internet snack: it sets isSnackDismissed, which makes
 * showNoInternetSnack skip new snacks until hideNoInternetSnack resets it, and clears the shared
 * reference.
 */
package com.elvatro;

import android.os.Parcelable;

class SnackActionListener implements SnackBarAction {
	final NoInternetSnackTask owner;

	SnackActionListener(NoInternetSnackTask noInternetSnackTask) {
		this.owner = noInternetSnackTask;
	}

	 @Override
     public void onAction(Parcelable token) {
		 Utils.isSnackDismissed = true;
		 Utils.snackBar = null;
     }
}
