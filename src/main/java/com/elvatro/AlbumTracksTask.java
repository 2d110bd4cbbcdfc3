package com.elvatro;

import android.view.View;

import com.belmenix.micromusic.model.Track;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Loads an album's tracks and adds them to the Queue
 */
class AlbumTracksTask implements Runnable {
    final AlbumClickListener owner;
    private final View view;

    AlbumTracksTask(AlbumClickListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // The tag holds the SearchAlbum from getView. On IOException nothing is added and the
            // no-internet snackbar is shown instead of an undo.
            LinkedList<Track> tracks = owner.owner.providers.getAlbumTracks((SearchAlbum) view.getTag());
            owner.owner.enqueueTracks(view.getContext(), tracks);
            Utils.hideNoInternetSnack();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showNoInternetSnack(owner.owner.parent);
        }
    }
}
