/*
 * Holds a label and three int values for a column, with no logic.
 */
package app.database;

class ColumnInfo {
	public String label;
	public int flags;
	public int code;
	public int count;
}
