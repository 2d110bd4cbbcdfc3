/*
 * Appends the given tracks to the Queue singleton, then has the adapter show a snackbar whose undo
 * action removes them again; the message count is tracks.size().
 */
package com.elvatro;

import android.content.Context;

import com.belmenix.micromusic.R;
import com.belmenix.micromusic.model.Queue;

import java.util.LinkedList;

/**
 * Adds tracks to the Queue and offers to undo it
 */
class AddToQueueTask implements Runnable {
    final SearchResultsAdapter owner;
    private final LinkedList tracks;
    private final Context context;

    AddToQueueTask(SearchResultsAdapter owner, LinkedList tracks, Context context) {
        this.owner = owner;
        this.tracks = tracks;
        this.context = context;
    }

    @Override
    public void run() {
        Queue.getInstance().addTracks(tracks);
        String msg = context.getString(R.string.tracks_added, tracks.size());
        // The undo gets the same list instance, so it removes exactly the tracks added here.
        owner.showUndo(context, msg, new AddToQueueUndo(this, tracks));
    }
}
