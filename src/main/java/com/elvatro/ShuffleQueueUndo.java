/*
 * Restores the state that ShuffleQueueTask saved, once its snackbar action is clicked: it toggles
 * playback, puts back the old tracks and shuffle mode, then selects the old index.
 */
package com.elvatro;

import android.os.Parcelable;

import com.belmenix.micromusic.model.Queue;

import java.util.LinkedList;

/**
 * Undo action that restores the previous Queue and shuffle mode
 */
class ShuffleQueueUndo implements SnackBarAction {
    final ShuffleQueueTask owner;
    private final LinkedList tracks;
    private final Queue.ShuffleMode mode;
    private final int position;

    ShuffleQueueUndo(ShuffleQueueTask owner, LinkedList tracks, Queue.ShuffleMode mode, int index) {
        this.owner = owner;
        this.tracks = tracks;
        this.mode = mode;
        this.position = index;
    }

    @Override
    public void onAction(Parcelable token) {
        owner.owner.controller.togglePlayPause();
        Queue.getInstance().setTracks(tracks);
        Queue.getInstance().setShuffleMode(mode);
        // The index is selected last, after the tracks and mode are restored, because it refers to
        // the old list.
        owner.owner.controller.selectIndex(position);
    }
}
