/*
 * Holder for one artist search result, ordered by name through the raw Comparable interface.
 */
package com.elvatro;

public class SearchArtist implements Comparable {
	public String id;
	public String name;
	public boolean selected;
	public String imageUrl;
	
	@Override
	public int compareTo(Object another) {
		// Comparing with a non-SearchArtist throws ClassCastException.
		return compareByName((SearchArtist) another);
	}
	
	public int compareByName(SearchArtist another) {
		return name.compareTo(another.name);
	}
}
