/*
 * Lists jobs from the local job table in one activity that runs in one of three modes chosen by
 * launch extras: the normal list, the beladung list or the entladung list, plus a tour view when a
 * TourAnnehmen id is passed. reloadJobs builds two queries and merges rows sorted by pos with rows
 * sorted by pos2, and addJobRows turns each cursor row into AuftragItem entries with transport
 * headers, address grouping, numbering and package counts. Tapping a row opens showJobMenu, whose
 * choices start other activities. Their results return through onActivityResult, which updates
 * statuses and reloads. Status callbacks and AisListener events post to reloadHandler so the list
 * is rebuilt on the thread that created the handler. The completion and abort paths for loading
 * and unloading send statuses, delete the jobs and enqueue one summary DataMessage before
 * finishing.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ConfigSet;
import app2.ModuleManager;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import ais.outbound.StatusListener;
import app.message.DataMessage;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.log.Logger;
import ais.report.ReportPrinter;
import app.tools.AisListener;
import app.tools.BarcodeUtil;
import app.tools.ConnectionHelper;
import app.tools.GlobalApp;
import app.tools.NaviClient;
import ais.tools.navigation.NaviServiceClient;
import com.google.zxing.BarcodeFormat;
import de.AMSMobileDemo.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity listens on three channels. onStatus receives outbound status changes from
 * MessageSender, onEvent receives AisListener events 17 and 21, and the ConnectionHelper role is
 * handed to AisListener only between onResume and onPause.
 */
public class Auftragsliste extends android.support.v7.app.AppCompatActivity implements StatusListener, AisListener.EventCallback, ConnectionHelper {
	
	static Logger logger = ModuleManager.getInstance().createLogger("Auftragsliste::");
	static boolean running = false;
	/**
	 * Starts as true, but onCreate overwrites it from the EntladeneFiltern preference (default
	 * false) whenever the intent carries extras. Only the entladung queries read it.
	 */
	private boolean hideUnloaded = true;
	private boolean showFinished = false;

	/**
	 * Sentinels for addJobRows. They are reset at the start of every reload, so the first row is
	 * compared against blanks. A job with an empty Gruppierung maps to the same three blanks and
	 * therefore gets no transport header.
	 */
	String lastTransportNr = "   ";
	String lastGroupKey = "       ";
	String lastRowKey = "     ";
	boolean dfEnabled = false;
	private static AlertDialog activeDialog;
	/**
	 * reloadJobs and addJobRows read these columns by position, so the order is part of the code:
	 * 0 typ, 10 abgeholt, 11 pos, 12 pos2, 13 MessageNummer, 28 Gruppierung, 44 status, 49 and 50
	 * the two prefixes. Inserting or moving a name shifts every index used below.
	 */
	private static final String[] jobColumns = new String[] { 
		"typ", "ANR", "AName", "AStrasse", "APLZ", "AOrt", "EName", "EStrasse", "EPLZ",
		"EOrt", "abgeholt", "pos", "pos2", "MessageNummer", "alat", "alng", "elat", "elng", "ATelefon", "ETelefon",
		"AbholDatum", "AbholZeit", "LieferDatum", "LieferZeit", "Abhol_Von", "Zustell_Von", "statemachineStatusId",
		"GGVS", "Gruppierung", "a_vorstatus", "e_vorstatus", "a_alHinweistext", "e_alHinweistext", "VAZ", "VAZ2",
		"AGN", "VAZYellow", "VAZRed", "VAZYellow2", "VAZRed2", "a_zf_von", "a_zf_bis", "e_zf_von", "e_zf_bis",
		"status", "sndbearb", "sndbearbgruende", "SourceTypId", "backcolor", "prefix", "prefix2", "Auftragsrechte" };
	
	ListView listView;

	List<AuftragItem> jobRows;
	OrderListAdapter adapter;
	StatusHandler statusHelper;
	AlertDialog dialog;
	AlertDialog forwardDialog;
	/**
	 * Holds keys of address groups that are shown expanded. Each key is a message number followed
	 * by "a" or "z", and the list can be replaced by the listGruppeAnzeigen extra. addJobRows
	 * compares lastRowKey against it.
	 */
	public ArrayList<String> groupFilter = new ArrayList<String>();

	Drawable actionBarBackground;
	
	/**
	 * When non-null, the list shows one tour. Queries gain a Gruppierung filter, menus are
	 * suppressed, and footer rows for hint text and accept/reject are appended.
	 */
	String tourId = null;
	WeakReference<Bitmap> bitmapRef;
	/**
	 * Only one report thread runs at a time. abladeRunning is set on the UI thread before the
	 * thread starts and cleared by the thread itself, which is why it is volatile.
	 */
	static Thread abladeThread;
	volatile boolean abladeRunning;
	ProgressDialog progressDialog = null;

	/**
	 * The startup order matters. Locale and window features are set before super.onCreate and
	 * setContentView, the list is loaded before the adapter is created, and listeners are
	 * registered only if the first load leaves the activity open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Applies the locale before any resources are resolved, so titles and strings set below
		// use it.
		MainFrame.applyLocale(this);
		
		// Small screens never get an action bar. Larger screens get one on API 8 and above; below
		// that the title bar is removed. requestWindowFeature has to run before content is added,
		// which is why this precedes setContentView.
		boolean hasActionBar = false;
		if (GlobalApp.isSmallScreen()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				hasActionBar = true;
			} else {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		}
		
		super.onCreate(savedInstanceState);
		dfEnabled = AppSettings.getInstance().isGroupingEnabled();		
		
		setTitle(R.string.Auftragsliste);
		
		// Mode flags, tour id and group filter come only from launch extras. Without extras, the
		// preference-backed filters keep their field defaults.
		Bundle extras = getIntent().getExtras();
		if (extras != null)  {
			if (extras.containsKey("listGruppeAnzeigen"))
				groupFilter = extras.getStringArrayList("listGruppeAnzeigen");
					
			if (extras.containsKey("TourAnnehmen")) {
				tourId = extras.getString("TourAnnehmen");
			}
			
			// beladung wins over entladung if both extras are present, because of the else-if.
			if (extras.containsKey("beladung"))  {
				beladung = true;
				setTitle(R.string.Beladung);
			}
			else if (extras.containsKey("entladung"))  {
				entladung = true;
				setTitle(R.string.Entladung);				
			}
			
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(GlobalApp.appContext);
			hideUnloaded = sharedPref.getBoolean("EntladeneFiltern", false);
			showFinished = sharedPref.getBoolean("FertigeAuftrraegeAnzeigen", false);
		}
		
		if (AppSettings.getInstance().isTrainingActive())
			setTitle("Schulungsmodus" + " "+ getTitle());

		setContentView(R.layout.auftragsliste);
		AppUtils.currentScreen = 3;


		listView = (ListView) findViewById(R.id.ListViewAuftragsliste);
		listView.setClickable(true);
		jobRows = new ArrayList<AuftragItem>();
		
	  
		// reloadJobs returns false after calling finish() when nothing is to be shown. Returning
		// here skips the adapter and all listener registrations for this instance.
		if(reloadJobs() == false)
			return;

		adapter = new OrderListAdapter(this, jobRows);
		listView.setAdapter(adapter);
		
		
		actionBarBackground = getResources().getDrawable(R.drawable.ab_background);
		actionBarBackground.setAlpha(255);

		// The scroll listener fades and hides the action bar as the list scrolls. It is attached
		// only when a bar exists and the screen allowed one.
		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		
		if(actionBar != null && hasActionBar) {
			actionBar.setBackgroundDrawable(actionBarBackground);
			// Action-Bar beim Scrollen ausblenden
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
					if(listView == null || listView.getChildAt(0) == null)
						return;
					// Once the first visible row is not the top row, the bar stays hidden and
					// fully transparent.
					if(firstVisibleItem > 0) {
	                    actionBarBackground.setAlpha(0);
	                    actionBar.hide();
					} else {
						
							// getTop of the first child is zero or negative while scrolling, so
							// negating it gives the number of pixels scrolled past the top.
							int topSpace = listView.getChildAt(0).getTop() * -1;
							
							if (topSpace == 0) {
			                        actionBarBackground.setAlpha(255);
			                        actionBar.show();                                  
							} else {
								
									// Height 1 is a fallback that avoids division by zero when getSupportActionBar()
									// gives no bar.
									int actionBarHeight = 1;
								
									if (getSupportActionBar() != null)
										actionBarHeight = getSupportActionBar().getHeight();
									
									if (topSpace > actionBarHeight) {
			                            actionBarBackground.setAlpha(0);
			                            actionBar.hide();
									} else {
										// Alpha falls linearly with scroll distance. With a bar
										// 100 px high and 40 px scrolled, alpha is 255 - (0.4 *
										// 255) = 255 - 102 = 153, and the bar stays shown until
										// more than 100 px are scrolled.
										actionBarBackground.setAlpha(255 - (int) ((float)topSpace / actionBarHeight * 255));
			                            actionBar.show();                  
									}
							}
					}
						
					
				}
				
			});
			
		}
		  
		
		// Registrations made here are undone in onDestroy. NaviClient.startAll is paired with
		// NaviClient.stopAll there.
		MessageSender.registerListener(this);
		
		NaviClient.startAll();
		
		try {
			// Subscribes to events 17 and 21, the two values onEvent reacts to. A failure is only
			// printed, so the list works without these events.
			AisListener.getInstance().addListeners(this, new Integer[] { 17, 21 });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDetachedFromWindow () {

		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		if (activeDialog != null)
		{
			activeDialog.dismiss();
			activeDialog = null;
		}		
		if (forwardDialog != null)
		{
			forwardDialog.dismiss();
			forwardDialog = null;
		}		
		
		super.onDetachedFromWindow();
	}
	
    /**
     * Posting to this handler makes reloadJobs run on the thread whose looper the handler was
     * bound to when the activity was built, even when onStatus or onEvent fires elsewhere. If the
     * reload leaves nothing to show, the activity has already finished, and the next tour job is
     * opened.
     */
    final Handler reloadHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
			if(reloadJobs() == false) {
				Auftraege.showNextTourJob(Auftragsliste.this);
				return;
			}
        	
        }
    };
	/** Lädt alle aktuellen Aufträge aus der Datenbank </br> **/
	public boolean reloadJobs() {

		// Rebuilds jobRows from the database and returns false only when the list is empty and the
		// activity was finished. Any open dialog refers to rows that are about to be replaced, so
		// all three are dismissed first.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (activeDialog != null) {
			activeDialog.dismiss();
			activeDialog = null;
		}		
		if (forwardDialog != null) {
			forwardDialog.dismiss();
			forwardDialog = null;
		}		
		
		// Resets the header and grouping state that addJobRows carries from row to row. Without
		// it, the first row of a new load would be compared with the last row of the previous one.
		lastTransportNr = "   ";
		lastGroupKey = "     ";
		lastRowKey = "       ";
		groupRowCount = 1;
		lastRow = null;

		jobRows.clear();
		beladungCount = 0;
		entladungCount = 0;
		// The substring removes the last character of the joined string. This relies on join
		// ending its output with one extra separator; otherwise the last column name would be cut.
		String joinedColumns = AppUtils.getInstance()
				.join(jobColumns, ",", "");
		joinedColumns = joinedColumns.substring(0,
				joinedColumns.length() - 1);
		// The first query yields every matching job in pos order. The second yields only jobs with
		// a pos2 above zero, in pos2 order; these are later shown as separate delivery rows.
		String orderListQuery = "select " + joinedColumns
				+ " from job where (beladung is null and entladung is null) order by pos ";
		
		String unordererdOrderListQuery ="select " + joinedColumns
				+ " from job where (beladung is null and entladung is null) and pos2 > 0 order by pos2";


		// replace substitutes the single "where" with a prefixed OR clause. The beladung and
		// entladung branches below rebuild both queries from scratch, so this option only affects
		// the normal list.
		if (showFinished) {
			orderListQuery = orderListQuery.replace("where", "where wiedereinblendbar = 1 or ");
			unordererdOrderListQuery = unordererdOrderListQuery.replace("where", "where (wiedereinblendbar = 1 and pos2 > 0) or ");
		}
		
		
		if (beladung)  {
				orderListQuery = "select " + joinedColumns
				+ " from job where beladung = 1 order by pos";
				unordererdOrderListQuery = "select " + joinedColumns
				+ " from job where beladung = 1 and pos2 > 0 order by pos2";
			// A loading sort order of 2 reverses both orders. The merge loop below still takes the
			// smaller value first, so descending cursors are merged as the loop compares them, not
			// re-sorted.
			if (AppSettings.getInstance().getLoadingSortOrder() == 2)	{
				orderListQuery += " desc";
				unordererdOrderListQuery+= " desc";
			}
		}
		else if (entladung)  {
			
			// With hideUnloaded set, jobs whose entladungfertig is 1 are left out. ifnull makes a
			// NULL count as not finished.
			if (hideUnloaded)  {
						orderListQuery = "select " + joinedColumns
						+ " from job where entladung = 1 and ifnull(entladungfertig,0) <> 1 order by pos ";
						unordererdOrderListQuery ="select " + joinedColumns
						+ " from job where entladung = 1 and ifnull(entladungfertig,0) <> 1 and pos2 > 0 order by pos2";						
			}
			else {
						orderListQuery = "select " + joinedColumns
						+ " from job where entladung = 1 order by pos ";
						unordererdOrderListQuery ="select " + joinedColumns
						+ " from job where entladung = 1 and pos2 > 0 order by pos2";
			}
		}
		
		// The tour filter is spliced in by text replacement. For example, "where (beladung is null
		// and entladung is null) order by pos" becomes "where Gruppierung = ? and (beladung is
		// null and entladung is null) order by pos". The single "?" is bound from tourArgs.
		if (tourId != null)  {
			orderListQuery = orderListQuery.replace("where",
					"where Gruppierung = ? and");
			unordererdOrderListQuery = unordererdOrderListQuery.replace("where",
					"where Gruppierung = ? and ");			
		}
		else if (!beladung && !entladung) {
			// Outside tours, jobs that belong to a tour and have not yet been viewed are hidden
			// from the normal list.
			orderListQuery = orderListQuery.replace("where",
					"where not (viewed=0 and TourAuftrag > 0) and");
			unordererdOrderListQuery = unordererdOrderListQuery.replace("where",
					"where (not (viewed=0 and TourAuftrag > 0)) and");			
		}
		
		// Both queries receive the same argument array, or null when they contain no placeholder.
		String[] tourArgs = tourId != null ? new String[] { tourId } : null;
		QueryResult orderedResults = JobDatabase
				.queryRaw(orderListQuery, tourArgs);
		QueryResult unorderedResults = JobDatabase
				.queryRaw(unordererdOrderListQuery, tourArgs);
		
		// Both cursors must be positioned before the isAfterLast checks. An empty cursor is
		// already after last here.
		orderedResults.moveToFirst();
		unorderedResults.moveToFirst();
		
		// Erstelle Liste
		if (getSupportActionBar() != null)
			jobRows.add(new AuftragItem("  "));

		// The outcome for an empty result depends on the mode. The unloading list with hiding on
		// shows a "finished" row, and the normal list with unloading enabled shows a "tour
		// finished" row; both return true. In every other case the activity finishes and false is
		// returned.
		if (orderedResults.isAfterLast() && unorderedResults.isAfterLast()) {
			orderedResults.close();
			unorderedResults.close();
			if (entladung && hideUnloaded) {
				
				jobRows.add(new AuftragItem(
						getString(R.string.EntladungFertig)));
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
				return true;
			}
			else if (!beladung && !entladung && AppSettings.getInstance()
					.isEntladungEnabled()) {
				jobRows.add(new AuftragItem(getString(R.string.TourFertig)));
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
				return true;
			}
			else {
				// In tour mode, Auftraege.inView is cleared so another tour job can be presented.
				finish();
				if (tourId != null)  {
					Auftraege.inView = false;
				}
				return false;
			}
		}

		// Prüfe alle Sendungen nach ihrer reihenfolge vor dem Hinzufügen zur
		// Liste
		do {
			// The loop merges two sorted streams. An exhausted cursor reports Integer.MAX_VALUE,
			// so the other cursor always wins. Example: ordered pos 1 and 3, unordered pos2 2,
			// gives the row for pos 1, then the delivery row for pos2 2, then pos 3. On equal
			// values the ordered row goes first.
			int orderedPos = orderedResults.isAfterLast() ? Integer.MAX_VALUE
					: orderedResults.getIntAt(11);
			int unorderedPos2 = unorderedResults.isAfterLast() ? Integer.MAX_VALUE
					: unorderedResults.getIntAt(12);

			// Nur wenn die so zu bearbeitende Datenzeile in der pos2 Spalte
			// nicht leer ist UND
			// eine niedrigere sortierposition als die aktuelle tour hat, hier
			// einsortieren.
			if (unorderedPos2 < orderedPos) {
				addJobRows(unorderedResults, true);

				unorderedResults.moveToNext();

			} else {
				addJobRows(orderedResults, false);

				// A type 30 job with pos2 = 0 does not appear in the pos2 stream. Its delivery row
				// is therefore added right after its pickup row from the same cursor row.
				boolean isGroupedJob = orderedResults.getIntAt(12) == 0;
				if (orderedResults.getIntAt(0) == 30 && isGroupedJob) {
					addJobRows(orderedResults, true);
				}
				orderedResults.moveToNext();

			}

			// The loop ends only when both cursors are exhausted. The empty check above guarantees
			// that the first pass has a row.
			if (orderedResults.isAfterLast() && unorderedResults.isAfterLast()) {
				orderedResults.close();
				unorderedResults.close();
				break;
			}

		} while (true);
		
		// In tour mode, the footer uses the message number of the last added row. A hint text row
		// (code -1) is shown when Hinweistexte has an entry, and an accept/reject row (code -2) is
		// always added.
		if (tourId != null)  {
			String key = lastRow.customer;
			String msgNrHW = key ;
	           String hintSql = "select svText from Hinweistexte where MessageNummer = ?";
	            
	            QueryResult cursorHinweistext = JobDatabase.queryRaw(hintSql, new String[] { msgNrHW });
	            if(cursorHinweistext.moveToNext()) {
	            	String hinweistext = cursorHinweistext.getStringAt(0);
					AuftragItem item = new AuftragItem(-1, hinweistext, msgNrHW);
					jobRows.add(item);

	            }
	           cursorHinweistext.close();

	           
	       		AuftragItem	item = new AuftragItem(-2,"Annehmen / Ablehnen", msgNrHW);
				jobRows.add(item);	
				
				AppUtils.registerActivity(hashCode());
		}
		
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		return true;
	}
	
	/**
	 * In tour mode no menu is inflated, so none of the items below exist there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		if (tourId != null)  {
			return true;
		}

		getMenuInflater().inflate(R.menu.auftragsliste, menu);

		if (AppSettings.getInstance().isScanDisabled()) {
			MenuItem item = menu.findItem(R.id.itemScan);
			item.setVisible(false);
		}

		if (!AppSettings.getInstance().isBeladungEnabled() || beladung) {
			MenuItem item = menu.findItem(R.id.itemBeladung);
			item.setVisible(false);
		}

		if (!AppSettings.getInstance().isEntladungEnabled() || entladung) {
			MenuItem item = menu.findItem(R.id.itemEntladung);
			item.setVisible(false);
		}
		
		// Request loading is offered only inside the beladung list, and only when the configured
		// mode is 1 or higher.
		if (AppSettings.getInstance().getRequestLoadingMode() < 1  || !beladung) {
			MenuItem item = menu.findItem(R.id.itemRequestLoading);
			item.setVisible(false);
		}		
		
		// Abholauftrag anlegen
		if (AppSettings.getInstance().getCreatePickupMode() > 0)  {
			// The pickup item is only ever made visible here. Its default visibility comes from
			// the menu resource.
			MenuItem itemAddPickup = menu.findItem(R.id.itemCreatePickup);
			if (itemAddPickup != null) {
				itemAddPickup.setVisible(true);
			}
		}			
		
		// The three loading-completion items appear only in beladung mode. Info and abort are
		// further gated by their settings.
		if (!beladung) {
			MenuItem item = menu.findItem(R.id.itemBeladungAbschliessen);
			item.setVisible(false);

			item = menu.findItem(R.id.itemBeladeInfo);
			item.setVisible(false);
			
			item = menu.findItem(R.id.itemBeladungAbbrechen);
			item.setVisible(false);
		}
		else {
			if (!AppSettings.getInstance().isBeladeInfoEnabled()) {
				MenuItem item = menu.findItem(R.id.itemBeladeInfo);
				item.setVisible(false);
			}
			if (!AppSettings.getInstance().isLoadingAbortEnabled()) {
				MenuItem item = menu.findItem(R.id.itemBeladungAbbrechen);
				item.setVisible(false);
			}
		}
		
		
		// The filter checkbox mirrors hideUnloaded and appears only in entladung mode.
		MenuItem filterUnloaded = menu.findItem(R.id.itemEntladeneFiltern);
		if (!entladung) {
			MenuItem item = menu.findItem(R.id.itemEntladungAbschliessen);
			item.setVisible(false);				
			
			filterUnloaded.setVisible(false);						
		}
		else {
			filterUnloaded.setChecked(hideUnloaded);				
		}	
		
		// "Show finished" appears only in the normal list, with unloading enabled and the setting
		// on.
		MenuItem itemToggleShowFinished = menu.findItem(R.id.itemFertigeAuftrraegeAnzeigen);
		if (AppSettings.getInstance().isEntladungEnabled() && !beladung && !entladung && AppSettings.getInstance().isShowFinishedEnabled()) {
			itemToggleShowFinished.setChecked(showFinished);
		}
		else {
			itemToggleShowFinished.setVisible(false);
		}		
		
		return true;
		
	}

	/**
	 * Every branch falls through to super.onOptionsItemSelected at the end, except the tour home
	 * case, which returns true early.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With pending jobs, the Auftragsliste preference is set to false and Auftraege is shown
		// in place of this list. With none, the item is left to the default handling.
		if (item.getItemId() == R.id.itemAuftraege) {
			if (JobDatabase.countPendingJobs() == 0) {
				return super.onOptionsItemSelected(item);
			} else {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(GlobalApp.appContext);
				sharedPref.edit().putBoolean("Auftragsliste", false).commit();
				finish();
				GlobalApp.showAuftraege(this);	
				
			}
		}
		else if (item.getItemId() == android.R.id.home) {
			// Home is swallowed during a tour, so the tour cannot be left that way.
			if (tourId != null)  {
				return true;
			}
			else {
				finish();
			}	        
		}
		else if (item.getItemId() == R.id.itemScan) {
			
			// The explicit CaptureActivity intent is used from API 14 on. Older versions get the
			// implicit scan action. The result returns under request code 400.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN", null, GlobalApp.appContext, CaptureActivity.class);
			if (android.os.Build.VERSION.SDK_INT < 14) {				
				intent = new Intent("com.google.zxing.client.android.SCAN");
			}
			
			intent.putExtra("PROMPT_MESSAGE", GlobalApp.appContext.getResources().getString(R.string.ScanAuftragsnummer));
			startActivityForResult(intent, 400);
		}
		else if (item.getItemId() == R.id.itemLKWStatus) {
			startActivity(new Intent(this, LKWStatus.class));
			
		}
		else if (item.getItemId() == R.id.itemBeladung) {
			MainFrame.openLoadingList(this);
		}
		else if (item.getItemId() == R.id.itemEntladung) {
			MainFrame.openUnloadingList(this);
		}		
		else if (item.getItemId() == R.id.itemRequestLoading) {
			Intent anfordergungIntent = new Intent(GlobalApp.appContext, RequestJob.class);
			anfordergungIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			anfordergungIntent.putExtra("MODE", 2);
			GlobalApp.appContext.startActivity(anfordergungIntent);
		}		
		else if (item.getItemId() == R.id.itemBeladungAbschliessen) {
			confirmLoadComplete();
		}
		else if (item.getItemId() == R.id.itemBeladeInfo) {
			Intent intent = new Intent(this, BeladeInfo.class);
			intent.putExtra("MODE", 2);
			// A negative request code makes startActivityForResult behave like startActivity, so
			// no result for this screen reaches onActivityResult.
			startActivityForResult(intent, -1);
		}	
		else if (item.getItemId() == R.id.itemBeladungAbbrechen) {
			confirmLoadAbort();
		}
		else if (item.getItemId() == R.id.itemEntladungAbschliessen) {
			confirmUnloadComplete();
		}		
		else if (item.getItemId() == R.id.itemEntladeneFiltern) {
			
			// The new state is the inverse of the current check mark. It is stored in preferences
			// so onCreate restores it, then the list is rebuilt.
			hideUnloaded = !item.isChecked();
			item.setChecked(hideUnloaded);
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(GlobalApp.appContext);
			sharedPref.edit().putBoolean("EntladeneFiltern", hideUnloaded).commit();
			reloadJobs();
			
		}
		else if (item.getItemId() == R.id.itemFertigeAuftrraegeAnzeigen) {
			
			// Same toggle pattern for finished jobs. reloadJobs reads showFinished when it builds
			// the normal-mode queries.
			showFinished = !item.isChecked();

			item.setChecked(showFinished);
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(GlobalApp.appContext);
			sharedPref.edit().putBoolean("FertigeAuftrraegeAnzeigen", showFinished).commit();
			reloadJobs();
			
		}		
		else if (item.getItemId() == R.id.itemCreatePickup) {
			AppUtils.createPickup(this);
		}			

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Converts the current cursor row into zero, one or two list entries: an optional transport
	 * header and a job row. gbCloned true means the row is shown from the delivery (E) side. The
	 * method updates the grouping fields and lastRow, which the next call depends on.
	 */
	void addJobRows(QueryResult cursor, boolean gbCloned) {

		int type = cursor.getIntAt(0);
		// Column 28 is Gruppierung. A change in it between consecutive rows inserts a header.
		// Example: rows with "", "", "T1", "T1", "T2" give headers before the third and fifth rows
		// only.
		String transportNr = cursor.getStringAt(28);
		if (transportNr == null || transportNr.length() == 0)
			transportNr = "   ";

		// Transportnummer
		if (!lastTransportNr.equals(transportNr)) {
			lastTransportNr = transportNr;

			String header = AppSettings.useTransportNrLabel ? GlobalApp.appContext
					.getString(R.string.TPTransportNr) + ": " + transportNr : transportNr;
			jobRows.add(new AuftragItem(header));
		}

		// Column 26 (statemachineStatusId) supplies the prior status. VAZ and its colour
		// thresholds default to the pickup-side columns.
		int vorStatus = cursor.getIntAt(26);
		String vorStatusText = "";
		String vaz = cursor.getStringAt(33);
		String vazYellow = cursor.getStringAt(36);
		String vazRed = cursor.getStringAt(37);
		int sourceTypId = cursor.getIntAt(47);
		String msgNo = cursor.getStringAt(13);
		String anr = cursor.getStringAt(1);

		// eine geklonte Zeile steht für die Zustelladresse
		int rowType = gbCloned ? 20 : type;
		if (rowType == 30 && cursor.getIntAt(10) == 1)
			return;

		// Delivery rows use prefix2 (column 50), all other rows prefix (column 49).
		String prefix = gbCloned ? cursor.getStringAt(50) : cursor.getStringAt(49);

		String name1, strasse, plz, ort, phone, hinweisText;
		int lat, lng;
		Date termin, vonZeit, zfVon, zfBis;
		boolean getTako;
		boolean isDelivery;
		
		// Types 10 and 30 read the A columns (name, address, coordinates, phone, dates, hint).
		// Type 20 reads the matching E columns, and any other type gets empty values.
		if (rowType == 10 || rowType == 30) {

			name1 = cursor.getStringAt(2);
			strasse = cursor.getStringAt(3);
			plz = cursor.getStringAt(4);
			ort = cursor.getStringAt(5);
			lat = cursor.getIntAt(14);
			lng = cursor.getIntAt(15);
			phone = cursor.getStringAt(18);

			// The date and time columns are concatenated before parsing. parseDate returns null
			// for results of 12 characters or fewer.
			termin = parseDate(cursor.getStringAt(20) + cursor.getStringAt(21));
			vonZeit = parseDate(cursor.getStringAt(24));
			zfVon = parseDate(cursor.getStringAt(40));
			zfBis = parseDate(cursor.getStringAt(41));
			hinweisText = cursor.getStringAt(31);
			
			// A non-empty a_vorstatus selects the status text from JobDatabase. Otherwise the name
			// is looked up in the ConfigSet for the job's SourceTypId. An id not present there
			// leaves the text empty.
			if (vorStatus > 0) {
				if (cursor.getStringAt(29) != null && cursor.getStringAt(29).length() > 0) {
					vorStatusText = JobDatabase.getStatusText(vorStatus, 1);
				} else {
					int id = ConfigSet.forKey(sourceTypId).intValues.indexOf(vorStatus);
					
					if(id >= 0){
						vorStatusText = "" + ConfigSet.forKey(sourceTypId).names.get(id);
					}
				}
			}
			isDelivery = false;
			getTako = false;
		} else if (rowType == 20) {
			
			// getTako starts true for delivery rows but is turned off for cloned rows whose job is
			// not yet picked up.
			getTako = true;
			if (gbCloned && cursor.getIntAt(10) != 1)
				getTako = false;
			
			name1 = cursor.getStringAt(6);
			strasse = cursor.getStringAt(7);
			plz = cursor.getStringAt(8);
			ort = cursor.getStringAt(9);
			lat = cursor.getIntAt(16);
			lng = cursor.getIntAt(17);
			phone = cursor.getStringAt(19);

			termin = parseDate(cursor.getStringAt(22) + cursor.getStringAt(23));
			vonZeit = parseDate(cursor.getStringAt(25));
			zfVon = parseDate(cursor.getStringAt(42));
			zfBis = parseDate(cursor.getStringAt(43));
			hinweisText = cursor.getStringAt(32);
			
			// Only real type 30 jobs have separate delivery-side VAZ values (VAZ2, VAZYellow2,
			// VAZRed2). Other delivery rows keep the pickup-side ones.
			if (cursor.getIntAt(0) == 30) {
				vaz = cursor.getStringAt(34);
				vazYellow = cursor.getStringAt(38);
				vazRed = cursor.getStringAt(39);
			}

			if (vorStatus > 0) {
				if (cursor.getStringAt(30) != null && cursor.getStringAt(30).length() > 0) {
					vorStatusText = JobDatabase.getStatusText(vorStatus, 1);
				} else {
					int id = ConfigSet.forKey(sourceTypId).intIds.indexOf(vorStatus);

					if(id >= 0){
						vorStatusText = "" + ConfigSet.forKey(sourceTypId).strings.get(id);
					}
				}
			}
			isDelivery = true;

		} else {
			hinweisText = "";
			phone = "";
			vorStatusText = "";
			name1 = "";
			lat = 0;
			lng = 0;
			vonZeit = null;
			termin = null;
			zfVon = null;
			zfBis = null;
			getTako = false;
			plz = "";
			ort = "";
			strasse = "";
			isDelivery = false;
		}

		// With grouping on, "a" marks pickup-side rows and "z" marks delivery-side rows, including
		// type 30 jobs that are already picked up. Pickup and delivery at the same address never
		// merge.
		String gruppieren = "a";
		if (dfEnabled) {
			if (rowType == 20 || (rowType == 30 && cursor.getIntAt(10) == 1))
				gruppieren = "z";

			// Example key: "Meyer|Hauptstr 1|12345|a|T1". Consecutive rows with an identical key
			// form one group.
			String groupKey = name1 + "|" + strasse + "|" + plz + "|" + gruppieren + "|" + transportNr;
			// In beladung and entladung mode every row starts its own group. Before a new group
			// starts, the previous group's leader receives its final row count.
			if (beladung || entladung || !groupKey.equals(lastGroupKey)) {

				if (currentGroupRow != null)   // hat Gruppe
					currentGroupRow.groupNumber = groupRowCount;
				
				currentGroupRow = null;
				groupRowCount = 1;
				lastGroupKey = groupKey;
				lastRowKey = msgNo + gruppieren;
			} else {
				// For a repeated key, the row is only added when the group is expanded, i.e.
				// groupFilter contains the leader's key.
				groupRowCount++;
				if (groupFilter.contains(lastRowKey)) {
					String key2 = lastRow.customer;
					if (lastRow.isUrgent)
							key2 = key2 + "z";
					else
							key2 = key2 + "a";
							
					// key2 rebuilds the previous row's key from its customer and isUrgent fields.
					// It matches lastRowKey only while lastRow is still the group leader, so only
					// the second member marks the leader as opened. Later members only raise the
					// leader's count.
					if (key2.equals(lastRowKey)) {
						lastRow.group = AuftragItem.GroupState.GruppeGeoeffnet;

						currentGroupRow = lastRow;
						currentGroupRow.groupNumber = groupRowCount;
					} else {
						if (currentGroupRow != null)
							currentGroupRow.groupNumber = groupRowCount;
					}
				} else {
					// For a collapsed group, the row is dropped and the leader is marked closed
					// with the running count. Example: three consecutive rows at one address leave
					// one visible row with groupNumber 3.
					if (lastRow != null) {
						lastRow.group = AuftragItem.GroupState.GruppeGeschlossen;

						currentGroupRow = lastRow;
						currentGroupRow.groupNumber = groupRowCount;
					}
					return;
				}

			}
		}

		// Cloned delivery rows of jobs not yet picked up show no prior-status text.
		String shownVorStatus = (gbCloned && cursor.getIntAt(10) != 1) ? "" : vorStatusText;
		boolean ggvs = cursor.getIntAt(27) > 0;

		// A non-empty prefix replaces numbering. Otherwise, in tours or with numbering enabled,
		// pickup rows and delivery rows are counted separately.
		if (prefix != null && !prefix.isEmpty()) {
			name1 = prefix + ": " + name1;
		}
		else // Beladung oder Entladung
		if (tourId != null || AppSettings.getInstance().isNumberingEnabled()) {
			// Example: with no prefix, the second pickup row becomes the ABKBeladung string, then
			// " 2: ", then the name. The counters are reset only at the start of reloadJobs.
			if (!isDelivery) {
				beladungCount++;
				name1 = GlobalApp.appContext.getString(R.string.ABKBeladung) + " "
						+ String.valueOf(beladungCount) + ": "
						+ name1;
			} else {
				entladungCount++;
				name1 = GlobalApp.appContext.getString(R.string.ABKEntladung) + " "
						+ String.valueOf(entladungCount) + ": "
						+ name1;
			}
		}
		
		lastRow = new AuftragItem(isDelivery, name1, strasse, plz, ort,
				msgNo, anr, lat, lng, type, phone,
				getTako, vonZeit, termin, vorStatus, ggvs, shownVorStatus,
				hinweisText, vaz, cursor.getStringAt(35), vazYellow,
				vazRed, zfVon, zfBis, cursor.getIntAt(45), cursor.getStringAt(46),
				cursor.getIntAt(44), cursor.getStringAt(48), cursor.getStringAt(51));
		// In beladung mode every row starts selected, in entladung mode marked.
		lastRow.isSelected = beladung;
		lastRow.isMarked = entladung;

		// In loading and unloading lists each row shows progress. A job with packages shows
		// counts; a job without packages shows a status text looked up from its status column.
		if (beladung || entladung) {
			int allColliCount = JobDatabase.countColliForJob(msgNo);

			if (allColliCount > 0) {
				int readyColliCount = JobDatabase.countColliNotStatus(msgNo);

				lastRow.reference = String
						.format(getResources()
								.getString(R.string.PackstueckeBearbeitetVon),
								readyColliCount, allColliCount);
				// Progress is black when every package is processed and red otherwise. Example: 3
				// of 5 processed gives red, 5 of 5 gives black.
				if (readyColliCount == allColliCount)
					lastRow.loadCount = Color.BLACK;
				else
					lastRow.loadCount = Color.RED;				
			}
			else {
				// A status of 0 is shown as the text for 40101 in group 31, in red.
				int statePrio = cursor.getIntAt(44);
				
				if (statePrio == 0) {
					int noState = 40101;
					lastRow.reference = JobDatabase.getStatisText(String.valueOf(noState), 31); // Statustext anhand der ID holen
					lastRow.loadCount = Color.RED;									
				}
				else {
					if (beladung) {
						lastRow.reference = JobDatabase.getStatisText(String.valueOf(statePrio), 11);
					}
					else if (entladung) {
						int label = lastRow.getLabel();
						// For unloading, the lookup group depends on the row label: 10 gives 21,
						// 20 gives 22, anything else 0.
						int mode = label == 10 ? 21 : (label == 20 ? 22 : 0); 
						lastRow.reference = JobDatabase.getStatisText(String.valueOf(statePrio), mode);						
					}
					
					lastRow.loadCount = Color.BLACK;									
				}
			}
		}

		jobRows.add(lastRow);

		// The listener is re-set for every added row. Each instance does the same thing, so the
		// last one set is the one in use.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				showJobMenu(arg2);
			}
		});

		
	}

	/**
	 * Returns null for null input, input of 12 or fewer characters, or text DateFormatter2 cannot
	 * parse. The exception is deliberately swallowed so a bad date leaves the field empty.
	 */
	private Date parseDate(String a_zf_vonDummy) {
		if (a_zf_vonDummy != null && a_zf_vonDummy.length() > 12)
			try {
				return AppUtils.DateFormatter2.parse(a_zf_vonDummy);
			} catch (ParseException e) {
			}
		return null;

	}


	/**
	 * Exact match on comma-separated tokens. containsInList("3", "1,3") is true, "13" does not
	 * match "3", and "1, 3" yields the token " 3", which also does not match.
	 */
	static boolean containsInList(String key, String list) {
		
		 if (list == null || list.length() == 0)
			 return false;
		 
		 String[] items = list.split(",");
		 
		 for (String item : items) {
			if (item.equals(key))
				return true;
		 }
		 return false;
	}

	/**
	 * The message number of the row last opened in showJobMenu. The status, storno, delivery and
	 * pickup methods all act on it.
	 */
	String selectedMsgNo = "";

	/**
	 * Set in showJobMenu when a type 30 job must be picked up first. It is passed to the
	 * navigation calls.
	 */
	private boolean GEndAdress = false;
	/**
	 * Running counters for row numbering, reset by reloadJobs.
	 */
	private int beladungCount = 0;
	private int entladungCount = 0;

	/**
	 * Set only from launch extras in onCreate. They select the queries, menu items, menu text and
	 * completion paths.
	 */
	boolean beladung = false;
	boolean entladung = false;
	/**
	 * Type and picked-up flag of the last opened row. openStorno, abortLoading and completeLoading
	 * read them.
	 */
	int lastJobType = 0;
	boolean lastPickedUp = false;

	/**
	 * Builds and shows the action dialog for one list position. It loads the full job row,
	 * resolves its next status through a new StatusHandler, collects allowed actions by settings
	 * and blocking rules, and maps the chosen text back to an action.
	 */
	void showJobMenu(final int row) {
		// Tour mode shows no per-row menu.
		if (tourId != null) {
			return;
		}

		final List<NaviClient> naviClients = NaviClient.getInstances(getApplicationContext());
		
		GEndAdress = false;	
				
		// Earlier dialogs are dismissed but not nulled here. The click handler nulls dialog after
		// use.
		if (dialog != null)
			dialog.dismiss();
		if (forwardDialog != null)
			forwardDialog.dismiss();		
		
		final AuftragItem auftragItem = jobRows.get(row);
		
		// Header and placeholder rows have no customer and open nothing.
		if (auftragItem.customer == null)
			return;

		selectedMsgNo = auftragItem.customer;
		lastJobType = auftragItem.typeCode;
		lastPickedUp = auftragItem.isLocked;

		// Only job types 10, 20 and 30 have a menu.
		if (!(lastJobType == 10 || lastJobType == 20 || lastJobType == 30))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Auftrag) + " "
				+ auftragItem.zone);

		List<CharSequence> items = new LinkedList<CharSequence>();

		// die entsprechende sendung laden
		QueryResult cursor = JobDatabase.queryTableFull("job",
				Auftraege.jobColumns,
				"MessageNummer=?",
				new String[] { auftragItem.customer }, null, null, "");
		// The row is read without checking moveToFirst. The message number comes from a visible
		// row that was just loaded.
		cursor.moveToFirst();

		Object[] temp = new Object[6];

		// fillStatusArrays fills six slots that are unpacked below by position: two int arrays of
		// fuzzy statuses, two permission string arrays, and two item-type arrays.
		StatusHandler.fillStatusArrays(cursor, temp);

		int aStatusUnscharf[] = (int[]) temp[0];
		int eStatusUnscharf[] = (int[]) temp[1];
		String aBerechtigung[] = (String[]) temp[2];
		String eBerechtigung[] = (String[]) temp[3];
		int a2ItemTyps[] = (int[]) temp[4];
		int e2ItemTyps[] = (int[]) temp[5];
		
		// Zeige Auswahlmenü
		boolean showCustomerCall = ((auftragItem.description != null) && (auftragItem.description
				.length() > 0));

		// A non-null column 57 makes the job pausable, and its value is the pause id handed to the
		// pause screen.
		boolean isPausable = !cursor.isNullAt(57);
		final int pauseId = cursor.getIntAt(57);
		cursor.getStringAt(8);
		
		int aLadegruppierung = cursor.getIntAt(64);
		int eLadegruppierung = cursor.getIntAt(65);

		final int listPos = cursor.getIntAt(9); 
		cursor.getIntAt(30);
		cursor.getIntAt(28);
		cursor.getIntAt(67);
		cursor.getIntAt(68);
		cursor.getStringAt(69);
		
		int sourceTypId = cursor.getIntAt(72);
		
		cursor.close();
		// These extras are written onto this activity's own intent. Result codes 4, 5, 7, 9, 5050
		// and 5051 read them back to rebuild the status helper after the status screen returns.
		getIntent().putExtra("vorstatus_messagenummer", selectedMsgNo);
		getIntent().putExtra("vorstatus_sourcetypid", sourceTypId);
		getIntent().putExtra("vorstatus_typ", lastJobType);
		getIntent().putExtra("vorstatus_IsPickedUp",auftragItem.isLocked);

		// The request codes passed here (4, 5, 7, 9) are among the codes onActivityResult routes
		// back to a StatusHandler.
		statusHelper = new StatusHandler(selectedMsgNo, lastJobType,
				auftragItem.isLocked, this, 4, 5, 7, 9, sourceTypId);

		// firstStatus becomes the first menu entry unless one of the rules below replaces it.
		String firstStatus = statusHelper.resolveStatus(aStatusUnscharf,
				eStatusUnscharf, aBerechtigung, eBerechtigung, a2ItemTyps, e2ItemTyps);

		// A resolved status whose name is forbidden is logged, shown to the user and reported as
		// an exception. The menu is still built.
		if (statusHelper.statusId != 0)
		{
			if (AppUtils.isForbiddenStatusName(firstStatus))
			{
				String message = "Statusname nicht erlaubt: "+statusHelper.statusId+" / "+firstStatus;
				logger.logWarning(message);
				
				AppUtils.showMessage(message, this);
				
				Crashlytics.logException(new Exception(message));		
			}
		}
		  
		
		// blocked = 1 means the first entry is an explanation, not an action. Most other entries
		// are then left out.
		int blocked = 0;	
	
		// In the loading list the first entry is always a load action. With the no-colli block on
		// and no packages for status 31, it is replaced by a blocking text.
		if (beladung)  {
			if ((AppSettings.getInstance().isLoadingWithoutColliBlocked())) {
				QueryResult cursorColli = JobDatabase.queryColli(selectedMsgNo, 31);
				int countColli = cursorColli.getCount();
				cursorColli.close();
				if (countColli > 0)
					firstStatus = getResources().getString(R.string.Beladen);
				else {
					firstStatus = getResources().getString(R.string.KeinBeladenOhneColli);
					blocked = 1;					
				}
			}
			else {
				firstStatus = getResources().getString(R.string.Beladen);
			}
		}
		else if (entladung)  {
			firstStatus = getResources().getString(R.string.Entladen);
		}
		else if (auftragItem.isUrgent && lastJobType == 30 && auftragItem.isLocked == false) {
			// An urgent type 30 job that is not picked up must be picked up first. The first entry
			// says so, and the click handler ignores it.
			firstStatus = getResources().getString(R.string.ZuerstAbholen);
			GEndAdress = true;

		}
		
		// Outside loading and unloading lists, a job is blocked while earlier jobs in its loading
		// group are open. For picked-up type 30 jobs the E-side grouping is used, otherwise the
		// A-side grouping.
		if (AppSettings.getInstance().getJobOrderCheckMode() > 0) {
			
			if (!beladung && !entladung)
			{
				// Checken ob alle vorhergehenden Aufträge abgeschlossen sind
				boolean hasJobsBefore = JobDatabase.hasJobsBefore(
						(lastJobType == 30 && auftragItem.isLocked) ? eLadegruppierung
								: aLadegruppierung, selectedMsgNo);

				if (hasJobsBefore) {
					blocked = 1;
					firstStatus = getResources().getString(R.string.VorgelagerteAuftraege);
				}
			}
		}				
		
		// When truck status checking is on, the first lkwstatus row matching either condition
		// decides the block. Job mode "1" or a mode containing "a1" gives the end-status text, and
		// "2" or "a2" gives the start-status text.
		if (AppSettings.getInstance().isTruckStatusCheckEnabled()) {
			
			QueryResult cursorLKW = JobDatabase.rawQuery2("Select * from lkwstatus where (jobmode = '1' and statusgesetzt = 1 ) OR (jobmode = '2' and (statusgesetzt is null OR statusgesetzt = 0))");
			if (cursorLKW.moveToFirst()) {
				String aktMode = cursorLKW.getStringByColumn("jobmode");	    
				String statusName = cursorLKW.getStringByColumn("svText");	 
				String statusText = "";
				 // Modes longer than one character are matched by substring. Single-character
				 // modes are matched exactly.
				 if (aktMode != null && aktMode.length() > 1)  {
					 if (aktMode.indexOf("a1") > -1)  {
						 blocked = 1;
						 statusText = getResources().getString(R.string.LKWStatusBeendenFuerAuftrag);					 
					 }
					 else if (aktMode.indexOf("a2") > -1)  {
						 blocked = 1;
						 statusText = getResources().getString(R.string.LKWStatusStartenFuerAuftrag);				 
					 }
				 }
				 else {
					 if ("1".equals(aktMode)) {
						 blocked = 1;
						 statusText = getResources().getString(R.string.LKWStatusBeendenFuerAuftrag);					 
					 }
					 else if ("2".equals(aktMode)) {
						 blocked = 1;
						 statusText = getResources().getString(R.string.LKWStatusStartenFuerAuftrag);				 
					 }
				 }
					 
				 // The selected text is formatted with the status name, so the blocking entry
				 // names the truck status to set.
				 if (blocked == 1)    // nutze formatierten Text für die Anzeige in der itemliste
					 firstStatus = String.format(statusText, statusName);
			}	    
			cursorLKW.close();				
		} 
		
		if (tourId == null)
			items.add(firstStatus);

		
		// Cancelling is offered when the job is neither urgent type 30 nor blocked and no tour is
		// shown. In the loading list it is offered regardless of those three conditions. Disabled
		// storno or a status without the stornierbar flag still removes it.
		if (((lastJobType == 30 && auftragItem.isUrgent) == false && tourId == null && blocked == 0) || beladung) {
			if (!(AppSettings.getInstance().isStornoDisabled())) {
				if (auftragItem.statusId == 0)  
					items.add(getResources().getString(R.string.Stornieren));
				else {
					// Prüfen ob Abbruch möglich
					if (JobDatabase.hasStatusFlag(auftragItem.statusId,
							"stornierbar"))
						items.add(getResources().getString(R.string.Stornieren));
				}
			}
		}
		// Shipment editing is offered only in the normal list, outside tours and when not blocked.
		// The permission check itself is delegated to AppUtils.
		if (AppUtils.isShipmentEditAllowed(auftragItem.isLocked, auftragItem.typeCode, auftragItem.sortOrder, auftragItem.statusId, auftragItem.licensePlate, statusHelper, GEndAdress,false) && tourId == null  && blocked == 0 && !entladung && !beladung)
			items.add(AppSettings.getInstance().getText(R.string.Sendungsbearbeitung, "sendungsbearbeitung"));

		if (AppSettings.getInstance().isWechselbrueckeEnabled() && tourId == null  && blocked == 0)
			items.add( AppSettings.getInstance().getText(R.string.Wechselbruecke, "Wechselbruecke"));
		

		// The photo entry appears when either the photo mode is above 0 or the photo dialog is
		// enabled. The click handler picks between them.
		if (AppSettings.getInstance().getPhotoMode() > 0 || AppSettings.getInstance().isPhotoDialogEnabled())
			items.add(getResources().getString(R.string.Foto));  

		if (showCustomerCall)
			items.add(getResources().getString(R.string.Anrufen));

		// Coordinate-based navigation entries require a positive startIndex. One entry is also
		// shown when a position file exists for the row's side.
		if (auftragItem.startIndex > 0 && AppSettings.getInstance().isGoogleMapsEnabled())
			items.add(AppSettings.getInstance().getText(R.string.GoogleMapsNavigation, "googlemapsnavigation"));

		// Zeige Brilabex auch ohne Koordinaten, wenn eine Positionsdatei vorhanden ist
		if ((auftragItem.startIndex > 0
				|| JobDatabase
				.getPositionFile(auftragItem.customer,
						auftragItem.isUrgent ? 2 : 1)
								.exists())
						&& (AppUtils.isBrilabexInstalled()))
			items.add(getResources().getString(R.string.BrilabexNavigation));

			if (auftragItem.startIndex > 0 && AppUtils.isPtvAvailable() && !NaviClient.hasInstance(NaviServiceClient.class, this))
				items.add(AppSettings.getInstance().getText(R.string.PTVNavigation, "ptvnavigation"));
	
		// Details is the one entry added unconditionally before the overrides below.
		items.add(getResources().getString(R.string.Details));

		
		// Address navigation needs a street longer than 2 characters and more than 4 characters of
		// place data combined.
		if (AppSettings.getInstance().isAddressNavigationEnabled()) {
			if (auftragItem.sideCode.length() > 2
					&& ((auftragItem.subCode.length() + auftragItem.district.length()) > 4))
				items.add(AppSettings.getInstance().getText(R.string.Navigieren, "navigation"));
		}
		
		// Forwarding needs forwarding targets, no status yet, no tour, and must not be a picked-up
		// type 30 job.
		if (AppSettings.getInstance().isForwardingEnabled())  {
			if (JobDatabase.countWeiterleitung() > 0 && auftragItem.statusId == 0 && !(lastJobType == 30 && auftragItem.isLocked == true) && tourId == null) {				
				items.add(getResources().getString(R.string.AuftragsWeiterleitung));
			}			
		}
		

		// Each navigation client contributes one entry. With a precomputed position file it uses
		// its alternative label, otherwise its normal label when coordinates exist.
		if (JobDatabase
				.getPositionFile(
						auftragItem.customer,
						auftragItem.isUrgent ? 2 : 1).exists()) {
			for (NaviClient naviClient : naviClients)
				items.add(naviClient.getAltLabel());
		} else if (auftragItem.startIndex > 0) {
			for (NaviClient naviClient : naviClients)
				items.add(naviClient.getLabel());
		}
		
		// The additional-status entry is hidden when the row's note list contains the token "3".
		if (AppSettings.getInstance().isAdditionalStatusEnabled() && !containsInList("3", auftragItem.note) && (tourId == null) && (blocked == 0)) {
			items.add(getResources().getString(R.string.Zusatzstatus));
		}		
		
		// && binds tighter than ||. Type 10 or non-urgent type 30 selects hint kind 10045, and
		// everything else 10046. For example, urgent type 30 and type 20 both use 10046.
		int qrArt = (auftragItem.typeCode == 10 || auftragItem.typeCode == 30 && !auftragItem.isUrgent) ? 10045 :10046; 
		if (JobDatabase.hasHinweistext(auftragItem.customer, qrArt))
			items.add(AppSettings.getInstance().getText(R.string.QRCodeanzeigen, "QRCodeanzeigen"));		
		
		if (isPausable && tourId == null) // Keine Pausenverwaltung bei Touren
			items.add(getResources().getString(R.string.PauseVerwalten));

		if (AppSettings.getInstance().isAbladelisteEnabled())
			items.add(getResources().getString(R.string.Abladeliste)); 
		
		
		// When the helper has a valid next state, every entry collected so far is discarded and
		// only the status (or the pick-up-first text) remains. Messaging below may still be added.
		if (statusHelper.hasValidNextState() == true) {
			
			items.clear();
			
			CharSequence status;
			
			if (GEndAdress)
				status = getResources().getString(R.string.ZuerstAbholen);
			else
				status = firstStatus;
			items.add(status);
			
		}
		
		
		if (AppSettings.getInstance().isMessagingEnabled())
			items.add(getResources().getString(R.string.NachrichtSenden));
		
		
		
		// In job order check mode 1, a blocked job shows only its blocking text. This discards
		// even the messaging entry.
		if (blocked != 0 && AppSettings.getInstance().getJobOrderCheckMode() == 1)
		{
			items.clear(); // blockiere alle Menuepunkte-> mach nur blockierten Status
			items.add(firstStatus);
		}		

		// Kept so the click handler can tell the blocking entry from real actions.
		final String blockedText = blocked == 0 ? null : firstStatus;

		final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
		// Choices are matched by comparing the chosen text with each label in turn, so the order
		// of the branches decides which action wins when two labels are equal.
		builder.setItems(items2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				
				if (Auftragsliste.this.dialog != null)
					Auftragsliste.this.dialog.dismiss();
				Auftragsliste.this.dialog = null;

				// These two blocking texts are shown but deliberately do nothing.
				if ((items2[item].equals(getResources().getString(
						R.string.ZuerstAbholen)))
						|| items2[item]
								.equals(getResources()
										.getString(
												R.string.VorgelagerteAuftraege))) {
					// gesperrte Einträge lösen keine Aktion aus
				}

				else if (items2[item].equals(getResources()
						.getString(R.string.Stornieren))) {
						openStorno();
				} 
				
				else if (items2[item].equals(AppSettings.getInstance().getText(R.string.QRCodeanzeigen, "QRCodeanzeigen"))) {
					// Recomputes the same hint kind as qrArt above and shows that hint text as a
					// QR code.
					int qrType = (auftragItem.typeCode == 10 || auftragItem.typeCode == 30 && !auftragItem.isUrgent) ? 10045 :10046; 
					
					String text = JobDatabase.getHinweistext(auftragItem.customer, qrType);
					Intent intent =  AppUtils.createBarcodeIntent(text, BarcodeFormat.QR_CODE.name(),  "TEXT_TYPE");
					startActivity(intent);			
				} 
				
				else if (StatusHandler.isPickedUpStatus(items2[item].toString())) {
					// Status entries are recognised by StatusHandler from their text, not by
					// position.
					openPickupStatus();
				}

				else if (StatusHandler.isDeliveredStatus(items2[item].toString())) {
					openDeliveryStatus();
				}

				else if (items2[item].equals(AppSettings.getInstance().getText(R.string.Sendungsbearbeitung, "sendungsbearbeitung"))) {
					
					// Builds a list joined with "','" for multi-job groups. Example: a, b, c
					// become "a','b','c", to be wrapped in quotes by the receiver. A single job is
					// passed as is, and an empty group opens nothing.
					String list = "";
					boolean gAbhol = auftragItem.getLabel() == 10; 	
					ArrayList<String> msgNos = Auftraege.getGroupMessageNumbers(selectedMsgNo, gAbhol, listPos, showFinished);
					
					if(msgNos.size() > 1){
						for (String msgNo : msgNos) {
							if(list.length() > 0)
								list += "','";

							list += msgNo;
						}					
					}else if(msgNos.size() == 0){
						return;
					}else{
						list = msgNos.get(0);
					}

					Intent intent = new Intent(getApplicationContext(),
							Sendungsbearbeitung.class);
					intent.putExtra("msgno", list);
					startActivity(intent);
				} else if (items2[item].equals(AppSettings.getInstance().getText(R.string.GoogleMapsNavigation, "googlemapsnavigation"))) {
					// Navigation helpers may return a dialog. It is kept in the static
					// activeDialog so onActivityResult, onDestroy and reloads can dismiss it.
					activeDialog = AppUtils.startNavigation(auftragItem.startIndex, auftragItem.endIndex,
							"googlemaps", false, GEndAdress, Auftragsliste.this,
							selectedMsgNo, auftragItem.getLabel());
				} else if (items2[item].equals(AppSettings.getInstance().getText(R.string.PTVNavigation, "ptvnavigation"))) {

					activeDialog = AppUtils.startNavigation(auftragItem.startIndex, auftragItem.endIndex,
							"ptv", false, GEndAdress, Auftragsliste.this,
							selectedMsgNo, auftragItem.getLabel());

				} else if (items2[item]
						.equals(getResources().getString(R.string.BrilabexNavigation))) {

					activeDialog = AppUtils.startNavigation(auftragItem.startIndex, auftragItem.endIndex,
							"brilabex", false, GEndAdress, Auftragsliste.this,
							selectedMsgNo, auftragItem.getLabel());

				} else if (items2[item].equals(AppSettings.getInstance().getText(R.string.Navigieren, "navigation"))) {

					activeDialog = AppUtils.startAddressNavigation(0.0, 0.0,
							"adressnavigation", false, GEndAdress, Auftragsliste.this,
							auftragItem.sideCode, auftragItem.district + " "
									+ auftragItem.subCode, selectedMsgNo, auftragItem.getLabel());
				} else if (items2[item].equals(getResources().getString(R.string.Details))) {
					
					openDetails(selectedMsgNo, true, null, beladung, entladung);
					
				} else if (items2[item].equals(getResources().getString(
						R.string.Anrufen))) {
					
					Auftraege.callNumber(auftragItem.description, Auftragsliste.this);
					
				} else if ((items2[item].equals(AppSettings.getInstance().getText(R.string.Wechselbruecke, "Wechselbruecke")))) {
					
						Intent intent = new Intent(
								getApplicationContext(),
								Wechselbrueckenverwaltung.class);
						intent.putExtra("msgno", selectedMsgNo);
						startActivity(intent);
						
				}
				else if (items2[item].equals(getResources().getString(R.string.AuftragsWeiterleitung))) {
					// The forward dialog is kept in its own field so reloads and onDestroy dismiss
					// it.
					forwardDialog = AppUtils.createForwardDialog(Auftragsliste.this, selectedMsgNo);
					forwardDialog.show();
					
				} else if (items2[item].equals(getResources().getString(R.string.NachrichtSenden))) {
					
					Intent intent = new Intent(Auftragsliste.this, NeueNachricht.class);
					intent.putExtra("pretext", auftragItem.buildDescription());
			        startActivity(intent);
			        
				}
				else if (items2[item].equals(getResources().getString(R.string.Zusatzstatus))) {
					
					Intent intent = new Intent(Auftragsliste.this, LKWStatus.class);
					intent.putExtra("msgno", selectedMsgNo);
					intent.putExtra("title", ": " + auftragItem.buildDescription());
			        startActivity(intent);
			        
				}				
				else if (items2[item].equals(getResources().getString(R.string.PauseVerwalten))) {
					Intent intent = new Intent(Auftragsliste.this, pause.class);
					intent.putExtra("pause", pauseId);
					intent.putExtra("MessageNummer", selectedMsgNo);
					startActivity(intent);
				}
				else if (items2[item].equals(getResources().getString(R.string.Foto))) {
					
					if (AppSettings.getInstance().isPhotoDialogEnabled()) {
						PhotoDialogs.showPhotoDialog(Auftragsliste.this, selectedMsgNo, false);
					}
					else {
						Intent intent = new Intent(Auftragsliste.this, LkwFoto.class);
						if (AppSettings.getInstance().getPhotoMode() == 2)
							intent.putExtra("zusatztextpflicht", true);
						intent.putExtra("messagenummer", selectedMsgNo );
						startActivity(intent);
					}
				}				
				else if (blockedText != null && items2[item].equals(blockedText)) {
					// The blocking entry from the truck status or ordering checks ends the handler
					// before onOrderStateChanged.
					return;
				} 
				else if (items2[item].equals(getResources().getString(R.string.Abladeliste))) {
					
					// A second tap while a report is being built is ignored.
					if (abladeRunning)
						return;
					
					abladeRunning = true;
					// The orientation is locked to the current one while the progress dialog is up
					// and restored to user control by the worker thread.
					int actOr = AppUtils.getCurrentOrientation(Auftragsliste.this);
					setRequestedOrientation(actOr);
					
			        progressDialog = ProgressDialog.show(Auftragsliste.this, getString(R.string.Information), getString(R.string.WarteAufBerichtserstellung), true);      
			        // The report is built off the UI thread. The thread starts the document
			        // intent, closes the progress dialog, waits half a second, restores
			        // orientation and finally clears abladeRunning.
			        abladeThread = new Thread(new Runnable() {
						@Override
						public void run() {
							
							Intent docIntent = ReportPrinter.createAbladelisteReport(bitmapRef, selectedMsgNo, "", "", "", "", "", "", !auftragItem.isLocked, false, null, null, null);
					    	startActivity(docIntent);  
							     
					    	if (progressDialog != null) {
					    		progressDialog.dismiss();
					    		progressDialog = null;
					    	}
					    	
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								 e.printStackTrace();
							}
							
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

							abladeRunning = false;
						}
			        });
			        abladeThread.start();
				}
				else if (beladung  && items2[item].equals(getResources().getString(R.string.Beladen))) {
					
					// Loading is refused while another job has part of its packages processed.
					// checkJobOrder shows the message itself.
					if (!checkJobOrder(selectedMsgNo))
						return;
					
					// Jobs with packages to load go to the package scanner, others to the load
					// status screen. Both use request code 8, which always triggers a reload on
					// return.
					if (ScanColli.countBeladung(selectedMsgNo) > 0)  {
						Intent intent = new Intent(Auftragsliste.this, ScanColli.class);
						intent.putExtra("abholstatus", false);
						intent.putExtra("msgno", selectedMsgNo);
						intent.putExtra("beladung", true);
						startActivityForResult(intent, 8);
					}
					else {
						Intent intent = new Intent(Auftragsliste.this, beladestatus.class);
						intent.putExtra("msgno", selectedMsgNo);
						intent.putExtra("beladung", true);
						startActivityForResult(intent, 8);
					}
				} else if (entladung  && items2[item].equals(getResources().getString(R.string.Entladen))) {

					// Same split for unloading, without the job order check.
					if (ScanColli.countEntladung(selectedMsgNo) > 0)  {
						Intent intent = new Intent(Auftragsliste.this, ScanColli.class);
						intent.putExtra("msgno", selectedMsgNo);
						intent.putExtra("entladung", true);
						startActivityForResult(intent, 8);
					}
					else {
						Intent intent = new Intent(Auftragsliste.this, beladestatus.class);
						intent.putExtra("msgno", selectedMsgNo);
						intent.putExtra("entladung", true);
						startActivityForResult(intent, 8);
					}					
				} 				
				
				else {
					
					// Remaining texts are tried against each navigation client's labels. The
					// precomputed route is sent by file name, otherwise routing uses the row
					// coordinates.
					boolean handled = false;
					for (NaviClient naviClient : naviClients) {

						if (items2[item].equals(naviClient.getAltLabel())) {
							naviClient.sendPrecomputedRoute(JobDatabase
									.getPositionFile(
											auftragItem.customer,
											auftragItem.isUrgent ? 2 : 1)
									.getName());
						} else if (items2[item].equals(naviClient.getLabel())) {

							naviClient.routeToPoint(auftragItem.startIndex,
									auftragItem.endIndex);

						} else {
							continue;
						}						

						handled = true;
					}

					// Text that matched no action is logged and treated as the status entry. The
					// status flow starts only when the helper resolved a positive status id.
					if (!handled) {
						String info = String.valueOf(items2[item]) + " - " + String.valueOf(blockedText);
						ModuleManager.getInstance().getDataStore()
								.info("AMS", info);

						if (statusHelper.statusId > 0) {

							statusHelper.onPreStatusClicked();
						}

					} 
				}
				// Reached by every branch that does not return early, so listeners learn the job
				// may have changed.
				AisListener.getInstance().onOrderStateChanged(selectedMsgNo);
			}

		});

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns false, after showing the offending job's ANR and playing a sound, when the check is
	 * enabled and some other job has part but not all of its packages open. Example: job A with 2
	 * of 5 open blocks job B unless every one of B's packages is still open.
	 */
	private boolean checkJobOrder(String msgNoNew) {
		
		// Abladeliste nutzen und Positionen checken
		if (AppSettings.getInstance().isJobOrderCheckEnabled()) {
			
			    String msgNoOld = "";
			
				QueryResult cursorColli = JobDatabase.queryColliTotals();
				
				// Jobs without packages are skipped.
				while (cursorColli.moveToNext()) {
					String msgNo = cursorColli.getStringAt(0);
					int totalCnt = cursorColli.getIntAt(1);
					
					if (totalCnt <= 0)
						continue;
					
					int openCnt = JobDatabase.countOpenColli( msgNo );
					
					// If the new job still has every package open, the search stops and clears any
					// earlier finding, so starting a fresh job is never refused.
					if ((openCnt == totalCnt) && msgNoNew.equals(msgNo))  {
						cursorColli.close();
						msgNoOld = "";
						break;
					}
					else if (openCnt > 0 && (openCnt < totalCnt) && !(msgNoNew.equals(msgNo)))  {
						// The last partly processed other job seen is the one reported.
						msgNoOld = msgNo;
					}
				}
				cursorColli.close();
				
				// Only an ANR that can be found leads to refusal. A missing job row lets the
				// action proceed.
				if (msgNoOld.length() > 0)  {
					logger.logWarning("Falscher Auftrag!");
					
					QueryResult cursorInfos = JobDatabase.queryRaw("select ANR from job Where messagenummer = ?", new String[] { msgNoOld });
					if (cursorInfos.moveToNext()) {
						
						String anr = cursorInfos.getStringAt(0);
						
						cursorInfos.close();
						
						AppUtils.showMessage(getResources().getString(R.string.AuftragFertigScannenANR).replace("@ANR@", anr), this);
						AppUtils.playSound(R.raw.critical);	
						return false;					
					}
					cursorInfos.close();
				}
				
				return true;
		}
		
		return true;
	}	


	/**
	 * Undoes the registrations made in onCreate and dismisses shared dialogs. running is cleared
	 * both before and after the cleanup.
	 */
	@Override
	protected void onDestroy() {
		running = false;

		// Stops the navigation clients started in onCreate.
		NaviClient.stopAll(); // Auftragsliste wird beendet
		MessageSender.unregisterListener(this);
		
		try {
			AisListener.getInstance().removeListener((AisListener.EventCallback) this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (activeDialog != null)
		{
			activeDialog.dismiss();
			activeDialog = null;
		}	
		if (forwardDialog != null)
		{
			forwardDialog.dismiss();
			forwardDialog = null;
		}	
		
        if (bitmapRef != null) {
            bitmapRef.get().recycle();
            bitmapRef.clear();  
            bitmapRef = null;
        }				

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		running = false;
		super.onDestroy();
	}

	
	/**
	 * Ignores its arguments and only queues a reload. Queuing lets a callback from any thread
	 * trigger a rebuild through the handler.
	 */
	@Override
	public void onStatus(String status, int level) {
        Message m = reloadHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("TYPE", "Reload");
        m.setData(b);
        reloadHandler.sendMessage(m);
		
	}

	/**
	 * Open sub-statuses take priority when the check type is 10 or 30: the user is sent to finish
	 * them first. Otherwise the optional pickup action is applied, and deferred mode opens the
	 * status screen (request 2) while immediate mode confirms at once.
	 */
	void openPickupStatus() {
		
		
		if ((AppSettings.getInstance().getSubStateCheckType() == 10 || AppSettings.getInstance().getSubStateCheckType() == 30) && JobDatabase.countSubStates(selectedMsgNo) > 0) {
			Intent intent = new Intent(this, LKWStatus.class);
			intent.putExtra("msgno", selectedMsgNo);
			intent.putExtra("toast", getResources().getString(R.string.BitteAuftragsZusatzStatusbeenden));
			startActivity(intent);			
		}
		else 	{
			
			if (AppSettings.getInstance().getPickupAction() != null) {
				AppUtils.applyStatusOverride(selectedMsgNo, 10, "", AppSettings.getInstance().getPickupAction(), this, new Bundle());
			}		
			
			if (Auftraege.isDeferredMode()) {
				Zustellstatus.resetState();
				SignatureStore.deleteStaleFiles();
				Intent intent = new Intent(this, Zustellstatus.class);
				intent.putExtra("msgno", selectedMsgNo);
				intent.putExtra("", selectedMsgNo);
				intent.putExtra("abholstatus", true);
				startActivityForResult(intent, 2);			
			}
			else {
				confirmPickup();
			}
			
		}
	}
	
	/**
	 * In deferred mode the pickup status is not set here; only the list reloads. This is the path
	 * taken when request 2 returns.
	 */
	void confirmPickup() {

		if (!Auftraege.isDeferredMode())
			Auftraege.setAbgeholtStatus( lastJobType == 30, selectedMsgNo, false, 30115);
		reloadJobs();
	}	
	
	/**
	 * Sub-status check types 20 and 30 guard delivery. An "E_" job is converted back from its
	 * unloading form and selectedMsgNo is stripped before the delivery screen opens with request
	 * 3.
	 */
	void openDeliveryStatus() {
	
		if ((AppSettings.getInstance().getSubStateCheckType() == 20 || AppSettings.getInstance().getSubStateCheckType() == 30) && JobDatabase.countSubStates(selectedMsgNo) > 0) {
			Intent intent = new Intent(this, LKWStatus.class);
			intent.putExtra("msgno", selectedMsgNo);
			intent.putExtra("toast", getResources().getString(R.string.BitteAuftragsZusatzStatusbeenden));
			startActivity(intent);			
		}	
		else {
			if (AppSettings.getInstance().getDeliveryAction() != null) {
				AppUtils.applyStatusOverride(selectedMsgNo, 2, "", AppSettings.getInstance().getDeliveryAction(), this,
						new Bundle());
			}

			Zustellstatus.resetState();

			SignatureStore.deleteStaleFiles();
			
			if (selectedMsgNo.startsWith("E_")) {
				JobDatabase.convertEntladungToJob(selectedMsgNo);
				selectedMsgNo = JobDatabase.stripEntladungPrefix(selectedMsgNo);
			}
			
			
			Intent intent = new Intent(this, Zustellstatus.class);
			intent.putExtra("msgno", selectedMsgNo);
			intent.putExtra("", selectedMsgNo);
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Request code 1 returns the chosen reason to onActivityResult. The last opened job's type and
	 * picked-up flag go along.
	 */
	void openStorno() {
		
		Intent intent = new Intent(this, Storno.class);
		intent.putExtra("msgno", selectedMsgNo);
		intent.putExtra("beladung", beladung);
		intent.putExtra("entladung", entladung);

		intent.putExtra("jobtype", lastJobType);
		intent.putExtra("abgeholt", lastPickedUp);
		
		startActivityForResult(intent, 1);
	}

	/**
	 * Handles the results of every screen this list starts. Code 8 always reloads, a cancelled
	 * result is otherwise ignored, and the remaining codes are dispatched below.
	 */
	@Override
	protected void onActivityResult(int _req, int _resCode, Intent _data) {
		super.onActivityResult(_req, _resCode, _data);
	    
	    // The locale is applied again, since the started screen may have changed it.
	    MainFrame.applyLocale(this);

		// A navigation dialog left open before the started screen is closed on return.
		if (activeDialog != null)
		{
			activeDialog.dismiss();
			activeDialog = null;
		}		
		
		if  (_req == 8)  {
			reloadJobs();
			return;
		}		
		
		// Returning here also skips the onOrderStateChanged notification at the end.
		if (_resCode == RESULT_CANCELED)
			return;
		
		switch (_req)
		{
		// Scanner result from the menu scan item.
		case 400:
			if (_resCode == RESULT_OK) {
				String scannedCode = _data.getStringExtra("SCAN_RESULT");
				onBarcodeScanned(scannedCode);
			}		
			break;
			
		case 0:
			
			break;		

			
		// The storno screen returns the reason text, message number and optionally an id. Without
		// an id, the id is looked up by the reason text in Stornogrund.
		case 1: // Storno
			
			if (_data != null)  {		
				Bundle extras = _data.getExtras();
				
				if (extras.containsKey("Stornogrund")) {
					
					String stornogrund = extras.getString("Stornogrund");
					String stornoMield = extras.getString("msgno");
					int stornoId = extras.getInt("StornoId");
					int stornoStatus = 5;
 
					if (stornoId < 1)	{
			            String sql = "Select id from Stornogrund where svText = ?"; 
			            QueryResult cursorStorno= JobDatabase.queryRaw(sql, new String[] { stornogrund });
			            if (cursorStorno.moveToFirst()) {
			            	stornoId = cursorStorno.getIntAt(0);
			            }
			            cursorStorno.close();	            		
					}

					// Status 5 with the id appended is the default. Example: reason "X" with id 7
					// sends status 5 with "X [7]". With the id-as-status setting, status 7 is sent
					// with plain "X". Without an id, status 5 and "X" are sent.
					if (stornoId > 0)
					{
						if (!AppSettings.getInstance().isStornoIdAsStatus())
							stornogrund = String.format("%1$s [%2$s]", stornogrund, stornoId);
						else 
							stornoStatus = stornoId;
					}					
					
					// From the unloading context the job is converted into an unloading job.
					// Otherwise it is deleted before the status is sent.
					if (extras.containsKey("entladestatus"))  {
						JobDatabase.convertJobToEntladung(stornoMield, 0, stornoStatus, true);
					}
					else {

						MainFrame.deleteAuftrag(stornoMield, false);
					}
					MainFrame.sendStatus(stornoMield, stornoStatus, stornogrund);
					reloadJobs();
					}
				break;
	
			}
			break;
		// The deferred pickup screen finished; only the reload in confirmPickup remains.
		case 2:
			
			confirmPickup();
			break;

		// The delivery screen finished, so the job is removed.
		case 3:
			MainFrame.deleteAuftrag(selectedMsgNo, true);
			break;
			
		// Tour cancellation deletes every job of the tour and sends status 5 with the reason for
		// each, then closes this list and opens the next tour job.
		case 6:
			if (_data != null)  {		
				Bundle extras = _data.getExtras();
				
				if (extras.containsKey("Stornogrund")) {
					String stornogrund = extras.getString("Stornogrund");
					QueryResult cursor = JobDatabase.queryRaw("select Messagenummer from job where Gruppierung = ?"
							+ " order by pos, pos2", new String[] { String.valueOf(tourId) });

					while (cursor.moveToNext()) {

						String msgNo = cursor.getStringAt(0);

						MainFrame.deleteAuftrag(msgNo, false);
						MainFrame.sendStatus(msgNo, 5, stornogrund);
					}
					cursor.close();
					
					Auftraege.inView = false;
					
					finish();
					Auftraege.showNextTourJob((Activity)null);
								
				}
			}		
			break;

		// Every status screen result is handled by a fresh StatusHandler built from the extras
		// saved in showJobMenu. A missing job is only logged.
		case 4:
		case 5:
		case 7:
		case 9:
		case 5050: 
		case 5051:
			if (_resCode == RESULT_OK) {
			
				
				statusHelper = null;
				
				Bundle extras = getIntent().getExtras();
	
				if (extras != null)  {
					selectedMsgNo = extras.getString("vorstatus_messagenummer");
					int sourcetypid = extras.getInt("vorstatus_sourcetypid");
					int typ = extras.getInt("vorstatus_typ");
					boolean isPickedUp = extras.getBoolean("vorstatus_IsPickedUp");
					
					QueryResult cursor =  JobDatabase.queryTableFull("job", Auftraege.jobColumns, "MessageNummer=?", new String[] { String.valueOf(selectedMsgNo) }, null, null, "");
		
					if (cursor.moveToFirst())
					{
						Object[] temp = new Object[6];
						
						StatusHandler.fillStatusArrays(cursor, temp);
						
						int aStatusUnscharf[] = (int[]) temp[0];
						int eStatusUnscharf[] = (int[]) temp[1];
						String aBerechtigung[] = (String[]) temp[2];
						String eBerechtigung[] = (String[]) temp[3];
						int a2ItemTyps[] = (int[]) temp[4];
						int e2ItemTyps[] = (int[]) temp[5];		
						
						
						cursor.close();			            				

						statusHelper = new StatusHandler(selectedMsgNo, typ, isPickedUp, this, 4, 5, 7, 9, sourcetypid);
						
						statusHelper.resolveStatus(aStatusUnscharf,
								eStatusUnscharf, aBerechtigung, eBerechtigung, a2ItemTyps, e2ItemTyps);
						
						statusHelper.onActivityResult(_req, _resCode, _data);									
					} else {
						if (selectedMsgNo == null)
							logger.logWarning("Auftrag nicht gefunden!!! Messagenummer: null");
						 else 
							logger.logWarning("Auftrag nicht gefunden!!! Messagenummer:" + selectedMsgNo);
						cursor.close();	
					}
				}
			}
				break;
		}
		
		// Listeners are told about the job the result concerned.
		AisListener.getInstance().onOrderStateChanged(selectedMsgNo);
	}


	/**
	 * Opens the job screen without the non-interactive flag.
	 */
	public static void openDetails(String messageNummer, boolean detailAnzeigen, String Barcode, boolean beladung, boolean entladung) {
		openDetailsFlagged(messageNummer, detailAnzeigen, Barcode, beladung, entladung, false);
	}

	/**
	 * Details to order
	 * @param messageNummer
	 * @param detailAnzeigen
	 * @param Barcode
	 * @param beladung
	 * @param entladung
	 * @param nonInteractive keine änderung statt mehr möglich
	 */
	public static void openDetailsFlagged(String messageNummer, boolean detailAnzeigen, String Barcode, boolean beladung, boolean entladung, boolean nonInteractive) {
		// Auftraege is started from the application context, which is why FLAG_ACTIVITY_NEW_TASK
		// is added below.
		final Intent intent = new Intent(GlobalApp.appContext, Auftraege.class);

		intent.putExtra("NeuerAuftrag", false);
		intent.putExtra("MessageNummer", messageNummer);
		if (nonInteractive) {
			intent.putExtra("NoFunction", true);
		}		

		if (detailAnzeigen)
			intent.putExtra("Detail", true);
		
		if (Barcode != null && Barcode.length() > 0)
			intent.putExtra("scannedbarcode", Barcode);
		
		// Explicit flags win. Otherwise an "E_" message number alone marks the job as an unloading
		// job.
		if (beladung)
			intent.putExtra("beladung", true);
		else if (entladung)
			intent.putExtra("entladung", true);
		else if (messageNummer.startsWith("E_"))
			intent.putExtra("entladung", true);
		

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GlobalApp.appContext.startActivity(intent);
	}

	
	/**
	 * Loading and unloading lists route scans to their own handlers. The normal list lets
	 * MainFrame resolve the code.
	 */
	@Override
	public void onBarcodeScanned(String barcode) {
		
		if (beladung) {
			handleBeladungScan(barcode);
			return;
		}
		else if (entladung) {
			handleEntladungScan(barcode);
			return;
		}

		// An empty result means no job was found or the scan was already handled.
		String jNum =  MainFrame.scanBarcode(barcode, this, true, showFinished);
		
		if (jNum.length() == 0)
			return;
		 
		// With finished jobs shown, a scanned unloading job goes straight to the delivery status.
		if (showFinished && jNum.startsWith("E_")) {
				selectedMsgNo = jNum;
				openDeliveryStatus();
		}
	}

	
	/**
	 * A barcode equal to the ANR of a loading job ends the method with no further action. A
	 * barcode of a package belonging to a loading job opens the package scanner for that job with
	 * request 8. Anything else opens the scan point dialog with a not-found text.
	 */
	void handleBeladungScan(String barcode) {

		try {
		
				QueryResult cursor = JobDatabase.queryTableFull("job",Auftraege.jobColumns,"ANR = ? and beladung = 1", new String[] { barcode }, null, null, "AName");
		
				if (cursor.moveToNext())  {
					return;
				} 
		    	cursor.close();
		}
			catch (Exception e1) {
				e1.printStackTrace();
			}	  	 			
			 
			 try  
			 { 
				 // Resolves the package barcode through Sendungen to its job, restricted to jobs
				 // in the loading list.
				 String SQL_SELECT = "SELECT  job.MessageNummer, job.typ "
								 + "FROM Colli "
								 + "INNER JOIN Sendungen "
										 + "ON Colli.SendungsId = Sendungen.SendungsId " 
								 + "INNER JOIN job "
										 + "ON Sendungen.MessageNummer = job.MessageNummer "
								 +"where colli.barcode = ? and beladung = 1";	    	 
				 	  
	    	  QueryResult cursor = JobDatabase.queryRaw(SQL_SELECT, new String[] { barcode});	    	 
	    	  		    	  
	    			if (cursor.moveToFirst())
	    		{
	    			String MessageNummer = cursor.getStringAt(cursor.getColumnIndex("MessageNummer"));
	    			cursor.getIntAt(cursor.getColumnIndex("typ"));
	    			Log.d("AMS", "Auftrag gescannt: " + MessageNummer);
	    		    							 
					cursor.close();
					
					// The same job order rule as the menu's load action applies to scans.
					if (!checkJobOrder(MessageNummer))
						return;
		    						       
	    			
					// The barcode is passed on as "scan", so the scanner can process the package
					// that was just read.
					Intent intent = new Intent(this, ScanColli.class);
					intent.putExtra("abholstatus", false);
					intent.putExtra("msgno", MessageNummer);
					intent.putExtra("beladung", true);
					intent.putExtra("scan", barcode);
					startActivityForResult(intent, 8);
					return;
	    		}
	    	  				
			 }
			  catch(Exception e)  {
				  e.printStackTrace();
			  }
	    	  
			// Not found
			ScanColli.showScanPointDialog(this, barcode, getString(R.string.AuftragNichtGefunden), beladung);		
					
	}
	
	
	/**
	 * Mirrors handleBeladungScan for unloading jobs without the job order check. Not found ends
	 * with a message and a sound in place of the scan point dialog.
	 */
	void handleEntladungScan(String barcode) {

		try {
		
				QueryResult cursor = JobDatabase.queryTableFull("job",Auftraege.jobColumns,"ANR = ? and entladung = 1", new String[] { barcode }, null, null, "AName");
		
				if (cursor.moveToNext())  {
					return;
				} 
		    	cursor.close();
		}
			catch (Exception e1) {
				e1.printStackTrace();
			}	  	 			
			 
			 try  
			 { 
				 String SQL_SELECT = "SELECT  job.MessageNummer, job.typ "
								 + "FROM Colli "
								 + "INNER JOIN Sendungen "
										 + "ON Colli.SendungsId = Sendungen.SendungsId " 
								 + "INNER JOIN job "
										 + "ON Sendungen.MessageNummer = job.MessageNummer "
								 +"where colli.barcode = ? and entladung = 1";	    	 
				 	  
	    	  QueryResult cursor = JobDatabase.queryRaw(SQL_SELECT, new String[] { barcode});	    	 
	    	  		    	  
	    	  if (cursor.moveToFirst())
	    		{
	    			String MessageNummer = cursor.getStringAt(cursor.getColumnIndex("MessageNummer"));
	    			cursor.getIntAt(cursor.getColumnIndex("typ"));
	    			Log.d("AMS", "Auftrag gescannt: " + MessageNummer);
	    		    							 
					cursor.close();
		    						       
	    			
					Intent intent = new Intent(this, ScanColli.class);
					intent.putExtra("abholstatus", false);
					intent.putExtra("msgno", MessageNummer);
					intent.putExtra("entladung", true);
					intent.putExtra("scan", barcode);
					startActivityForResult(intent, 8);
					return;
	    		}
	    	  				
			 }
			  catch(Exception e)  {
				  e.printStackTrace();
			  }
	    	  
			// Not found
			AppUtils.showMessage(R.string.AuftragNichtGefunden, this);		
			AppUtils.playSound(R.raw.critical);

	}
	
	/**
	 * Event 17 reloads through the handler with arg1 set to 2. Event 21 reloads through onStatus.
	 * Any other value is ignored.
	 */
	@Override
	public void onEvent(final Integer state, Object extra) {
		
		if (state.intValue() == 17)  {
	        
	        Message m = reloadHandler.obtainMessage();
	        m.arg1 = 2;
	        reloadHandler.sendMessage(m);
		}
		else if (state.intValue() == 21)  {
			onStatus(null, 0);
		}
		
	}

	 /**
	  * Accepts the jobs of the current tourId, then closes the tour view and presents the next
	  * tour job.
	  */
	 public void finishGroup(String msgNo) {
	     	
			acceptGroupJobs(tourId);
			
			Auftraege.inView = false;
			
			finish();
			Auftraege.showNextTourJob((Activity) null);
		
	    }
	 
		 /**
		  * Each job of the group receives status 30112 with text "angenommen" and is marked
		  * viewed. Event 21 is raised per job, which makes listening lists reload.
		  */
		 public static void acceptGroupJobs(String msgNo) {
		     	
				QueryResult cursor = JobDatabase.queryRaw("select Messagenummer from job where Gruppierung = ? order by pos, pos2", new String[] { String.valueOf(msgNo) });
				
				while (cursor.moveToNext()) {
					
					String msgNum = cursor.getStringAt(0);
					
					MainFrame.sendStatus(msgNum, 30112, "angenommen");
					
					Auftraege.markViewed(msgNum);
					
					AisListener.getInstance().notifyEvent(21, msgNum);
				}
				cursor.close();
			
		    }
		 
			 /**
			  * Request code 6 hands the reason back to the tour cancellation branch of
			  * onActivityResult.
			  */
			 public void openStornoForTour(String msgNo) {
					Intent intent = new Intent(this, Storno.class);
					intent.putExtra("tour", tourId);
					startActivityForResult(intent, 6);
				}	 
		 
			 
			/**
			 * Back in the loading list asks for completion. During a tour it is ignored, so the
			 * tour must be accepted or rejected.
			 */
			@Override
			public void onBackPressed() {
				
				if (beladung)  {
					confirmLoadComplete();
					return;
				}
				else if (tourId != null) {
					return;
				}
				
				super.onBackPressed();
			}
	
			
			/**
			 * Yes completes unloading. No closes the list without completing, and the unloading
			 * jobs stay in the database.
			 */
			void confirmUnloadComplete() {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            this);
                    alertDialogBuilder.setMessage(getResources().getString(
                                    R.string.EntladungAbschliessen));
                    alertDialogBuilder.setPositiveButton(R.string.Ja,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    completeUnloading();
                                }

                            });
                    alertDialogBuilder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            Auftragsliste.this.finish();
							logger.logInfo("entladung nicht abschließen");
						}
					});
                    
                    dialog = alertDialogBuilder.create();
                    dialog.show();	
                    			
			}
			
			/**
			 * Unloading mode 4 refuses completion while packages are not unloaded or orphan jobs
			 * exist. The other modes ask whether to complete anyway, and No closes the list.
			 */
			void completeUnloading() {
				
				if (AppSettings.getInstance().getUnloadingMode() == 4) {
					if (JobDatabase.countUnloadedColli() > 0 || JobDatabase.countOrphanJobs() > 0)
					{
						AppUtils.showMessage(getString(R.string.VollstaendigEntladen), this);
					}
					else {
						finishUnloading();
					}
				}
				else {
							
					if (JobDatabase.countUnloadedColli() > 0 || JobDatabase.countOrphanJobs() > 0) {
								
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setMessage(getResources().getString(R.string.VollstaendigEntladen2));
                        alertDialogBuilder.setPositiveButton(R.string.Ja,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finishUnloading();
                                                    }

                                                });

						
                        alertDialogBuilder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                Auftragsliste.this.finish();
								logger.logInfo("entladung nicht abschließen2");
							}
						});
                        dialog = alertDialogBuilder.create();
                        dialog.show();					
					}
					else  {				
						finishUnloading();					
					}	
				}					
			
			}
			
		
			/**
			 * Sends a status for each unloading job, builds one $AISENT message listing them,
			 * deletes every unloading job and closes the list. The flag after the list is 1 only
			 * if no job forced it to 0.
			 */
			void finishUnloading() {
				
				int unloadingMode = AppSettings.getInstance().getUnloadingMode();
				logger.logInfo("Entlademodus " + String.valueOf(unloadingMode)); 
				// Message layout: prefix, "$AISENT#", "msg|" per listed job, "#", the completeness
				// flag, "#". Example: "P$AISENT#100|101|#1#".
				StringBuilder aisent = new StringBuilder();
				aisent.append(AppUtils.getInstance().getMessagePrefix());
				aisent.append("$AISENT#");
				boolean all = true;
				
				QueryResult unloadingCursor = JobDatabase.rawQuery2("select messagenummer, status, typ, abgeholt, entladungfertig from job where entladung = 1 order by pos");			
				
				while (unloadingCursor.moveToNext()) {
					String msgNo = unloadingCursor.getStringAt(0);
					int jobStatus = unloadingCursor.getIntAt(1);
					int jobType = unloadingCursor.getIntAt(2);
					boolean pickedUp = unloadingCursor.getIntAt(3) == 1;
					boolean unloadingFinished = unloadingCursor.getIntAt(4) == 1;
					// The status kind decides the default and finished codes. Kind 42 uses 30171
					// and 30170, and any other kind uses 30167 and 30166.
					int statusType = JobDatabase.mapStatusCode(false, true, jobType, pickedUp);
					
					int statCode = 0;
					
					int unloadDefault = statusType == 42 ? 30171 : 30167;
					int unloadFinished = statusType == 42 ? 30170 : 30166; 
					
					
					statCode  = AppUtils.getDefaultStatus(msgNo, statusType);  
					
					// Modes 1 and 2 treat a job with packages, none of them processed, specially.
					// Mode 1 leaves it out entirely and marks the unload incomplete, while mode 2
					// sends the default code for it.
					if (unloadingMode == 1 || unloadingMode == 2) {
						
						// Packstücke vorhanden, aber keines bearbeitet
						if (JobDatabase.countColliNotStatus(msgNo) == 0 && JobDatabase.countColliForJob(msgNo) > 0)  {
							if (unloadingMode == 1) {
								all = false;
								continue;
							}
							
							statCode = unloadDefault;
						}
					}
					
					// Without a default status, the stored job status is used. A job with no
					// status at all gets the default code and marks the unload incomplete.
					if (statCode == 0) {
						if (jobStatus == 0) {
							statCode = unloadDefault;
							
							all = false;
						}
						else
							statCode = jobStatus;
					}
					
					
	
					// A '1' at position 2 of a job's control string also marks the unload
					// incomplete. charAt(2) needs at least three characters.
					if (all == true && AppUtils.getControlString(msgNo).charAt(2) == '1') {
						all = false;
					}
					
					// Mode 1 neither lists nor reports jobs that only have the default code.
					if (unloadingMode == 1 && statCode == unloadDefault)
						continue;
					
					// The listed number has the "E_" prefix removed.
					aisent.append(JobDatabase.stripEntladungPrefix(msgNo));
					aisent.append("|");
					// Listed jobs that are already finished (mode 1), or whose code equals the
					// finished code, get no new status message.
					if (unloadingMode == 1 && unloadingFinished)
						continue;
					
					if (statCode == unloadFinished)
						continue;

					Date nowDate = AppUtils.now();
					MainFrame.sendStatusWithCollistatus(msgNo, "1", statCode,
					AppUtils.DateFormatter2.format(nowDate), statusType);			

				}
				
				aisent.append("#");
				if (all) {
					aisent.append("1");
				}
				else {
					aisent.append("0");
				}
				aisent.append("#");		
				
				// Every unloading job is deleted, including those skipped in the loop above.
				QueryResult cursor = JobDatabase.rawQuery2("SELECT job.MessageNummer FROM job where entladung = 1");
				
				while (cursor.moveToNext()) {
					
					String msgNum = cursor.getStringAt(0);
					
					MainFrame.deleteAuftrag(msgNum, true);
				}
				cursor.close();					
				
				// The summary is queued after all per-job statuses have been sent.
				MessageQueue.getInstance().enqueue(new DataMessage(aisent.toString()));				
				finish(); 
				
			}
			
			/**
			 * Yes aborts loading. No closes the list and leaves the loading jobs in place.
			 */
			void confirmLoadAbort() {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            this);
                    alertDialogBuilder.setMessage(getResources().getString(
                                    R.string.BeladungAbbrechenFrage));
                    alertDialogBuilder.setPositiveButton(R.string.Ja,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    abortLoading();
                                }

                            });
                    alertDialogBuilder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            Auftragsliste.this.finish();
							logger.logInfo("beladung nicht abschließen");
						}
					});
                    dialog = alertDialogBuilder.create();
                    dialog.show();	
			}
			
			/**
			 * Yes runs the full completion with its checks. No closes the list without completing.
			 */
			void confirmLoadComplete() {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            this);
                    alertDialogBuilder.setMessage(getResources().getString(
                                    R.string.BeladungAbschliessen));
                    alertDialogBuilder.setPositiveButton(R.string.Ja,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    completeLoading(false);
                                }

                            });
                    alertDialogBuilder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            Auftragsliste.this.finish();
							logger.logInfo("beladung nicht abschließen");

						}
					});
                    dialog = alertDialogBuilder.create();
                    dialog.show();	
			}			
			

			
			/**
			 * Aborting is refused unless every loading job's control string starts with "00".
			 * Otherwise each job gets status 30163 with an abort text, all are listed in one
			 * $AISBEC message and deleted.
			 */
			void abortLoading() {

				// Zuerst die Steuerzeichen aller Beladeaufträge prüfen
				boolean all = true;
				QueryResult cursorBeladeAbort = JobDatabase.rawQuery2("select MessageNummer from job where beladung = 1");
				while (cursorBeladeAbort.moveToNext()) {
					String jobNr = cursorBeladeAbort.getStringAt(0);
					
					String controlString = AppUtils.getControlString(jobNr);
					
					// Needs control strings of at least two characters. Example: "00x" allows the
					// abort, "10x" or "01x" refuses it.
					if (controlString.charAt(0) != '0' || controlString.charAt(1) != '0') {
						all = false;
						break;
					}					
				}
				cursorBeladeAbort.close();			
				
				if (!all)  {
					dialog = AppUtils.showMessage(R.string.BeladungAbbrechenNegativ, this);
					return;
				}
					
				
				// Message layout: prefix, "$AISBEC#", "msg|" per job, "#".
				StringBuilder aisAbort = new StringBuilder();
				
				aisAbort.append(AppUtils.getInstance().getMessagePrefix());
				aisAbort.append("$AISBEC#");
				
				ArrayList<String> msgNumList = new ArrayList<String>();
					
				QueryResult cursorJobs = JobDatabase.rawQuery2("select MessageNummer, ANR, typ, abgeholt from job where beladung = 1");
				while (cursorJobs.moveToNext()) {
					String jobNr = cursorJobs.getStringAt(0);
					msgNumList.add(jobNr);
					aisAbort.append(jobNr);
					aisAbort.append("|");					
					
					Date nowDate = AppUtils.now();
					
					// The status kind is mapped from the last opened row's type and picked-up
					// flag, so every job in the loop gets the same kind.
					MainFrame.sendStatusWithCollistatusDetails(jobNr, "1", 30163,
							AppUtils.DateFormatter2.format(nowDate), JobDatabase.mapStatusCode(beladung, entladung,lastJobType, lastPickedUp), "Beladung abgebrochen (Tour)");					
				}
				cursorJobs.close();
				
				// Deletion waits until the cursor is closed, since the loop still reads from the
				// job table.
				for (String msgNum : msgNumList) {
					MainFrame.deleteAuftrag(msgNum, true);
				}		
				aisAbort.append("#");		
				
				MessageQueue.getInstance().enqueue(new DataMessage(aisAbort.toString()));				
				finish();
				
			}
			
			/**
			 * Runs the completion checks in order: mode-specific package checks, an optional
			 * confirmation, the time window and the full-load check. Then it sends statuses,
			 * refills swap bodies, deletes reported jobs, closes the list and queues one $AISBEL
			 * message. bypassCheck true skips only the confirmation.
			 */
			void completeLoading(boolean bypassCheck) {
				int loadingMode = AppSettings.getInstance().getLoadingMode();
				
				
				// Mode 1 needs every package handled and every job without packages finished.
				if (loadingMode == 1) {
					if (JobDatabase.countLoadedColli() > 0) {
						
						dialog = AppUtils.showMessage(R.string.BitteAllePackstueckeBearbeiten,this);
						return;
					}
					
					if (JobDatabase.countUnloadingWithoutColli() > 0) {
						dialog = AppUtils.showMessage(R.string.AuftraegeAbschliessen,this);
						return;
					}
					
				}
				
				// In mode 4 completion continues only if every loading job has '1' at position 0
				// or 1 of its control string and no '1' at position 2. Example: "100" passes,
				// while "000" and "101" stop with that job's ANR.
				if (loadingMode == 4) {
					
					QueryResult cursorCheckLoading = JobDatabase.rawQuery2("select MessageNummer, ANR from job where beladung = 1");
					
					while (cursorCheckLoading.moveToNext()) {
						String jobNr = cursorCheckLoading.getStringAt(0);
						
						String controlString = AppUtils.getControlString(jobNr);
						
						boolean bool1 = controlString.charAt(0) == '1';
						boolean bool2 = controlString.charAt(1) == '1';
						boolean bool3 = controlString.charAt(2) == '1';
						
						boolean failed = false;
						
						if  (bool1 | bool2)
							failed = true;
						
						if (!failed || bool3)
						{
							
							String anr = cursorCheckLoading.getStringAt(1);
								

							
							String msg = getString(R.string.AuftragKomplettladung).replace("%s", anr);
							AppUtils.showMessage(msg,this);
							cursorCheckLoading.close();
							return;							
						}			
					}
					cursorCheckLoading.close();					
					
				}					
				
				
				// Mode 2 with confirmation on asks once. Yes calls this method again with
				// bypassCheck true, and No leaves everything as it is.
				if (bypassCheck == false)
				{
					if (loadingMode == 2 && AppSettings.getInstance().isConfirmUnprocessedColli()  ) {
						int openColli = JobDatabase.countLoadedColli();
										
						if(openColli > 0){
							String message = getResources().getString(R.string.UnbearbeitetTrotzdemAbschliessen).replace("%s", String.valueOf(openColli));					
																	
	                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	                        alertDialogBuilder.setMessage(message);
	                        alertDialogBuilder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                    completeLoading(true);
	                                }
	                        });
	                        alertDialogBuilder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                }
	                            });
	                        dialog = alertDialogBuilder.create();
	                        dialog.show();					
							return;
						}
					}					
					
				}

                // Datum-Zeit check für Beladeabschluss
                if (AppSettings.getInstance().isLoadingTimeCheckEnabled()) {
                    // Both maxima are Unix seconds, turned into milliseconds below. The check runs
                    // only when both are positive.
                    QueryResult cursorDate = JobDatabase.rawQuery2("Select MAX(beladezeit1TS), MAX(beladezeit2TS) FROM job where beladung = 1 ");
                    int date1 = 0;
                    int date2 = 0;

                    if (cursorDate.moveToFirst()) {
                        date1 = cursorDate.getIntAt(0);
                        date2 = cursorDate.getIntAt(1);
                    }
                    cursorDate.close();

                    if (date1 > 0 && date2 > 0) {
                        try {
                            Date d1 = new Date((long) date1 * 1000);
                            Date d2 = new Date((long) date2 * 1000);
                            Date now = AppUtils.now();

                            int loadStatusId = 0;

                            // Before the first time completion is refused. Between the two times
                            // completeness level 2 is checked, afterwards level 3. A non-null text
                            // from the check blocks completion.
                            if (now.before(d1)) {

                                logger.logWarning("Kein Beladeabschluss möglich");
                                AppUtils.showMessage(String.format(getString(R.string.Beladezeit1Popup), AppUtils.TimeFormatter.format(d1)), this);
                                return;

                            } else if (now.before(d2)) {
                                logger.logWarning("Beladeabschluss1");
                                loadStatusId = 2;
                            } else {
                                logger.logWarning("Beladeabschluss2");
                                loadStatusId = 3;
                            }

                            if (loadStatusId > 0) {
                                String statusAbschlussError = JobDatabase.checkLoadingCompleteness(loadStatusId);
                                if (statusAbschlussError != null) {
                                    AppUtils.showMessage(statusAbschlussError, this);
                                    return;
                                }

                            }

                        } catch (Exception e) {
                            logger.logDebugException("Ex beim Parsen Beladezeit", e);
                        }
                    }
                }

                // Full-load jobs stop completion when position 2 of the control string is '1'
                // together with a '1' at position 0 or 1.
                if(!checkKomplettladung())
                    return;
				
				// With a swap body type configured, the table is cleared here and refilled per job
				// in the loop.
				int wbId = AppSettings.getInstance().getSwapBodyTypeId();
				
				if (wbId > 0)  {
					JobDatabase.execSql("Delete from Wechselbruecken");
				}
				
				ArrayList<String> msgList = new ArrayList<String>();
				
				// Komme hier nur beim abschliessen einer beladung
				StringBuilder aisBel = new StringBuilder();
				StringBuilder aisProblem = new StringBuilder();
				
				aisBel.append(AppUtils.getInstance().getMessagePrefix());
				aisBel.append("$AISBEL#");		
				
				// Jobs are processed in pos order, which is also the order in the message.
				QueryResult cursorBeladung = JobDatabase.rawQuery2("select messagenummer, status from job where beladung = 1  order by pos");
				
				while(cursorBeladung.moveToNext()) {
					String msgNo = cursorBeladung.getStringAt(0);
					
					// Mode 1 deletes every loading job, whatever branch it takes below.
					if (loadingMode == 1)
						msgList.add(msgNo);
					
					int jobStatus = cursorBeladung.getIntAt(1);
					
					// Except in mode 3, packages still in status 40101 are moved to 40135. The
					// message number is escaped with sqlEscapeString because it is concatenated
					// into the SQL.
					if (loadingMode != 3) {
						String SQL = "update colli set statusid = 40135 " +
									 "where colli.statusid = 40101 and sendungsid in (select sendungsid from sendungen where MessageNummer=" + DatabaseUtils.sqlEscapeString(msgNo) + ")";
						
						JobDatabase.execSql(SQL);						
					}
					
					
					int statusType = JobDatabase.mapStatusCode(beladung, entladung,lastJobType, lastPickedUp);
					int state = AppUtils.getDefaultStatus(msgNo, statusType);  
									
					// A default status of 30163, or no status at all, puts the job on the problem
					// list when that list is enabled. Only mode 2 sends 30163 for it and deletes
					// it. The job is not added to the main list.
					if (state == 30163 || (jobStatus == 0 && state == 0)) {
						
						if (AppSettings.getInstance().isProblemListEnabled()) {
							aisProblem.append(msgNo);
							aisProblem.append("|");
						}
						
						if (loadingMode == 2) {
							Date nowDate = AppUtils.now();
							MainFrame.sendStatusWithCollistatus(msgNo, "1", 30163,
							AppUtils.DateFormatter2.format(nowDate), statusType);
							msgList.add(msgNo);
						}						
						
					} else {
						// The stored status fills in for a missing default. If that stored status
						// is 30163, mode 3 leaves the job out of the message and does not delete
						// it.
						if (state == 0) {
							state = jobStatus;
						}
						if (loadingMode != 3 || state != 30163 ) {
							// Status 30102 is not re-sent, but the job is still listed and
							// deleted.
							if (state != 30102) {						
								Date nowDate = AppUtils.now();								
								MainFrame.sendStatusWithCollistatus(msgNo, "1", state,
								AppUtils.DateFormatter2.format(nowDate), statusType);
							}
							
							aisBel.append(msgNo);
							aisBel.append("|");
							
							msgList.add(msgNo);
						}
					
					}	
										
					// Bei Hinweistext der Art 10043 für jedes nicht ausgenommene Packstück eine Wechselbrücke anlegen
					if (AppSettings.getInstance().getSwapBodyTypeId() > 0)  {
						// For jobs with hint kind 10043, each package whose status is not in the
						// ignore list gets a swap body row with the configured type.
						if (JobDatabase.hasHinweistext(msgNo, 10043)) {
							
							QueryResult cursorColli = JobDatabase.queryRaw("select Barcode, statusid from colli where  sendungsid in (select sendungsid from sendungen where MessageNummer = ?)", new String[] { msgNo });
						
							List<String> statusIgnore = Arrays.asList(AppSettings.getInstance().getIgnoredColliStatuses().split(","));
							
							if (cursorColli.moveToFirst()) {
								do  {
									int statusIdColli = cursorColli.getIntAt(1);
									
									if (!statusIgnore.contains(Integer.toString(statusIdColli)))  {
									
										ContentValues values = new ContentValues();
										values.put("Barcode", cursorColli.getStringAt(0));
										values.put("wbtypid", Integer.valueOf(AppSettings.getInstance().getSwapBodyTypeId()));
										
										JobDatabase.insertRow("Wechselbruecken",values);
									}
								}
								while (cursorColli.moveToNext());
							}
							cursorColli.close();
						}
					}					
															
				}
				cursorBeladung.close();					
				
				// Message layout: prefix, "$AISBEL#", "msg|" per reported job, "#", and with the
				// problem list on, "msg|" per problem job and another "#".
				aisBel.append("#");	
				if (AppSettings.getInstance().isProblemListEnabled()) {
					aisBel.append(aisProblem);
					aisBel.append("#");
				}
				
				// Jobs added twice in mode 1 are passed to deleteAuftrag twice.
				for (String msgNum : msgList) {
					MainFrame.deleteAuftrag(msgNum, true);
				}		
				
				finish();
				
				MessageQueue.getInstance().enqueue(new DataMessage(aisBel.toString()));				
			}

            /**
             * Returns false, after showing the job's ANR, for the first full-load job whose
             * control string has '1' at position 2 and also at position 0 or 1. Example: "101"
             * stops, while "100" and "001" pass.
             */
            private boolean checkKomplettladung() {

                QueryResult cursorCheckLoading = JobDatabase.rawQuery2("select MessageNummer, ANR from job where beladung = 1 and komplettladung = 1");

                while (cursorCheckLoading.moveToNext()) {
                    String jobNr = cursorCheckLoading.getStringAt(0);

                    String controlString = AppUtils.getControlString(jobNr);

                    boolean bool1 = controlString.charAt(0) == '1';
                    boolean bool2 = controlString.charAt(1) == '1';
                    boolean bool3 = controlString.charAt(2) == '1';

                    boolean failed = false;

                    if  (bool1 | bool2)
                        failed = true;

                    if (bool3 && failed)
                    {

                        String anr = cursorCheckLoading.getStringAt(1);



                        String msg = getString(R.string.AuftragKomplettladung).replace("%s", anr);
                        AppUtils.showMessage(msg,this);
                        cursorCheckLoading.close();
                        return false;
                    }
                }
                cursorCheckLoading.close();

                return true;
            }


			/**
			 * Every key is first offered to the barcode key handling, then processed normally.
			 */
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				BarcodeUtil.handleKey(keyCode);
				
				return super.onKeyDown(keyCode, event);
			}


	/**
	 * AisListener holds this activity as its connection helper only while it is in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		AisListener.getInstance().connectionHelper=null;
		
	}
	
	
	@Override
	protected void onResume() {
		AisListener.getInstance().connectionHelper=this;
		
		super.onResume();
	}
	
	/**
	 * Grouping state carried between addJobRows calls. groupRowCount counts rows in the current
	 * group, currentGroupRow is the group leader whose count is updated, and lastRow is the most
	 * recently added job row.
	 */
	int groupRowCount = 1;
	AuftragItem currentGroupRow = null, lastRow = null;
}
