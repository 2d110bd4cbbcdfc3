package com.elvatro;

public class SearchPlaylist {
	public String title;
	public String subtitle;
	public String url;
	public String imageUrl;
}
