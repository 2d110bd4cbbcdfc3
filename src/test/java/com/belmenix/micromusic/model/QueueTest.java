/*
 * Plain JUnit tests of the Queue singleton, so setUp resets its listener, repeat and shuffle modes
 * and installs four blank tracks. moveToNext and moveToPrevious return the new index, and an index
 * equal to the track count (4, or 20 in the shuffle test) marks the end. moveToNext(true) is the
 * case of a track ending, and false a skip, as the assert messages put it.
 */
package com.belmenix.micromusic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * The queue's rules that playback rests on: repeat modes at both ends, the shuffle order, and
 * the current track kept through inserts and removals.
 */
public class QueueTest {

    private final Queue queue = Queue.getInstance();

    @Before
    public void setUp() {
        // No listener, so moves call back into nothing.
        queue.setListener(null);
        queue.setRepeatMode(Queue.RepeatMode.OFF);
        queue.setShuffleMode(Queue.ShuffleMode.OFF);
        queue.setTracks(tracks(4));
    }

    private static LinkedList<Track> tracks(int count) {
        LinkedList<Track> tracks = new LinkedList<>();
        for (int i = 0; i < count; i++) {
            tracks.add(new Track());
        }
        return tracks;
    }

    @Test
    public void repeatModesAtBothEnds() {
        queue.setCurrentIndex(3);
        // From index 3 of 4, OFF returns 4, one past the end.
        assertEquals("OFF ends after the last", 4, queue.moveToNext(true));
        queue.setCurrentIndex(0);
        assertEquals("OFF wraps back to the last", 3, queue.moveToPrevious());

        queue.setRepeatMode(Queue.RepeatMode.ALL);
        assertEquals(0, queue.moveToNext(true));

        queue.setRepeatMode(Queue.RepeatMode.SINGLE);
        assertEquals(3, queue.moveToPrevious());
        // SINGLE replays a track that ended but moves on like ALL when asked to skip.
        assertEquals("an ended track repeats", 3, queue.moveToNext(true));
        assertEquals("Next moves on as ALL", 0, queue.moveToNext(false));
    }

    @Test
    public void shufflePlaysEachTrackOnceThenEndsOrWraps() {
        // With 20 tracks, the shuffle order matching queue order by chance is one in 20!.
        queue.setTracks(tracks(20));
        queue.setShuffleMode(Queue.ShuffleMode.ON);
        queue.setCurrentIndex(0);
        List<Integer> order = new ArrayList<>();
        order.add(0);
        for (int i = 1; i < 20; i++) {
            order.add(queue.moveToNext(true));
        }
        assertEquals(20, new HashSet<>(order).size());
        List<Integer> queueOrder = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            queueOrder.add(i);
        }
        assertNotEquals("a random order", queueOrder, order);
        // moveToPrevious steps back along the shuffle order, not the queue order: from order[19]
        // it gives order[18], Next returns to order[19], and the one after that ends at 20.
        assertEquals(order.get(18).intValue(), queue.moveToPrevious());
        assertEquals(order.get(19).intValue(), queue.moveToNext(true));
        assertEquals(20, queue.moveToNext(true));

        // With ALL, the next 20 moves reach every index again.
        queue.setRepeatMode(Queue.RepeatMode.ALL);
        HashSet<Integer> round = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            round.add(queue.moveToNext(true));
        }
        assertEquals("ALL starts a new round", 20, round.size());
    }

    @Test
    public void currentTrackKeptThroughInsertsAndRemovalsBeforeIt() {
        queue.setCurrentIndex(2);
        Track current = queue.getCurrentTrack();
        // Trace: current index 2; inserting at 0 makes it 3; removing index 1 brings it back to 2;
        // adding two tracks and removing them leaves 4 tracks and the same current one.
        queue.addTrack(new Track(), 0);
        assertEquals(3, queue.getCurrentIndex());
        queue.removeTrack(1);
        LinkedList<Track> added = tracks(2);
        queue.addTracks(added);
        queue.removeTracks(added);
        assertSame(current, queue.getCurrentTrack());
        assertEquals(4, queue.getTrackCount());

        Track following = queue.getTracks().get(3);
        // Removing the current track at index 2 moves the old index 3 up to 2, and a skip then
        // plays that track.
        queue.removeTrack(2);
        assertSame("removing the current one plays the one after it next",
                following, queue.getTracks().get(queue.moveToNext(false)));
    }
}
