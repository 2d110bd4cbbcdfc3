package com.elvatro;

public class SearchAlbum implements Comparable {
	public String name;
	public String url;
	public String sortKey;
	public String imageUrl;
	public String description;
	public boolean selected;
	
	@Override
	public int compareTo(Object another) {
		return compareBySortKey((SearchAlbum) another);
	}
	
	public int compareBySortKey(SearchAlbum another) {
		return sortKey.compareTo(another.sortKey);
	}
}
