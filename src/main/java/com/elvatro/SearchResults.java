package com.elvatro;

import com.belmenix.micromusic.model.Track;

import java.util.LinkedList;

public class SearchResults {
	public LinkedList<SearchArtist> albums;
	public LinkedList<SearchAlbum> artists;
	public LinkedList<Track> tracks;
	public LinkedList<SearchPlaylist> playlists;
	public int artistTotal;
	public int albumTotal;
	public int trackTotal;
	public int playlistTotal;
	public String query;

}
