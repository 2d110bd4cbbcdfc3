/*
 * Undo action built by AddToQueueTask that removes the tracks it added from the Queue singleton
 * when the snackbar action is clicked; the token argument is not used.
 */
package com.elvatro;

import android.os.Parcelable;

import com.belmenix.micromusic.model.Queue;

import java.util.LinkedList;

/**
 * Undo action that removes added tracks from the Queue
 */
class AddToQueueUndo implements SnackBarAction{
    final AddToQueueTask owner;
    private final LinkedList tracks;

    AddToQueueUndo(AddToQueueTask owner, LinkedList tracks) {
        this.owner = owner;
        this.tracks = tracks;
    }

    @Override
    public void onAction(Parcelable token) {
        Queue.getInstance().removeTracks(tracks);
    }
}
