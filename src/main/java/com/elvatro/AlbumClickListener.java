package com.elvatro;

import android.view.View;

/**
 * On click listener for an album's add button
 */
class AlbumClickListener implements View.OnClickListener {
    /**
     * Add button for rows holding SearchAlbum. The lookup may throw IOException, so it runs on
     * its own thread.
     */
    final SearchResultsAdapter owner;

    AlbumClickListener(SearchResultsAdapter owner) {
        this.owner = owner;
    }

    /**
     * Uses AlbumTracksTask to add the album's tracks to the queue
     */
    @Override
    public void onClick(View view) {
        // Add to queue
        MainThreadRunner.startThread(new AlbumTracksTask(this, view), "TracksForAlbumQuery-Thread");
    }
}
