/*
 * Runs when a playlist's add button is clicked: it reads the SearchPlaylist that getView stored in
 * the button's tag, fetches that playlist's tracks and passes them to enqueueTracks. An
 * IOException adds nothing and shows the no-internet snackbar in place of an undo.
 */
package com.elvatro;

import android.view.View;

import com.belmenix.micromusic.model.Track;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Loads the tracks of a playlist and adds them to the Queue
 */
class PlaylistTracksTask implements Runnable {
    final PlaylistClickListener owner;
    private final View view;

    PlaylistTracksTask(PlaylistClickListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            LinkedList<Track> tracks = owner.owner.providers.getPlaylistTracks((SearchPlaylist) view.getTag());
            owner.owner.enqueueTracks(view.getContext(), tracks);
            Utils.hideNoInternetSnack();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showNoInternetSnack(owner.owner.parent);
        }
    }
}
