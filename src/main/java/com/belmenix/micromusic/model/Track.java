/*
 * Serializable record of a track's album, artist and track names and ids, plus its artwork path,
 * file path, track number and disc number. Its natural order sorts by disc number first and then
 * by track number.
 */
package com.belmenix.micromusic.model;

import java.io.Serializable;

public class Track implements Serializable, Comparable<Track> {

    private static final long serialVersionUID = -4721969607630053224L;
    
    public String album;
    public String artist;
    public String track;
	public String artistId;
	public String albumId;
	public String trackId;
	public String artworkPath;
	public String path;
	public int trackNumber;
	public int diskNumber;
    
    @Override
    public int compareTo(Track another) {
        // Example: disc 1 track 9 sorts before disc 2 track 1, and disc 1 track 3 sorts before
        // disc 1 track 4. Equal disc and track numbers compare as 0 whatever the other fields
        // hold.
        if(this.diskNumber < another.diskNumber)
            return -1;
        else if(this.diskNumber > another.diskNumber)
            return 1;
        else {
            if(this.trackNumber < another.trackNumber)
                return -1;
            else if(this.trackNumber > another.trackNumber)
                return 1;
            else
                return 0;
        }
    }
}
