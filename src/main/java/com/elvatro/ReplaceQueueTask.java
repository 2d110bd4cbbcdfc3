/*
 * Swaps the whole Queue for the new tracks and starts playback at index 0. It then shows a
 * snackbar whose undo restores the queue and index captured before the swap.
 */
package com.elvatro;

import android.content.Context;

import com.belmenix.micromusic.R;
import com.belmenix.micromusic.model.Queue;

import java.util.LinkedList;

/**
 * Replaces the Queue with new tracks and starts playing them
 */
class ReplaceQueueTask implements Runnable {
    final SearchResultsAdapter owner;
    private final LinkedList tracks;
    private final Context context;
    private final LinkedList oldQueue;
    private final int oldIndex;

    ReplaceQueueTask(SearchResultsAdapter owner, LinkedList tracks, Context context, LinkedList oldQueue, int oldIndex) {
        this.owner = owner;
        this.tracks = tracks;
        this.context = context;
        this.oldQueue = oldQueue;
        this.oldIndex = oldIndex;
    }

    @Override
    public void run() {
        // The tracks must be set before playIndex(0), so that index 0 refers to the first new
        // track.
        Queue.getInstance().setTracks(tracks);
        owner.controller.playIndex(0);
        String msg = context.getString(R.string.queue_replaced, tracks.size());

        owner.showUndo(context, msg, new ReplaceQueueUndo(this, oldQueue, oldIndex));
    }
}
