/*
 * Dialog button listener that closes the clicked dialog through Utils.dismissQuietly, which posts
 * the dismissal to the main looper.
 */
package com.elvatro;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Utils.dismissQuietly(dialog);
    }
}
