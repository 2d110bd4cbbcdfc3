/*
 * Feeds a list of search results grouped into up to four sections, tracks, albums, artists and
 * playlists, each led by a header row. setResults picks the enabled sections, itemAt maps a flat
 * position onto a header or an entry, and getView builds the views and attaches click listeners.
 * Row clicks and add buttons hand off to task objects that fetch tracks where needed and then post
 * queue changes through enqueueTracks, replaceQueue or shuffleQueue. Each change shows an undo
 * snackbar through showUndo.
 */
package com.elvatro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mrengineer13.snackbar.SnackBar;
import com.belmenix.common.AutoImageView;
import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.R;
import com.belmenix.micromusic.ServicePlayer;
import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.SearchParams;
import com.belmenix.micromusic.model.Track;
import com.belmenix.micromusic.providers.ProviderManager;

import java.util.LinkedList;

public class SearchResultsAdapter extends BaseAdapter {
  /**
   * Holds the section totals read by the header rows; after setResults runs it is never null.
   */
  private SearchResults results;
  /**
   * Flat list of every returned entry in section order, with no header rows, read only by getItem.
   */
  private LinkedList<Object> items;
  /**
   * Package-private because ShuffleAllClickListener reads it as the list to shuffle; null when the
   * track section is disabled.
   */
  LinkedList<Track> tracks;
  private LinkedList<SearchAlbum> albums;
  private LinkedList<SearchArtist> artists;
  private LinkedList<SearchPlaylist> playlists;
  /**
   * Used by the play and add tasks to fetch the tracks of an album, artist or playlist.
   */
  ProviderManager providers;
  /**
   * Used by the queue tasks and undo actions to start, pause and select playback.
   */
  PlayerController controller;
  ServicePlayer player;
  private LayoutInflater inflater;
  /**
   * Host view for undo snackbars and the no-internet snackbar; this is a different value from the
   * parent argument of getView.
   */
  ViewGroup parent;
  /**
   * Hide listener shared by every undo snackbar; when a snackbar hides, it asks the player to hide
   * the search.
   */
  private SnackBarAction undoCallback = new UndoCallback(this);

  public SearchResultsAdapter(Context context, ProviderManager pluginManager,
      PlayerController pController, ServicePlayer player, ViewGroup parent) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    providers = pluginManager;
    controller = pController;
    this.parent = parent;
    this.player = player;
  }

  /**
   * A section is shown only when its params flag is set. With null results or params, results
   * becomes an empty SearchResults so header rows can still read totals, items stays empty and
   * every section is cleared.
   */
  public void setResults(SearchResults results, SearchParams params) {
    this.results = results;
    items = new LinkedList<Object>();

    if (results != null && params != null) {
      tracks = params.tracksEnabled ? results.tracks : null;
      albums = params.albumsEnabled ? results.albums : null;
      artists = params.artistsEnabled ? results.artists : null;
      playlists = params.playlistsEnabled ? results.playlists : null;

      // items takes every non-null list from results even when that section is disabled, so it can
      // hold entries that itemAt and getCount leave out.
      if (results.tracks != null) items.addAll(results.tracks);
      if (results.albums != null) items.addAll(results.albums);
      if (results.artists != null) items.addAll(results.artists);
      if (results.playlists != null) items.addAll(results.playlists);
    } else {
      this.results = new SearchResults();
      tracks = null;
      albums = null;
      artists = null;
      playlists = null;
    }
    notifyDataSetChanged();
  }

  public void setProviders(ProviderManager pManager) {
    providers = pManager;
  }

  @Override
  public int getViewTypeCount() {
    // Types 0 to 3 are entry rows (track, album, artist, playlist) and types 4 to 7 are their
    // headers, as assigned by itemAt.
    return 8;
  }

  @Override
  public int getItemViewType(int position) {
    ListItem item = itemAt(position);
    return item.type;
  }

  /**
   * Subtracts the row counts of earlier non-empty sections, each counted with its header; null or
   * empty sections add no header. Example: with 2 tracks, 3 albums, no artists and 1 playlist,
   * position 7 fails the track test (6 < 2), trackCount becomes 3, then fails the album test
   * (7-3-1 = 3 is not below 3), albumCount becomes 4, and 7-0-4-3 = 0 makes it the playlist
   * header. A position past the end returns type -1 with a null item.
   */
  public ListItem itemAt(int position) {
    ListItem item = new ListItem();

    int trackCount = (tracks != null) ? tracks.size() : 0, albumCount = (albums != null) ? albums.size()
        : 0, artistCount = (artists != null) ? artists.size() : 0, playlistCount = (playlists != null) ? playlists
        .size() : 0;

    if (trackCount > 0) {
      if (position == 0) {
        item.type = 4;
      } else {
        if (position - 1 < trackCount) {
          item.type = 0;
          item.item = tracks.get(position - 1);
        }
      }
      trackCount++; // To account for header
    }
    // Later sections run only while the type is still -1, meaning that no earlier section matched
    // the position.
    if (albumCount > 0 && item.type == -1) {
      if (position - trackCount == 0) {
        item.type = 5;
      } else {
        if (position - trackCount - 1 < albumCount) {
          item.type = 1;
          item.item = albums.get(position - trackCount - 1);
        }
      }
      albumCount++; // To account for header
    }
    if (artistCount > 0 && item.type == -1) {
      if (position - albumCount - trackCount == 0) {
        item.type = 6;
      } else {
        if (position - albumCount - trackCount - 1 < artistCount) {
          item.type = 2;
          item.item = artists.get(position - albumCount - trackCount - 1);
        }
      }
      artistCount++; // To account for header
    }
    if (playlistCount > 0 && item.type == -1) {
      if (position - artistCount - albumCount - trackCount == 0) {
        item.type = 7;
      } else {
        if (position - artistCount - albumCount - trackCount - 1 < playlistCount) {
          item.type = 3;
          item.item = playlists.get(position - artistCount - albumCount - trackCount - 1);
        }
      }
    }

    return item;
  }

  @Override
  public int getCount() {
    // Each non-empty section counts its entries plus one header, matching itemAt; for example, 2
    // tracks and 3 albums give 3 + 4 = 7 rows.
    int trackCount = (tracks != null && tracks.size() != 0) ? tracks.size() + 1 : 0, albumCount = (albums != null && albums
        .size() != 0) ? albums.size() + 1 : 0, artistCount = (artists != null && artists.size() != 0) ? artists
        .size() + 1 : 0, playlistCount = (playlists != null && playlists.size() != 0) ? playlists.size() + 1
        : 0;
    return trackCount + albumCount + artistCount + playlistCount;
  }

  @Override
  public Object getItem(int location) {
    // Out-of-range locations return null instead of throwing.
    if (location >= 0 && location < items.size()) {
      return items.get(location);
    }

    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Entry rows and header rows use different layouts. Because getItemViewType returns the item's
   * type, the list passes in only a recycled view of the same type, so the tag cast here gets a
   * matching ViewHolder2. After the switch, the entry content is filled in according to the item's
   * class.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder2 holder = null;
    int headerId = -1, count = 0;
    String countLabel = null;

    final ListItem item = itemAt(position);
    switch (item.type) {
      case 0: // track
      case 1: // album
      case 2: // artist
      case 3: // playlist
      {
        // A null tag means this adapter never set up the view, so a fresh one is inflated.
        if (convertView == null || convertView.getTag() == null) {
          convertView = inflater.inflate(R.layout.row_search, parent, false);
          holder = new ViewHolder2();
          holder.artwork = (AutoImageView) convertView.findViewById(R.id.image);
          holder.title = (TextView) convertView.findViewById(R.id.title);
          holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);

          holder.addButton = (ImageView) convertView.findViewById(R.id.btn_add);
          convertView.setTag(holder);

          Utils.setRippleBackground(convertView, R.drawable.ripple_button_rect);
          Utils.setRippleBackground(holder.addButton, R.drawable.ripple_button_circle_cut);
        } else {
          holder = (ViewHolder2) convertView.getTag();
        }
      }
        break;

      // Header cases fall through to share the header row setup
      case 4: // tracks header
      {
        // A track total of 0 turns the label into the shuffle-all action instead of a count.
        if (results.trackTotal == 0) {
          countLabel = ApplicationPlayer.getContext().getString(R.string.shuffle_all);
        }

        // Otherwise the tracks_count string gets the loaded count and the total, for example 20
        // and 150.
        if (countLabel == null) {
          count = tracks.size();
          countLabel = ApplicationPlayer.getContext().getString(R.string.tracks_count, count,
              results.trackTotal);
        }
        headerId = R.string.tracks_header;
      }
      case 5: // albums header
      {
        // When case 4 falls through to here, headerId and countLabel are already set, so neither
        // is overwritten.
        if (headerId == -1) headerId = R.string.albums_header;

        // An album total of 0 leaves countLabel null, which later hides the subtitle.
        if (countLabel == null && results.albumTotal != 0) {
          count = albums.size();
          countLabel = ApplicationPlayer.getContext().getString(R.string.tracks_count, count,
              results.albumTotal);
        }
      }

      case 6: // artists header
      {
        if (headerId == -1) headerId = R.string.artist_header;

        // The headerId test stops a fall-through from the albums header, whose label is null when
        // its total is 0, from taking the artist count.
        if (countLabel == null && headerId == R.string.artist_header && results.artistTotal != 0) {
          count = artists.size();
          countLabel = ApplicationPlayer.getContext()
              .getString(R.string.tracks_count, count, results.artistTotal);
        }
      }

      case 7: // playlists header
      {
        if (headerId == -1) headerId = R.string.playlists_header;

        // The same guard applies here: only a row entered as the playlists header computes the
        // playlist count.
        if (countLabel == null && headerId == R.string.playlists_header && results.playlistTotal != 0) {
          count = playlists.size();
          countLabel = ApplicationPlayer.getContext().getString(R.string.tracks_count, count,
              results.playlistTotal);
        }

        // Header holders fill only title and subtitle; artwork and addButton stay null.
        if (convertView == null || convertView.getTag() == null) {
          convertView = inflater.inflate(R.layout.row_search_header, parent, false);
          holder = new ViewHolder2();
          holder.title = (TextView) convertView.findViewById(R.id.text);
          holder.subtitle = (TextView) convertView.findViewById(R.id.count);
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder2) convertView.getTag();
        }

        holder.title.setText(headerId);

        if (countLabel != null) {
          holder.subtitle.setVisibility(View.VISIBLE);
          holder.subtitle.setText(countLabel);
          // The shuffle-all label is recognized by comparing its text; it is then styled as an
          // accented, all-caps, clickable action.
          if (countLabel.equals(ApplicationPlayer.getContext().getString(R.string.shuffle_all))) {

            holder.subtitle.setTextColor(convertView.getContext().getResources()
                .getColor(R.color.main_accent));
            holder.subtitle.setAllCaps(true);
            holder.subtitle.setOnClickListener(new ShuffleAllClickListener(this));
            Utils.setRippleBackground(holder.subtitle, R.drawable.ripple_button_rect);
          } else {
            // The color and caps are reset because a recycled header may still carry the
            // shuffle-all styling.
            holder.subtitle.setTextColor(0xffb3b3b3);
            holder.subtitle.setAllCaps(false);
          }
        } else {
          // INVISIBLE, unlike GONE, keeps the space of the label in the header layout.
          holder.subtitle.setVisibility(View.INVISIBLE);
        }
      }
        break;

    }

    // Header items are null, so headers skip every branch. Each add button gets its entity as a
    // tag, and the button's click listener reads that tag back.
    if (item.item instanceof Track) {
      final Track track = (Track) item.item;
      holder.title.setText(track.track);
      holder.subtitle.setText(track.artist + " - " + track.album);
      holder.artwork.setDefaultResId(Utils.getPlaceholderIcon(track.album));
      holder.artwork.setImageUrl(track.artworkPath);
      // Set back to VISIBLE because a recycled entry row may have had the subtitle hidden by an
      // album, artist or playlist.
      holder.subtitle.setVisibility(View.VISIBLE);

      holder.addButton.setTag(track);
      holder.addButton.setOnClickListener(new TrackAddClickListener(this));
    } else if (item.item instanceof SearchAlbum) {
      final SearchAlbum album = (SearchAlbum) item.item;

      holder.title.setText(album.name);
      holder.subtitle.setText(album.artist);
      holder.artwork.setDefaultResId(Utils.getPlaceholderIcon(album.name));
      holder.artwork.setImageUrl(album.imageUrl);
      // A null or empty artist hides the subtitle.
      if (album.artist != null && !album.artist.equals("")) {
        holder.subtitle.setVisibility(View.VISIBLE);
      } else {
        holder.subtitle.setVisibility(View.GONE);
      }

      holder.addButton.setTag(album);
      holder.addButton.setOnClickListener(new AlbumClickListener(this));
    } else if (item.item instanceof SearchArtist) {
      final SearchArtist artist = (SearchArtist) item.item;

      holder.title.setText(artist.name);
      holder.subtitle.setVisibility(View.GONE);
      holder.artwork.setDefaultResId(Utils.getPlaceholderIcon(artist.name));
      holder.artwork.setImageUrl(artist.imageUrl);

      holder.addButton.setTag(artist);
      holder.addButton.setOnClickListener(new ArtistClickListener(this));
    } else if (item.item instanceof SearchPlaylist) {
      final SearchPlaylist playlist = (SearchPlaylist) item.item;

      holder.title.setText(playlist.name);
      holder.subtitle.setVisibility(View.GONE);
      holder.artwork.setDefaultResId(Utils.getPlaceholderIcon(playlist.name));
      holder.artwork.setImageUrl(playlist.imageUrl);

      holder.addButton.setTag(playlist);
      holder.addButton.setOnClickListener(new PlaylistClickListener(this));
    }

    // This is also set on header rows, where playRow finds no item and does nothing.
    convertView.setOnClickListener(new RowClickListener(this, convertView, position));

    return convertView;
  }

  /**
   * Replaces the Queue with the tracks of the clicked row
   */
  void playRow(View view, int position) {
    // The snapshot is taken now, before any fetch starts, so the undo restores the queue as it was
    // at click time.
    final LinkedList<Track> oldQueue = Queue.getInstance().copyTracks();
    final int oldIndex = Queue.getInstance().getCurrentIndex();

    final ListItem item = itemAt(position);

    // A track replaces the queue at once; albums, artists and playlists go to
    // MainThreadRunner.startThread with a task that fetches their tracks first.
    if (item.item instanceof Track) {
      playTrack(view.getContext(), (Track) item.item, oldQueue, oldIndex);
    } else if (item.item instanceof SearchAlbum) {
      MainThreadRunner.startThread(new AlbumPlayTask(this, item, view, oldQueue, oldIndex),
          "TracksForAlbumQuery-Thread");
    } else if (item.item instanceof SearchArtist) {
      MainThreadRunner.startThread(new ArtistPlayTask(this, item, view, oldQueue, oldIndex),
          "TracksForArtistQuery-Thread");
    } else if (item.item instanceof SearchPlaylist) {
      MainThreadRunner.startThread(new PlaylistPlayTask(this, item, view, oldQueue, oldIndex),
          "TracksForPlaylistQuery-Thread");
    }
  }

  /**
   * Posts a task that adds tracks to the Queue
   */
  void enqueueTracks(Context context, LinkedList<Track> tracks) {
    MainThreadRunner.post(new AddToQueueTask(this, tracks, context));
  }

  /**
   * Posts a task that adds a track to the Queue
   */
  void enqueueTrack(Context context, Track track) {
    LinkedList<Track> tracks = new LinkedList<Track>();
    tracks.add(track);
    enqueueTracks(context, tracks);
  }

  /**
   * Replaces the Queue with a single track
   */
  private void playTrack(Context context, Track track, LinkedList<Track> oldQueue, int oldIndex) {
    LinkedList<Track> tracks = new LinkedList<Track>();
    tracks.add(track);

    replaceQueue(context, tracks, oldQueue, oldIndex);
  }

  /**
   * Posts a task that replaces the Queue with the given tracks
   */
  void replaceQueue(Context context, LinkedList<Track> tracks, LinkedList<Track> oldQueue,
      int oldIndex) {
    MainThreadRunner.post(new ReplaceQueueTask(this, tracks, context, oldQueue, oldIndex));
  }

  /**
   * Posts a task that replaces the Queue with the given tracks and plays them shuffled
   */
  final void shuffleQueue(Context context, LinkedList<Track> tracks,
      LinkedList<Track> oldQueue, int oldIndex) {
    MainThreadRunner.post(new ShuffleQueueTask(this, tracks, context, oldQueue, oldIndex));
  }

  /**
   * Shows notification after replacing tracks or adding to Queue
   */
  final void showUndo(Context context, String message, SnackBarAction undoCallback) {
    // The undoCallback parameter shadows the field: the parameter runs when the undo action is
    // clicked, while the field runs when the snackbar hides and hides the search.
    new SnackBuilder(context, parent).withMessage(message).withActionMessageId(R.string.undo)
        .withStyle(SnackBar.Style.BUBBLE).withClearQueued(false)
        .withOnClickListener(undoCallback).withOnHideListener(this.undoCallback).show(false);
  }
}
