/*
 * Holds one row's view and adapter position from getView and, on click, asks the adapter to play
 * that row; the clicked view argument is not used.
 */
package com.elvatro;

import android.view.View;

/**
 * On click listener for a result row
 */
class RowClickListener implements View.OnClickListener {
    final SearchResultsAdapter owner;
    private final View view;
    private final int position;

    RowClickListener(SearchResultsAdapter owner, View view, int position) {
        this.owner = owner;
        this.view = view;
        this.position = position;
    }

    /**
     * @see com.elvatro.SearchResultsAdapter#playRow(android.view.View, int)
     */
    @Override
    public void onClick(View v) {
        owner.playRow(view, position);
    }
}
