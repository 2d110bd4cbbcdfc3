package com.elvatro;

import android.view.View;

/**
 * On click listener for an artist's add button
 */
class ArtistClickListener implements View.OnClickListener {
    /**
     * Add button for rows holding SearchArtist. The lookup may throw IOException, so it runs on its
     * own thread.
     */
    final SearchResultsAdapter owner;

    ArtistClickListener(SearchResultsAdapter owner) {
        this.owner = owner;
    }

    /**
     * Uses ArtistTracksTask to add the artist's tracks to the queue
     */
    @Override
    public void onClick(View view) {
        // Add to queue
        MainThreadRunner.startThread(new ArtistTracksTask(this, view), "TracksForArtistQuery-Thread");
    }
}
