/*
 * Hides the shared no-internet snack bar, if there is one, and clears the shared reference;
 * hideNoInternetSnack posts it through MainThreadRunner.
 */
package com.elvatro;

class HideSnackTask implements Runnable {
	@Override
	public void run() {
		if (Utils.snackBar != null) {
			Utils.snackBar.b();
			Utils.snackBar = null;
		}
	}
}
