package com.belmenix.micromusic.providers.spotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.belmenix.micromusic.SpotifyHelper;
import com.belmenix.micromusic.model.Track;
import com.elvatro.SearchPlaylist;
import com.elvatro.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

import stubs.spotify.SpotifyStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpotifyWebApiTest {
    private SpotifyStandIn server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SpotifyWebApi api = new SpotifyWebApi();

    @Before
    public void setUp() throws Exception {
        server = SpotifyStandIn.start();
        server.useIn(context);
        String[] tokens = server.issueTokens();
        Utils.setSpotifyAuth(context, tokens[0]);
        Utils.setSpotifyRefreshAuth(context, tokens[1]);
        // 3600000 ms is one hour, so the stored token counts as fresh until a test moves the
        // expiry.
        Utils.setSpotifyAuthExpiration(context, System.currentTimeMillis() + 3600000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pagesAreFollowedToTheEndAndLocalFilesSkipped() throws Exception {
        LinkedList<Track> saved = api.getSavedTracks();
        // All 57 saved tracks arrive and the last is tr57, so paging went on to the final page.
        assertEquals(57, saved.size());
        assertEquals("tr57", saved.getLast().trackId);

        SearchPlaylist roadTrip = api.getLibrary().playlists.getFirst();
        LinkedList<Track> tracks = api.getPlaylistTracks(roadTrip);
        assertEquals(52, tracks.size());
        for (Track track : tracks) {
            // Playlist entries whose path is a spotify:local: URI must be left out of the result.
            assertFalse(track.path.startsWith("spotify:local:"));
        }

        server.addLocalFiles("pl2", 50);
        // Fifty local files are added to pl2, and the last playlist is still expected to give 8
        // tracks, so a page holding only skipped entries must not end the paging early.
        assertEquals("a page of only local files", 8, api.getPlaylistTracks(api.getLibrary().playlists.getLast()).size());
    }

    @Test
    public void aRefusedOrExpiringTokenIsRefreshedAndARefusedRefreshGivesUp() throws Exception {
        String first = Utils.getSpotifyAuth(context);
        server.revokeAccessTokens();
        assertEquals(57, api.getSavedTracks().size());
        String second = Utils.getSpotifyAuth(context);
        assertNotEquals(first, second);

        // The expiry is only 60000 ms (one minute) ahead, and the next call is expected to store a
        // new token, so a token this close to expiry is renewed before use.
        Utils.setSpotifyAuthExpiration(context, System.currentTimeMillis() + 60000);
        api.getSavedTracks();
        assertNotEquals(second, Utils.getSpotifyAuth(context));

        Utils.setSpotifyRefreshAuth(context, "refused");
        server.revokeAccessTokens();
        // When both the access token and the refresh are refused, the lookup is expected to return
        // null rather than throw.
        assertNull(api.getSavedTracks());

        SpotifyHelper.logout();
        assertNull("a lookup with nothing to refresh ends", api.getSavedTracks());
    }
}
