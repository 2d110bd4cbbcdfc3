package com.elvatro;

import android.os.Parcelable;

import com.belmenix.micromusic.model.Queue;

import java.util.LinkedList;

/**
 * Undo action that restores the previous Queue
 */
class ReplaceQueueUndo implements SnackBarAction {
    final ReplaceQueueTask owner;
    private final LinkedList tracks;
    private final int position;

    ReplaceQueueUndo(ReplaceQueueTask owner, LinkedList tracks, int index) {
        this.owner = owner;
        this.tracks = tracks;
        this.position = index;
    }

    @Override
    public void onAction(Parcelable token) {
        // Pauses playback, then restores the old tracks before selecting the old index, because
        // that index refers to the restored list.
        owner.owner.controller.pause();
        Queue.getInstance().setTracks(tracks);
        owner.owner.controller.selectIndex(position);
    }
}
