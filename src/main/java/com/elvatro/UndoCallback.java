package com.elvatro;

import android.os.Parcelable;

/**
 * Snackbar callback that hides the search results
 */
class UndoCallback implements SnackBarAction {
    final SearchResultsAdapter owner;

    UndoCallback(SearchResultsAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onAction(Parcelable token) {
        // Registered as the snackbar hide listener in showUndo, not as an undo action.
        owner.player.hideSearch();
    }
}
