package com.elvatro;

public class SearchAlbum implements Comparable {
	public String url;
	public String name;
	public boolean selected;
	public String imageUrl;
	
	@Override
	public int compareTo(Object another) {
		return compareByName((SearchAlbum) another);
	}
	
	public int compareByName(SearchAlbum another) {
		return name.compareTo(another.name);
	}
}
