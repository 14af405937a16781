package com.pelvara.instaframe4u.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs content queries and keeps the latest cursor of each key; a new query under a key closes the
 * earlier cursor of that key.
 */
public class KeyCursorManager {
	private Context context;
	private Map<String, Cursor> cursors = new HashMap<String, Cursor>();

	public KeyCursorManager(Context context) {
		this.context = context;
	}

	public synchronized Cursor GetManagedQuery(String key, Uri uri, String[] projection, String selection,
			String[] args, String sort) {
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, sort);
		Cursor old = cursors.put(key, cursor);
		if (old != null && !old.isClosed()) {
			old.close();
		}
		return cursor;
	}
}
