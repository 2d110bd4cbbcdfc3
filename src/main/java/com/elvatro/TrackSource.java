/*
 * Declares what a music source supplies: root categories, a category looked up by key, and track
 * lists for an album, artist, playlist or the queue. Each lookup may throw IOException.
 */
package com.elvatro;

import com.belmenix.micromusic.model.Track;

import java.io.IOException;
import java.util.LinkedList;

public interface TrackSource {

	public SearchResults getRootCategories() throws IOException;

	public SearchResults getCategory(String key) throws IOException;

	public LinkedList<Track> getAlbumTracks(SearchAlbum album) throws IOException;

	public LinkedList<Track> getArtistTracks(SearchArtist artist) throws IOException;

	public LinkedList<Track> getPlaylistTracks(SearchPlaylist playlist) throws IOException;

	public LinkedList<Track> getQueueTracks() throws IOException;

}
