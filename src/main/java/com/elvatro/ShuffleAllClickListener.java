/*
 * Handles the shuffle-all label in the tracks header. It records the current queue and index, then
 * asks the adapter to replace the queue with its current track results, played shuffled.
 */
package com.elvatro;

import android.view.View;

import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.Track;

import java.util.LinkedList;

/**
 * On click listener for Shuffle all button
 */
class ShuffleAllClickListener implements View.OnClickListener {
    final SearchResultsAdapter owner;

    ShuffleAllClickListener(SearchResultsAdapter owner) {
        this.owner = owner;
    }

    /**
     * @see com.elvatro.SearchResultsAdapter#shuffleQueue(android.content.Context, java.util.LinkedList, java.util.LinkedList, int)
     */
    @Override
    public void onClick(View view) {
        // The snapshot comes before shuffleQueue posts its task, so the undo restores the queue as
        // it was at click time.
        final LinkedList<Track> oldQueue = Queue.getInstance().copyTracks();
        final int oldIndex = Queue.getInstance().getCurrentIndex();

        owner.shuffleQueue(view.getContext(), owner.tracks, oldQueue, oldIndex);
    }
}
