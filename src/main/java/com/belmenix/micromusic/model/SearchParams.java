/*
 * Serializable holder of four public boolean flags, one each for tracks, albums, artists and
 * playlists, all true by default.
 */
package com.belmenix.micromusic.model;

import java.io.Serializable;

public class SearchParams implements Serializable
{
   private static final long serialVersionUID = -6482784363253353430L;
   
   public boolean tracksEnabled = true;
   public boolean albumsEnabled = true;
   public boolean artistsEnabled = true;
   public boolean playlistsEnabled = true;
}
