/*
 * Reads the device's shared audio library through the Android MediaStore content provider and
 * turns its rows into Track, SearchAlbum, SearchArtist and SearchPlaylist objects. The search
 * methods run a substring LIKE query on one column, or fetch every row when the query is null, and
 * drop media rows flagged as neither music nor podcast. getCategory bundles all four searches, and
 * getRootCategories and getQueueTracks call them with null. The ids put into search results are
 * what the get*Tracks methods expect back. There is no instance state: every query uses the
 * ContentResolver from ApplicationPlayer.getContext(), and every cursor is closed in a finally
 * block.
 */
package com.belmenix.micromusic.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvatro.SearchAlbum;
import com.elvatro.SearchArtist;
import com.elvatro.SearchPlaylist;
import com.elvatro.SearchResults;
import com.elvatro.TrackSource;
import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.model.Track;

import java.util.LinkedList;

public class SystemProvider implements TrackSource{

	/**
	 * Table of audio files on external storage, queried by the track, album and artist methods.
	 */
	private static Uri audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Table of playlists on external storage, queried only by searchPlaylists.
	 */
	private static Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	
	/**
	 * ctx is not kept, because queries take their context from ApplicationPlayer. The one-Context
	 * signature is what ProviderManager's reflective getConstructor(Context.class) lookup
	 * requires.
	 */
	public SystemProvider(Context ctx)
	{
		
	}
	
	/**
	 * Returns tracks whose TITLE contains title, or every audio row for null. title is bound as a
	 * query argument, so quotes in it are not parsed as SQL, but % and _ in it still act as LIKE
	 * wildcards. For example, "love" gives TITLE LIKE '%love%'.
	 */
	public LinkedList<Track> searchTracks(String title)
	{
		ContentResolver cr = ApplicationPlayer.getContext().getContentResolver();
		String[] projection = {
		    MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.ARTIST_ID,
		    MediaStore.Audio.Media.ALBUM_ID,
		    MediaStore.Audio.Media.TITLE,
		    MediaStore.Audio.Media.ALBUM,
		    MediaStore.Audio.Media.ARTIST,
		    MediaStore.Audio.Media.DURATION,
		    MediaStore.Audio.Media.DATA,
		    MediaStore.Audio.Media.IS_MUSIC,
		    MediaStore.Audio.Media.IS_PODCAST
			};
		LinkedList<Track> foundTracks = new LinkedList<Track>();

		int is_music;
		int is_podcast;
      
		Cursor cur = null;
		
		try{
			if(title != null)
				cur = cr.query(audioUri, projection, MediaStore.Audio.Media.TITLE + " LIKE '%' || ? || '%'", new String[]{title}, null);
			else
				cur = cr.query(audioUri, projection, null, null, null);
		
		
			// ContentResolver.query may return null, and the null check turns that case into an
			// empty list instead of an exception.
			while (cur != null && cur.moveToNext()) {
				is_music = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
				is_podcast = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST));
	
				// Keeps a row if either flag is set. A podcast with is_music 0 and is_podcast 1 is
				// kept, while a row with both flags 0, such as a ringtone, is skipped.
				if ((is_music == 0) && (is_podcast == 0)) {
					continue;
				}
				
				Track track = new Track();
				// Numeric ids are stored as decimal strings. For example, _ID 1234 becomes "1234",
				// which getAlbumTracks and getArtistTracks bind back as query arguments.
				track.trackId = String.valueOf(cur.getLong(cur
						.getColumnIndex(MediaStore.Audio.Media._ID)));
				track.albumId = String.valueOf(cur.getLong(cur
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
				track.artistId = String.valueOf(cur.getLong(cur
						.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
				track.track = cur.getString(cur
						.getColumnIndex(MediaStore.Audio.Media.TITLE));
				track.album = cur.getString(cur
						.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				track.artist = cur.getString(cur
						.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				track.path = cur.getString(cur
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				
				Uri artwork = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(track.albumId));
				if(artwork != null)
					track.artworkPath = artwork.toString();
				
				foundTracks.add(track);
	
			}
		}
		finally
		{
			// Runs even if a column read throws, so the cursor is released on every path.
			if(cur != null)
				cur.close();
		}

		return foundTracks;
	}
	
	/**
	 * Results are SearchAlbum entries. id holds the album id, artistId the artist id, name the
	 * album title, artist the artist name and imageUrl the artwork URI. getAlbumTracks reads id
	 * back as the album id.
	 */
	public LinkedList<SearchAlbum> searchAlbums(String query)
	{
		LinkedList<SearchAlbum> foundAlbums = new LinkedList<SearchAlbum>();
		
		int is_music;
		int is_podcast;
		ContentResolver cr = ApplicationPlayer.getContext().getContentResolver();
		// The DISTINCT prefix applies to every projected column. Without the GROUP BY, which is
		// only added when query is non-null, an album yields one row for each distinct artist and
		// flag combination.
		String[] albumsProjection  = {
				"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.IS_PODCAST			    
			};
		Cursor cur = null;
		
		try{
			// the selection closes the provider's WHERE parenthesis to append a GROUP BY
			if(query != null)
				cur = cr.query(audioUri, albumsProjection, MediaStore.Audio.Media.ALBUM + " LIKE '%' || ? || '%') GROUP BY (" + MediaStore.Audio.Media.ALBUM_ID, new String[]{query}, null);
			else
				cur = cr.query(audioUri, albumsProjection, null, null, null);
		
		while (cur != null && cur.moveToNext()) {
			is_music = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
			is_podcast = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST));

			// Same flag rule as searchTracks. It is checked on the row the query returned for the
			// album.
			if ((is_music == 0) && (is_podcast == 0)) {
				continue;
			}
			
			SearchAlbum album = new SearchAlbum();
			album.id = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
			album.artistId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
			album.name = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			album.artist = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			// Artwork URI is keyed by the album id, so every track of the album shares it.
			Uri artwork = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(album.id));
			if(artwork != null)
				album.imageUrl = artwork.toString();
			
			
			foundAlbums.add(album);
			
		}
		}
		finally
		{
			if(cur != null )
				cur.close();
		}
		
		return foundAlbums;
	}
	
	/**
	 * Results are SearchArtist entries. id holds the artist id and name the artist name.
	 * getArtistTracks reads id back as the artist id.
	 */
	public LinkedList<SearchArtist> searchArtists(String query)
	{
		LinkedList<SearchArtist> foundArtists = new LinkedList<SearchArtist>();
		int is_music;
		int is_podcast;
		ContentResolver cr = ApplicationPlayer.getContext().getContentResolver();
		// DISTINCT covers all four columns. With a null query, an artist with one music row (1,0)
		// and one podcast row (0,1) yields two rows, and both pass the flag check.
		String[] artistsProjection  = {
				"DISTINCT " + MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.IS_PODCAST			    
			};
		Cursor cur = null;
		
		try{
			// the selection closes the provider's WHERE parenthesis to append a GROUP BY
			if(query != null)
				cur = cr.query(audioUri, artistsProjection, MediaStore.Audio.Media.ARTIST + " LIKE '%' || ? || '%') GROUP BY (" + MediaStore.Audio.Media.ARTIST_ID, new String[]{query}, null);
			else
				cur = cr.query(audioUri, artistsProjection, null, null, null);
		while (cur != null && cur.moveToNext()) {
			is_music = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
			is_podcast = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST));

			// Same flag rule as searchTracks, applied to the one row returned for each artist or
			// flag combination.
			if ((is_music == 0) && (is_podcast == 0)) {
				continue;
			}
			SearchArtist artist = new SearchArtist();
			artist.id = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
			artist.name = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			
			foundArtists.add(artist);
			
		}
		}
		finally
		{
			if(cur != null)
				cur.close();
		}
		
		return foundArtists;
	}
	
	/**
	 * Results are SearchPlaylist entries. id holds the playlist id in decimal and name the
	 * playlist name. getPlaylistTracks parses id back as a long.
	 */
	public LinkedList<SearchPlaylist> searchPlaylists(String query)
	{
		LinkedList<SearchPlaylist> foundPlaylists = new LinkedList<SearchPlaylist>();
		ContentResolver cr = ApplicationPlayer.getContext().getContentResolver();
		// Playlist rows carry no music or podcast flags, so this loop does no filtering.
		String[] playlistsProjection  = {
				"DISTINCT " + MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.NAME			    
			};
		Cursor cur = null;
		
		try{
			if(query != null)
				cur = cr.query(playlistUri, playlistsProjection, MediaStore.Audio.Playlists.NAME + " LIKE '%' || ? || '%'", new String[]{query}, null);
			else
				cur = cr.query(playlistUri, playlistsProjection, null, null, null);
		
		while (cur != null && cur.moveToNext()) {
			SearchPlaylist playlist = new SearchPlaylist();
			// String.valueOf(Object) turns a null NAME into the four-letter string "null" rather
			// than a null field.
			playlist.name = String.valueOf(cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
			// The id is stored in decimal so getPlaylistTracks can parse it back with
			// Long.valueOf.
			playlist.id = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Playlists._ID)));
			foundPlaylists.add(playlist);
			
		}
		}
		finally
		{
			if(cur != null)
				cur.close();
		}
		return foundPlaylists;
	}
	

	
	/**
	 * Lists the tracks of one album. album.id must be an album id as produced by
	 * searchAlbums; a non-numeric id matches no rows.
	 */
	@Override
	public LinkedList<Track> getAlbumTracks(SearchAlbum album)
	{
		ContentResolver cr = ApplicationPlayer.getContext().getContentResolver();
		String[] projection = {
		    MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.ARTIST_ID,
		    MediaStore.Audio.Media.ALBUM_ID,
		    MediaStore.Audio.Media.TITLE,
		    MediaStore.Audio.Media.ALBUM,
		    MediaStore.Audio.Media.ARTIST,
		    MediaStore.Audio.Media.DURATION,
		    MediaStore.Audio.Media.DATA,
		    MediaStore.Audio.Media.IS_MUSIC,
		    MediaStore.Audio.Media.IS_PODCAST
			};
		LinkedList<Track> foundTracks = new LinkedList<Track>();

		int is_music;
		int is_podcast;
      
		Cursor cur = null;
		
		try
		{
		// The id is bound as an argument against ALBUM_ID. A null album.id becomes the string
		// "null" through String.valueOf and matches no rows.
		cur = cr.query(audioUri, projection, MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{String.valueOf(album.id)}, null);
		
		
		while (cur != null && cur.moveToNext()) {
			is_music = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
			is_podcast = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST));

			// Tracks of the album flagged as neither music nor podcast are left out, as in
			// searchTracks.
			if ((is_music == 0) && (is_podcast == 0)) {
				continue;
			}
			
			Track track = new Track();
			track.trackId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media._ID)));
			track.albumId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
			track.artistId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
			track.track = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.TITLE));
			track.album = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			track.artist = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			track.path = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.DATA));
			
			Uri artwork = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(track.albumId));
			if(artwork != null)
				track.artworkPath = artwork.toString();
			
			foundTracks.add(track);

		}
		}
		finally
		{
			if(cur != null)
				cur.close();
		}

		return foundTracks;
	}
	
	/**
	 * Lists the tracks of one artist. artist.id must be an artist id as produced by
	 * searchArtists.
	 */
	@Override
	public LinkedList<Track> getArtistTracks(SearchArtist artist)
	{
		ContentResolver cr = ApplicationPlayer.getContext().getContentResolver();
		String[] projection = {
		    MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.ARTIST_ID,
		    MediaStore.Audio.Media.ALBUM_ID,
		    MediaStore.Audio.Media.TITLE,
		    MediaStore.Audio.Media.ALBUM,
		    MediaStore.Audio.Media.ARTIST,
		    MediaStore.Audio.Media.DURATION,
		    MediaStore.Audio.Media.DATA,
		    MediaStore.Audio.Media.IS_MUSIC,
		    MediaStore.Audio.Media.IS_PODCAST
			};
		LinkedList<Track> foundTracks = new LinkedList<Track>();

		int is_music;
		int is_podcast;
      
		Cursor cur = null;
		
		try
		{
		
			// Matches on ARTIST_ID, not the artist name, so two artists with the same name but
			// different ids stay separate.
			cur = cr.query(audioUri, projection, MediaStore.Audio.Media.ARTIST_ID + "=?", new String[]{String.valueOf(artist.id)}, null);
		
		
		while (cur != null && cur.moveToNext()) {
			is_music = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
			is_podcast = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST));

			if ((is_music == 0) && (is_podcast == 0)) {
				continue;
			}
			
			Track track = new Track();
			track.trackId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media._ID)));
			track.albumId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
			track.artistId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
			track.track = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.TITLE));
			track.album = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			track.artist = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			track.path = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.DATA));
			
			Uri artwork = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(track.albumId));
			if(artwork != null)
				track.artworkPath = artwork.toString();
			
			foundTracks.add(track);

		}
		}
		finally
		{
			if(cur != null)
				cur.close();
		}

		return foundTracks;
	}
	
	
	/**
	 * The albums list is filled from searchAlbums and the artists list from searchArtists. A null
	 * query fills all four lists with every row.
	 */
	@Override
	public SearchResults getCategory(String query) {
		// Runs four independent queries, each matching its own column. For query "rock", tracks
		// match on title, albums on album name, artists on artist name and playlists on playlist
		// name.
		SearchResults results = new SearchResults();
		results.query = query;
		results.tracks = searchTracks(query);
		results.albums = searchAlbums(query);
		results.artists = searchArtists(query);
		results.playlists = searchPlaylists(query);
		
		return results;
	}

	/**
	 * Lists the members of one playlist. playlist.id must parse as a long, otherwise
	 * NumberFormatException is thrown. Members are not filtered by the music or podcast flags.
	 */
	@Override
	public LinkedList<Track> getPlaylistTracks(SearchPlaylist playlist)
	{
		ContentResolver cr = ApplicationPlayer.getContext().getContentResolver();
		// Builds the members URI for the external volume and this playlist. For example, id "7"
		// gives the member table of playlist 7.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlist.id));
		LinkedList<Track> foundTracks = new LinkedList<Track>();

      
		// AUDIO_ID is the member's id in the audio table, so trackId matches the _ID values
		// searchTracks produces for the same file.
		String[] playlistTracksProjection  = {
				MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ALBUM_ID,				
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATA
			};
		Cursor cur = null;
		
		try{
		cur = cr.query(uri, playlistTracksProjection, null, null, null);
		
		// Members come back in the provider's default order, because no sort order is passed.
		while (cur != null && cur.moveToNext()) {
			
			Track track = new Track();
			track.trackId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
			track.albumId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
			track.artistId = String.valueOf(cur.getLong(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
			track.track = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.TITLE));
			track.album = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			track.artist = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			track.path = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.DATA));
			
			// Artwork is derived from ALBUM_ID exactly as in the other track methods.
			Uri artwork = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(track.albumId));
			if(artwork != null)
				track.artworkPath = artwork.toString();
			
			foundTracks.add(track);
			
		}
		}
		finally
		{
			if(cur != null)
				cur.close();
		}
		
		return foundTracks;
	}

	@Override
	public SearchResults getRootCategories() {
		// A null query makes getCategory return the whole library in all four lists.
		return getCategory(null);
	}

	@Override
	public LinkedList<Track> getQueueTracks() {
		// Returns every audio row that passes the music or podcast check in searchTracks.
		return searchTracks(null);
		
	}
	
	
}
