/*
 * A SQLite store of tracks that have a local file. It holds one table keyed by track id and owner
 * id. cache() writes one Audio per call and replaces any earlier row with the same key, so calling
 * it again for the same track updates its artist, title and file.
 */
package com.zentanix.audio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentanix.audio.models.Audio;

/**
 * The tracks found in the cache folder, each with its file.
 */
public class AudioDatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_CACHE = "cache";

    public AudioDatabaseHelper(Context context) {
        // Schema version 1. onUpgrade is empty, so raising this number would leave existing tables
        // as they are.
        super(context, "audio.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because of the composite key, the same id under another owner is a separate row.
        // cache_file is NOT NULL, so an Audio without a cache file cannot be stored.
        db.execSQL("CREATE TABLE " + TABLE_CACHE + " (id INTEGER NOT NULL, owner_id INTEGER NOT NULL, artist TEXT, "
                + "title TEXT, cache_file TEXT NOT NULL, PRIMARY KEY (id, owner_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the track with its cache file, replacing an earlier entry for it. */
    public void cache(Audio audio) {
        ContentValues values = new ContentValues();
        values.put("id", audio.getId());
        values.put("owner_id", audio.getOwnerId());
        values.put("artist", audio.getArtist());
        values.put("title", audio.getTitle());
        values.put("cache_file", audio.getCacheFile());
        // getWritableDatabase creates the table through onCreate on first use. CONFLICT_REPLACE
        // turns a second cache() for the same (id, owner_id) into an overwrite.
        getWritableDatabase().insertWithOnConflict(TABLE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
