package com.elvatro;

import android.view.View;

import com.belmenix.micromusic.model.Track;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Loads tracks for the SearchArtist in the button's tag and adds them to the queue. An IOException
 * shows the no-internet snackbar.
 */
class ArtistTracksTask implements Runnable {
    final ArtistClickListener owner;
    private final View view;

    ArtistTracksTask(ArtistClickListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            LinkedList<Track> tracks = owner.owner.providers.getArtistTracks((SearchArtist) view.getTag());
            owner.owner.enqueueTracks(view.getContext(), tracks);
            Utils.hideNoInternetSnack();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showNoInternetSnack(owner.owner.parent);
        }
    }
}
