package com.belmenix.micromusic;

import static com.belmenix.micromusic.Ui.await;
import static com.belmenix.micromusic.Ui.idle;
import static com.belmenix.micromusic.Ui.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.SearchParams;
import com.belmenix.micromusic.model.Track;
import com.elvatro.ListItem;
import com.elvatro.SearchAlbum;
import com.elvatro.SearchArtist;
import com.elvatro.SearchPlaylist;
import com.elvatro.SearchResults;
import com.elvatro.SearchResultsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import stubs.device.MediaStoreStandIn;

/** Local search through the library button, and what a tap on its rows does to the queue. */
@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest {
    private ServicePlayer service;

    @Before
    public void setUp() {
        MediaStoreStandIn store = MediaStoreStandIn.install();
        store.addTrack("Sunrise", "Morning", "Ann", 60000);
        // addTrack returns the id that addPlaylist takes, so "Sunset mix" holds Rain and then
        // Snow.
        long rain = store.addTrack("Rain", "Sundays", "Bob", 60000);
        long snow = store.addTrack("Snow", "Winter", "Sunny", 60000);
        store.addTrack("Fog", "Winter", "Sunny", 60000);
        store.addPlaylist("Sunset mix", rain, snow);
        Queue.getInstance().setListener(null);
        Queue.getInstance().clearTracks();
        Queue.getInstance().setShuffleMode(Queue.ShuffleMode.OFF);
        Queue.getInstance().setSearchParams(new SearchParams());
        service = Robolectric.buildService(ServicePlayer.class).create().get();
        idle();
    }

    @Test
    public void searchListsFindsFiltersAndCloses() {
        service.libraryButton.performClick();
        assertNotNull(service.popupView.getParent());
        assertTrue(service.libraryButton.getChecked());
        // 4 tracks, 3 albums, 3 artists, 1 playlist, each section under its header
        await(() -> service.searchAdapter.getCount() == 15);
        // The Tracks header shows "Shuffle all" in its count view.
        assertEquals("[Tracks, Shuffle all]", row(0));
        assertEquals("[Albums]", row(5));
        assertEquals("[Artists]", row(9));
        assertEquals("[Playlists]", row(13));

        service.searchEditText.setText("sun");
        // "sun" leaves one item per section: Sunrise at 1, album Sundays at 3, artist Sunny at 5
        // and Sunset mix at 7, each under its header. Rain and Snow drop out although their album
        // or artist contains "sun".
        await(() -> service.searchAdapter.getCount() == 8);
        assertEquals("[Sunrise, Ann - Morning]", row(1));
        assertEquals("[Sundays, Bob]", row(3));
        assertEquals("[Sunny]", row(5));
        assertEquals("[Sunset mix]", row(7));

        // Turning off tracks and playlists re-filters the current results without a new search, so
        // the count is checked without await.
        service.rootLayout.findViewById(R.id.btn_tracks).performClick();
        service.rootLayout.findViewById(R.id.btn_playlists).performClick();
        assertEquals(4, service.searchAdapter.getCount());
        assertEquals("[Albums]", row(0));
        assertEquals("[Artists]", row(2));

        service.rootLayout.findViewById(R.id.btn_artists).performClick();
        // Artists are now off as well, so no section has anything to show and the list falls back
        // to the empty view.
        service.searchEditText.setText("sunny"); // only an artist matches, and artists are off
        await(() -> service.list.getEmptyView() == service.searchEmptyView);
        assertEquals(0, service.searchAdapter.getCount());

        service.searchEditText.setText("zzz");
        await(() -> service.list.getEmptyView() == service.searchEmptyView);
        assertEquals(0, service.searchAdapter.getCount());

        // The first Cancel clears the text but keeps search open. With only albums enabled, the
        // list goes back to a header and three albums.
        service.cancelButton.performClick();
        assertEquals("", service.searchEditText.getText().toString());
        assertTrue(service.libraryButton.getChecked());
        await(() -> service.searchAdapter.getCount() == 4);
        // The second Cancel closes search and gives the list back its other adapter.
        service.cancelButton.performClick();
        assertFalse(service.libraryButton.getChecked());
        assertFalse(service.list.getAdapter() instanceof SearchResultsAdapter);
        assertEquals("closing drops the results", 0, service.searchAdapter.getCount());
    }

    @Test
    public void rowsPlayAddAndShuffleTheirTracks() {
        service.libraryButton.performClick();
        await(() -> service.searchAdapter.getCount() == 15);

        // Tapping an album row replaces the queue with its tracks, Fog before Snow although Snow
        // was added first, and plays from index 0.
        view(row("Winter")).performClick();
        await(() -> titles().equals("[Fog, Snow]"));
        await(() -> service.playerController.isPlaying());
        assertEquals(0, Queue.getInstance().getCurrentIndex());

        // Add on a playlist row appends its tracks in playlist order. Snow is allowed in the queue
        // twice.
        view(row("Sunset mix")).findViewById(R.id.btn_add).performClick();
        await(() -> titles().equals("[Fog, Snow, Rain, Snow]"));

        // Adding artist Sunny appends its two tracks, so 4 + 2 = 6.
        view(row("Sunny")).findViewById(R.id.btn_add).performClick();
        await(() -> Queue.getInstance().getTrackCount() == 6);

        // Position 0 is the Tracks header, and its "Shuffle all" view loads every track with
        // shuffle on and starts playing.
        view(0).findViewById(R.id.count).performClick();
        await(() -> titles().equals("[Fog, Rain, Snow, Sunrise]"));
        assertEquals(Queue.ShuffleMode.ON, Queue.getInstance().getShuffleMode());
        assertTrue(service.playerController.isPlaying());
    }

    @Test
    public void itemAtSkipsFilteredSectionsAndTheirHeaders() {
        // Results built by hand: 2 tracks, 1 album, 2 artists and 1 playlist.
        SearchResults results = new SearchResults();
        results.tracks = new LinkedList<>(Arrays.asList(new Track(), new Track()));
        results.albums = new LinkedList<>(Arrays.asList(new SearchAlbum()));
        results.artists = new LinkedList<>(Arrays.asList(new SearchArtist(), new SearchArtist()));
        results.playlists = new LinkedList<>(Arrays.asList(new SearchPlaylist()));
        SearchParams params = new SearchParams();
        params.albumsEnabled = false;
        SearchResultsAdapter adapter = new SearchResultsAdapter(RuntimeEnvironment.getApplication(), null, null, null, null);

        // With albums off, positions give types [4,0,0,6,2,2,7,3], and position 8 is past the end,
        // so its type is -1. Position 5 is the second artist: 0 header, 1–2 tracks, 3 header, 4–5
        // artists.
        adapter.setResults(results, params);
        assertEquals("[4, 0, 0, 6, 2, 2, 7, 3, -1]", types(adapter, 9));
        assertSame(results.artists.get(1), adapter.itemAt(5).item);
        assertSame(results.playlists.get(0), adapter.itemAt(7).item);

        params.tracksEnabled = false;
        params.albumsEnabled = true;
        params.artistsEnabled = false;
        adapter.setResults(results, params);
        // With only albums and playlists on, there are 4 rows, and position 1 is the one album.
        assertEquals("[5, 1, 7, 3, -1]", types(adapter, 5));
        assertSame(results.albums.get(0), adapter.itemAt(1).item);
        assertEquals(4, adapter.getCount());
        // artistTotal is changed after setResults. The header at 0 belongs to Albums, so the
        // artist total must not show on it.
        results.artistTotal = 5;
        View header = adapter.getView(0, null, null);
        assertEquals("a header counts its own section only", View.INVISIBLE, header.findViewById(R.id.count).getVisibility());
    }

    /**
     * Lists the type of the first count positions, as in "[4, 0, -1]".
     */
    private static String types(SearchResultsAdapter adapter, int count) {
        ArrayList<Integer> types = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            types.add(adapter.itemAt(i).type);
        }
        return types.toString();
    }

    /**
     * Renders a fresh row with no view to reuse, inside the service's list.
     */
    private View view(int position) {
        return service.searchAdapter.getView(position, null, service.list);
    }

    /** The visible texts of a search row. */
    private String row(int position) {
        ArrayList<String> texts = new ArrayList<>();
        View view = view(position);
        // Texts are read in this order, and only visible views count, so a hidden count or
        // subtitle leaves no gap.
        for (int id : new int[]{R.id.text, R.id.count, R.id.title, R.id.subtitle}) {
            TextView text = view.findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts.toString();
    }

    private int row(String title) {
        for (int i = 0; i < service.searchAdapter.getCount(); i++) {
            // A title matches as the row's first text, either alone or followed by more texts.
            if (row(i).startsWith("[" + title + ",") || row(i).equals("[" + title + "]")) {
                return i;
            }
        }
        // A missing row fails the test and names the title that was looked for.
        throw new AssertionError("no row " + title);
    }
}
