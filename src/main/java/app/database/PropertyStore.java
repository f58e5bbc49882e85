/*
 * Keeps key/value pairs in the table "Eigenschaften", with the key in ID and the value in Name.
 * Keys are lower-cased and quote-escaped before they are put into SQL text, so lookups ignore
 * case. Every public method is static synchronized, so calls from several threads run one at a
 * time. saveProperty updates an existing row or inserts a new one, and deleteProperty with no key
 * empties the table.
 */
package app.database;

import app2.ModuleManager;
import ais.log.Logger;

import android.content.ContentValues;

public class PropertyStore {

	/**
	 * Created on first use in saveProperty only, so other methods do not log.
	 */
	public static Logger logger = null;
	public static final String columns[] = { "ID", "Name" };

	// doubles single quotes so the key can be used inside an SQL string literal
	private static String escape(String s) {
		// For example, o'k becomes o''k, which keeps the quote inside the surrounding '...'
		// literal.
		return s == null ? null : s.replace("'", "''");
	}

	public synchronized static void saveProperty(String key, String value) {

		if (logger == null) // once enough
			logger = ModuleManager.getInstance().createLogger("Eigensch::");

		// A null or empty key is ignored and nothing is written.
		if (key != null && key.length() > 0) {

			// saveProperty lower-cases the key, as loadProperty and deleteProperty do, so
			// mixed-case keys are found there.
			key = key.toLowerCase();
			value = value.trim();

			String query = "ID = '" + escape(key) + "'";

			QueryResult dbc = JobDatabase.queryTable("Eigenschaften", columns,
					query);
			ContentValues cv;

			// Any matching row means update, otherwise insert; the cursor is closed after both
			// branches.
			if (dbc.moveToNext()) {

				// update record
				cv = new ContentValues();
				cv.put(columns[0], key);
				cv.put(columns[1], value);
				JobDatabase.updateRows("Eigenschaften", cv, columns[0] + " ='" + escape(key) + "'");
				logger.logDebug("Aktualisiert:" + key + " : " + value);

			} else {
				// not in database yet
				cv = new ContentValues();
				cv.put("ID", key);
				cv.put("Name", value);
				long result = JobDatabase.insertRow("Eigenschaften", cv);
				logger.logDebug("Hinzugefügt:" + key + " : " + value + " - "
						+ result);
			}

			// close cursor
			dbc.close();
		}
	}


	public static synchronized String loadProperty(String key) {

		String ret = null;

		QueryResult cursor = JobDatabase
				.rawQuery2("Select Name FROM Eigenschaften WHERE ID = '" + escape(key == null ? null : key.toLowerCase())
						+ "'");

		// Only the first matching row is read, and the method returns null when no row matches.
		if (cursor.moveToFirst()) {
			ret = cursor.getStringAt(0);
		}

		cursor.close();

		return ret;
	}
	
	public static synchronized String dumpProperties(){
		
		String query = "Select * FROM Eigenschaften ";
		
		QueryResult c = JobDatabase.rawQuery2(query);
		
		StringBuilder sb = new StringBuilder();
		sb.append("Eigenschaften::\r\n");
		if( c.moveToFirst()){
			// Each row is written as first column, a colon and second column, ending in CRLF; the
			// order of the columns is that of the table.
			do{
				sb.append(c.getStringAt(0));
				sb.append(":");
				sb.append(c.getStringAt(1));
				sb.append("\r\n");
			}
			while (c.moveToNext());
		}
		c.close();
		return sb.toString();
		
	}


	public static synchronized void deleteProperty(String key) {

		StringBuilder query = new StringBuilder();
		query.append("DELETE FROM ");
		query.append("Eigenschaften");

		// With a null or empty key no WHERE is added, so every property is deleted.
		if (key != null && key.length() > 0) {
			query.append(" WHERE ID = '");
			query.append(escape(key.toLowerCase()));
			query.append("'");
		}

		JobDatabase.execSql(query.toString());
	}

}
