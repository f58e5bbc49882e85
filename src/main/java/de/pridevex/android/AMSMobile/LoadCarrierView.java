/*
 * Shows, edits, checks and reports the Lademittel entries of one message number and Typ. buildRows
 * fills an Android TableLayout with one row per entry plus an add button, and can also draw up to
 * four entries into a report. The table it last received is kept so that refresh, the click
 * handlers and the dialogs can rebuild it and use its context, so buildRows must get a non-null
 * table before onClick, correctEntry, markExchanged or validateForStatus run. Clicks rewrite
 * entries through markAsIst, markExchanged and markNotExchanged, or start LademittelNeu.
 * validateForStatus gates a status change, and sendSollMessage and sendStatusUpdate encode entries
 * into '#' and '|' separated messages for the outbound queue.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import app.message.DataMessage;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.report.ReportPrinter2;
import app.tools.BaracodaSession;
import app.tools.GlobalApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * One instance is the click listener for every row button and the add button it creates, so all
 * buttons of its table are handled here.
 */
public class LoadCarrierView implements View.OnClickListener{

	/**
	 * True when the entry mode setting is above zero; then row clicks go straight to correction
	 * and validateForStatus accepts at once.
	 */
	boolean hasLoadCarriers = false;
	/**
	 * Inverse of the Soll lock setting; only when true does validateForStatus run the Soll sum
	 * check and the per-type Ist check.
	 */
	boolean isSollEditable = false;
	boolean readOnly = false;
	/**
	 * Read once when the class is initialized and shared by all instances, so a later change of
	 * the online setting is not seen here.
	 */
	static boolean isOnline=AppSettings.getInstance().isOnline();
	
	Activity activity;
	String messageNumber;
	int type;
	ImageButton addButton = null;
	/**
	 * Set by buildRows when it gets a non-null table; refresh, dialogs and activity starts take
	 * their context from it.
	 */
	TableLayout table = null;
	/**
	 * Set to true by buildRows whenever a listed entry has status 50001, and reset only at the
	 * start of a build that has a table; validateForStatus reads it.
	 */
	boolean hasPendingSoll = false;
	
	
	/**
	 * Entry mode and Soll lock are read once here, so a later change of those settings takes
	 * effect only in a new instance.
	 */
	public LoadCarrierView(String messageNumber, int type, Activity activity, boolean readOnly){
		this.messageNumber = messageNumber;
		this.type = type;
		this.activity=activity;
		this.hasLoadCarriers = (AppSettings.getInstance().getLoadCarrierEntryMode()>0);
		this.isSollEditable = !AppSettings.getInstance().isSollLocked();
		// Stores the negation of the argument; every later check of readOnly is paired with
		// isOnline and sees this negated value.
		this.readOnly=!readOnly;
		
	}
	
	/**
	 * Rebuilds only the on-screen table and draws nothing; before the first build with a table it
	 * does nothing.
	 */
	public void refresh(){
		if(this.table!=null)
			buildRows(this.table, null, null, 0);		
	}

	/**
	 * Lists the entries from queryLademittelByType. With a table it clears it and adds one row per
	 * entry and a final add button; with a Canvas or serializer it draws at most four entries and
	 * then an ellipsis line. Returns yPos advanced by one lineSpacing per drawn line, e.g. six
	 * entries draw four lines plus the ellipsis, giving yPos + 5 * lineSpacing. Without a drawing
	 * target, yPos comes back unchanged.
	 */
	@SuppressWarnings("unused")
	public float buildRows(TableLayout table, Canvas g, XmlSerializer s, float yPos){
		
		int rowCount = 0;
		if(table!=null){
			// A print-only call passes a null table and so leaves the earlier table in place.
			this.table = table;
			hasPendingSoll = false;
			table.removeAllViews();
		}
		QueryResult tableEntries = JobDatabase.queryLademittelByType(messageNumber, type);
		TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.FILL_PARENT);
		int tmpCnt = 0;
		float tmpHeight = 0F;
		while(tableEntries.moveToNext()){
			// Column 6 is the key that becomes the button tag and is later passed to queryRow as
			// ID.
			int ID = tableEntries.getIntAt(3);
			int itemID = tableEntries.getIntAt(6);
			String lhmTyp = (String) AppUtils.getCarrierTypeNames().get(tableEntries.getStringAt(0));
			String bemerkung = tableEntries.getStringAt(7);
			// When column 3 is 5, the remark is shown under the type name as well as in its own
			// column.
			if(ID==5)
				lhmTyp += "\r\n" + bemerkung;
				
			Integer status = tableEntries.getIntAt(1);
			// This is set on print-only calls too, and those calls do not reset it.
			if(status==50001)
				hasPendingSoll = true;
			String lmStatus = (String) AppUtils.getCarrierStatusNames().get(status);
			
			// Bei Herkunft 1 oder 3 wird die Soll-Menge angezeigt, sonst die Ist-Menge
			String menge = String.valueOf(tableEntries.getIntAt(4));
			if(ID != 1 && ID != 3)
				menge = String.valueOf(tableEntries.getIntAt(5));
			
			if(table != null){
				TableRow row = new TableRow(table.getContext());
				// A value of -1 from getStatusColor leaves the row background unchanged.
				int rowBgColor = AppSettings.getInstance().getStatusColor(status);
				if(rowBgColor!=-1)
					row.setBackgroundColor(rowBgColor);
				table.addView(row);
				ImageButton btn = new ImageButton(table.getContext());
				
				// Entries with column 3 equal to 5 get a discard icon, and onClick deletes rows
				// with origin 5.
				if(ID==5)
					btn.setImageDrawable(table.getResources().getDrawable(R.drawable.ic_action_discard));
				else {
					btn.setImageDrawable(table.getResources().getDrawable(R.drawable.ic_menu_edit));
				}
					
				// The Integer tag lets onClick tell row buttons from the add button, which is
				// tagged ADD.
				btn.setTag(Integer.valueOf(itemID));
				btn.setOnClickListener(this);
				btn.setContentDescription("btn_edit_" + rowCount);
				row.addView(btn);
				
				TextView txt = new TextView(table.getContext());
				
				txt.setText(lhmTyp);
				txt.setTextColor(Color.BLACK);
				txt.setContentDescription("LHMTyp_" + rowCount);
				// The size is in raw pixels and is shared by all four text cells of the row.
				float fontSize = GlobalApp.getItemSize();
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				txt.setPadding(0, 0, 10, 0);
				
				txt.setLayoutParams(params);
				txt.setGravity(Gravity.CENTER_VERTICAL);				
				row.addView(txt);
				
				TextView txt1 = new TextView(table.getContext());
				txt1.setText(lmStatus);
				txt1.setTextColor(Color.BLACK);
				txt1.setContentDescription("LHMStatus_" + rowCount);
				txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				txt1.setPadding(0, 0, 10, 0);
				
				txt1.setLayoutParams(params);
				txt1.setGravity(Gravity.CENTER_VERTICAL);				
				row.addView(txt1);
				
				TextView txt2 = new TextView(table.getContext());
				txt2.setText(menge);
				txt2.setTextColor(Color.BLACK);
				txt2.setContentDescription("Menge_" + rowCount);
				txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				txt2.setPadding(0, 0, 10, 0);
				txt2.setLayoutParams(params);
				txt2.setGravity(Gravity.CENTER_VERTICAL);
				row.addView(txt2);

				TextView descr = new TextView(table.getContext());
				descr.setText(bemerkung);
				descr.setTextColor(Color.BLACK);
				descr.setContentDescription("Bemerkung_" + rowCount);
				descr.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				descr.setPadding(0, 0, 10, 0);
				descr.setLayoutParams(params);
				descr.setGravity(Gravity.CENTER_VERTICAL);
				row.addView(descr);

				
			}
			// Printed entries are counted apart from rowCount; tmpHeight is the line offset handed
			// to the printer and grows by one per drawn entry.
			if (g!=null || s!= null){
				// Im Ausdruck werden höchstens 4 Einträge ausgegeben
				tmpCnt++;
				if(tmpCnt <= 4){				
					ReportPrinter2.drawSendungFields(g, s, lhmTyp, lmStatus, menge, bemerkung, yPos, tmpHeight);
					tmpHeight++;
				}
				
			}
			
			rowCount++;
		}
		
		// The ellipsis uses the full cursor count, so it appears only when entries were left out
		// of the printout.
		if( (g!=null || s!= null) && (tableEntries.getCount()>4)){
			ReportPrinter2.drawEllipsis(g, s, yPos, tmpHeight);
    		tmpHeight += 1F;
    	}
		
		// add
		if(table!=null){
			TableRow row = new TableRow(table.getContext());
			table.addView(row);
			ImageButton btn = new ImageButton(table.getContext());
			Drawable dr = table.getResources().getDrawable(R.drawable.ic_menu_add);
			
			btn.setImageDrawable(dr);
			btn.setTag("ADD");
			btn.setOnClickListener(this);
			btn.setContentDescription("btn_addLademittel");
			// Kept for getAddButton and for validateForStatus, which scrolls to it after
			// auto-inserting entries.
			addButton = btn;
			row.addView(btn);
		}

		tableEntries.close();
		return yPos + tmpHeight * ReportPrinter2.lineSpacing;
	}
	
	public View getAddButton(){
		return addButton;
	}

	@Override
	public void onClick(View v) {
				
		// Row buttons carry an Integer item ID and the add button carries the text ADD, so
		// toString yields the tag text in both cases.
		final String tag = v.getTag().toString();
		ModuleManager.getInstance().getDataStore().debug("Ladehilfsmittel::", "OnClick Button: " + tag);
		if(tag == "ADD"){
			if(AppSettings.getInstance().isBaracodaEnabled())
				BaracodaSession.getInstance().startSession();
			// Starts LademittelNeu with request code 2, the same code correctEntry uses; the cast
			// requires the table's context to be an Activity.
			Intent intent = new Intent(table.getContext(),LademittelNeu.class);
			intent.putExtra("ID", "ADD");
			intent.putExtra("MessageNummer", messageNumber);
			intent.putExtra("Typ",type);
			((Activity) table.getContext()).startActivityForResult(intent, 2);
			
		}
		else{
			
				// The tag is the clicked row's item ID, and queryRow limits the lookup to this
				// message number.
				QueryResult lhmRow = queryRow(tag);
				if(lhmRow.moveToNext()){
	
					final int isOrigin = lhmRow.getIntAt(2);
					final Integer lhmStatus = lhmRow.getIntAt(1);
					
					String selectOptions = AppSettings.getInstance().getLoadCarrierOptions();
					boolean showSollIst, showGetauscht, showAngabenKorrigieren, showNichtGetauscht ;
					// Each of the four characters switches one option, in the order Soll=Ist,
					// exchanged, not exchanged, correct; e.g. 1011 hides only the exchanged
					// option. A null value or any length other than four shows all options.
					if(selectOptions!=null && selectOptions.length()==4){
						showSollIst = (selectOptions.charAt(0)=='1');
						showGetauscht = (selectOptions.charAt(1)=='1');
						showNichtGetauscht = (selectOptions.charAt(2)=='1');
						showAngabenKorrigieren = (selectOptions.charAt(3)=='1');
					} else {
						showSollIst = true;
						showGetauscht = true;
						showNichtGetauscht = true;
						showAngabenKorrigieren = true;
					}

					final ArrayList<String> items = new ArrayList<String>();
					final Context ctx = GlobalApp.appContext;
											
					// Soll=Ist is offered only for origin 1, and only outside the mode where
					// readOnly and isOnline are both true.
					if(isOrigin==1 && showSollIst && (!readOnly || !isOnline))
						items.add(ctx.getString(R.string.SollIst));
					
					
					// In that mode the exchange options appear only for status 50003; in all other
					// cases they appear for status 50001 or 50005.
					if (readOnly && isOnline) {
						
						if (lhmStatus == 50003) {
							if (showGetauscht)
								items.add(ctx.getString(R.string.Getauscht));
							if (showNichtGetauscht)
								items.add(ctx.getString(R.string.NichtGetauscht));
						}
					} else if(lhmStatus==50001||lhmStatus==50005){
						if(showGetauscht)
							items.add(ctx.getString(R.string.Getauscht));
						if(showNichtGetauscht)
							items.add(ctx.getString(R.string.NichtGetauscht));
					}
					
						
					// Origin 3 entries never offer correction.
					if (isOrigin != 3 && showAngabenKorrigieren)
						items.add(ctx.getString(R.string.Korrektur));
					
					// Origin 5 entries are deleted at once and the table is rebuilt. The menu
					// logic below still runs on the values already read, and a correctEntry call
					// then finds no row and does nothing.
					if(isOrigin==5)
					{
						String sqlDelresidUpdate = "Delete From lademittel Where Id = "+ tag;
						JobDatabase.execSql(String.format(sqlDelresidUpdate));
						refresh();
						
					}
					
					// Correction is added whenever origin is not 3 and the option is shown, so a
					// single item here can only be correction and the menu is skipped. With load
					// carrier entry mode on, every row click goes straight to correction.
					if(items.size()==1 && showAngabenKorrigieren && isOrigin != 3) {
							correctEntry(tag);
					} else if(hasLoadCarriers) {
							correctEntry(tag);
					} 
					else if(items.size()>0) {
						final CharSequence[] charSeq = items.toArray(new CharSequence[items.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
						builder.setTitle(v.getResources().getString(R.string.Ladehilfsmittel));
						builder.setItems(charSeq, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen label is matched against the same localized strings
								// used to build the list, so these strings must stay distinct.
								if(charSeq[which].equals(ctx.getString(R.string.SollIst)))
									markSollEqualsIst(tag);
								else if (charSeq[which].equals(ctx.getString(R.string.Getauscht))) 
									markExchanged(tag);
								else if(charSeq[which].equals(ctx.getString(R.string.NichtGetauscht)))
									markNotExchanged(tag);
								else if(charSeq[which].equals(ctx.getString(R.string.Korrektur)))
									correctEntry(tag);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else {
						
						// Reached when no option applies, e.g. origin 3 with correction hidden and
						// no exchange option for the status.
						ModuleManager.getInstance().getDataStore().warn("AMS", "Lademittel::keine LHM-Bearbeitungsmöglichkeit");
						
					}
				}
				// The cursor is closed whether or not the ID matched a row.
				lhmRow.close();
			}
	}
	
	/**
	 * Wraps the value as a quoted SQL literal with inner quotes doubled; String.valueOf first
	 * turns null into the text null.
	 */
	private static String sqlText(String value){
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Reads one entry by ID within this message. The columns come in the order 0 type, 1 status, 2
	 * origin, 3 Soll amount, 4 Ist amount, 5 remark, and callers index them by number.
	 */
	private QueryResult queryRow(String ID){
		String selectQuery = "Select LademittelTyp, LademittelStatus, IsOrigin, MengeSoll, MengeIst, Bemerkung from Lademittel " +
      "where MessageNummer="+ sqlText(messageNumber) +
      " and ID="+sqlText(ID);

		QueryResult queryResult = JobDatabase.rawQuery2(selectQuery);
		return queryResult;
	}
	
	/**
	 * Moves an entry from status 50001 to 50005 with the given Ist amount and stamps the current
	 * date; origin 3 is kept and any other origin becomes 0. It returns false and writes nothing
	 * when the status differs or when readOnly and isOnline are both true.
	 */
	boolean markAsIst(int status, int amountIst, String ID, int isOrigin){
		if(!(readOnly && isOnline) && status == 50001) {
			ContentValues values = new ContentValues();
			values.put("LademittelStatus", 50005);
			values.put("MengeIst", amountIst);
			values.put("IsOrigin", isOrigin == 3 ? 3 : 0);
			values.put("StatusDatum", AppUtils.DateFormatter2.format(AppUtils.now()));
			JobDatabase.updateRows("Lademittel", values, "ID=" + sqlText(ID));
			
			return true;
		}
		return false;
	}
	
	void markSollEqualsIst(String ID){
		ModuleManager.getInstance().getDataStore().debug("AMS", "Ladehilfsmittel::SollGleichIst: " + ID);
		QueryResult lhmEntry = queryRow(ID);
		if(lhmEntry.moveToNext()){
			// The Soll amount in column 3 becomes the new Ist amount, e.g. Soll 10 gives Ist 10
			// with status 50005; the table is rebuilt only when a row changed.
			if(markAsIst(lhmEntry.getIntAt(1), lhmEntry.getIntAt(3), ID, lhmEntry.getIntAt(2)))
				refresh();
		}
		lhmEntry.close();
	}
	
	/**
	 * First confirms the entry through markAsIst, then records the amount as a separate entry of
	 * the same carrier type. That entry has status 50003, or 50005 when readOnly and isOnline are
	 * both true.
	 */
	void markExchanged(String ID){
		ModuleManager.getInstance().getDataStore().debug("AMS", "Ladehilfsmittel::Getauscht: " + ID);
		QueryResult lhmEntry = queryRow(ID);
		if(lhmEntry.moveToNext()){
			markAsIst(lhmEntry.getIntAt(1), lhmEntry.getIntAt(3), ID, lhmEntry.getIntAt(2));
			String lhmTyp = lhmEntry.getStringAt(0);
			int isOrigin = lhmEntry.getIntAt(2);
			int mengeIst = lhmEntry.getIntAt(4);
			
			int status = 50003;
			String strStatus = String.valueOf(status);
		
			// Menge retour auch korrigieren, falls origin = 1 oder 3!
			if(isOrigin == 1 || isOrigin == 3)
				mengeIst = lhmEntry.getIntAt(3);
			
			lhmEntry.close();
			if(readOnly && isOnline) {
				status = 50005;
				strStatus = String.valueOf(status);
			}
			final int inst = mengeIst;
			final int sta = status;
			
			// Looks for an entry with the same message, carrier type, target status and Typ, so
			// that no duplicate is inserted; the first match is overwritten and keeps its own
			// remark.
			String sql = "select ID, Bemerkung from Lademittel where MessageNummer=" + sqlText(messageNumber) + " and LademittelTyp=" + sqlText(lhmTyp) + " and LademittelStatus="+strStatus +" and Typ ="+ String.valueOf(type);
			
			QueryResult result = JobDatabase.rawQuery2(sql);
			if(result.moveToNext()){
				String s = activity.getResources().getString(R.string.LMExistiertBereits);
				s = String.format(s, lhmTyp);
				
				// show returns at once, so the dialog only informs and the update below runs
				// whatever the reply.
				AlertDialog.Builder builder = new AlertDialog.Builder(table.getContext());
				builder.setMessage(s);
				builder.setPositiveButton(R.string.OK, null);
				builder.show();
				
				updateRow (result.getIntAt(0), inst, sta, result.getStringAt(1));
				
			} else insertRow(lhmTyp, inst,status);
			result.close();
						
			refresh();
		}
		else lhmEntry.close();
	}
	
	/**
	 * Works like markExchanged, but the target entry gets amount 0 whether it is updated or
	 * inserted.
	 */
	void markNotExchanged(String ID){
		
		ModuleManager.getInstance().getDataStore().debug("Ladehilfsmittel::", "Nicht getauscht: " + ID);
		QueryResult lhmEntry = queryRow(ID);
		if(lhmEntry.moveToNext()){
			markAsIst(lhmEntry.getIntAt(1), lhmEntry.getIntAt(3), ID, lhmEntry.getIntAt(2));
			int status = 50003;
			String lhmTyp = lhmEntry.getStringAt(0);
			String strStatus = String.valueOf(status);
			
			if(readOnly && isOnline) {
				status = 50005;
				strStatus = String.valueOf(status);
			}
			
			String sql = "select ID, Bemerkung, IsOrigin from Lademittel where MessageNummer=" + sqlText(messageNumber) + " and LademittelTyp=" + sqlText(lhmTyp) + " and LademittelStatus="+strStatus+" and Typ ="+ String.valueOf(type);
			QueryResult result = JobDatabase.rawQuery2(sql);
			if(result.moveToNext()){
				String s = GlobalApp.appContext.getResources().getString(R.string.LMExistiertBereits);
				s = String.format(s, lhmTyp);
				AlertDialog.Builder builder = new AlertDialog.Builder(table.getContext());
				builder.setMessage(s);
				builder.setPositiveButton(R.string.OK, null);
				builder.show();

				int id = result.getIntAt(0);
				result.getIntAt(2);
				updateRow (id, 0, status, result.getStringAt(1));
				
			} else insertRow(lhmTyp, 0,status);
			result.close();
			refresh();
		}
		lhmEntry.close();
	}
	
	/**
	 * Opens LademittelNeu filled with the entry, showing the Soll amount for origin 1 and the Ist
	 * amount otherwise. It does nothing when the ID matches no row of this message.
	 */
	void correctEntry(String ID){
		ModuleManager.getInstance().getDataStore().debug("AMS", "Ladehilfsmittel::Korrektur: " + ID);
		QueryResult lhmEntry = queryRow(ID);
		if(lhmEntry.moveToNext()){
			int isOrigin = lhmEntry.getIntAt(2);
			int status = lhmEntry.getIntAt(1);
			String lhmTyp = lhmEntry.getStringAt(0);
			String bemerkung = lhmEntry.getStringAt(5);
			int anzahl = isOrigin == 1 ? lhmEntry.getIntAt(3) : lhmEntry.getIntAt(4);
			if(AppSettings.getInstance().isBaracodaEnabled())
				BaracodaSession.getInstance().startSession();
			Intent intent = new Intent(table.getContext(),LademittelNeu.class);
			intent.putExtra("ID", ID);
			intent.putExtra("anz", anzahl);
			intent.putExtra("LademittelTyp", lhmTyp);
			intent.putExtra("LademittelStatus", status);
			intent.putExtra("MessageNummer", messageNumber);
			intent.putExtra("Bemerkung", bemerkung);
			intent.putExtra("Typ", type);
			((Activity) table.getContext()).startActivityForResult(intent, 2);
		}
		lhmEntry.close();
	}
	
	/**
	 * Decides whether the given status may be set, returning false after showing a message or
	 * starting an automatic change. The checks run in order: open Soll amounts, Ist entries
	 * without a counterpart, pending Soll from the last build, then either the carrier requirement
	 * or the presence of returned entries. With load carrier entry mode on, every check is
	 * skipped.
	 */
	public boolean validateForStatus(final Zustellstatus status) {
		
		if(hasLoadCarriers){
			return true;
		}
		
		// Überprüfe, ob es offene Posten gibt. 
		// Ansonsten eine Info-Meldung und return false
		if(isSollEditable){		
			// Falls noch Soll-Lademittel vorhanden sind, müssen diese bestätigt werden
			if(JobDatabase.sumLademittelSoll(messageNumber, type)>0) {
				
				// Soll handling 3 converts every status-50001 entry automatically and carries on;
				// any other value blocks the status with a message.
				if(AppSettings.getInstance().getSollHandling(type) == 3){
					autoSollToIst();
				} else {
					String str = table.getResources().getString(R.string.LMStatiSollMuss);
					AlertDialog.Builder alert = new AlertDialog.Builder(table.getContext());
					alert.setMessage(str);
					alert.setPositiveButton(R.string.OK, null);
					alert.show();			
					return false;
				}
			}
			
			// Zu jedem Ist-Lademittel muss ein Eintrag mit anderem Status vorhanden sein
			String exQuery = "Select * From Lademittel Where MessageNummer=" + sqlText(messageNumber) + " AND (LademittelStatus = 50005) And MengeIst > 0 ";
			// This query and the next one filter only by message number, so entries of every Typ
			// take part, and column 3 of the rows is what gets compared.
			QueryResult result = JobDatabase.rawQuery2(exQuery);
			ArrayList<String> istTypes = new ArrayList<String>();
			if(result.moveToFirst())
				do{
					istTypes.add(result.getStringAt(3));					
				} while (result.moveToNext());
			result.close();
			if(istTypes.size()>0){
				String query = "Select * From Lademittel where MessageNummer=" + sqlText(messageNumber) + " and LademittelStatus <> +50005";
				result = JobDatabase.rawQuery2(query);
				if(result.moveToFirst()){
					do{
						String temp = result.getStringAt(3);
						// Each non-50005 row removes one matching value, so two 50005 rows with
						// the same value need two other rows; e.g. [A, A, B] checked against one A
						// row leaves [A, B] and the check fails.
						if(istTypes.contains(temp))
							istTypes.remove(temp);
					} while(result.moveToNext());
				} // Leeren Abfrage zurückbringen weil result mehrfach verwendet wird
				result.close();
				
				if(istTypes.size()>0){
					// Falls noch Ist-Lademittel fehlen, dann eine Meldung anzeigen
					String str = table.getResources().getString(R.string.LMStatiIstMuss);
					AlertDialog.Builder alert = new AlertDialog.Builder(table.getContext());
					alert.setMessage(str);
					alert.setPositiveButton(R.string.OK, null);
					alert.show();
					return false;
				}
			}
				
		}
		// hasPendingSoll reflects the last buildRows run, not a fresh query.
		if(hasPendingSoll) {
			if(AppSettings.getInstance().getSollHandling(type) == 3){
				autoSollToIst();
			} else {
				
				String str = table.getResources().getString(R.string.LMStatiSollMuss);
				AlertDialog.Builder alert = new AlertDialog.Builder(table.getContext());
				alert.setMessage(str);
				alert.setPositiveButton(R.string.OK, null);
				alert.show();			
				return false;
			}
		}
		
		if (status.getCarrierRequirement() == 2) { // kein Weiterkommen ohne LHM!
			// Counts entries of this Typ in status 50005, 50004 or 50003; a count of zero blocks
			// the status.
			String sqlCount = "select Count(*) From Lademittel where MessageNummer=" + sqlText(messageNumber) + " and typ = " + type + " and lademittelstatus in (50005,50004,50003)";
			
            QueryResult lhm = JobDatabase.rawQuery2(sqlCount);
            int count = 0;
            if(lhm.moveToFirst()){
            	count = lhm.getIntAt(0);
            }
            lhm.close();
            
            if(count < 1){
            	String str = table.getResources().getString(R.string.LademittelZwang);
				AlertDialog.Builder alert = new AlertDialog.Builder(table.getContext());
				alert.setMessage(str);
				alert.setPositiveButton(R.string.OK, null);
				alert.show();
				return false;
            }
        }
        else 
        	if (!hasReturnedCarriers(false)) {
			// Reached when no carrier type of this message and Typ has a status-50003 entry. Mode
			// 2 inserts those entries silently, refreshes and scrolls to the add button, but still
			// returns false.
			int fehlendeLHM = AppSettings.getInstance().getMissingCarrierHandling();			
			if(fehlendeLHM==2){
				hasReturnedCarriers(true);
				status.refreshCarriers();
				if(addButton!=null)
					status.scrollToView(addButton);
			}
			else {		
			
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hasReturnedCarriers(true);
						status.refreshCarriers();
					}
				};
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str = table.getResources().getString(R.string.LMNeuesKMMitZurueck);
						AlertDialog.Builder alert = new AlertDialog.Builder(table.getContext());
						alert.setMessage(str);
						alert.setPositiveButton(R.string.OK, null);
						alert.show();			
					}
				};
				
				DialogInterface.OnClickListener yesListener;
				DialogInterface.OnClickListener noListener;
				
				String title;
				// Mode 1 asks whether carriers were taken, so Yes shows the hint and No inserts
				// the entries; other modes ask the opposite question with the buttons swapped. The
				// dialog does not block, so false is returned before any answer.
				if(fehlendeLHM==1){
					yesListener = cancelListener;
					noListener = dialogClickListener;
					title = AppSettings.getInstance().getText(R.string.LMAufgenommen, "LMAufgenommen");
				} else {
					yesListener = dialogClickListener;
					noListener = cancelListener;
					title = AppSettings.getInstance().getText(R.string.LMKeineTauschbaren, "LMKeineTauschbaren");
				}
			
				AlertDialog.Builder alert = new AlertDialog.Builder(table.getContext());
				alert.setMessage(title);
				alert.setPositiveButton(R.string.Ja, yesListener);
				alert.setNegativeButton(R.string.Nein, noListener);
				alert.show();
				return false;
			}
			return false;
		}
		return true;
		 
	}
	
	private void autoSollToIst(){
		ModuleManager.getInstance().getDataStore().info("AMS", "AutoSoll2Ist, Setzte alle Soll LHM auf Ist");
		
		QueryResult lhm = JobDatabase.queryLademittel(messageNumber, type, 50001);
		Vector<Integer> items = new Vector<Integer>();
		
		if(lhm.moveToFirst()){
			do{
				// Column 6 is the item ID, as in buildRows. The IDs are collected and the cursor
				// closed before markSollEqualsIst changes rows and refreshes the table once per
				// entry.
				items.add(Integer.valueOf(lhm.getIntAt(6)));
			} while (lhm.moveToNext());
		}
		
		lhm.close();
		
		for(Integer i:items){
			markSollEqualsIst(String.valueOf(i));
		}
		items.size();
	}
		
	
	
	/**
	 * Returns true if at least one distinct carrier type of this message and Typ has a
	 * status-50003 entry. With autoInsert, each type without one gets a new status-50003 entry
	 * with amount 0.
	 */
	boolean hasReturnedCarriers(boolean autoInsert){	
		String sql = "Select DISTINCT LademittelTyp from Lademittel where MessageNummer=" + sqlText(messageNumber) + " and Typ ="+ String.valueOf(type);
		QueryResult lactualItemst = JobDatabase.rawQuery2(sql);
		
		boolean result = false;
		boolean hasIns = false;
		while(lactualItemst.moveToNext()){
			
			String currentCarr = lactualItemst.getStringAt(0);
			ModuleManager.getInstance().getDataStore().debug("Ladehilfsmittel::", "Lademittel: " + currentCarr);
			String exQuery = "Select ID from Lademittel where MessageNummer=" + sqlText(messageNumber) + " and Typ ="+String.valueOf(type)+" and lademittelstatus = " + String.valueOf(50003) +
					" and LademittelTyp=" + sqlText(currentCarr);
				
			QueryResult returned = JobDatabase.rawQuery2(exQuery);
			
			if(returned.moveToNext()){
				ModuleManager.getInstance().getDataStore().debug("Ladehilfsmittel::", "Zurück vorhanden: " + currentCarr + " ID:" + returned.getStringAt(0));
				result = true;
			} else if (autoInsert) {
				ModuleManager.getInstance().getDataStore().debug("Ladehilfsmittel::", "Insert Lademittel zurück: " + currentCarr);
				insertRow(currentCarr, 0, 50003);
				hasIns = true;
			}
			returned.close();
		}

		lactualItemst.close();
		// The table is rebuilt once after all inserts rather than once per insert.
		if(hasIns) refresh();
		return result;
	}

	/**
	 * Builds prefix$AISSOL#0000#<message>#, then appends |LademittelID#type#status#date#escaped
	 * remark#0#Typ# for each entry; e.g. one entry adds a single such block.
	 */
	void sendSollMessage(){
		if(AppSettings.getInstance().isWbvEnabled())
			updateRevisions();

		String msg = AppUtils.getInstance().getMessagePrefix() + "$AISSOL#0000#";		
		msg += messageNumber;
		msg += "#";
		
		boolean msgEntparsbar = false;

		int status = 0;
		// Only entries with a positive Soll amount are sent, and the quantity field is always 0.
		QueryResult lhRet = JobDatabase.rawQuery2("Select * from Lademittel where MessageNummer=" + sqlText(messageNumber) + " and MengeSoll > 0 and Typ ="+ String.valueOf(type));
		
		while(lhRet.moveToNext()){
			msgEntparsbar = true;

			status = lhRet.getIntAt(lhRet.getColumnIndex("LademittelStatus"));

			msg += "|";
			msg += lhRet.getStringAt(lhRet.getColumnIndex("LademittelID"));
			msg += "#";
			msg += lhRet.getStringAt(lhRet.getColumnIndex("LademittelTyp"));
			msg += "#";
			msg += String.valueOf(status);
			msg += "#";
			msg += lhRet.getStringAt(lhRet.getColumnIndex("StatusDatum"));
			msg += "#";
			msg += MessageSender.escapeField(String.valueOf(lhRet.getStringAt(lhRet.getColumnIndex("Bemerkung"))));
			msg += "#";
			msg += "0";
			msg += "#";
			
			msg += String.valueOf(lhRet.getIntAt(lhRet.getColumnIndex("Typ")));
			msg += "#";
		}
		
		lhRet.close();
		// Nothing is queued when no entry qualifies.
		if(msgEntparsbar){
			MessageQueue.getInstance().enqueue(new DataMessage(msg));
		}
	}

	/**
	 * Queues a WBV message made of the escaped remark, delete flag 1 or 0, current timestamp,
	 * message number, WB type, unit and the fixed ContainerModus field, each followed by '#'.
	 */
	void sendWbvMessage(String bemerkung, int wbtyp, String einheit, boolean del){
		String msg = AppUtils.getInstance().getMessagePrefix() + "$AISWBV#";		
		msg += MessageSender.escapeField(String.valueOf(bemerkung));
		msg += del ? "#1#" : "#0#";
		msg += AppUtils.DateFormatter2.format(AppUtils.now());
		msg += "#";
		msg += messageNumber;
		msg += "#";
		msg += wbtyp;
		msg += "#";
		msg += einheit;
		msg += "#ContainerModus#";
		MessageQueue.getInstance().enqueue(new DataMessage(msg));
	}

	/**
	 * Sends one WBV message per matching entry and reassigns revisions, but only for view Typ 1 or
	 * 2; any other Typ returns at once.
	 */
	void updateRevisions(){
		
		int maxRevision = 1;
		List<Integer> revBuffer = null;
		if(type != 1 && type != 2)
			return;
		
		if (type == 1){	
			new JobDatabase();
			// Collects the revisions of all status-50003 entries across every message, sorted, as
			// the set of taken numbers for nextRevision.
			QueryResult wb = JobDatabase.rawQuery2("Select distinct revision from Lademittel where LademittelStatus = 50003 order by Revision");

			if(wb.moveToFirst()){
				revBuffer = new ArrayList<Integer>();
				do{
					revBuffer.add(wb.getIntAt(0));
				} while (wb.moveToNext());
			}

			wb.close();
		}
		
		// Only Typ 1 entries of this message in status 50003 whose carrier type has a Wbtypen row
		// are processed.
		String query = "SELECT Lademittel.Bemerkung, Lademittel.Lademitteltyp, Wbtypen.Id, Lademittel.Revision, Lademittel.Id FROM Lademittel INNER JOIN Wbtypen on Lademittel.Lademitteltyp = Wbtypen.svText where Lademittel.MessageNummer=" + sqlText(messageNumber) + " and Lademittel.Typ = 1 and Lademittel.LademittelStatus = " + Integer.toString(50003);
	
		QueryResult rev = JobDatabase.rawQuery2(query);
		if(rev.moveToFirst()){
			do{
				
				// Typ 1 gives each entry the lowest free revision and stores it; when no revision
				// exists yet, revBuffer is null, nothing is stored and the unit stays Einheit1.
				// Typ 2 puts the entry's stored revision into the unit, clears it to 0 and sends
				// with the delete flag set.
				if (type == 1 && revBuffer != null){
					maxRevision = nextRevision(revBuffer);
					
					String sql = "Update Lademittel SET Revision = " + maxRevision + " where ID = " + rev.getIntAt(4);
					JobDatabase.execSql(sql);
					
				} else if (type==2){
					
					maxRevision = rev.getIntAt(3);
					
					String sql = "Update Lademittel SET Revision = 0 where ID = " + rev.getIntAt(4);
					JobDatabase.execSql(sql);
					
				}
				
				sendWbvMessage(rev.getStringByColumn("Bemerkung"), rev.getIntAt(2), "Einheit" + maxRevision, type == 2 );
			
			} while (rev.moveToNext());
		}
		rev.close();
	}
	
	// Liefert die erste freie Revision aus der sortierten Liste und trägt sie dort ein
	int nextRevision(List<Integer> rev){
		
		// Expects rev sorted ascending; e.g. [1, 2, 4] yields 3 and becomes [1, 2, 3, 4], [1, 2,
		// 3] yields 4 appended, and an empty list yields 1.
		int lastRev = 0;
		int pos = 0;
		
		for(int i : rev){
			int minRev = lastRev + 1;
			if(i > minRev){
				// Returning right after the insert keeps the for-each iterator from advancing over
				// a changed list, which would throw ConcurrentModificationException.
				rev.add(pos, minRev);
				return minRev;
			}
			pos++;
			lastRev = i;
		}
	
		lastRev++;
		rev.add(lastRev);
		return lastRev;
			
	}
	
	/**
	 * Encodes every entry of this message and Typ into one $AISSOL message, and can also add or
	 * raise Typ 2 Soll entries for returned carriers.
	 */
	void sendStatusUpdate(){
		if(AppSettings.getInstance().isWbvEnabled())
			updateRevisions();
			
		int auftragTyp = JobDatabase.getJobTyp(messageNumber);
			
		String msg = AppUtils.getInstance().getMessagePrefix() + "$AISSOL#0000#";		
		msg += messageNumber;
		msg += "#";
		
		int status;
		QueryResult lhRet = JobDatabase.rawQuery2("Select * from Lademittel where MessageNummer=" + sqlText(messageNumber) + " and Typ ="+(String.valueOf(type)));
		new ArrayList<String>();
		
		while(lhRet.moveToNext()){
			
			int lhOrigin = lhRet.getIntAt(lhRet.getColumnIndex("IsOrigin"));
			status = lhRet.getIntAt(lhRet.getColumnIndex("LademittelStatus"));
			
			// Only origins 0, 3 and 5 are encoded; entries with other origins add nothing to the
			// message.
			if (lhOrigin == 0 || lhOrigin == 3|| lhOrigin == 5) {
				// Entries in status 50003 or 50004 are sent with their Ist amount negated, e.g.
				// Ist 4 becomes -4.
				if (status == 50003 || status == 50004) {
					msg += "|";
					msg += lhRet.getStringAt(lhRet.getColumnIndex("LademittelID"));
					msg += "#";
					msg += lhRet.getStringAt(lhRet.getColumnIndex("LademittelTyp"));
					msg += "#";
					msg += String.valueOf(status);
					msg += "#";
					msg += lhRet.getStringAt(lhRet.getColumnIndex("StatusDatum"));
					msg += "#";
					msg += MessageSender.escapeField(String.valueOf(lhRet.getStringAt(lhRet.getColumnIndex("Bemerkung"))));
					msg += "#";
					msg += String.valueOf(0 - lhRet
							.getIntAt(lhRet.getColumnIndex("MengeIst")));
					msg += "#";
		
					msg += String.valueOf(lhRet.getIntAt(lhRet
							.getColumnIndex("Typ")));
					msg += "#";
					
				} else if (status == 50005) {
	
					// A 50005 entry is sent as status 50001 with its Soll amount, and the Ist
					// amount is used instead when no Soll was set.
					int mengeIst = lhRet.getIntAt(lhRet.getColumnIndex("MengeIst"));
					
					int mengeSoll = lhRet.getIntAt(lhRet
							.getColumnIndex("MengeSoll"));					
					
					if(mengeSoll == 0 && mengeIst > 0)
						  mengeSoll = mengeIst;
					
					msg += "|";
					msg += lhRet.getStringAt(lhRet.getColumnIndex("LademittelID"));
					msg += "#";
					msg += lhRet.getStringAt(lhRet.getColumnIndex("LademittelTyp"));
					msg += "#";
					msg += String.valueOf(50001);
					msg += "#";
					msg += lhRet.getStringAt(lhRet.getColumnIndex("StatusDatum"));
					msg += "#";
					msg += MessageSender.escapeField(String.valueOf(lhRet.getStringAt(lhRet.getColumnIndex("Bemerkung"))));
					msg += "#";
					
					msg += String.valueOf(mengeSoll);
					msg += "#";
					
					msg += String.valueOf(lhRet.getIntAt(lhRet.getColumnIndex("Typ")));
					msg += "#";
					
					// A differing Ist adds a second block with ID 0, status 50002 and the
					// difference; e.g. Soll 10 and Ist 8 send 10 and then -2.
					if (mengeIst != mengeSoll) {
						msg += "|";
						msg += 0; // Differenz Ist - Soll als zusätzlicher Eintrag mit ID 0
						msg += "#";
						msg += lhRet.getStringAt(lhRet.getColumnIndex("LademittelTyp"));
						msg += "#";
						msg += String.valueOf(50002);
						msg += "#";
						msg += lhRet.getStringAt(lhRet.getColumnIndex("StatusDatum"));
						msg += "#";
						msg += MessageSender.escapeField(String.valueOf(lhRet.getStringAt(lhRet.getColumnIndex("Bemerkung"))));
						msg += "#";
						msg += String.valueOf(mengeIst - mengeSoll);
						msg += "#";
			
						msg += String.valueOf(lhRet.getIntAt(lhRet.getColumnIndex("Typ")));
						msg += "#";
						// The local status is overwritten here, so such entries never match the
						// status-50003 test below.
						status = 50002;
					} else {
						status = 50001;
					}
				}		
			}
			
			// Zurückgegebene LHM zusätzlich als Soll-Eintrag vom Typ 2 übernehmen bzw. aufaddieren
			if(AppSettings.getInstance().isReverseSollEnabled() && lhOrigin == 0 && auftragTyp == 30 && status == 50003 && type == 1) {
				
				String eT = lhRet.getStringAt(lhRet.getColumnIndex("LademittelTyp"));
				// A return of Integer.MIN_VALUE is treated as no existing Typ 2 Soll entry for
				// this carrier type.
				int soll = JobDatabase.getMengeIst(eT, 2, 50001, messageNumber);
				if(soll > Integer.MIN_VALUE) { // Update Soll!
					ContentValues values = new ContentValues();
					int tempIst = (0 - lhRet.getIntAt(lhRet.getColumnIndex("MengeIst")));
					// tempIst is the negated Ist, so the new Soll is soll plus Ist; e.g. soll 5
					// and Ist 3 give 8. The update matches every Typ 2 entry of this carrier type
					// in the message, whatever its status.
					values.put("MengeSoll", soll + tempIst *-1);
					JobDatabase.updateRows("Lademittel",values,"Typ = 2 AND LademittelTyp = "+sqlText(eT)+" and MessageNummer in("+sqlText(messageNumber)+")");
				} else {
					// When there is none, a new Typ 2 entry with origin 1, status 50001 and Soll
					// equal to the Ist amount is inserted.
					ContentValues values = new ContentValues();
					int tempIst = (0 - lhRet.getIntAt(lhRet.getColumnIndex("MengeIst")));
					values.put("LademittelID","0");
					values.put("LademittelTyp", lhRet.getStringAt(lhRet.getColumnIndex("LademittelTyp")));
					values.put("StatusDatum", AppUtils.DateFormatter2.format(AppUtils.now())); 
					values.put("LademittelStatus", 50001);											
					values.put("MengeSoll", tempIst * -1);
					values.put("IsOrigin", 1);
					values.put("MengeIst", 0);
					values.put("Revision", 0);
					values.put("Bemerkung", "");
					values.put("MessageNummer", messageNumber);
					values.put("Typ", 2);
					JobDatabase.insertRow("Lademittel", values);
				}
			}
		}
		
		lhRet.close();
		
		// Unlike sendSollMessage, this queues the message even when no entry was appended.
		MessageQueue.getInstance().enqueue(new DataMessage(msg));
	}

	/**
	 * Adds an entry for this message and view Typ with LademittelID 0, origin 0, an empty remark
	 * and the current date; the amount goes to MengeIst.
	 */
	private void insertRow(String typ, int anz, int LHStatus){
		ContentValues values = new ContentValues();
		int tempIst = anz;					
		values.put("LademittelID", "0");
		values.put("LademittelTyp", typ);
		values.put("StatusDatum", AppUtils.DateFormatter2.format(AppUtils.now())); 
		values.put("LademittelStatus", LHStatus);
		values.put("MengeIst", tempIst);
		values.put("IsOrigin", 0);
		values.put("Bemerkung", "");
		values.put("MessageNummer", messageNumber);
		values.put("Typ", type);
		JobDatabase.insertRow("Lademittel", values);
	}
	
    /**
     * Overwrites the status, Ist amount, remark and date of one entry by ID and resets its origin
     * to 0; it is static because it uses no instance state.
     */
    public static void updateRow(int RowID, int anz, int status, String comment){
        ContentValues values = new ContentValues();
        values.put("StatusDatum", AppUtils.DateFormatter2.format(AppUtils.now())); 
        values.put("LademittelStatus", status);
        values.put("MengeIst", anz);
        values.put("IsOrigin", 0);
        values.put("Bemerkung", comment);
        JobDatabase.updateRows("Lademittel", values, "ID="+ String.valueOf(RowID));
             }

	
}
