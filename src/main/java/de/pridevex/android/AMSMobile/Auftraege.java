package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.outbound.MessageSender;
import ais.report.ReportPrinter2;
import app.tools.GlobalApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * The job screen: one job at a time with its address, appointment, hint texts and shipments, paged
 * through the open jobs in list order. It opens with the job in the "MessageNummer" extra, or the
 * first one when that is empty; "beladung" and "entladung" page through the loading or unloading
 * jobs instead, "NoFunction" hides the status button, "Detail" shows the shipments' notes,
 * "scannedbarcode" goes on to the status screen, and "NeuerAuftrag" marks a new job that
 * {@link #reload(Activity)} opened.
 * <p>
 * Beside it stand the job helpers that the other screens, the report and the workflow fields share.
 */
public class Auftraege extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	/**
	 * The columns of a job query, in the order in which the screens read them by position: the
	 * pickup address 0-3, the delivery address 4-7, the job number 8, type 9, message number 10,
	 * coordinates 11-14, phones 15-16, damage photo 17, picked up 28, client 29 and 31-33, workflow
	 * 35-38, photo and signature duties 40-42 and 63, rights 43, unloading start 44-45, extra fields
	 * 46, pause 57, cash on delivery 62, order 64-65, receiver duty 66, status 67, source type 72,
	 * shipment handling 75, receiver scan 80, host id 81.
	 */
	public static final String[] jobColumns = new String[] {
		"AName", "AStrasse", "APLZ", "AOrt", "EName", "EStrasse", "EPLZ", "EOrt", "ANR", "typ",
		"MessageNummer", "alat", "alng", "elat", "elng", "ATelefon", "ETelefon", "hasSchadensfoto", "AKontakt", "EKontakt",
		"AbholDatum", "AbholZeit", "LieferDatum", "LieferZeit", "Abhol_von", "Zustell_Von", "Weiterleitung", "StornoText", "abgeholt", "AGN",
		"statemachineStatusId", "AGN_ST", "AGN_LK", "AGN_CIT", "GGVS", "a_vorstatus", "e_vorstatus", "a_workflow", "e_workflow", "gruppierung",
		"quittungsfotopflicht", "fotopflicht", "fotostatus", "auftragsrechte", "entladebeginn", "entladebeginnMSG", "WFZusatz", "a_alHinweistext", "e_alHinweistext", "ErfassungMobile",
		"fotostosend", "VAZ", "VAZ2", "KmStart", "KmEnde", "Annehmtext", "RID", "pause", "VAZYellow", "VAZRed",
		"VAZYellow2", "VAZRed2", "Nachnahmebetrag", "quittungpflicht", "pos", "pos2", "quittungsgeberpflicht", "status", "PosExport", "sndbearbgruende",
		"a_zf_von", "a_zf_bis", "SourceTypId", "e_zf_von", "e_zf_bis", "sndbearb", "TourAuftrag", "druckpflicht", "Beladung", "Entladung",
		"QuittungsgeberScan", "hostid" };

	/**
	 * Shared by the new job screen and the tour list: true while one of them, opened by reload or
	 * showNextTourJob, is shown, so that no second one opens over it.
	 */
	public static boolean inView = false;

	/** Where fillShipmentTable starts to draw on a canvas, and the y below its last line. */
	static float drawOffset = 0;
	static float totalHeight = 0;

	ArrayList<String> messageNumbers = new ArrayList<String>();
	int index = 0;
	boolean noFunction, detail, beladung, entladung, newJob;
	String scannedBarcode;
	boolean pickupSide;
	String phone;

	TextView numberView, nameView, streetView, cityView, dateView, hintHeading;
	LinearLayout hintLayout;
	TableLayout shipmentTable;
	Button previousButton, statusButton, callButton, nextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auftraege);
		setTitle(R.string.Auftraege);

		numberView = (TextView) findViewById(R.id.TextViewAuftragsNr);
		nameView = (TextView) findViewById(R.id.TextViewName);
		streetView = (TextView) findViewById(R.id.TextViewStrasse);
		cityView = (TextView) findViewById(R.id.TextViewOrt);
		dateView = (TextView) findViewById(R.id.TextViewTermin);
		hintHeading = (TextView) findViewById(R.id.TextViewHinweistexte);
		hintLayout = (LinearLayout) findViewById(R.id.LinearLayoutHinweistexte);
		shipmentTable = (TableLayout) findViewById(R.id.TableLayoutSendungen);
		previousButton = (Button) findViewById(R.id.ButtonVorheriger);
		statusButton = (Button) findViewById(R.id.ButtonStatus);
		callButton = (Button) findViewById(R.id.ButtonAnrufen);
		nextButton = (Button) findViewById(R.id.ButtonNaechster);
		previousButton.setOnClickListener(this);
		statusButton.setOnClickListener(this);
		callButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		String messageNumber = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			messageNumber = extras.getString("MessageNummer");
			noFunction = extras.getBoolean("NoFunction", false);
			detail = extras.getBoolean("Detail", false);
			scannedBarcode = extras.getString("scannedbarcode");
			beladung = extras.containsKey("beladung");
			entladung = extras.containsKey("entladung");
			newJob = extras.getBoolean("NeuerAuftrag", false);
		}
		if (noFunction)
			statusButton.setVisibility(View.GONE);
		if (newJob)
			inView = true;

		loadJobs(messageNumber);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.itemAuftraege, Menu.NONE, R.string.Auftragsliste);
		return super.onCreateOptionsMenu(menu);
	}

	/** The mirror of the job list's itemAuftraege: the list becomes the job screen of choice. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.itemAuftraege)
			return super.onOptionsItemSelected(item);
		PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext).edit().putBoolean("Auftragsliste", true).commit();
		finish();
		GlobalApp.showAuftraege(this);
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The status screen may have finished or moved the job meanwhile.
		loadJobs(messageNumbers.isEmpty() ? null : messageNumbers.get(index));
	}

	@Override
	protected void onDestroy() {
		if (newJob)
			inView = false;
		super.onDestroy();
	}

	/**
	 * Reads the jobs to page through, in the order of the job list, and shows the given one, or
	 * the first when it is not among them. A given job outside the list (a finished one, say) is
	 * shown alone. Without any job the screen closes.
	 */
	void loadJobs(String messageNumber) {
		String where;
		if (beladung)
			where = "beladung = 1";
		else if (entladung)
			where = "entladung = 1";
		else
			where = "beladung is null and entladung is null and not (viewed = 0 and TourAuftrag > 0)";
		messageNumbers.clear();
		QueryResult result = JobDatabase.queryRaw("select MessageNummer from job where " + where + " order by pos, pos2", null);
		while (result.moveToNext())
			messageNumbers.add(result.getStringAt(0));
		result.close();

		boolean given = messageNumber != null && messageNumber.length() > 0;
		if (given && !messageNumbers.contains(messageNumber) && JobDatabase.getJobTyp(messageNumber) > 0) {
			messageNumbers.clear();
			messageNumbers.add(messageNumber);
		}
		if (messageNumbers.isEmpty()) {
			if (given)
				AppUtils.showToast(getString(R.string.AuftragNichtGefunden));
			finish();
			return;
		}
		index = Math.max(0, messageNumbers.indexOf(messageNumber));
		showJob();
	}

	void showJob() {
		String messageNumber = messageNumbers.get(index);
		QueryResult job = JobDatabase.queryTableFull("job", jobColumns, "MessageNummer = ?", new String[] { messageNumber }, null, null, null);
		if (!job.moveToFirst()) {
			job.close();
			loadJobs(null);
			return;
		}
		int typ = job.getIntAt(9);
		// A type 30 job is a pickup until it is picked up, then a delivery.
		pickupSide = typ == 10 || (typ == 30 && job.getIntAt(28) == 0);
		int address = pickupSide ? 0 : 4;
		numberView.setText(getString(R.string.Auftrag) + " " + text(job.getStringAt(8)) + " (" + (index + 1) + "/" + messageNumbers.size() + ")");
		nameView.setText(text(job.getStringAt(address)));
		streetView.setText(text(job.getStringAt(address + 1)));
		cityView.setText(text(job.getStringAt(address + 2)) + " " + text(job.getStringAt(address + 3)));
		dateView.setText(pickupSide ? text(job.getStringAt(20)) + " " + text(job.getStringAt(21))
				: text(job.getStringAt(22)) + " " + text(job.getStringAt(23)));
		phone = job.getStringAt(pickupSide ? 15 : 16);
		boolean tourJob = job.getIntAt(76) > 0;
		job.close();

		showHinweise(this, messageNumber, hintLayout, hintHeading);
		fillShipmentTable(messageNumber, this, shipmentTable, false, detail, null, false, false, null, null, false, true, null);

		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index < messageNumbers.size() - 1);
		callButton.setVisibility(phone != null && phone.trim().length() > 0 ? View.VISIBLE : View.GONE);
		// A tour's jobs count as seen only when the tour is accepted (Auftragsliste.acceptGroupJobs).
		if (!tourJob)
			markViewed(messageNumber);
	}

	@Override
	public void onClick(View v) {
		String messageNumber = messageNumbers.get(index);
		if (v == previousButton && index > 0) {
			index--;
			showJob();
		} else if (v == nextButton && index < messageNumbers.size() - 1) {
			index++;
			showJob();
		} else if (v == callButton) {
			callNumber(phone, this);
		} else if (v == statusButton) {
			// As in the job list: without the deferred pickup a pickup is confirmed at once,
			// otherwise the status screen takes it.
			if (pickupSide && !beladung && !entladung && !isDeferredMode()) {
				setAbgeholtStatus(JobDatabase.getJobTyp(messageNumber) == 30, messageNumber, false, 30115);
				loadJobs(messageNumber);
				return;
			}
			Zustellstatus.resetState();
			Intent intent = new Intent(this, Zustellstatus.class);
			intent.putExtra("msgno", messageNumber);
			intent.putExtra("", messageNumber);
			if (pickupSide)
				intent.putExtra("abholstatus", true);
			if (beladung)
				intent.putExtra("beladung", true);
			else if (entladung)
				intent.putExtra("entladung", true);
			if (scannedBarcode != null && scannedBarcode.length() > 0)
				intent.putExtra("scannedbarcode", scannedBarcode);
			scannedBarcode = null;
			startActivity(intent);
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	// ---------------------------------------------------------------------------------------------
	// Job helpers
	// ---------------------------------------------------------------------------------------------

	/** The y from which the next fillShipmentTable call draws on a canvas. */
	public static void setDrawOffset(float y) {
		drawOffset = y;
	}

	/** The y below the last line that the last fillShipmentTable call drew on a canvas. */
	public static float getTotalHeight() {
		return totalHeight;
	}

	/**
	 * Fills the table (when given, and nothing is drawn) with the shipments of the jobs in msgNos (one
	 * message number, or several joined by "','"), or draws them on the canvas or writes them to the
	 * report's XML (when given) through ReportPrinter2, from the offset set by setDrawOffset.
	 *
	 * @param editable     each row gets an edit button tagged with the shipment id (its device GUID
	 *                     for a shipment added on the device), and an add button tagged "ADD-" plus
	 *                     the message number follows for each job; clicks go to the activity
	 * @param detailView   each shipment's note follows in a row of its own
	 * @param groupByJob   a row with the job number heads each job's shipments
	 * @param showDone     with editable, a check box tagged with the shipment id shows and sets
	 *                     whether the shipment is done
	 * @param showHeader   a row of column names comes first
	 * The eleventh and the last argument are false and null at every caller and change nothing.
	 * @return the number of shipments
	 */
	public static int fillShipmentTable(String msgNos, Context context, TableLayout table, boolean editable, boolean detailView,
			Activity activity, boolean groupByJob, boolean showDone, Canvas canvas, XmlSerializer serializer,
			boolean unusedFlag, boolean showHeader, Object unusedValue) {
		View.OnClickListener listener = activity instanceof View.OnClickListener ? (View.OnClickListener) activity : null;
		boolean drawing = canvas != null || serializer != null;
		// While drawing (the report, off the UI thread) the table's views are left alone.
		if (drawing)
			table = null;
		if (table != null) {
			table.removeAllViews();
			if (showHeader)
				addRow(table, context, editable ? (showDone ? 2 : 1) : 0, AppSettings.getInstance().getText(R.string.Anz, "cs-anzahl"),
						AppSettings.getInstance().getText(R.string.VP, "cs-verpackung"), AppSettings.getInstance().getText(R.string.Text, "cs-inhalt"),
						AppSettings.getInstance().getText(R.string.KG, "cs-gewicht"), AppSettings.getInstance().getText(R.string.SP, "cs-stellplaetze"));
		}
		float line = 0;
		if (drawing && showHeader)
			ReportPrinter2.drawSendungHeader(canvas, serializer, drawOffset, line++);

		int count = 0;
		String lastJob = null;
		QueryResult result = JobDatabase.queryShipmentsForJob(msgNos);
		while (result.moveToNext()) {
			count++;
			String remark = result.getStringAt(6);
			if (table != null) {
				String job = result.getStringAt(7);
				if (groupByJob && !job.equals(lastJob)) {
					lastJob = job;
					TextView head = addRow(table, context, 0, context.getString(R.string.Auftrag) + " " + text(result.getStringAt(10)));
					head.setTypeface(Typeface.DEFAULT_BOLD);
				}
				TableRow row = new TableRow(context);
				if (editable) {
					// Shipments added on the device have a negative id until the server numbers them.
					String guid = result.getStringAt(16);
					ImageButton edit = new ImageButton(context);
					edit.setImageResource(R.drawable.ic_menu_edit);
					edit.setTag(result.getIntAt(8) < 0 && guid != null ? guid : result.getStringAt(8));
					edit.setOnClickListener(listener);
					row.addView(edit);
					if (showDone) {
						CheckBox done = new CheckBox(context);
						done.setChecked(result.getIntAt(9) == 1);
						done.setTag(result.getIntAt(8));
						done.setOnClickListener(listener);
						row.addView(done);
					}
				}
				for (int column : new int[] { 1, 2, 0, 3, 4 }) {
					TextView cell = new TextView(context);
					cell.setText(text(result.getStringAt(column)));
					cell.setPadding(0, 0, 10, 0);
					row.addView(cell);
				}
				table.addView(row);
				if (detailView && remark != null && remark.length() > 0)
					addRow(table, context, editable ? (showDone ? 2 : 1) : 0, remark);
			}
			if (drawing) {
				// Shipment kinds above 9 are not printed (ReportPrinter2.drawSendungData).
				int kind = result.getIntAt(5);
				ReportPrinter2.drawSendungData(canvas, serializer, result, kind, drawOffset, line);
				if (kind <= 9) {
					line++;
					// The remark is printed on the line below its shipment.
					if (AppSettings.getInstance().isShipmentRemarkPrintActivated() && remark != null && remark.length() > 0)
						line++;
				}
			}
		}
		result.close();

		if (table != null && editable) {
			String[] jobs = msgNos.split("','");
			for (String job : jobs) {
				TableRow row = new TableRow(context);
				ImageButton add = new ImageButton(context);
				add.setImageResource(R.drawable.ic_menu_add);
				add.setTag("ADD-" + job);
				add.setOnClickListener(listener);
				row.addView(add);
				if (jobs.length > 1) {
					TextView label = new TextView(context);
					label.setText(job);
					row.addView(label);
				}
				table.addView(row);
			}
		}
		if (drawing)
			totalHeight = drawOffset + line * ReportPrinter2.lineSpacing;
		return count;
	}

	/** Adds a row of texts after the given number of empty cells, and returns its first text. */
	private static TextView addRow(TableLayout table, Context context, int emptyCells, String... texts) {
		TableRow row = new TableRow(context);
		for (int i = 0; i < emptyCells; i++)
			row.addView(new TextView(context));
		TextView first = null;
		for (String t : texts) {
			TextView cell = new TextView(context);
			cell.setText(t);
			cell.setPadding(0, 0, 10, 0);
			row.addView(cell);
			if (first == null)
				first = cell;
		}
		table.addView(row);
		return first;
	}

	/**
	 * Shows the hint texts of the jobs in msgNos (one message number, or several joined by "','")
	 * in the layout, one text each; without any, the layout and its heading are hidden.
	 */
	public static void showHinweise(Activity activity, String msgNos, LinearLayout layout, TextView heading) {
		layout.removeAllViews();
		String[] numbers = msgNos.split("','");
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < numbers.length; i++)
			in.append(i == 0 ? "?" : ",?");
		QueryResult result = JobDatabase.queryRaw("select svText from Hinweistexte where MessageNummer in (" + in + ") order by ID", numbers);
		while (result.moveToNext()) {
			TextView hint = new TextView(activity);
			hint.setText(result.getStringAt(0));
			layout.addView(hint);
		}
		int visibility = result.getCount() > 0 ? View.VISIBLE : View.GONE;
		result.close();
		layout.setVisibility(visibility);
		heading.setVisibility(visibility);
	}

	/**
	 * Records the pickup of a job: a type 30 job (both) is marked picked up and stays as a
	 * delivery; any other job is done and goes, or keeps the status, as Zustellstatus.finishJobStatus
	 * decides.
	 */
	public static void setAbgeholtStatus(boolean both, String msgNo, boolean pushArchive, int statusId) {
		if (both) {
			JobDatabase.execSqlWithArgs("update job set abgeholt = 1 where MessageNummer = ?", new Object[] { msgNo });
			MessageSender.send(msgNo, 1);
		} else {
			Zustellstatus.finishJobStatus(msgNo, statusId, pushArchive);
		}
	}

	/** True when a pickup is confirmed on the status screen (receipt or pickup status), not at once. */
	public static boolean isDeferredMode() {
		return AppSettings.getInstance().isPickupReceiptEnabled() || AppSettings.getInstance().isAbholstatusEnabled();
	}

	/**
	 * The message numbers of the jobs that the job list shows in one group with msgNo: those at the
	 * same pickup (pickup) or delivery address and with the same Gruppierung, in list order, msgNo
	 * among them. With showFinished, finished jobs that may be shown again count too. jobType, the
	 * type of msgNo's job, does not change the group.
	 */
	public static ArrayList<String> getGroupMessageNumbers(String msgNo, boolean pickup, int jobType, boolean showFinished) {
		ArrayList<String> numbers = new ArrayList<String>();
		String p = pickup ? "A" : "E";
		String key = "ifnull(" + p + "Name, ''), ifnull(" + p + "Strasse, ''), ifnull(" + p + "PLZ, ''), ifnull(Gruppierung, '')";
		QueryResult job = JobDatabase.queryRaw("select " + key + " from job where MessageNummer = ?", new String[] { msgNo });
		if (!job.moveToFirst()) {
			job.close();
			return numbers;
		}
		String[] args = new String[] { job.getStringAt(0), job.getStringAt(1), job.getStringAt(2), job.getStringAt(3) };
		job.close();

		String side = pickup ? "(typ = 10 or (typ = 30 and ifnull(abgeholt, 0) = 0))" : "(typ = 20 or (typ = 30 and abgeholt = 1))";
		String shown = showFinished ? "((beladung is null and entladung is null) or wiedereinblendbar = 1)" : "beladung is null and entladung is null";
		QueryResult result = JobDatabase.queryRaw("select MessageNummer from job where " + side + " and " + shown
				+ " and ifnull(" + p + "Name, '') = ? and ifnull(" + p + "Strasse, '') = ? and ifnull(" + p + "PLZ, '') = ? and ifnull(Gruppierung, '') = ?"
				+ " order by pos, pos2", args);
		while (result.moveToNext())
			numbers.add(result.getStringAt(0));
		result.close();
		return numbers;
	}

	/** The jobs that a status of msgNo's pickup (aHandling) or delivery applies to: its group. */
	public static ArrayList<String> getSequenceJobIds(String msgNo, boolean aHandling, int jobType) {
		return getGroupMessageNumbers(msgNo, aHandling, jobType, false);
	}

	public static void markViewed(String msgNo) {
		JobDatabase.markJobOpened(msgNo, 1);
	}

	/** Opens the dialer with the number. */
	public static void callNumber(String number, Activity activity) {
		if (number == null || number.trim().length() == 0)
			return;
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number.trim(), null)));
	}

	/**
	 * Unless a new job or a tour is in view: opens the next tour whose jobs were not seen yet in
	 * the job list ("TourAnnehmen"), where the driver accepts it. Without an activity, in a new task.
	 */
	public static void showNextTourJob(Activity activity) {
		if (inView)
			return;
		QueryResult result = JobDatabase.queryRaw("select Gruppierung from job where viewed = 0 and TourAuftrag > 0 and Gruppierung is not null order by pos, pos2", null);
		String tour = result.moveToFirst() ? result.getStringAt(0) : null;
		result.close();
		if (tour != null)
			start(activity, Auftragsliste.class, "TourAnnehmen", tour);
	}

	/**
	 * Unless a new job or a tour is in view: shows the next new job (not seen yet, and not of a
	 * tour) on the job screen, else the next tour. Without an activity, in a new task.
	 */
	public static void reload(Activity activity) {
		if (inView)
			return;
		QueryResult result = JobDatabase.queryRaw("select MessageNummer from job where viewed = 0 and ifnull(TourAuftrag, 0) = 0"
				+ " and beladung is null and entladung is null order by pos, pos2", null);
		String job = result.moveToFirst() ? result.getStringAt(0) : null;
		result.close();
		if (job != null)
			start(activity, Auftraege.class, "MessageNummer", job);
		else
			showNextTourJob(activity);
	}

	private static void start(Activity activity, Class<?> screen, String key, String value) {
		inView = true;
		Context context = activity != null ? activity : GlobalApp.appContext;
		Intent intent = new Intent(context, screen);
		intent.putExtra(key, value);
		intent.putExtra("NeuerAuftrag", screen == Auftraege.class);
		if (activity == null)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Has the main screen count its jobs anew. */
	public static void reloadCounts(Activity activity) {
		if (activity instanceof MainFrame)
			((MainFrame) activity).onAuftragChanged(null, 1);
	}
}
