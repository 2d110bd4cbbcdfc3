/*
 * Runs ServicePlayer against a local SpotifyStandIn server under Robolectric. Each test first
 * installs a media store, clears the shared Queue and the no-internet snack, starts the server and
 * points the new service at it. Most tests call chooseSpotifySignedIn, which stores tokens issued
 * by the server and picks Spotify in the source selector. They then check what the service does:
 * the search results, the queue's contents, the premium dialog or the player's state. The Queue
 * and the snack state are static and outlive a test, so they are reset before the service is
 * built, and tearDown puts the premium flag back and stops the server.
 */
package com.belmenix.micromusic;

import static com.belmenix.micromusic.Ui.await;
import static com.belmenix.micromusic.Ui.idle;
import static com.belmenix.micromusic.Ui.searchRow;
import static com.belmenix.micromusic.Ui.snackButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.Track;
import com.belmenix.micromusic.players.SpotifyPlayer;
import com.elvatro.SearchResults;
import com.elvatro.Utils;
import com.spotify.sdk.android.player.PremiumAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.LinkedList;

import stubs.device.MediaStoreStandIn;
import stubs.spotify.SpotifyStandIn;

/** Spotify as a source: sign-in, browsing, search, the player stand-in and offline start. */
@RunWith(RobolectricTestRunner.class)
public class SpotifyTest {
    /**
     * Started fresh for each test; issueTokens and useIn tie its endpoints to this test's service,
     * and stop() is also used mid-test to cut it off.
     */
    private SpotifyStandIn server;
    private ServicePlayer service;

    @Before
    public void setUp() throws Exception {
        MediaStoreStandIn.install();
        // The Queue is a singleton shared by every test, so an earlier test's listener and tracks
        // are dropped before the new service is created.
        Queue.getInstance().setListener(null);
        Queue.getInstance().clearTracks();
        // The snack's shown/dismissed state is static; resetting it keeps a Dismiss from an
        // earlier test from hiding the snack here.
        Utils.hideNoInternetSnack();
        server = SpotifyStandIn.start();
        service = Robolectric.buildService(ServicePlayer.class).create().get();
        // Needs the created service, so it comes after buildService; the idle that follows runs
        // what create posted to the main looper.
        server.useIn(service);
        idle();
    }

    @After
    public void tearDown() {
        // The premium flag is static and one test sets it, so it is reset here or later tests
        // would see a premium account.
        PremiumAccount.set(false);
        server.stop();
    }

    @Test
    public void signingInThroughTheBrowserSwitchesToSpotify() throws Exception {
        ImageView sourceButton = service.rootLayout.findViewById(R.id.btn_source);
        sourceButton.performClick();
        // Clicking the source button attaches the service's hackView window while the selector
        // animates in.
        assertNotNull("the transition window is up as the selector slides in",
                ((View) ReflectionHelpers.getField(service, "hackView")).getParent());
        // OK stays disabled until a source is picked.
        assertFalse(service.sourceOkButton.isEnabled());
        service.spotifySourceText.performClick();
        assertTrue(service.sourceOkButton.isEnabled());
        service.sourceOkButton.performClick();
        idle();
        // The overlay hides while the browser sign-in is under way.
        assertEquals(View.INVISIBLE, service.rootLayout.getVisibility());

        // No tokens are stored, so choosing Spotify opens a browser on the server's approval URL.
        Intent browser = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection approval = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are switched off so the 302 and its Location header can be read rather than
        // followed.
        approval.setInstanceFollowRedirects(false);
        assertEquals(302, approval.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(approval.getHeaderField("Location")));
        // The Location URI must resolve through the manifest to ActivitySpotifyLogin, as the real
        // browser redirect would.
        assertEquals(ActivitySpotifyLogin.class.getName(),
                service.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // Creating the activity with the redirect completes the sign-in; the work that follows is
        // in the background, which is why the next step uses await rather than idle.
        Robolectric.buildActivity(ActivitySpotifyLogin.class, redirect).create();

        await(() -> service.playerController.getPlayerClass() == SpotifyPlayer.class);
        assertEquals(View.VISIBLE, service.rootLayout.getVisibility());
        // The source button's icon now shows Spotify, and the refresh token has been stored.
        assertEquals(R.drawable.ic_source_spotify, shadowOf(sourceButton.getDrawable()).getCreatedFromResId());
        assertNotNull(Utils.getSpotifyRefreshAuth(service));
    }

    @Test
    public void anEmptyFieldListsSavedTracksGroupedAndPlaylists() {
        chooseSpotifySignedIn();
        service.libraryButton.performClick();
        // With the search field empty, opening the library lists the account's root categories;
        // the counts below are the server's saved data.
        await(() -> service.searchAdapter.getCount() > 0);
        SearchResults results = service.searchResults;
        assertEquals(57, results.tracks.size());
        assertEquals(5, results.albums.size());
        assertEquals(4, results.artists.size());
        assertEquals(2, results.playlists.size());

        // Clicking the album row itself, not its add button, replaces the queue with the album's
        // 12 tracks; the loop checks that position i holds track number i + 1.
        searchRow(service, "Late Trains").performClick();
        await(() -> Queue.getInstance().getTrackCount() == 12);
        for (int i = 0; i < 12; i++) {
            Track track = Queue.getInstance().getTracks().get(i);
            assertEquals("Late Trains", track.album);
            assertEquals(i + 1, track.trackNumber);
        }
    }

    @Test
    public void typedTextSearchesSpotifyAndAnArtistRowPlaysItsTopTracks() {
        chooseSpotifySignedIn();
        service.libraryButton.performClick();
        service.searchEditText.setText("harb");
        // The query check keeps the earlier empty-field listing from satisfying the wait.
        await(() -> service.searchResults != null && "harb".equals(service.searchResults.query)
                && service.searchAdapter.getCount() > 0);
        SearchResults results = service.searchResults;
        // 10 tracks arrive out of 15 matches, so only part of the matching tracks is loaded.
        assertEquals(10, results.tracks.size());
        assertEquals(15, results.trackTotal);
        assertEquals("The Quiet Harbour", results.artists.getFirst().name);
        assertEquals("Open Water", results.albums.getFirst().name);
        assertTrue(results.playlists.isEmpty());

        // Clicking an artist row queues that artist's top tracks, 10 here, each with a Spotify
        // track URI as its path.
        searchRow(service, "The Quiet Harbour").performClick();
        await(() -> Queue.getInstance().getTrackCount() == 10);
        assertTrue(Queue.getInstance().getCurrentTrack().path.startsWith("spotify:track:"));
    }

    @Test
    public void aFreeAccountGetsThePremiumDialogWhoseLogoutSignsOut() {
        chooseSpotifySignedIn();
        // Stored tokens mean no browser is opened; for a free account the premium dialog comes up
        // once the background check is done.
        assertNull(shadowOf(service.getApplication()).getNextStartedActivity());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(service.getString(R.string.requires_spotify_premium), shadowOf(dialog).getMessage().toString());

        // The positive button logs out, which clears both the access and the refresh token.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Utils.getSpotifyAuth(service));
        assertNull(Utils.getSpotifyRefreshAuth(service));
    }

    @Test
    public void aPremiumPlayerPlaysPausesAndMovesOnAtATracksEnd() {
        // Set before choosing Spotify so that the player being started sees a premium account.
        PremiumAccount.set(true);
        chooseSpotifySignedIn();
        LinkedList<Track> tracks = new LinkedList<>();
        // Two queue entries whose paths are Spotify track URIs built from the ids.
        for (String id : new String[]{"tr1", "tr2"}) {
            Track track = new Track();
            track.track = id;
            track.path = "spotify:track:" + id;
            tracks.add(track);
        }
        Queue.getInstance().setTracks(tracks);
        idle();
        View play = service.rootLayout.findViewById(R.id.btn_play);

        play.performClick();
        idle();
        assertTrue(service.playerController.isPlaying());
        play.performClick();
        idle();
        assertFalse(service.playerController.isPlaying());
        play.performClick();
        // Four minutes of looper time carry playback past the end of the first track, so the queue
        // has moved to index 1 and is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(1, Queue.getInstance().getCurrentIndex());
        assertTrue(service.playerController.isPlaying());
    }

    @Test
    public void offlineTheSnackShowsAndThePlayerStartsWhenConnectivityReturns() {
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        // With no active network and the server stopped, choosing Spotify cannot start the player.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        chooseSpotifySignedIn();
        assertNotNull(snackButton(service, R.string.dismiss));
        // The snack shows, but no premium dialog, since the player did not start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once a Wi-Fi network is set active, the connectivity broadcast makes the service hide
        // the snack and start the player, which for a free account brings up the premium dialog.
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(snackButton(service, R.string.dismiss));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** With tokens stored, choosing Spotify switches at once. */
    private void chooseSpotifySignedIn() {
        // tokens[0] is stored as the access token and tokens[1] as the refresh token.
        String[] tokens = server.issueTokens();
        Utils.setSpotifyAuth(service, tokens[0]);
        Utils.setSpotifyRefreshAuth(service, tokens[1]);
        // The expiry is set an hour (3600000 ms) ahead.
        Utils.setSpotifyAuthExpiration(service, System.currentTimeMillis() + 3600000);
        // The same three clicks as the browser sign-in, but with tokens in place the switch
        // happens before the idle ends, which the assert checks.
        service.rootLayout.findViewById(R.id.btn_source).performClick();
        service.spotifySourceText.performClick();
        service.sourceOkButton.performClick();
        idle();
        assertEquals(SpotifyPlayer.class, service.playerController.getPlayerClass());
    }
}
