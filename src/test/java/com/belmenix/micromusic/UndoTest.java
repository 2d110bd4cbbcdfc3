/*
 * Each test builds ServicePlayer over a media store with two one-minute tracks, Alpha and Beta,
 * after clearing the shared Queue and the snack state. The queue helper fills the queue by looking
 * up titles through SystemProvider, and searchRow opens search and finds a row. Tests click rows
 * or add buttons, or swipe a queue row, then press the Undo snack and compare titles() with what
 * was there before. OfflineRoot, handed to a ProviderManager, makes the empty-field listing fail
 * so that the no-internet snack appears.
 */
package com.belmenix.micromusic;

import static com.belmenix.micromusic.Ui.await;
import static com.belmenix.micromusic.Ui.idle;
import static com.belmenix.micromusic.Ui.snackButton;
import static com.belmenix.micromusic.Ui.titles;
import static com.belmenix.micromusic.Ui.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.Track;
import com.belmenix.micromusic.providers.ProviderManager;
import com.belmenix.micromusic.providers.SystemProvider;
import com.elvatro.SearchAlbum;
import com.elvatro.SearchArtist;
import com.elvatro.SearchPlaylist;
import com.elvatro.SearchResults;
import com.elvatro.TrackSource;
import com.elvatro.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.LinkedList;

import stubs.device.MediaStoreStandIn;

/** Undo snacks after search actions and a queue row swipe, and the "no internet" snack. */
@RunWith(RobolectricTestRunner.class)
public class UndoTest {
    private ServicePlayer service;

    @Before
    public void setUp() {
        MediaStoreStandIn store = MediaStoreStandIn.install();
        store.addTrack("Alpha", "First", "Ann", 60000);
        store.addTrack("Beta", "Second", "Bob", 60000);
        Queue.getInstance().setListener(null);
        Queue.getInstance().clearTracks();
        Utils.hideNoInternetSnack();
        service = Robolectric.buildService(ServicePlayer.class).create().get();
        idle();
    }

    @Test
    public void undoAfterReplacingRestoresTheQueueAndClosesSearch() {
        queue("Alpha");
        // Clicking the row body replaces the whole queue with Beta.
        searchRow("Beta").performClick();
        idle();
        assertEquals("[Beta]", titles());

        snackButton(service, R.string.undo).performClick();
        idle();
        assertEquals("[Alpha]", titles());
        assertEquals(0, Queue.getInstance().getCurrentIndex());
        // Undo also closes search, leaving the library button unchecked, and removes its own
        // snack.
        assertFalse(service.libraryButton.getChecked());
        assertNull(snackButton(service, R.string.undo));
    }

    @Test
    public void undoAfterAddingTakesTheTracksOut() {
        queue("Alpha");
        // The add button appends instead of replacing, so undo has only to take Beta out.
        searchRow("Beta").findViewById(R.id.btn_add).performClick();
        idle();
        assertEquals("[Alpha, Beta]", titles());

        snackButton(service, R.string.undo).performClick();
        idle();
        assertEquals("[Alpha]", titles());
    }

    @Test
    public void swipingARowAwayRemovesItsTrackAndUndoPutsItBack() {
        queue("Alpha", "Beta");
        // Beta at index 1 is playing; onShown lays out the queue list so its rows exist.
        service.playerController.playIndex(1);
        service.onShown();
        idle();
        View row = service.list.getChildAt(0);
        int y = row.getHeight() / 2, width = row.getWidth();
        // A drag from x = 10 through 40 to three quarters of the row's width; on a 1000-wide row
        // it ends at 750.
        touch(row, MotionEvent.ACTION_DOWN, 10, y);
        touch(row, MotionEvent.ACTION_MOVE, 40, y);
        touch(row, MotionEvent.ACTION_MOVE, width * 3 / 4, y);
        touch(row, MotionEvent.ACTION_UP, width * 3 / 4, y);
        // The track leaves the queue only after the swipe finishes, so the test waits rather than
        // idling once.
        await(() -> Queue.getInstance().getTrackCount() == 1);
        assertEquals("[Beta]", titles());
        idle();
        // Beta has moved up to row 0 and keeps the now-playing mark.
        assertEquals("the mark stays on the playing row", View.VISIBLE, nowPlaying(0));

        snackButton(service, R.string.undo).performClick();
        idle();
        assertEquals("[Alpha, Beta]", titles());
        // After undo, Alpha is back at row 0 and the mark follows Beta to row 1.
        assertEquals(View.GONE, nowPlaying(0));
        assertEquals(View.VISIBLE, nowPlaying(1));
    }

    private int nowPlaying(int row) {
        return service.list.getChildAt(row).findViewById(R.id.now_playing_overlay).getVisibility();
    }

    @Test
    public void aFailedSearchShowsTheNoInternetSnackUntilTheNextGoodOne() {
        // Swapping in OfflineRoot makes the empty-field listing throw, which shows the no-internet
        // snack.
        service.providerManager = new ProviderManager(service, OfflineRoot.class);
        service.libraryButton.performClick();
        await(() -> snackButton(service, R.string.dismiss) != null);

        // A typed query goes through getCategory, which works, and that success hides the snack.
        service.searchEditText.setText("Be");
        await(() -> snackButton(service, R.string.dismiss) == null);
        assertTrue(service.searchAdapter.getCount() > 0);
    }

    @Test
    public void dismissKeepsTheSnackAwayUntilASuccess() {
        Utils.showNoInternetSnack(service.controls);
        idle();
        // After Dismiss, later show calls do nothing.
        snackButton(service, R.string.dismiss).performClick();
        Utils.showNoInternetSnack(service.controls);
        idle();
        assertNull(snackButton(service, R.string.dismiss));

        // hideNoInternetSnack resets that, so the next show works again.
        Utils.hideNoInternetSnack();
        Utils.showNoInternetSnack(service.controls);
        idle();
        assertNotNull(snackButton(service, R.string.dismiss));
    }

    /** A source whose listing of everything fails as offline, while queries work. */
    public static class OfflineRoot implements TrackSource {
        /**
         * Queries are passed on to this provider over the device's media store.
         */
        private final SystemProvider local;

        public OfflineRoot(Context context) {
            local = new SystemProvider(context);
        }

        @Override public SearchResults getRootCategories() throws IOException {
            throw new IOException("offline");
        }
        @Override public SearchResults getCategory(String key) {
            return local.getCategory(key);
        }
        @Override public LinkedList<Track> getAlbumTracks(SearchAlbum album) { return null; }
        @Override public LinkedList<Track> getArtistTracks(SearchArtist artist) { return null; }
        @Override public LinkedList<Track> getPlaylistTracks(SearchPlaylist playlist) { return null; }
        @Override public LinkedList<Track> getQueueTracks() { return null; }
    }

    /**
     * Each title is looked up as a category query and all its matching tracks appended;
     * selectIndex(0) makes the first one current.
     */
    private void queue(String... titles) {
        LinkedList<Track> tracks = new LinkedList<>();
        for (String title : titles) {
            tracks.addAll(new SystemProvider(service).getCategory(title).tracks);
        }
        Queue.getInstance().setTracks(tracks);
        service.playerController.selectIndex(0);
        idle();
    }

    /** Opens search, which lists everything, and gives the row of the track titled so. */
    private View searchRow(String title) {
        service.libraryButton.performClick();
        // The listing is done in the background, so the test waits for rows before searching them.
        await(() -> service.searchAdapter.getCount() > 0);
        return Ui.searchRow(service, title);
    }
}
