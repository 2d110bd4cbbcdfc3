/*
 * Wraps one TrackSource whose class is chosen at run time and forwards every TrackSource call to
 * it unchanged. The constructor builds that source by reflection and records its class on the
 * shared Queue singleton. The forwarding methods add no caching, filtering or error handling, so
 * their results and IOExceptions come straight from the wrapped source.
 */
package com.belmenix.micromusic.providers;

import android.content.Context;

import com.elvatro.SearchAlbum;
import com.elvatro.SearchArtist;
import com.elvatro.SearchPlaylist;
import com.elvatro.SearchResults;
import com.elvatro.TrackSource;
import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.Track;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

public class ProviderManager implements TrackSource{

	/**
	 * The source that every forwarding method calls. Only the constructor sets it, and it stays
	 * null if building the instance threw.
	 */
	private TrackSource provider;
	public ProviderManager(Context context, Class<? extends TrackSource> provider)
	{	
		try {
			// The provider class needs a public constructor taking exactly one Context.
			// setProviderClass is reached only if that constructor returned, so the queue is told
			// about a provider only when one was built.
			this.provider = provider.getConstructor(Context.class).newInstance(context);
			Queue.getInstance().setProviderClass(provider);
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}



	@Override
	public LinkedList<Track> getAlbumTracks(SearchAlbum album)
			throws IOException {
		return provider.getAlbumTracks(album);
	}




	@Override
	public LinkedList<Track> getArtistTracks(SearchArtist artist)
			throws IOException {
		return provider.getArtistTracks(artist);
	}



	@Override
	public SearchResults getCategory(String query) throws IOException {
		return provider.getCategory(query);
	}



	@Override
	public LinkedList<Track> getPlaylistTracks(SearchPlaylist playlist)
			throws IOException {
		return provider.getPlaylistTracks(playlist);
	}


	public void reset() 
	{
	}



	@Override
	public SearchResults getRootCategories() throws IOException {
		return provider.getRootCategories();
	}



	@Override
	public LinkedList<Track> getQueueTracks() throws IOException {
		return provider.getQueueTracks();
	}
}
