package com.belmenix.micromusic.model;

import android.util.Log;

import com.belmenix.micromusic.ApplicationPlayer;
import com.elvatro.IndexChangeListener;
import com.elvatro.TrackSource;
import com.elvatro.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

/**
 * The play queue. Every change is reported to the listener as a bit mask: 1 repeat mode,
 * 2 shuffle mode, 4 current index, 8 the list was replaced, 0x10 tracks added or removed,
 * 0x20 the player resets to the new queue, 0x40 search params.
 */
public class Queue {

    public enum RepeatMode {OFF, ALL, SINGLE}

    public enum ShuffleMode {OFF, ON}

    private static Queue instance;

    private LinkedList<Track> tracks = new LinkedList<>();
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.OFF;
    private SearchParams searchParams = new SearchParams();
    private Class<? extends TrackSource> providerClass;
    private IndexChangeListener listener;

    // Track indices in shuffled play order. Kept through inserts and removals, used while
    // shuffle is ON.
    private final ArrayList<Integer> order = new ArrayList<>();
    private final Random random = new Random();

    public static Queue getInstance() {
        if (instance == null) {
            instance = new Queue();
        }
        return instance;
    }

    public void setListener(IndexChangeListener listener) {
        this.listener = listener;
    }

    private void notifyListener(int event) {
        if (listener != null) {
            listener.onIndexChanged(event);
        }
    }

    public LinkedList<Track> getTracks() {
        return tracks;
    }

    public LinkedList<Track> copyTracks() {
        return new LinkedList<>(tracks);
    }

    /**
     * Copies the given tracks, so later queue edits leave the caller's list alone.
     */
    public void setTracks(LinkedList<Track> tracks) {
        this.tracks = new LinkedList<>(tracks);
        currentIndex = -1;
        shuffleOrder();
        notifyListener(0x2C);
    }

    public void clearTracks() {
        setTracks(new LinkedList<Track>());
    }

    public void addTrack(Track track, int position) {
        int oldIndex = currentIndex;
        tracks.add(position, track);
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i) >= position) {
                order.set(i, order.get(i) + 1);
            }
        }
        if (currentIndex >= position) {
            currentIndex++;
        }
        insertInOrder(position);
        notifyListener(currentIndex == oldIndex ? 0x10 : 0x14);
    }

    public void addTracks(LinkedList<Track> tracks) {
        for (Track track : tracks) {
            this.tracks.add(track);
            insertInOrder(this.tracks.size() - 1);
        }
        notifyListener(0x10);
    }

    public Track removeTrack(int index) {
        int oldIndex = currentIndex;
        Track track = remove(index);
        notifyListener(currentIndex == oldIndex ? 0x10 : 0x14);
        return track;
    }

    /**
     * Removes the last occurrence of each track, as they were appended by addTracks.
     */
    public void removeTracks(LinkedList<Track> tracks) {
        int oldIndex = currentIndex;
        for (Track track : tracks) {
            int index = this.tracks.lastIndexOf(track);
            if (index != -1) {
                remove(index);
            }
        }
        notifyListener(currentIndex == oldIndex ? 0x10 : 0x14);
    }

    /**
     * Removing the current track makes the one before it in play order current, so the next
     * move plays the track that followed the removed one.
     */
    private Track remove(int index) {
        Track track = tracks.remove(index);
        int position = order.indexOf(index);
        order.remove(position);
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i) > index) {
                order.set(i, order.get(i) - 1);
            }
        }
        if (index == currentIndex) {
            if (shuffleMode == ShuffleMode.ON) {
                currentIndex = position > 0 ? order.get(position - 1) : -1;
            } else {
                currentIndex = index - 1;
            }
        } else if (index < currentIndex) {
            currentIndex--;
        }
        return track;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * With shuffle ON the chosen track takes the current track's place in the play order, so
     * the tracks after that place are still to be played.
     */
    public void setCurrentIndex(int index) {
        if (shuffleMode == ShuffleMode.ON && index != -1) {
            Collections.swap(order, Math.max(order.indexOf(currentIndex), 0), order.indexOf(index));
        }
        currentIndex = index;
        notifyListener(4);
    }

    public Track getCurrentTrack() {
        return currentIndex == -1 ? null : tracks.get(currentIndex);
    }

    /**
     * Returns the track count at the end of the queue. force is true when a track ended, and
     * then SINGLE repeats it.
     */
    public int moveToNext(boolean force) {
        if (tracks.isEmpty()) {
            return 0;
        }
        if (force && repeatMode == RepeatMode.SINGLE) {
            return currentIndex;
        }
        int next = getPosition() + 1;
        if (next >= tracks.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return tracks.size();
            }
            if (shuffleMode == ShuffleMode.ON) {
                currentIndex = -1;
                shuffleOrder();
            }
            next = 0;
        }
        currentIndex = getIndexAt(next);
        notifyListener(4);
        return currentIndex;
    }

    public int moveToPrevious() {
        if (tracks.isEmpty()) {
            return 0;
        }
        int previous = getPosition() - 1;
        if (previous < 0) {
            previous = tracks.size() - 1;
        }
        currentIndex = getIndexAt(previous);
        notifyListener(4);
        return currentIndex;
    }

    // Position of the current track in play order
    private int getPosition() {
        return shuffleMode == ShuffleMode.ON ? order.indexOf(currentIndex) : currentIndex;
    }

    private int getIndexAt(int position) {
        return shuffleMode == ShuffleMode.ON ? order.get(position) : position;
    }

    // A new random play order that starts with the current track
    private void shuffleOrder() {
        order.clear();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
    }

    // New tracks go to a random place among those still to be played
    private void insertInOrder(int index) {
        int position = order.indexOf(currentIndex) + 1;
        order.add(position + random.nextInt(order.size() - position + 1), index);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        notifyListener(1);
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        if (shuffleMode == ShuffleMode.ON) {
            shuffleOrder();
        }
        notifyListener(2);
    }

    public SearchParams getSearchParams() {
        return searchParams;
    }

    public void setSearchParams(SearchParams searchParams) {
        this.searchParams = searchParams;
        notifyListener(0x40);
    }

    public Class<? extends TrackSource> getProviderClass() {
        return providerClass;
    }

    public void setProviderClass(Class<? extends TrackSource> providerClass) {
        this.providerClass = providerClass;
    }

    private File getFile() {
        return new File(ApplicationPlayer.getContext().getFilesDir(), "queue");
    }

    public void saveQueue() {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(getFile()));
            out.writeObject(tracks);
            out.writeInt(currentIndex);
            out.writeObject(repeatMode);
            out.writeObject(shuffleMode);
            out.writeObject(searchParams);
            out.writeObject(providerClass);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(out);
        }
    }

    /**
     * Runs before ServicePlayer holds its controller, so it reports only repeat, shuffle and
     * search params (0x43), also when nothing was saved.
     */
    @SuppressWarnings("unchecked")
    public void restoreQueue() {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(getFile()));
            LinkedList<Track> tracks = (LinkedList<Track>) in.readObject();
            int currentIndex = in.readInt();
            RepeatMode repeatMode = (RepeatMode) in.readObject();
            ShuffleMode shuffleMode = (ShuffleMode) in.readObject();
            SearchParams searchParams = (SearchParams) in.readObject();
            Class<? extends TrackSource> providerClass = (Class<? extends TrackSource>) in.readObject();
            this.tracks = tracks;
            this.currentIndex = currentIndex;
            this.repeatMode = repeatMode;
            this.shuffleMode = shuffleMode;
            this.searchParams = searchParams;
            this.providerClass = providerClass;
            shuffleOrder();
        } catch (Exception e) {
            // Nothing saved yet, or an unreadable file: the current values stay.
            Log.w("n7.Queue", "Queue not restored: " + e);
        } finally {
            Utils.closeQuietly(in);
        }
        notifyListener(0x43);
    }
}
