/*
 * Reads a user's Spotify data over the Web API and turns its JSON into Track, SearchAlbum,
 * SearchArtist and SearchPlaylist objects. Each public fetch builds a URL and query string and
 * hands them to requestJson, which adds the stored bearer token, refreshes it ahead of expiry or
 * after a 401, and returns the body or null; the parse helpers then map the JSON arrays.
 * getLibrary and getSavedTracks page through saved tracks 50 at a time and keep the list in the
 * tracks field. The album and artist entries getLibrary groups from that list are marked selected,
 * so later lookups filter the list instead of calling the network. Token state lives in storage
 * reached through Utils with ApplicationPlayer's context.
 */
package com.belmenix.micromusic.providers.spotify;

import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elvatro.MainThreadRunner;
import com.elvatro.SearchAlbum;
import com.elvatro.SearchArtist;
import com.elvatro.SearchPlaylist;
import com.elvatro.SearchResults;
import com.elvatro.Utils;
import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.SpotifyHelper;
import com.belmenix.micromusic.model.Track;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyWebApi {
    
    /**
     * Last full saved-track list from getLibrary or getSavedTracks, which getArtistTracks and
     * getAlbumTracks filter for selected entries; it stays null until one of those has finished
     * paging.
     */
    private LinkedList<Track> tracks;
    
    /**
     * Builds the library in three passes: saved tracks paged 50 at a time, albums and artists
     * grouped from those tracks, then the user's playlists from /v1/me plus /users/{id}/playlists.
     * A null response during the track pass returns at once with only the tracks gathered so far,
     * with no cache update and no albums, artists or playlists. A JSON error stops paging and
     * carries on with what it has.
     */
    public SearchResults getLibrary() throws IOException {

        SearchResults results = new SearchResults();
        int offset = 0;
        final int LIMIT = 50;
        final String country = Locale.getDefault().getCountry();
        
        while( true ) {

            // Example: the third request has offset 100, giving "limit=50&offset=100&market="
            // followed by the default locale's country code.
            String params = "limit=" + LIMIT + "&offset=" + offset + (country != null ? "&market=" + country : "" );

            String response = requestJson("https://api.spotify.com/v1/me/tracks", params );

            if( response != null ) {
                try {
                    LinkedList<Track> chunkList = null;

                    JSONObject root = new JSONObject( response );
                    // Saved-track items wrap each track object under "track", hence the key.
                    chunkList = parseTracks( root.getJSONArray("items"), "track" );

                    if( results.tracks == null ) {
                        results.tracks = new LinkedList<Track>();
                    }

                    results.tracks.addAll(chunkList);
                    // trackTotal takes the server's total on every page, so it can exceed the size
                    // of results.tracks when paging stops early.
                    results.trackTotal = root.getInt("total");

                    // Paging ends when next reads as null or as the text "null", or when a page is
                    // empty. Example: a total of 120 gives requests at offsets 0, 50 and 100, the
                    // last holding 20 items with no next page.
                    if( root.getString("next") == null || root.getString("next").equals("null") || chunkList.size() == 0 ) {
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
                offset += LIMIT;
            } else {
                return results;
            }
        }
        
        // cache for further actions
        tracks = results.tracks;
        
        // buildAlbums yields SearchAlbum entries keyed by albumId, and these go into
        // results.albums. buildArtists yields SearchArtist entries keyed by artistId, and these go
        // into results.artists.
        results.albums = buildAlbums(results.tracks);
        // The album and artist totals count the distinct groups built here, not a server figure.
        results.albumTotal = results.albums != null ? results.albums.size() : 0;
        
        results.artists = buildArtists(results.tracks);
        results.artistTotal = results.artists != null ? results.artists.size() : 0;
        
        // get user id
        String userId = null;
        // A failed or unparsable /v1/me leaves userId null. That skips the playlist pass, but
        // tracks, albums and artists are still returned.
        String userResponse = requestJson("https://api.spotify.com/v1/me", null );
        if( userResponse != null ) {
            try {
                JSONObject root = new JSONObject( userResponse );
                userId = root.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        if( userId != null ) {
            offset = 0;
            
            while( true ) {
                // No market parameter here, unlike the track requests.
                String params = "limit=" + LIMIT + "&offset=" + offset;
                String response = requestJson("https://api.spotify.com/v1/users/" + userId + "/playlists", params );
                
                if( response != null ) {
                    try {
                        JSONObject root = new JSONObject( response );
                        LinkedList<SearchPlaylist> chunkList = parsePlaylists( root.getJSONArray("items") );

                        if( results.playlists == null ) {
                            results.playlists = new LinkedList<SearchPlaylist>();
                        }

                        results.playlists.addAll(chunkList);
                        // playlistTotal is the server's total and can exceed the playlists
                        // collected if paging stops early.
                        results.playlistTotal = root.getInt("total");

                        if( root.getString("next") == null || root.getString("next").equals("null") || chunkList.size() == 0 ) {
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                    offset += LIMIT;
                } else {
                    // A null playlist page breaks rather than returns, so the playlists gathered
                    // so far are kept.
                    break;
                }
            }
        }
        
        return results;
    }

	/**
	 * Uses the same paging as the track pass of getLibrary but returns a bare list. It is null,
	 * not empty, when the first request yields no body, and a null response after that returns the
	 * partial list without touching the cache.
	 */
	public LinkedList<Track> getSavedTracks() throws IOException {
	    
	    LinkedList<Track> tracks = null;
	    int offset = 0;
	    final int LIMIT = 50;
        final String country = Locale.getDefault().getCountry();
        
        while( true ) {

            String params = "limit=" + LIMIT + "&offset=" + offset + (country != null ? "&market=" + country : "" );

            String response = requestJson("https://api.spotify.com/v1/me/tracks", params );

            if( response != null ) {
                try {
                    LinkedList<Track> chunkList = null;

                    JSONObject root = new JSONObject( response );
                    chunkList = parseTracks( root.getJSONArray("items"), "track" );

                    if( tracks == null ) {
                        tracks = new LinkedList<Track>();
                    }

                    tracks.addAll(chunkList);

                    if( root.getString("next") == null || root.getString("next").equals("null") || chunkList.size() == 0 ) {
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
                offset += LIMIT;
            } else {
                return tracks;
            }
        }
	    
	    // cache for further actions
	    this.tracks = tracks;

        return tracks;
    }

	/**
	 * Runs one search across tracks, albums, artists and playlists, keeping up to 10 of each. An
	 * encoding failure or a null response returns the result with only query set, and a JSON error
	 * part-way keeps the fields filled before it.
	 */
	public SearchResults search( String query ) throws IOException {
        
        SearchResults result = new SearchResults();
        result.query = query;
        final String country = Locale.getDefault().getCountry();
        final int LIMIT = 10;
        
        // URL-encode user query
        String uriQuery;
        try {
            // Example: "daft punk" encodes to "daft+punk", and the line below appends "*", giving
            // "q=daft+punk*".
            uriQuery = URLEncoder.encode( query, "utf-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return result;
        }
        
        String params = "q=" + uriQuery + "*" + "&type=track,album,artist,playlist&limit=" + LIMIT + (country != null ? "&market=" + country : "" );

        String response = requestJson("https://api.spotify.com/v1/search", params );
        
        if( response != null ) {
            try {
                JSONObject root = new JSONObject( response );
                // The albums array fills result.albums and the artists array fills result.artists,
                // matching the groupings getLibrary builds.
                result.albums = parseAlbums( root.getJSONObject("albums").getJSONArray("items") );
                // Search items are track objects themselves, so no wrapping key is passed.
                result.tracks = parseTracks( root.getJSONObject("tracks").getJSONArray("items"), null );
                result.artists = parseArtists( root.getJSONObject("artists").getJSONArray("items") );
                result.playlists = parsePlaylists( root.getJSONObject("playlists").getJSONArray("items") );
                // These totals are the server's match counts and can exceed the 10 items kept per
                // type.
                result.albumTotal = root.getJSONObject("albums").getInt("total");
                result.trackTotal = root.getJSONObject("tracks").getInt("total");
                result.artistTotal = root.getJSONObject("artists").getInt("total");
                result.playlistTotal = root.getJSONObject("playlists").getInt("total");
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * Selected artists, as buildArtists marks them, are answered from the cached list by artistId
     * with no request. That needs getLibrary or getSavedTracks to have filled the cache. Other
     * artists get their top tracks for the locale's country, and a null body or a JSON error gives
     * an empty list.
     */
    public LinkedList<Track> getArtistTracks(SearchArtist artist) throws IOException {
        
        if( artist.selected ) {
            LinkedList<Track> tracks = new LinkedList<Track>();
            for( Track track : this.tracks ) {
                if( track.artistId.equals( artist.id ) ) {
                    tracks.add( track );
                }
            }
            return tracks;
        }

        String country = Locale.getDefault().getCountry();
        // market and country both carry the same locale country code.
        String params = "market=" + country + "&country=" + country;
        
        String response = requestJson("https://api.spotify.com/v1/artists/" + artist.id + "/top-tracks", params );
        
        LinkedList<Track> tracks = new LinkedList<Track>();
        
        if( response != null ) {
            try {
                JSONObject root = new JSONObject( response );
                tracks = parseTracks( root.getJSONArray("tracks"), null );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return tracks;
    }
    
    /**
     * Selected albums filter the cache by albumId and sort the matches by Track's natural order.
     * Other albums read the single page the album tracks request returns. On that path disc and
     * track numbers stay unset, and a track without artists keeps artist and artistId unset.
     */
    public LinkedList<Track> getAlbumTracks(SearchAlbum album) throws IOException {
        
        LinkedList<Track> tracks = new LinkedList<Track>();

        // selected is set only by buildAlbums, so matching tracks come from the cache by
        // albumId.
        if( album.selected ) {
            for( Track track : this.tracks ) {
                if( track.albumId.equals( album.id ) ) {
                    tracks.add( track );
                }
            }
            Collections.sort(tracks);
            return tracks;
        }
        
        String country = Locale.getDefault().getCountry();
        String params = "market=" + country;
        
        String response = requestJson("https://api.spotify.com/v1/albums/" + album.id + "/tracks", params );
        
        if( response != null ) {
            try {
                JSONObject root = new JSONObject( response );
                JSONArray tracksArray = root.getJSONArray("items");
                
                int count = tracksArray.length();
                
                for( int i = 0; i < count; i++ ) {
                    JSONObject trackObject = tracksArray.getJSONObject(i);
                    
                    Track track = new Track();
                    // The album name, id and artwork are copied from the entry.
                    track.album = album.name;
                    track.albumId = album.id;
                    track.artworkPath = album.imageUrl;
                    JSONArray artists = trackObject.getJSONArray("artists");
                    if( artists.length() > 0 ) {
                        track.artist = artists.getJSONObject(0).getString("name");
                        track.artistId = artists.getJSONObject(0).getString("id");
                    }
                    track.path = trackObject.getString("uri");
                    track.track = trackObject.getString("name");
                    track.trackId = trackObject.getString("id");
                    tracks.add(track);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return tracks;
    }
    
    /**
     * Pages the playlist's tracks href 50 at a time and always returns a list, possibly empty.
     * Unlike the saved-track loops, an empty page does not stop paging. Only a null next, a JSON
     * error or a null body stops it, and each keeps what was gathered.
     */
    public LinkedList<Track> getPlaylistTracks(SearchPlaylist playlist) throws IOException {
        
        LinkedList<Track> tracks = new LinkedList<Track>();
        int offset = 0;
        final int LIMIT = 50;
        
        while( true ) {

            String params = "limit=" + LIMIT + "&offset=" + offset;

            // playlist.url is the full tracks href from parsePlaylists, so no base is added here;
            // requestJson still swaps its API host for the preference value.
            String response = requestJson(playlist.url, params );

            if( response != null ) {
                try {
                    LinkedList<Track> chunkList = null;

                    JSONObject root = new JSONObject( response );
                    // Local files are skipped. A page of only local items yields an empty chunk,
                    // and paging goes on while there is a next page.
                    chunkList = parseSavedTracks( root.getJSONArray("items") );

                    tracks.addAll(chunkList);

                    if( root.getString("next") == null || root.getString("next").equals("null") ) {
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
                offset += LIMIT;
            } else {
                break;
            }
        }
        
        return tracks;
    }
    
    /**
     * Sends an authorized GET and returns the UTF-8 body. It returns null when the URL is
     * malformed, when the token cannot be refreshed, or when a FileNotFoundException comes up. A
     * 401 refreshes and retries, and a 403 naming insufficient scope warns the user and falls
     * through to the body read. Other 4xx codes throw IOException.
     */
    private String requestJson( String url, String params ) throws IOException {

        HttpURLConnection connection = null;
        InputStream stream = null;

        // The key is read before the refresh below, so a token refreshed there is first used by
        // the next call. A missing key is only logged, and the request then goes without an
        // Authorization header.
        String accessKey = Utils.getSpotifyAuth(ApplicationPlayer.getContext());
        if( accessKey == null ) {
        	Log.e("n7.SpotifyWebApi", "Don't have spotify auth token!");
        }

        try {
        	refreshTokenIfExpiring();
        	
            // The Web API address is the pref_spotify_api preference, defaulting to the written one.
            url = url.replace("https://api.spotify.com", address("pref_spotify_api", "https://api.spotify.com"));
            // Example: ".../v1/search" with params "q=x*&type=..." becomes
            // ".../v1/search?q=x*&type=..."; null params add no "?".
            String varyingUrl = url + (params != null ? ("?" + params) : "");
            
            connection = (HttpURLConnection) new URL(varyingUrl).openConnection();
            
            if( accessKey != null ) {
            	connection.addRequestProperty("Authorization", "Bearer " + accessKey );
            }
            
            // openConnection does not send anything; getResponseCode performs the request.
            int responseCode = connection.getResponseCode();
            
            String data = "";
            
            // Status 500 and above skips this block and reaches getInputStream, which reports it
            // to the caller as an IOException.
            if( responseCode >= 400 && responseCode <= 499 ) {
            	stream = connection.getErrorStream();
            	data = readStream(stream);
            	if(responseCode == 401){            		
            		Log.w("n7.SpotifyWebApi", "Server returned: " + data);            		
            		// A successful refresh stores the new token, and the repeated call reads it at
            		// its start.
            		refreshToken();
            		// After a refresh the request is repeated through recursion. A refresh that is
            		// refused, or has nothing to refresh with, throws and ends it.
            		return requestJson(url, params);
            	}else if(responseCode == 403 && data != null && data.contains("Insufficient client scope")){
            		// The toast is posted through MainThreadRunner because Android toasts need a
            		// looper thread. Afterwards control falls through to the normal body read
            		// below.
            		MainThreadRunner.run(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ApplicationPlayer.getContext(), "Spotify scopes have changed, please reinstall or clear app data!", Toast.LENGTH_LONG).show();
						}
					});
            	} else {
            		Log.e("n7.SpotifyWebApi", "Server returned: " + data);
            		// The exception message holds only the status; the body goes to the log above.
            		throw new IOException("Got following HTTP Status from server: " + responseCode );
            	}
            	
            }
            
            stream = connection.getInputStream();
            
            data = readStream(stream);
            
            return data;
            
        } catch (FileNotFoundException e) {
            return null;
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        } catch (SpotifyKeyInvalidException e) {
        	e.printStackTrace();
        } finally {
            // Runs on every exit, including after a recursive retry has returned.
            Utils.disconnectQuietly(connection);
            Utils.closeQuietly(stream);
        }
        
        return null;
    }

    /**
     * Refreshes when the stored expiry is under 300000 ms (five minutes) away or already past.
     * Example: an expiry 200000 ms ahead gives timeDiff 200000 and a refresh, while 400000 ms
     * ahead does nothing.
     */
    public static void refreshTokenIfExpiring() throws SpotifyKeyInvalidException, IOException{
		long timeDiff = Utils.getSpotifyAuthExpiration(ApplicationPlayer.getContext()) - System.currentTimeMillis();
		if(timeDiff < 300000){ // token will expire soon. let's be pro-active 
			refreshToken();
		}
	}
    
    /**
     * Exchanges the stored refresh token for a new access token. If no refresh token is stored, it
     * tries authorization_code mode. If neither is stored, it throws SpotifyKeyInvalidException.
     */
    public static void refreshToken() throws SpotifyKeyInvalidException, IOException{
    	// refresh_token mode wins whenever a refresh token is stored, even if a code is stored
    	// too.
    	String refreshToken = Utils.getSpotifyRefreshAuth(ApplicationPlayer.getContext());
    	String authCode = Utils.getSpotifyCode(ApplicationPlayer.getContext());
		String mode;
		
		if(refreshToken == null){
			Log.d("n7.SpotifyWebApi", "Cannot refresh spotify token. No refresh token. Trying authorization_code mode");
			if(authCode == null){
				Log.w("n7.SpotifyWebApi", "Cannot try authorization_code mode. No code exist.");
				throw new SpotifyKeyInvalidException("No refresh token or code to refresh with");
			}
			mode = "authorization_code";
		}else{
			mode = "refresh_token";
		}
		
    	Log.d("n7.SpotifyWebApi", "RequestTokenRefresh, mode: " + mode);
		
		// The token endpoint sits on the accounts address, which the pref_spotify_accounts
		// preference can replace.
		String url = accountsAddress() + "/api/token";
		HttpURLConnection con = null;
		OutputStream out = null;
		InputStream in = null;
		String data = "";
		try {
			// open
			con = (HttpURLConnection) new URL(url).openConnection();

			// configure
			con.setDoInput(true);
			// setDoOutput is needed to write the form body; the method is set to POST explicitly
			// as well.
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// write
			out = con.getOutputStream();
			// The refresh token is sent in refresh_token mode, the code and the sign-in's redirect
			// URI in authorization_code mode.
			String writeStr = "grant_type=" + mode
				+ "&client_id=YOUR_CLIENT_ID" +
				"&client_secret=YOUR_CLIENT_SECRET";
			if(refreshToken != null){
				writeStr += "&refresh_token=" + refreshToken;
			}else{
				// Only the redirect URI is URL-encoded; the code and the refresh token are
				// appended as stored.
				writeStr += "&code=" + authCode + "&redirect_uri=" + URLEncoder.encode(SpotifyHelper.REDIRECT_URI, "utf-8");
			}
			// The body must be written before getResponseCode, which sends the request.
			out.write(writeStr.getBytes());

			int responseCode = con.getResponseCode();

			// Any 4xx becomes SpotifyKeyInvalidException, which requestJson turns into a null
			// result. 5xx codes instead reach getInputStream and throw IOException to the caller.
			if (responseCode >= 400 && responseCode <= 499) {

				in = con.getErrorStream();
				data = readStream(in);
				Log.e("n7.SpotifyWebApi", "Server returned: " + data);
				throw new SpotifyKeyInvalidException("Got following HTTP Status from server: " + responseCode);
			}

			in = con.getInputStream();

			data = readStream(in);
			JSONObject root = new JSONObject(data);

			// A body without access_token throws JSONException, which is logged below and leaves
			// every stored value untouched.
			String accessToken = root.getString("access_token");
			String refresh = null;
			try{ // maybe there is no refresh_token in returned data 
				refresh = root.getString("refresh_token");
			}catch (JSONException e){
				Log.v("n7.SpotifyWebApi", "No refresh token");
			}
			
			// The token is stored before expires_in is read, so a body missing expires_in keeps
			// the new token with the old expiry.
			Utils.setSpotifyAuth(ApplicationPlayer.getContext(), accessToken);

			int expires = root.getInt("expires_in");
			Log.d("n7.SpotifyWebApi", "Got new token. Expires in (s): " + expires);
			// Example: expires_in 3600 stores now plus 3,600,000 ms, so refreshTokenIfExpiring
			// starts refreshing after 55 minutes.
			Utils.setSpotifyAuthExpiration(ApplicationPlayer.getContext(), System.currentTimeMillis() + expires * 1000);
			
			// A reply without refresh_token keeps the stored one. After an authorization_code
			// exchange that returns one, later refreshes use refresh_token mode.
			if(refresh != null){
				Utils.setSpotifyRefreshAuth(ApplicationPlayer.getContext(), refresh);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Utils.disconnectQuietly(con);
			Utils.closeQuietly(in);
			Utils.closeQuietly(out);
		}

	}

    
    /**
     * The address stored under key in the default preferences, else the written one.
     */
    private static String address(String key, String written) {
        // Reads the app's default SharedPreferences on each call, so a changed address applies to
        // the next request.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationPlayer.getContext()).getString(key, written);
    }

    /**
     * The accounts service's address: the pref_spotify_accounts preference, else the written one.
     */
    public static String accountsAddress() {
        return address("pref_spotify_accounts", "https://accounts.spotify.com");
    }

    /**
     * Checked exception that refreshToken throws when there is nothing to refresh with or when the
     * token endpoint answers 4xx; requestJson catches it and returns null.
     */
    public static class SpotifyKeyInvalidException extends Exception{
		private static final long serialVersionUID = 2827201967039594606L;

		public SpotifyKeyInvalidException(){
			super();
		}
    	
    	public SpotifyKeyInvalidException(String message){
    		super(message);
    	}
    }
    
    /**
     * Maps playlists to SearchPlaylist, with the tracks href in url.
     */
    private LinkedList<SearchPlaylist> parsePlaylists( JSONArray array ) throws JSONException {
        
        LinkedList<SearchPlaylist> playlists = new LinkedList<SearchPlaylist>();
        
        int count = array.length();
        
        for( int i = 0; i < count; i++ ) {
            JSONObject playlistObject = array.getJSONObject(i);
            
            SearchPlaylist playlist = new SearchPlaylist();
            playlist.name = playlistObject.getString("name");
            playlist.id = playlistObject.getString("id");
            JSONObject tracksObject = playlistObject.getJSONObject("tracks");
            // url keeps the full tracks href, which getPlaylistTracks pages directly.
            playlist.url = tracksObject.getString("href");
            
            JSONArray images = playlistObject.getJSONArray("images");
            int imgCount = images.length();
            for( int j = 0; j < imgCount; j++ ) {
                JSONObject image = images.getJSONObject(j);
                // Prefers the image exactly 300 pixels wide. With none, the first image is used,
                // and an empty images array leaves imageUrl null.
                if( image.getInt("width") == 300 ) {
                    playlist.imageUrl = image.getString("url");
                    break;
                }
            }
            
            if( playlist.imageUrl == null ) {
                if( imgCount > 0 ) {
                    playlist.imageUrl = images.getJSONObject(0).getString("url");
                }
            }
            
            playlists.add(playlist);
        }
        
        return playlists;
    }
    
    /**
     * Maps artists to SearchArtist.
     */
    private LinkedList<SearchArtist> parseArtists( JSONArray array ) throws JSONException {
        
        LinkedList<SearchArtist> artists = new LinkedList<SearchArtist>();
        
        int count = array.length();
        
        for( int i = 0; i < count; i++ ) {
            JSONObject artistObject = array.getJSONObject(i);
            
            SearchArtist artist = new SearchArtist();
            artist.name = artistObject.getString("name");
            artist.id = artistObject.getString("id");
            
            JSONArray images = artistObject.getJSONArray("images");
            int imgCount = images.length();
            for( int j = 0; j < imgCount; j++ ) {
                JSONObject image = images.getJSONObject(j);
                if( image.getInt("width") == 300 ) {
                    artist.imageUrl = image.getString("url");
                    break;
                }
            }
            
            // Same fallback as for playlists: the first image if no 300-pixel one exists, or null
            // when images is empty.
            if( artist.imageUrl == null ) {
                if( imgCount > 0 ) {
                    artist.imageUrl = images.getJSONObject(0).getString("url");
                }
            }
            
            artists.add(artist);
        }
        
        return artists;
    }
    
    /**
     * Reads each item directly, or from its field named by key. Saved-track items look like
     * {"track": {...}} and pass "track", while search and top-track arrays hold track objects and
     * pass null. Only the first listed artist is kept. Artwork is the 300-pixel album image with
     * no fallback, so it can be null. Disc and track numbers are filled. A missing required field
     * throws JSONException, which the caller catches for the whole array.
     */
    private LinkedList<Track> parseTracks( JSONArray array, String key ) throws JSONException {
        LinkedList<Track> tracks = new LinkedList<Track>();
        
        int count = array.length();
        
        for( int i = 0; i < count; i++ ) {
            JSONObject trackObject;
            
            if( key != null) {
                trackObject = array.getJSONObject(i).getJSONObject(key);
            } else {
                trackObject = array.getJSONObject(i);
            }
            
            Track track = new Track();
            track.album = trackObject.getJSONObject("album").getString("name");
            JSONArray artists = trackObject.getJSONArray("artists");
            if( artists.length() > 0 ) {
                track.artist = artists.getJSONObject(0).getString("name");
                track.artistId = artists.getJSONObject(0).getString("id");
            }
            
            JSONArray images = trackObject.getJSONObject("album").getJSONArray("images");
            int imgCount = images.length();
            for( int j = 0; j < imgCount; j++ ) {
                JSONObject image = images.getJSONObject(j);
                if( image.getInt("width") == 300 ) {
                    track.artworkPath = image.getString("url");
                    break;
                }
            }
            
            track.albumId = trackObject.getJSONObject("album").getString("id");
            track.path = trackObject.getString("uri");
            track.track = trackObject.getString("name");
            track.trackId = trackObject.getString("id");
            track.diskNumber = trackObject.getInt("disc_number");
            track.trackNumber = trackObject.getInt("track_number");
            
            tracks.add(track);
        }
        
        return tracks;
    }
    
    /**
     * Works like parseTracks with key "track", but skips items whose is_local is true and leaves
     * disc and track numbers unset.
     */
    private LinkedList<Track> parseSavedTracks( JSONArray array ) throws JSONException {
        LinkedList<Track> tracks = new LinkedList<Track>();
        
        int count = array.length();
        
        for( int i = 0; i < count; i++ ) {
            JSONObject trackObject;
            
            trackObject = array.getJSONObject(i);
            
            if( trackObject.getBoolean("is_local") ) {
                continue;
            }
            
            trackObject = trackObject.getJSONObject("track");
            
            Track track = new Track();
            track.album = trackObject.getJSONObject("album").getString("name");
            JSONArray artists = trackObject.getJSONArray("artists");
            if( artists.length() > 0 ) {
                track.artist = artists.getJSONObject(0).getString("name");
                track.artistId = artists.getJSONObject(0).getString("id");
            }
            
            JSONArray images = trackObject.getJSONObject("album").getJSONArray("images");
            int imgCount = images.length();
            for( int j = 0; j < imgCount; j++ ) {
                JSONObject image = images.getJSONObject(j);
                if( image.getInt("width") == 300 ) {
                    track.artworkPath = image.getString("url");
                    break;
                }
            }
            
            track.albumId = trackObject.getJSONObject("album").getString("id");
            track.path = trackObject.getString("uri");
            track.track = trackObject.getString("name");
            track.trackId = trackObject.getString("id");
            
            tracks.add(track);
        }
        
        return tracks;
    }
    
    /**
     * Maps albums to SearchAlbum. imageUrl is the 300-pixel-wide artwork, and artist is left
     * empty.
     */
    private LinkedList<SearchAlbum> parseAlbums( JSONArray array ) throws JSONException {
    
        LinkedList<SearchAlbum> albums = new LinkedList<SearchAlbum>();
        
        int count = array.length();
        
        for( int i = 0; i < count; i++ ) {
            JSONObject albumObject = array.getJSONObject(i);
            
            SearchAlbum album = new SearchAlbum();
            album.name = albumObject.getString("name");
            album.artist = "";
            
            JSONArray images = albumObject.getJSONArray("images");
            int imgCount = images.length();
            // No fallback image: imageUrl stays null when no image is exactly 300 pixels wide.
            for( int j = 0; j < imgCount; j++ ) {
                JSONObject image = images.getJSONObject(j);
                if( image.getInt("width") == 300 ) {
                    album.imageUrl = image.getString("url");
                    break;
                }
            }
            
            album.id = albumObject.getString("id");
            
            albums.add(album);
        }
        
        return albums;
    }
    
    /**
     * Groups tracks into one SearchAlbum per albumId, as getAlbumTracks reads them. Null input
     * yields null.
     */
    private static LinkedList<SearchAlbum> buildAlbums( LinkedList<Track> tracks ) {
    
        if( tracks == null )
    	    return null;
    	
    	LinkedList<SearchAlbum> albums = new LinkedList<SearchAlbum>();
    	
    	for( Track track : tracks ) {
    	    
    	    boolean exists = false;
    	    
    	    // Linear scan of the albums built so far, so the cost grows with tracks times albums.
    	    // The first track of an album sets its artist and artwork. Example: tracks from albums
    	    // A, B, A yield two entries, with A taken from the first track.
    	    for( SearchAlbum album : albums ) {
    	        if( album.id.equals( track.albumId ) ) {
    	            exists = true;
    	            break;
    	        }
    	    }
    	    
    	    if( !exists ) {
                SearchAlbum album = new SearchAlbum();
                album.name = track.album;
                album.id = track.albumId;
                // selected makes getAlbumTracks read from the cache.
                album.artist = track.artist;
                album.artistId = track.artistId;
                album.imageUrl = track.artworkPath;
                album.selected = true;
                albums.add(album);
    	    }
    	}
    	
    	// Sorted by SearchAlbum's natural order before returning.
    	Collections.sort(albums);
    	
    	return albums;
    }
    
    /**
     * Groups tracks into one SearchArtist per artistId. The first track of each artist sets the
     * name, and selected makes getArtistTracks filter the cache.
     */
    private static LinkedList<SearchArtist> buildArtists( LinkedList<Track> tracks ) {
        
        if( tracks == null )
            return null;
        
        LinkedList<SearchArtist> artists = new LinkedList<SearchArtist>();
        
        for( Track track : tracks ) {
            boolean exists = false;
            
            for( SearchArtist artist : artists ) {
                // Same linear de-duplication as buildAlbums. These entries get no image.
                if( artist.id.equals( track.artistId ) ) {
                    exists = true;
                    break;
                }
            }
            
            if( !exists ) {
                SearchArtist artist = new SearchArtist();
                artist.name = track.artist;
                artist.id = track.artistId;
                artist.selected = true;
                artists.add(artist);
            }
        }
        
        // Sorted by SearchArtist's natural order before returning.
        Collections.sort(artists);
        
        return artists;
    }
    
    /**
     * Decodes the stream as UTF-8 and joins the lines without their line breaks, which JSON bodies
     * tolerate. It returns null only if UTF-8 is unsupported. The reader is not closed here;
     * callers close the stream.
     */
    private static String readStream( InputStream in ) throws IOException {

        try {
            BufferedReader br;

            br = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );

            String line = null;
            StringBuilder data = new StringBuilder();

            while( (line = br.readLine()) != null ) {
                data.append(line);
            }

            return data.toString();

        } catch( UnsupportedEncodingException e ) {
        }

        return null;
    }
}
