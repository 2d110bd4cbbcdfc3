/*
 * Fetches a playlist's tracks through the adapter's providers and hands them to replaceQueue with
 * the queue snapshot taken at click time, so the later undo restores that state. On IOException
 * the queue is left untouched and the no-internet snackbar is shown on the adapter's parent view.
 */
package com.elvatro;

import android.view.View;

import com.belmenix.micromusic.model.Track;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Loads a playlist's tracks and replaces the Queue with them
 */
class PlaylistPlayTask implements Runnable {
    final SearchResultsAdapter owner;
    private final ListItem item;
    private final View view;
    private final LinkedList oldQueue;
    private final int oldIndex;

    PlaylistPlayTask(SearchResultsAdapter owner, ListItem item, View view, LinkedList oldQueue, int oldIndex) {
        this.owner = owner;
        this.item = item;
        this.view = view;
        this.oldQueue = oldQueue;
        this.oldIndex = oldIndex;
    }

    @Override
    public void run() {
        try {
            // item.item must be a SearchPlaylist; playRow builds this task only for that case.
            LinkedList<Track> tracks = owner.providers.getPlaylistTracks((SearchPlaylist) item.item);
            owner.replaceQueue(view.getContext(), tracks, oldQueue, oldIndex);
            Utils.hideNoInternetSnack();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showNoInternetSnack(owner.parent);
        }
    }
}
