/*
 * Holds one search response: a list per kind of result, a total per kind and the query that
 * produced them. The totals are fields of their own, apart from the list sizes.
 */
package com.elvatro;

import com.belmenix.micromusic.model.Track;

import java.util.LinkedList;

public class SearchResults {
	public LinkedList<SearchArtist> artists;
	public LinkedList<SearchAlbum> albums;
	public LinkedList<Track> tracks;
	public LinkedList<SearchPlaylist> playlists;
	public int albumTotal;
	public int artistTotal;
	public int trackTotal;
	public int playlistTotal;
	public String query;

}
