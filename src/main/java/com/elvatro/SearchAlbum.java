/*
 * Holder for one album search result, ordered by name through the raw Comparable interface.
 */
package com.elvatro;

public class SearchAlbum implements Comparable {
	public String id;
	public String artistId;
	public String name;
	public String artist;
	public String imageUrl;
	public boolean selected;
	
	@Override
	public int compareTo(Object another) {
		// Comparing with another type throws ClassCastException; a null name throws
		// NullPointerException.
		return compareByName((SearchAlbum) another);
	}
	
	public int compareByName(SearchAlbum another) {
		// Case-sensitive String order, so "Zoo" sorts before "abc".
		return name.compareTo(another.name);
	}
}
