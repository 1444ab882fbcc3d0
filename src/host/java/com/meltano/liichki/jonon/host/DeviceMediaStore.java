/*
 * A content provider that keeps the media store's rows in memory: insert stores a copy of each row
 * under the next id, getType answers with that row's mime_type, and delete removes rows by exact
 * _data path; query and update do nothing. AppHost.prepareDevice sets it up under the "media"
 * authority.
 */
package com.meltano.liichki.jonon.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's media store as an app that targets API 28 sees it: rows inserted with their _data
 * path, their type, and a delete by "_data=?". Robolectric's own refuses _data.
 */
public class DeviceMediaStore extends ContentProvider
{
    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues row)
    {
        // Ids start at 1, as lastId starts at 0 and is raised before use; the copy keeps later
        // changes to the caller's values out of the store.
        rows.put(++lastId, new ContentValues(row));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public String getType(Uri uri)
    {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString("mime_type") : null;
    }

    @Override
    public int delete(Uri uri, String where, String[] args)
    {
        int before = rows.size();
        // Only this exact where is handled; any other deletes nothing and returns 0. Two rows with
        // the same _data path are both removed, giving 2.
        if ("_data=?".equals(where))
            rows.values().removeIf(row -> args[0].equals(row.getAsString("_data")));
        return before - rows.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String order)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args)
    {
        return 0;
    }
}
