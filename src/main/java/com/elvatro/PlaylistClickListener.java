package com.elvatro;

import android.view.View;

/**
 * On click listener for a playlist's add button
 */
class PlaylistClickListener implements View.OnClickListener {
    final SearchResultsAdapter owner;

    PlaylistClickListener(SearchResultsAdapter owner) {
        this.owner = owner;
    }

    /**
     * The provider lookup may throw IOException, so it runs on its own thread.
     */
    @Override
    public void onClick(View view) {
        // Add to queue
        MainThreadRunner.startThread(new PlaylistTracksTask(this, view), "TracksForPlaylistQuery-Thread");
    }
}
