package com.elvatro;

class HideSnackTask implements Runnable {
	@Override
	public void run() {
		Utils.snackBar.b();
		Utils.snackBar = null;
	}
}
