// Stands in for the device's media store (the "media" content provider) and its audio files.
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Answers external audio media, playlists and a playlist's members from an in-memory SQLite
 * database. Selections are wrapped as WHERE (selection) by SQLiteQueryBuilder. Without a sort
 * order, audio comes by title, playlists by name and members in the order they were added, as
 * on a device. Each track's data path is known to ShadowMediaPlayer with the track's duration.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int PLAYLISTS = 2;
    private static final int MEMBERS = 3;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    // One store at a time: installing a new one closes the one before.
    private static SQLiteDatabase db;

    /** Registers a new, empty store for the authority "media". */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        matcher.addURI("media", "external/audio/media", AUDIO);
        matcher.addURI("media", "external/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER, duration INTEGER,"
                + " _data TEXT, is_music INTEGER, is_podcast INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW members AS SELECT audio_playlists_map._id AS _id, playlist_id,"
                + " audio_id, play_order, title, album, album_id, artist, artist_id, duration, _data,"
                + " is_music, is_podcast FROM audio_playlists_map JOIN audio ON audio._id = audio_id");
        return true;
    }

    /** Adds a music file; tracks with the same album (artist) name share its album (artist) id. */
    public long addTrack(String title, String album, String artist, int durationMs) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("album", album);
        values.put("album_id", nextId("album", album));
        values.put("artist", artist);
        values.put("artist_id", nextId("artist", artist));
        values.put("duration", durationMs);
        values.put("is_music", 1);
        values.put("is_podcast", 0);
        long id = db.insert("audio", null, values);
        String path = "/storage/emulated/0/Music/" + id + ".mp3";
        values.clear();
        values.put("_data", path);
        db.update("audio", values, "_id = ?", new String[]{String.valueOf(id)});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return id;
    }

    public long addPlaylist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        long id = db.insert("playlists", null, values);
        for (int i = 0; i < audioIds.length; i++) {
            values.clear();
            values.put("playlist_id", id);
            values.put("audio_id", audioIds[i]);
            values.put("play_order", i);
            db.insert("audio_playlists_map", null, values);
        }
        return id;
    }

    // The id already given to this album (artist) name, or the next free one.
    private long nextId(String column, String name) {
        return DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT " + column + "_id FROM audio WHERE "
                + column + " = ?), (SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio))",
                new String[]{name});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] args = selectionArgs;
        switch (matcher.match(uri)) {
            case AUDIO:
                builder.setTables("audio");
                if (sortOrder == null) sortOrder = "title";
                break;
            case PLAYLISTS:
                builder.setTables("playlists");
                if (sortOrder == null) sortOrder = "name";
                break;
            case MEMBERS:
                builder.setTables("members");
                builder.appendWhere("playlist_id = ?");
                int count = selectionArgs == null ? 0 : selectionArgs.length;
                args = new String[count + 1];
                args[0] = uri.getPathSegments().get(3);
                if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
                if (sortOrder == null) sortOrder = "play_order";
                break;
            default:
                return null;
        }
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    /** Changes audio rows, e.g. a test's ringtone that is neither music nor podcast. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("audio", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
