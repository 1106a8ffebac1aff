package com.melvazo.lovehome;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The device's SMS store: one SQLite table behind content://sms, as Android's provider. */
public class SmsInbox extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, empty on each create.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, body TEXT, read INTEGER, date INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query("sms", projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("sms", null, values);
		// Without this notice, observers would never see the new SMS.
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
