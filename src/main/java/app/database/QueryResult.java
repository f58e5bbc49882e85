/*
 * Wraps an Android Cursor and forwards each call to it, adding reads by column name and a close
 * that skips a null cursor. The caller owns the result and must call close when done.
 */
package app.database;

import android.database.Cursor;

public class QueryResult {

	Cursor cursor;

	public int getCount() {
		return cursor.getCount();
	}

	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	public String getColumnName(int i) {
		return cursor.getColumnName(i);
	}

	public int getColumnIndex(String column) {
		return cursor.getColumnIndex(column);
	}

	/**
	 * Looks up the column index on every call, so repeated reads in a loop repeat the lookup.
	 */
	public String getStringByColumn(String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	public int getIntByColumn(String column) {
		return cursor.getInt(cursor.getColumnIndex(column));
	}

	public String getStringAt(int i) {
		return cursor.getString(i);
	}

	public long getLongAt(int i) {
		return cursor.getLong(i);
	}

	public int getIntAt(int i) {
		return cursor.getInt(i);
	}

	public boolean isNullAt(int i) {
		return cursor.isNull(i);
	}

	public Cursor getCursor() {
		return cursor;
	}

	public int getColumnCount() {
		return cursor.getColumnCount();
	}

	public QueryResult(Cursor c) {
		this.cursor = c;
	}

	public boolean isLast() {
		return cursor.isLast();
	}

	public boolean isAfterLast() {
		return cursor.isAfterLast();
	}

	/**
	 * The null check lets close run on a result built around a null cursor.
	 */
	public void close() {
		if (cursor != null)
			cursor.close();

	}

}
