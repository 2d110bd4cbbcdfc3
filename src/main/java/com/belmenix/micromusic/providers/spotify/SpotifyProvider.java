/*
 * Passes each TrackSource call straight to one SpotifyWebApi and lets its IOException reach the
 * caller. A category string becomes a Web API search, the root categories are the user's library,
 * and the queue is the saved tracks. The single SpotifyWebApi keeps the last saved-track list, so
 * getRootCategories or getQueueTracks must run before album or artist lookups on entries the
 * library built.
 */
package com.belmenix.micromusic.providers.spotify;

import android.content.Context;

import com.elvatro.SearchAlbum;
import com.elvatro.SearchArtist;
import com.elvatro.SearchPlaylist;
import com.elvatro.SearchResults;
import com.elvatro.TrackSource;
import com.belmenix.micromusic.model.Track;

import java.io.IOException;
import java.util.LinkedList;

public class SpotifyProvider implements TrackSource {
    
    private SpotifyWebApi webApi = new SpotifyWebApi();

    public SpotifyProvider( Context ctx ) {

    }
    
    @Override
    public LinkedList<Track> getPlaylistTracks(SearchPlaylist playlist) throws IOException {
        return webApi.getPlaylistTracks(playlist);
    }

    @Override
    public LinkedList<Track> getArtistTracks(SearchArtist artist) throws IOException {
        return webApi.getArtistTracks(artist);
    }

    @Override
    public LinkedList<Track> getAlbumTracks(SearchAlbum album) throws IOException {
        return webApi.getAlbumTracks(album);
    }

    @Override
    public SearchResults getCategory( String category ) throws IOException {
        return webApi.search(category);
    }
    
    @Override
    public SearchResults getRootCategories() throws IOException {
        return webApi.getLibrary();
    }
    
    @Override
    public LinkedList<Track> getQueueTracks() throws IOException {
        return webApi.getSavedTracks();
    }
}
