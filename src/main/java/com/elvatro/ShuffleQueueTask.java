/*
 * Replaces the Queue with the given tracks, forces shuffle on and starts at a random index. It
 * then offers an undo that restores the previous tracks, index and shuffle mode.
 */
package com.elvatro;

import android.content.Context;

import com.belmenix.micromusic.R;
import com.belmenix.micromusic.model.Queue;

import java.util.LinkedList;
import java.util.Random;

/**
 * Replaces the Queue with new tracks and plays them shuffled
 */
class ShuffleQueueTask implements Runnable {
    final SearchResultsAdapter owner;
    private final LinkedList tracks;
    private final Context context;
    private final LinkedList oldQueue;
    private final int oldIndex;

    ShuffleQueueTask(SearchResultsAdapter owner, LinkedList tracks,
                     Context context, LinkedList oldQueue, int oldIndex) {
        this.owner = owner;
        this.tracks = tracks;
        this.context = context;
        this.oldQueue = oldQueue;
        this.oldIndex = oldIndex;
    }

    @Override
    public void run() {
        // tracks must not be empty, because the start index comes from
        // Random.nextInt(tracks.size()), which needs a positive bound; for example, 5 tracks give
        // an index from 0 to 4.
        Queue.getInstance().setTracks(tracks);
        // The mode is read before it is forced ON, so the undo can put back the previous setting.
        Queue.ShuffleMode mode = Queue.getInstance().getShuffleMode();
        Queue.getInstance().setShuffleMode(Queue.ShuffleMode.ON);

        // Start from a random position
        owner.controller.playIndex(new Random().nextInt(tracks.size()));
        String msg = context.getString(R.string.queue_replaced, tracks.size());
        owner.showUndo(context, msg, new ShuffleQueueUndo(this, oldQueue, mode, oldIndex));
    }
}
