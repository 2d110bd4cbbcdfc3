/*
 * Robolectric tests of SystemProvider reading rows from MediaStoreStandIn. The provider is built
 * once with a null context, while the store is installed fresh before each test and filled in it.
 * One test checks how albums, artists and playlists are grouped and what their track lists hold;
 * the other checks which kinds of rows are left out.
 */
package com.belmenix.micromusic.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.belmenix.micromusic.model.Track;
import com.elvatro.SearchAlbum;
import com.elvatro.SearchArtist;
import com.elvatro.SearchResults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.device.MediaStoreStandIn;

/** How SystemProvider reads the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class SystemProviderTest {
    private MediaStoreStandIn store;
    private final SystemProvider provider = new SystemProvider(null);

    @Before
    public void setUp() {
        store = MediaStoreStandIn.install();
    }

    @Test
    public void aQueryGroupsAlbumsAndArtistsByTheirIds() throws Exception {
        // One and Two share the album Shared under different artists, and Xavier appears on two
        // albums, so grouping by name alone would differ from grouping by id.
        store.addTrack("One", "Shared", "Xavier", 1000);
        store.addTrack("Two", "Shared", "Yvonne", 1000);
        long three = store.addTrack("Three", "Solo", "Xavier", 1000);

        SearchResults albums = provider.getCategory("Shared");
        assertEquals(1, albums.albums.size());
        assertEquals("[One, Two]", titles(provider.getAlbumTracks(albums.albums.get(0))));

        SearchResults artists = provider.getCategory("Xavier");
        assertEquals(1, artists.artists.size());
        assertEquals("[One, Three]", titles(provider.getArtistTracks(artists.artists.get(0))));

        store.addPlaylist("Mix", three);
        Track member = provider.getPlaylistTracks(provider.getCategory("Mix").playlists.get(0)).get(0);
        // The playlist holds track three by its media id, and its member carries that id as a
        // string.
        assertEquals("a member carries its track's id", String.valueOf(three), member.trackId);
    }

    @Test
    public void rowsThatAreNeitherMusicNorPodcastAreLeftOut() {
        store.addTrack("Song", "Album", "Singer", 1000);
        // Talk is a podcast only and stays in; Ring is neither music nor podcast and is left out
        // along with its album Tones and its artist Phone.
        flags(store.addTrack("Talk", "Show", "Host", 1000), 0, 1);
        flags(store.addTrack("Ring", "Tones", "Phone", 1000), 0, 0);

        SearchResults all = provider.getRootCategories();
        assertEquals("[Song, Talk]", titles(all.tracks));
        List<String> albums = new ArrayList<>();
        for (SearchAlbum album : all.albums) albums.add(album.name);
        assertEquals("[Album, Show]", albums.toString());
        List<String> artists = new ArrayList<>();
        for (SearchArtist artist : all.artists) artists.add(artist.name);
        assertEquals("[Singer, Host]", artists.toString());
    }

    private static void flags(long id, int music, int podcast) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_MUSIC, music);
        values.put(MediaStore.Audio.Media.IS_PODCAST, podcast);
        // Changes the two flags on the row with this _id through the application's content
        // resolver.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    private static String titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks) titles.add(track.track);
        return titles.toString();
    }
}
