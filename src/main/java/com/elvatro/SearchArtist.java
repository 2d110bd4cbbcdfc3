package com.elvatro;

public class SearchArtist implements Comparable {
	public String name;
	public String url;
	public String sortKey;
	public String imageUrl;
	public String description;
	public boolean selected;
	
	@Override
	public int compareTo(Object another) {
		return compareBySortKey((SearchArtist) another);
	}
	
	public int compareBySortKey(SearchArtist another) {
		return sortKey.compareTo(another.sortKey);
	}
}
