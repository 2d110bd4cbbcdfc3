/*
 * Handles a track row's add button: the Track that getView stored in the button's tag goes to
 * enqueueTrack, which wraps it in a one-item list and posts it to the Queue.
 */
package com.elvatro;

import android.view.View;

import com.belmenix.micromusic.model.Track;

/**
 * On click listener for add tracks click
 */
class TrackAddClickListener implements View.OnClickListener {
    final SearchResultsAdapter owner;

    TrackAddClickListener(SearchResultsAdapter owner) {
        this.owner = owner;
    }

    /**
     * @see com.elvatro.SearchResultsAdapter#enqueueTrack(android.content.Context, com.belmenix.micromusic.model.Track)
     */
    @Override
    public void onClick(View view) {
        owner.enqueueTrack(view.getContext(), (Track) view.getTag());
    }
}
