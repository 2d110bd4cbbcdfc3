/*
 * Holder for one playlist search result.
 */
package com.elvatro;

public class SearchPlaylist {
	public String id;
	public String name;
	public String url;
	public String imageUrl;
}
