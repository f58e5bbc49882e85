/*
 * Runs a barcode scanning screen for the packages (Colli rows) of one job, or of the job being
 * loaded or unloaded, on top of a camera capture activity. Camera decodes, the scan-button result,
 * the barcode pick dialog and typed input all end in handleBarcode. It looks up the row view that
 * JobDatabase.ColliTableBuilder drew in loadCollis and selects a status in the spinner, whose
 * listener onStatusSelected writes that status to the Colli table and recolours the row. The
 * Activity's own intent extras are the shared state: msgno, scan, scannedBarcode,
 * scannedBarcodeManual, scanstart/scanende and beimbeladen are written here and read back after
 * reloads or recreation. onBackPressed returns a result only after the serial-number, photo and
 * package-count checks pass.
 */
package de.pridevex.android.AMSMobile;

import ais.outbound.StatusListener;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.message.DataMessage;
import app.tools.AisListener;
import app.tools.BarcodeUtil;
import app.tools.ConnectionHelper;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import ais.log.Logger;
import ais.log.ValueListener;
import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivity;

import de.AMSMobileDemo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Registers itself with MessageSender as a StatusListener to hear about job changes, acts as the
 * ValueListener of the serial-number ScanDialog, and is set as AisListener's connection helper
 * only between onResume and onPause.
 */
public class ScanColli extends CaptureActivity implements StatusListener, ValueListener, ConnectionHelper
{
	/**
	 * Photo currently being prepared; set by startFoto and read by onActivityResult,
	 * savePhotoBarcode and addFotoToJob. It is static, so every instance of the screen shares it,
	 * and it is null until startFoto has run.
	 */
	static PhotoSender currentFoto;
	static Logger log = ModuleManager.getInstance().createLogger("ScanColli::");

	/**
	 * The one dialog the activity keeps a handle on, so that handleBarcode and onDestroy can
	 * dismiss it; assigned by the finish confirmation in onStatusSelected, by checkPrerequisites
	 * and by the package-count editor.
	 */
	AlertDialog dialog;
	/**
	 * Both mode flags come from whether the extras contain the keys "beladung" or "entladung"; the
	 * values stored under those keys are never read. loadCollis and checkPrerequisites recompute
	 * only isBeladung; isEntladung is set only in onCreate.
	 */
	boolean isBeladung;
	boolean isEntladung;
	LinearLayout hintLayout;
	LinearLayout addressLayout;
	TextView hintText;
	EditText statusEditText;
	EditText barcodeEdit;
	LinearLayout barcodeTextLayout;
	LinearLayout barcodesLayout;
	Spinner statusSpinner;
	SimpleCursorAdapter statusAdapter;

	LinearLayout collonameLayout;
	LinearLayout lagerplatzLayout;
	TextView collonameView;
	TextView lagerplatzView;

	/**
	 * Either one job number or several joined as a quoted list such as A','B after a
	 * Sammelzustellung merge; many queries paste it into in ('...'), which turns that form into a
	 * list of values.
	 */
	String msgNo = "";
	Boolean abholstatus = false;
	/**
	 * The status spinner is filled lazily on the first non-empty scan; setting this back to false
	 * forces the next scan to reload it.
	 */
	Boolean statisLoaded = false;
	/**
	 * Set once a barcode has been accepted; the photo menu item refuses to work until it is true.
	 */
	boolean barcodeScanned = false;
	Intent intentHolder = null;
	/**
	 * Number of rows filled by ColliTableBuilder; shown in the title and compared with the all-OK
	 * threshold in the options menu.
	 */
	int colliCount = 0;
	String currentBarcode = "";
	/**
	 * True unless the current barcode came from a scanner; it decides the scanned flag written to
	 * Colli, whether a beep plays, and whether an outstanding colli gets its default status
	 * automatically.
	 */
	boolean barcodeManual = true;
	/**
	 * Rises when a photo is stored for a barcode for which isColliPendingBilder was false;
	 * checkPrerequisites starts its photo count from it, and onDestroy writes it to the intent as
	 * "anzBilder".
	 */
	int missingCount = 0;
	/**
	 * Target package count read from job.anzcolli, only when getAnzColliFlag is 1; 0 means there
	 * is no target and no count check.
	 */
	int expectedColliCount = 0;
	/**
	 * Barcode type ids whose colli need a serial number; read by confirmSerialNumber and
	 * loadColliDetails.
	 */
	List<Integer> barcodeTypIds = null;
	/**
	 * Records whether any status or text was changed since the last loadCollis; sendCurrentStatus
	 * sends nothing while it is false.
	 */
	private boolean changed = false;
	/**
	 * Status text loaded from the database for the current barcode, kept as the baseline that
	 * saveStatuszusatztext compares against; while it is null, nothing is saved.
	 */
	private String statuszusatztext = null;
	private int typ = 0;
	private boolean abgeholt = false;
	/**
	 * Barcode for which the user already answered Yes to the missing-serial question, so the
	 * replay of the same scan passes; cleared on every accepted scan.
	 */
	String lastSerial = "";
	/**
	 * Lets OnETBarcode clear the field only on the first tap after a scan.
	 */
	boolean focusOnce = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		log.logInfo("onCreate");
		// The locale is applied before super.onCreate, so the inflated views use it.
		MainFrame.applyLocale(this);

		if (GlobalApp.isSmallScreen()) {
            // Android accepts requestWindowFeature only before content is set, so this has to come
            // before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

		log.logInfo("super.onCreate");
		super.onCreate(savedInstanceState);
		try
		{
			log.logInfo("setContentView");
			setContentView(R.layout.scan_colli);

			log.logInfo("start init");
			setTitle(AppSettings.getInstance().getText(R.string.Colli, "colli"));
			log.logInfo("start init2");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			log.logInfo("1");
	        statusEditText = (EditText) findViewById(R.id.editTextStatuszusatztext);
	        barcodeEdit = (EditText) findViewById(R.id.editTextBarcode);
	        barcodeTextLayout = (LinearLayout) findViewById(R.id.LinearLayoutBarcodeText);
			barcodesLayout = (LinearLayout) findViewById(R.id.LinearLayoutBarcodes);
			collonameLayout = (LinearLayout) findViewById(R.id.LinearLayoutColloname);
			lagerplatzLayout = (LinearLayout) findViewById(R.id.LinearLayoutLagerPlatz);
			collonameView = (TextView) findViewById(R.id.textViewColloname);
			lagerplatzView = (TextView) findViewById(R.id.textViewLagerplatz);
			statusSpinner = (Spinner) findViewById(R.id.spinnerBarcodeHauptstatus);
			hintLayout = (LinearLayout) findViewById(R.id.LinearLayoutHinweistexte);
			hintText = (TextView) findViewById(R.id.TextViewHinweistexte);
			addressLayout = (LinearLayout) findViewById(R.id.LinearLayoutAdresse);

			// The package-name and storage-place rows stay hidden until loadColliDetails finds
			// values for a scanned barcode.
			collonameLayout.setVisibility(View.GONE);
			lagerplatzLayout.setVisibility(View.GONE);
			
			if (AppSettings.getInstance().shouldHideScroll())
			{
				ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
				sv.setVisibility(View.GONE);
			}

			log.logInfo("2");
			// When the barcode field gains focus, clearing the field and the current barcode makes
			// typed input start empty; clearBarcode also marks the next barcode as manual.
			barcodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        public void onFocusChange(View view, boolean hasFocus) {
		          if (hasFocus) {
		        	  barcodeEdit.setText("", TextView.BufferType.EDITABLE);
		        	  clearBarcode();
		          }
		        }
		      });

			log.logInfo("3");
			// The scan button uses request code 400, which onActivityResult routes to
			// onBarcodeScanned.
			FormBuilder.addCodeScanButtonById(barcodeTextLayout, 400, R.string.ColliScannen);
			log.logInfo("4");

			if (getIntent().getExtras() != null)
			{
				Bundle intentExtras = getIntent().getExtras();
				isBeladung = intentExtras.containsKey("beladung");
				isEntladung = intentExtras.containsKey("entladung");
				// markBeladung stores the job number in the "beimbeladen" extra, so a later
				// onCreate with the same intent, for example after recreation, does not mark the
				// same job again.
				if (isBeladung)
				{
					String beimBeladen = intentExtras.getString("beimbeladen");
					String msgno = intentExtras.getString("msgno");
					boolean wasMarked = beimBeladen != null && beimBeladen.equals(msgno);
					if (!wasMarked)
					{
						markBeladung(msgno);
					}
				}
			}

			barcodeTypIds = AppSettings.getInstance().getBarcodeTypIds();

			// The table has to exist before the listener is registered, because onStatus reloads
			// it through messageHandler.
			loadCollis();
			log.logInfo("5");
			MessageSender.registerListener(this);
			
			log.logInfo("6");
			final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout1);
			final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
			log.logInfo("7");
			// After 500 ms, once layout has measured the views, the scroll view is offset to half
			// the frame height minus half its own height; for example, a frame of 1000 and a
			// scroll view of 400 scroll to 300.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() 
				{
					log.logInfo("postDelayed-1");
					int frameHeight = frameLayout.getHeight();
					int svHeight = scrollView.getHeight();

					log.logInfo("postDelayed-2");
					int scrollTo = frameHeight / 2 - svHeight / 2;
					log.logInfo("postDelayed-3");
					scrollView.scrollTo(0, scrollTo);
					log.logInfo("postDelayed-ende");
				}
			}, 500);
			log.logInfo("8");
			// Consuming every touch stops the user from scrolling, so the scroll position is only
			// ever the one set above.
			scrollView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					return true;
				}
			});
			log.logInfo("9 - ende");
		} catch (Exception ex)
		{
			// Any exception during setup is logged and sent to Crashlytics; the activity stays
			// open.
			log.logDebugException("fuck", ex);
			Crashlytics.logException(ex);
		}
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent e) 
    {
		// Every key code is handed to BarcodeUtil before the default key handling runs.
		BarcodeUtil.handleKey(keyCode);
        return super.onKeyDown(keyCode, e);
    }
	
	/**
	 * Rebuilds the package table from the current extras. It runs again whenever msgno or scan
	 * changes and resets changed to false, so callers that must keep that flag save and restore
	 * it, as messageHandler does.
	 */
	void loadCollis()
	{
		Bundle intentExtras = getIntent().getExtras();

		if (intentExtras != null)
		{
			msgNo = intentExtras.getString("msgno");
			isBeladung = intentExtras.containsKey("beladung");
			abholstatus = intentExtras.getBoolean("abholstatus");
			int auftragType = JobDatabase.getStatusCodeFromString(isBeladung, isEntladung, msgNo);
			// fillTable draws one row per colli into barcodesLayout and returns how many it drew.
			colliCount = new JobDatabase.ColliTableBuilder().fillTable(msgNo, this, barcodesLayout, false, false, auftragType);
			changed = false;
			
			// The "scan" extra carries a barcode that must be handled against the freshly built
			// table, as after checkAuftragChange switches jobs. Posting it through a Handler runs
			// onBarcodeScanned later on the main loop instead of inside this rebuild.
			if (intentExtras.containsKey("scan"))
			{
				barcodesLayout.invalidate();
				final String scanValue = intentExtras.getString("scan");
				intentExtras.remove("scan");
				Handler h = new Handler()
				{
					public void handleMessage(android.os.Message msg)
					{
						onBarcodeScanned(scanValue);
					};
				};
				h.sendEmptyMessage(0);
			}
			
			expectedColliCount = 0;
			if (AppSettings.getInstance().getAnzColliFlag(msgNo) == 1)
			{
				expectedColliCount = JobDatabase.queryCount("Select anzcolli from job where typ = 10 and messagenummer = '" + msgNo + "'");
			}
			// With a target the title shows scanned rows over target; for example, 3 rows and
			// anzcolli 5 give Colli (3/5).
			if (expectedColliCount > 0)
			{
				String newLabel = AppSettings.getInstance().getText(R.string.Colli, "colli");
				newLabel += expectedColliCount > 0 ? (" (" + colliCount+ "/" + expectedColliCount + ")") : (" ("+colliCount+")");
				setTitle(newLabel);
			}
			
			if (isBeladung)
			{
				// When loading, the destination address is shown as name, street, and then
				// postcode and city on one line.
				String sql = "select EName, EStrasse, EPLZ, EOrt from job where messagenummer = ?";
				QueryResult rs = JobDatabase.queryRaw(sql, new String[] {msgNo});
				if (rs.moveToNext())
				{
					String text = "";
					text += rs.getStringAt(0) + "\n";
					text += rs.getStringAt(1) + "\n";
					text += rs.getStringAt(2) + " ";
					text += rs.getStringAt(3);

					TextView adresseTv = (TextView) findViewById(R.id.textViewAdresse);
					adresseTv.setText(text);
				}
				else
				{
					TextView adresseTv = (TextView) findViewById(R.id.textViewAdresse);
					adresseTv.setText("");
				}
				
				Auftraege.showHinweise(this, msgNo, hintLayout, hintText);
			}
			else
			{
				// Outside loading, the address and the hint area are hidden.
				addressLayout.setVisibility(View.GONE);
				hintLayout.setVisibility(View.GONE);
				hintText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With allowAliens false, the status ids 40100 and 40101 (the ones allColliScanned treats as
	 * outstanding) are left out of the choices; handleBarcode passes true so that an outstanding
	 * colli's current status can be shown. For a merged list such as A','B, the type is taken from
	 * the part before the first comma with quotes removed, which gives A.
	 */
	private void loadStatusSpinner(boolean allowAliens) 
	{
		String msgNoNorm = msgNo;
		if (msgNo.contains(","))
			msgNoNorm = msgNo.substring(0, msgNo.indexOf(",")).replace("'", "");

		int auftragType = JobDatabase.getStatusCodeFromString(isBeladung, isEntladung, msgNoNorm);
		QueryResult statis = JobDatabase.rawQuery2("select id as _id, svText, Event from statis where typ = "+auftragType + 
				(allowAliens ? "" : " and id not in (40100, 40101) ") + " order by pos");
		int anzstatis = statis.getCount();
		log.logInfo("anzstatis = " + anzstatis);
		// Without any status rows, a message and the critical sound are produced and the spinner
		// keeps whatever adapter it had.
		if (anzstatis == 0)
		{
			AppUtils.showMessage("Collistatis typ "+auftragType + " fehlen !!!!", this);
			AppUtils.playSound(R.raw.critical);
		}
		else
		{
			// Fields from the database (projection)
			// Must include the _id column for the adapter to work
			String[] from = new String[] {"svText"};
			// Fields on the UI to which we map
			int[] to = new int[]{android.R.id.text1};
			statusAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, statis.getCursor(), from, to);
			statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        statusSpinner.setAdapter(statusAdapter);
	        // The listener also fires when selectStatus calls setSelection, which is how a
	        // programmatic selection reaches onStatusSelected.
	        statusSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

	               @Override
	               public void onItemSelected(AdapterView<?> adapterView, View item, int position, long id) {
	                	onStatusSelected(id);
	               }
	               @Override
	               public void onNothingSelected(AdapterView<?> arg0) {
	               }
	          });
	        statusSpinner.setClickable(true);
		}
	}
	
	/**
	 * Selects the spinner row whose _id equals statusid. If that row is already selected,
	 * setSelection would not fire the listener, so onStatusSelected is called directly; if no row
	 * matches, nothing happens. Returns at once when the spinner has no selected item.
	 */
	void selectStatus(long statusid)
	{
		Cursor curSel = (Cursor) statusSpinner.getSelectedItem();
		if (curSel == null)
			return;
		long currentId = curSel.getLong(curSel.getColumnIndex("_id"));
		if (currentId == statusid)
		{
			onStatusSelected(statusid);
			return;
		}
		
		for (int i = 0; i < statusSpinner.getCount(); i++)
		{
			Cursor dbCursor = (Cursor) statusSpinner.getItemAtPosition(i);
			long itemId = dbCursor.getLong(dbCursor.getColumnIndex("_id"));
			
			if (itemId == statusid)
				statusSpinner.setSelection(i);
		}
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// Returning from another activity can reset the locale, so it is applied again.
    	MainFrame.applyLocale(this);
    	if (requestCode == 400) // ScanBtn
    	{
			// Request 400 is the scan button; a cancelled scan is ignored.
			if (resultCode == RESULT_OK && requestCode == 400)
			{
			    String contents = intent.getStringExtra("SCAN_RESULT");
			    log.logInfo("Auftrag " + contents + " gescannt!");
			    onBarcodeScanned(contents);
			}
    	}
		else
		switch (requestCode) {
			// Request 0 handles the result for currentFoto. When AppUtils.sendPicture returns
			// false, the photo is stored locally: in loading or unloading it always goes to the
			// colli; in delivery it goes to the colli only when the barcode maps to real colli and
			// shipment ids.
			case (0):
				if (resultCode == RESULT_OK)
				{
					String messageId = JobDatabase.stripEntladungPrefixIf(isEntladung, msgNo);
					if (!AppUtils.sendPicture(ScanColli.this, currentFoto.photoUri, messageId, false, 2, 1))
					{
						if (isBeladung || isEntladung)
						{
							savePhotoBarcode();
						}
						else
						{
							String barcode = barcodeEdit.getText().toString();

							String sql = "SELECT colli.colloid,sendungen.SendungsId FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join colli on sendungen.sendungsid = colli.sendungsid where barcode = ?";
							QueryResult result = JobDatabase.queryRaw(sql, new String[] {barcode});
							if (result.moveToNext())
							{
								int colliid = result.getIntAt(0);
								int sendungsid = result.getIntAt(1);
								log.logDebug("Foto f\u00FCr Colliid:"+ String.valueOf(colliid) + " sendungsid: " + String.valueOf(sendungsid) + " barcode: " + barcode);
								result.close();
								// Colli added automatically in pickup mode are inserted with
								// colloid 0, and their placeholder shipments have negative ids, so
								// their photos go to the job list through addFotoToJob.
								if (colliid > 0 && sendungsid > 0)
								{
									savePhotoBarcode();
								}
								else
								{
									addFotoToJob();
								}
							}
							else
							{
								result.close();
								addFotoToJob();
							}
						}
						// Only the local-storage path reloads the table and marks the screen
						// changed.
						loadCollis();
		    			log.logDebug("Foto->Changed");
		    			markChanged();
					}
				}
				break;
			case (1):
				if (resultCode == RESULT_OK)
				{
					addFotoToJob();
				}
				break;
		}
    }

	/**
	 * Copies currentFoto's Uri into a new PhotoSender whose category is the barcode in the field,
	 * and sends it. missingCount is checked before addFotoStatus records the photo, and the job is
	 * flagged with setSchadensfoto only when photoSent is true.
	 */
	private void savePhotoBarcode() 
	{
		String messageId = JobDatabase.stripEntladungPrefixIf(isEntladung, msgNo);
		PhotoSender foto = new PhotoSender(messageId, false);
		foto.category = barcodeEdit.getText().toString();
		foto.photoUri = Uri.parse(currentFoto.photoUri.toString());
		foto.sendPhoto();
		if (!JobDatabase.isColliPendingBilder(foto.category))
		{
			missingCount++;
		}
		JobDatabase.addFotoStatus(msgNo, 1, foto.category);
		if (foto.photoSent)
			JobDatabase.setSchadensfoto(msgNo);
	}
	/**
	 * Appends the pair |barcode~uri to job.fotostosend for currentFoto's job; for example, an
	 * empty column, barcode 123 and Uri U give |123~U. It then records the photo status and turns
	 * the row's status and barcode labels black.
	 */
	public void addFotoToJob()
	{
		QueryResult rs = JobDatabase.rawQuery2("select fotostosend from job where messagenummer='"+currentFoto.messageId+"'");
		rs.moveToNext();
		String fotostosend = rs.getStringAt(0);
		rs.close();
		if (fotostosend == null)
			fotostosend = "";
		
		String barcode = barcodeEdit.getText().toString();
		fotostosend += "|" + barcode+"~"+currentFoto.photoUri.toString();
		
		JobDatabase.execSqlWithArgs("update job set fotostosend = ? where messagenummer = ?", new Object[] {fotostosend, currentFoto.messageId});
		if (!JobDatabase.isColliPendingBilder(barcode))
		{
			missingCount++;
		}
		JobDatabase.addFotoStatus(msgNo, 1, barcode);
		JobDatabase.setSchadensfoto(msgNo);
		
		String tvTag = "TvCS-" + barcode;
		// Row labels are found by content description: the prefix TvCS- marks the status label,
		// TvCBC- the barcode label and TvCVP- an optional third label, each followed by the
		// barcode.
		View view = AppUtils.findViewByDescription(barcodesLayout, tvTag);
		if (view instanceof TextView)
		{
			TextView tv = (TextView) view;
			TextView ctc = (TextView) AppUtils.findViewByDescription(barcodesLayout, "TvCBC-" + barcode);
			tv.setTextColor(Color.BLACK);
			ctc.setTextColor(Color.BLACK);
		}
	}
	
	@Override
	public void onBarcodeScanned(String barcode)
	{
		setBarcodeManual(false);
		handleBarcode(barcode);
	}
	
	// Gescanntes Päckchen verarbeiten
	public void handleBarcode(String scannedBarcode)
	{
		// An open serial number dialog takes the scan as additional status text
		if (ScanDialog.instance != null)
		{
			statusEditText.setText(scannedBarcode);
			ScanDialog.instance.dismiss();
			return;
		}
		
		// scanstart is set only on the first scan and scanende on every scan, both in the same
		// format; onBackPressed returns them in the result.
		Date dEnde = AppUtils.now();
		String high = AppUtils.dateTimeFormat.format(dEnde);
		if (!getIntent().hasExtra("scanstart"))
			getIntent().putExtra("scanstart", high);
		getIntent().putExtra("scanende", high);

		if (AppSettings.getInstance().isTrimBarcodes())
		{
			scannedBarcode = scannedBarcode.trim();
		}
		
		if (AppSettings.getInstance().isBarcodeDecoding())
		{
			scannedBarcode = BarcodeUtil.convertFedexBarcode(scannedBarcode);
		}
		
		// The serial check concerns the previous barcode still held in currentBarcode. If it
		// blocks, the field shows that barcode again and the dialog's Yes replays this scan with
		// lastSerial set.
		if (!confirmSerialNumber(scannedBarcode, false))
		{
			barcodeEdit.setText(currentBarcode);
			return;
		}
		
		// The status text must be saved before currentBarcode changes, because
		// saveStatuszusatztext writes against currentBarcode.
		lastSerial = "";
		saveStatuszusatztext();
		barcodeEdit.setText(scannedBarcode);
		focusOnce = true;
		barcodeEdit.setText(scannedBarcode);
		currentBarcode = scannedBarcode;
		getIntent().putExtra("scannedBarcode", currentBarcode);
		log.logDebug("scannedBarcode: " + currentBarcode);
		barcodeScanned = true;
		
		// An empty barcode, as sent by resetAllStatus, only resets the state above and stops
		// before the spinner and the table lookup.
		if (scannedBarcode.length() == 0)
			return;
		
		if (!statisLoaded)
		{
			statisLoaded = true;
			loadStatusSpinner(false);
		}
		
		String tvTag = "TvCS-" + scannedBarcode; 
		View view = AppUtils.findViewByDescription(barcodesLayout, tvTag);
		// The barcode has no row in the table; depending on mode, it is merged from another job,
		// added automatically, switches the job, or is rejected.
		if (view == null)
		{
			// Sammelzustellung

			boolean isSammelzustellung = AppSettings.getInstance().isSammelzustellungEnabled();
			
			// Sammelzustellung is tried only in plain delivery mode, with the setting on and
			// outside pickup mode.
			if (!isBeladung && !isEntladung && isSammelzustellung && !abholstatus) 
			{
				String sql = "SELECT MessageNummer FROM sendungen inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where barcode = ?";
				QueryResult rs = JobDatabase.queryRaw(sql, new String[] {scannedBarcode});
				if (rs.moveToNext())
				{
					String msgNoSammel = rs.getStringAt(0);
					rs.close();
					// The merge query arrives as an extra. In mode 2 it runs as a complete
					// statement; otherwise postcode and street are bound. Columns are read by
					// position (2 message number, 4 typ, 7 pickup flag, 8 prio), and AName and
					// AOrt are read by name.
					final String sammelzustellungSql = getIntent().getExtras().getString("sammelzustellungSqlString");
					final String sammelzustellungplz = getIntent().getExtras().getString("sammelzustellungplz");
					final String sammelzustellungstr = getIntent().getExtras().getString("sammelzustellungstr");				
							
					QueryResult rs2 = null;
					if (AppSettings.getInstance().getSammelzustellungMode() == 2)
						rs2 = JobDatabase.rawQuery2(sammelzustellungSql);
					else
						rs2 = JobDatabase.queryRaw(sammelzustellungSql, new String[] {sammelzustellungplz, sammelzustellungstr});
					while (rs2.moveToNext())
					{
						String msgNoJob = rs2.getStringAt(2);
						if (msgNoSammel.equals(msgNoJob))
						{
							int typ = rs2.getIntAt(4);
							boolean abholstatus = rs2.getIntAt(7) > 0;
							int prio = rs2.getIntAt(8);

							StatusHandler statusHandler = new StatusHandler(msgNoJob, typ, abholstatus, ScanColli.this, 0, 0, 0, 0, prio);
							String status = statusHandler.loadStatusText();
							
							boolean isZugestellt = false;
							
							int realTyp = JobDatabase.mapTypForEntladung(typ, abholstatus);
							// A mapped type of 10 is judged by the picked-up test; every other
							// type is judged by the delivered test.
							if (realTyp == 10)
								isZugestellt = StatusHandler.isPickedUpStatus(status);
							else  
								isZugestellt = StatusHandler.isDeliveredStatus(status);
							
							Bundle intentExtras = getIntent().getExtras();

							// Only a job whose status already counts as done is offered. Yes sends
							// the current status, extends msgno to the quoted list old','new,
							// reloads the table, replays the barcode so it now finds its row, and
							// sets that list as the result.
							if (isZugestellt && intentExtras != null)
							{
								String message = "Sendung von:\n" + rs2.getStringAt(rs2.getColumnIndex("AName")) + " / " + rs2.getStringAt(rs2.getColumnIndex("AOrt")) + "\nhinzufügen? ";
								final String scannedBC = scannedBarcode;
								final String newMsgNo = intentExtras.getString("msgno") + "','" + msgNoSammel;
								AlertDialog.Builder dialog = new AlertDialog.Builder(this);
								dialog.setMessage(message);
								dialog.setNegativeButton(R.string.Nein, null);
								dialog.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int whichButton) {
											getIntent().putExtra("msgno", newMsgNo);
											sendCurrentStatus();
											loadCollis();
											handleBarcode(scannedBC);
											Intent intent = new Intent();
											intent.putExtra("msgno", newMsgNo);
											setResult(RESULT_OK, intent);

							           }
							       });	
				
								AlertDialog alert = dialog.create();
								alert.show();
								AppUtils.playSound(R.raw.critical);
								return;
							}
						}
					}
					// The barcode belongs to some job but none was offered for merging, so it
					// counts as the wrong shipment.
					showWrongShipment(scannedBarcode);
					return;
				}
				rs.close();
			}
			
			// Pickup mode adds unknown barcodes on its own, as long as no other job already
			// contains them; nummern is msgNo cut at its first quote, which is the first job of a
			// merged list.
			if (abholstatus)
			{
				String nummern = msgNo;
				if (msgNo.contains("'"))
				{
					nummern = msgNo.substring(0, msgNo.indexOf("'"));
				}
				Bundle intentExtras = getIntent().getExtras();
				if (intentExtras != null)
				{
					// Nur wenn Barcode noch nicht in einem anderen Auftrag drin ist
					String sql = "SELECT aName, EName, sendungen.SendungsId, sendungen.MessageNummer, colli.barcode  FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join colli on sendungen.sendungsid = colli.sendungsid where sendungen.messagenummer not in ('" + msgNo + "') and barcode = ?";
					QueryResult rs = JobDatabase.queryRaw(sql, new String[] {currentBarcode});
					if (rs.moveToNext())
					{
						rs.close();
						showWrongShipment(scannedBarcode);
						return;
					}
					rs.close();
							
					
					msgNo = intentExtras.getString("msgno");
					int sendungsidColli = 0;
					// The new colli joins the job's first shipment by EName. With no shipment, a
					// placeholder is inserted one below the smallest negative SendungsId; for
					// example, -3 gives -4.
					QueryResult scRS = JobDatabase.rawQuery2("SELECT EName, sendungen.SendungsId FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer where sendungen.MessageNummer in ('"+msgNo+"') order by EName");
					if (scRS.moveToNext())
					{
						sendungsidColli = scRS.getIntAt(scRS.getColumnIndex("SendungsId"));
						scRS.close();
					}
					else
					{
						scRS.close();
						scRS = JobDatabase.rawQuery2("SELECT min(SendungsId) from sendungen where SendungsId < 0");
						int minSendungsid = 0;
						if (scRS.moveToNext())
							minSendungsid = scRS.getIntAt(0);
						minSendungsid--;
						sendungsidColli = minSendungsid;
						
						ContentValues insertData = new ContentValues();
						insertData.put("SendungsId", minSendungsid);
						insertData.put("nAnz", 1);
						insertData.put("MessageNummer", nummern);
						insertData.put("Verpackung", "");
						insertData.put("svText", "");
						insertData.put("nGewicht", "0");
						insertData.put("nSTP", 0);
						insertData.put("Hinweis", "Automatisch hinzugefügt");
						insertData.put("LM", 0);
						JobDatabase.insertRow("sendungen", insertData);
					}
					
					ContentValues insertData = new ContentValues();
					insertData.put("colloid", 0);
					insertData.put("sendungsid", sendungsidColli);
					insertData.put("Barcode", scannedBarcode);
					insertData.put("statusid", 40112);
					// The colli is stored with status 40112, and scanned is 1 only for scanner
					// input.
					insertData.put("scanned", barcodeManual ? 0 : 1);
					insertData.put("statusdatum", AppUtils.DateFormatter2.format(AppUtils.now()));
					JobDatabase.insertRow("Colli", insertData);
			    	log.logDebug("insert barcode " + scannedBarcode);
			    	loadCollis();
			    	// Only a newly created placeholder shipment, recognisable by its negative id,
			    	// is announced through sendStatusMessage.
			    	if (sendungsidColli < 0)
			    	{
			    		sendStatusMessage(sendungsidColli, nummern);
			    	}
			    	return;
				}
			}
			else if (isBeladung)
			{
				// When the finished check is required, a barcode from elsewhere is refused while
				// the current loading job still has colli in 40100 or 40101.
				if (AppSettings.getInstance().isFinishedCheckRequired() && !allColliScanned(msgNo))
				{
					clearBarcode();
					AppUtils.showMessage(R.string.AuftragFertigScannen, this);
					AppUtils.playSound(R.raw.critical);
					return;
				}
				else
				{
					clearBarcode();
					// checkAuftragChange returns true when the barcode belongs to another job in
					// this mode and it has switched to it or is asking about it; only otherwise
					// does the code fall through to the scan point dialog.
					if (checkAuftragChange(scannedBarcode, AppSettings.getInstance().isColliScanStrict()))
						return;
				}
			}
			else if (isEntladung)
			{
				clearBarcode();
				if (checkAuftragChange(scannedBarcode, AppSettings.getInstance().isColliScanStrict()))
					return;
			}
			else
			{
				// In plain delivery mode, an unknown barcode is always the wrong shipment.
				showWrongShipment(scannedBarcode);
				return;
			}
			
			// Any tracked dialog is closed before the scan point dialog opens, so the two do not
			// stack.
			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}

			String message = getResources().getString(R.string.ColliNichtGefunden).replace("@barcode@", scannedBarcode);
			clearBarcode();
			showScanPointDialog(this, scannedBarcode, message, isBeladung);
		}
		else if (view instanceof TextView)
		{
			TextView tv = (TextView) view;
			Long id = (Long) tv.getTag();
			// For an outstanding colli (40100 or 40101), the default status is set automatically
			// only with the deferred setting or for scanner input. A typed barcode instead reloads
			// the spinner with those two ids included and shows the current state, so the user
			// picks the status.
			if (id == 40100 || id == 40101)
			{
				if (AppSettings.getInstance().isScanPointDeferred() || !isBarcodeManual())
				{
					markChanged();
					if (isBeladung)
					{
						// Default status per mode: loading 40137, unloading 40166 or 40170 by
						// mapped type, pickup 40112, otherwise 40105, which is the same choice
						// updateStatusForViews makes.
						selectStatus(40137);
					}
					else if (isEntladung)
					{
						String sql = "SELECT job.typ, abgeholt FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where entladung = 1 and colli.barcode = ?";
						QueryResult rs = JobDatabase.queryRaw(sql, new String[] {scannedBarcode});
						// If the barcode is not found in any unloading job, no status is selected.
						if (rs.moveToNext())
						{
							typ = rs.getIntAt(0);
							abgeholt = rs.getIntAt(1) > 0;
							if (JobDatabase.mapTypForEntladung(typ, abgeholt) == 10)
							{
								selectStatus(40166);
							}

							else
							{
								selectStatus(40170);
							}
							
						}
						
					}
					else if (this.abholstatus)
					{
						selectStatus(40112);
					} 
					else
					{
						selectStatus(40105);
					}
					
					if (!isBarcodeManual())
					{
						AppUtils.playSound(R.raw.beep);
					}
				}
				else
				{
					// statisLoaded is reset so that the next scan restores the list without 40100
					// and 40101.
					statisLoaded = false;
					loadStatusSpinner(true);
					selectStatus(id);
					loadColliDetails(scannedBarcode);
					return;
				}
			}
			else
			{
				// A colli that already has a status is reselected; because the id usually matches
				// the current selection, selectStatus calls onStatusSelected directly.
				selectStatus(id);
				if (!isBarcodeManual())
					AppUtils.playSound(R.raw.beep2);
			}
			
			loadColliDetails(scannedBarcode);
		}
		
	}

	/**
	 * Returns true, so the caller proceeds, unless the previous barcode's colli has a type in
	 * barcodeTypIds, no status text was entered, this serial was not already confirmed, and the
	 * selected status is not exempt. Loading and unloading skip the check. With finish, Yes leaves
	 * the screen through onBackPressed; otherwise Yes replays handleBarcode.
	 */
	private boolean confirmSerialNumber(final String serial, final boolean finish) 
	{
		if (isBeladung || isEntladung)
			return true;
		
		if (statusEditText.getText().length() > 0)
			return true;
		
		if (currentBarcode.length() == 0)
			return true;

		String sql = "Select barcodetypid from colli where barcode = ?";
		QueryResult rs = JobDatabase.queryRaw(sql, new String[] {currentBarcode});
		if (rs.moveToNext()) 
		{
			Integer typid = rs.getIntAt(0);

			if (barcodeTypIds.contains(typid))
			{
				if (lastSerial.equals(serial))
					return true;
				
				Cursor curSel = (Cursor) statusSpinner.getSelectedItem();
				int statusid = curSel.getInt(curSel.getColumnIndex("_id"));
				// The exempt setting is a comma-separated list compared as strings; for example,
				// 40105,40112 exempts status 40105.
				List<String> exemptTypes = Arrays.asList(AppSettings.getInstance().getSerialExemptTypes().split(","));
				if (exemptTypes.contains(String.valueOf(statusid)))
					return true;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if (finish)
				{
					builder.setMessage(R.string.SeriennummerNichtGescanntBeenden);
				}
				else
				{
					builder.setMessage(R.string.SeriennummerNichtGescannt);
				}
				builder.setNegativeButton(R.string.Nein, null);
				builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// lastSerial is set before the replay so that the second pass returns
						// true.
						lastSerial = serial;
						if (finish)
							onBackPressed();
						else
							handleBarcode(serial);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
		}
		return true;
	}

	private void showWrongShipment(String scannedBarcode) 
	{
		String message = getResources().getString(R.string.ColliFalscheSendung).replace("@barcode@", scannedBarcode);
		clearBarcode();
		AppUtils.showMessage(message, this);
		AppUtils.playSound(R.raw.critical);
	}

	/**
	 * Classifies the first job that owns the barcode: 0 not found, 2 loading list, 3 unloading
	 * list, 1 any other job; the loading flag is checked first.
	 */
	public static int getScanPointType(String scannedBarcode)
	{
		String sql = "SELECT beladung, entladung FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where colli.barcode = ?";
		QueryResult rs = JobDatabase.queryRaw(sql, new String[] {scannedBarcode});
		if (rs.moveToNext())
		{
			int beladung = rs.getIntAt(0);
			int entladung = rs.getIntAt(1);
			
			// Von welchem Scanpunkt gescannt ?
			if (beladung == 1)
			{
				return 2; // Beladung
			}
			else if (entladung == 1)
			{
				return 3; // Entladung
			}
			else
			{
				return 1;
			}
		}
		return 0;
	}
	/**
	 * For an unknown barcode (scan point 0), only the passed message is shown. Otherwise the user
	 * is asked to switch to where the barcode belongs, with the question text chosen by
	 * isBeladung, and Yes opens the barcode's job, the loading list or the unloading list.
	 */
	public static void showScanPointDialog(Activity ctx, final String scannedBarcode, String message, final boolean isBeladung) 
	{
		final int scanPoint = getScanPointType(scannedBarcode);
		
		if (scanPoint == 0)
		{
			AppUtils.showMessage(message, ctx);
			AppUtils.playSound(R.raw.critical);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			String falschScanpunkt = ctx.getResources().getString(R.string.ScanpunktFalsch);
			builder.setMessage(isBeladung ? falschScanpunkt : ctx.getResources().getString(R.string.ScanpunktFalschEntladung));
			builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					if (scanPoint == 1)
					{
						// Raus aus diesem Scanpunkt und ab
						MainFrame.scanBarcode(scannedBarcode, ctx, true, false);
					}
					else if (scanPoint == 2)
					{
						// Beladung
						MainFrame.openLoadingList(ctx);
					}
					else if (scanPoint == 3)
					{
						// Entladung
						MainFrame.openUnloadingList(ctx);
					}
				}});
				builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}});
			AlertDialog alert = builder.create();
			alert.show();
			AppUtils.playSound(R.raw.critical);
		}
	}
	/**
	 * Looks the barcode up among jobs flagged for the current mode. With confirm set and the
	 * target job having no colli outside 40100 and 40101, it asks first, and Yes re-enters with
	 * confirm false. Otherwise it sends the current job's status, switches msgno, stores the
	 * barcode under "scan" and reloads, which replays the scan against the new table. Returns true
	 * whenever a job was found, including while the question is open.
	 */
	private boolean checkAuftragChange(final String scannedBarcode, boolean confirm) 
	{
		log.logDebug("AuftragwechselnBeladungEntladung Barcode:" + scannedBarcode + " showmessagebox: " + String.valueOf(confirm));
		String sql = "SELECT job.MessageNummer, ANR, EName, EOrt FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where " + (isEntladung ? "entladung = 1" : "beladung = 1") + " and barcode = ?";
		QueryResult rs = JobDatabase.queryRaw(sql, new String[] {scannedBarcode});
		if (rs.moveToNext())
		{
			String anr = rs.getStringAt(1);
			String name = rs.getStringAt(2);
			String ort = rs.getStringAt(3);
			final String msgno = rs.getStringAt(0);
			rs.close();
			
			if (confirm && countUnscannedBeladung(msgno) == 0)
			{
				String message = getString(R.string.barcodeandererauftrag).replace("@BARCODE@", scannedBarcode).replace("@ANR@", anr).replace("@NAME@", name).replace("@ORT@", ort);
				AppUtils.getInstance();
				AppUtils.playSound(R.raw.critical);

				AlertDialog.Builder dialog = new AlertDialog.Builder(ScanColli.this);
				dialog.setMessage(message);
				dialog.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					checkAuftragChange(scannedBarcode, false);
				}});
				dialog.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}});
				dialog.show();
				return true;
			}
			sendCurrentStatus();
			if (isBeladung)
			{
				// The target loading job is marked only when countColliNotStatus is 0 and the job
				// has colli.
				if (JobDatabase.countColliNotStatus(msgno) == 0 && JobDatabase.countColliForJob(msgno) > 0)
				{
					markBeladung(msgno);
				}
			}
			else
			{
				// For unloading, the spinner is reloaded on the next scan, since the new job may
				// need a different status type.
				statisLoaded = false;
			}
			
			getIntent().putExtra("msgno", msgno);
			getIntent().putExtra("scan", scannedBarcode);
			loadCollis();
			return true;
		}
		rs.close();
		return false;
	}

	/**
	 * Sends status 30101 only when no colli of the job has left 40100 or 40101; the "beimbeladen"
	 * extra is stored in every case.
	 */
	private void markBeladung(String msgno) 
	{
		int unscanned = countUnscannedBeladung(msgno);
		if (unscanned == 0)
		{
			MainFrame.sendStatus(msgno, 30101, "Beim Beladen");
		}
		getIntent().putExtra("beimbeladen", msgno);
	}

	/**
	 * True when no loading colli of the job is still in 40100 or 40101, which includes a job
	 * without colli.
	 */
	public static boolean allColliScanned(String msgno)
	{
		QueryResult rs = JobDatabase.rawQuery2("SELECT count(*) FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where beladung = 1 and job.MessageNummer = '"+msgno+"' and Colli.statusid in (40100, 40101)");
		rs.moveToNext();
		int count = rs.getIntAt(0);
		rs.close();
		return count == 0;
	}
	
	/**
	 * Counts the job's loading colli whose status is outside 40100 and 40101; 0 means none has
	 * been handled yet.
	 */
	private int countUnscannedBeladung(String msgno) 
	{
		QueryResult rs = JobDatabase.rawQuery2("SELECT count(*) FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where beladung = 1 and job.MessageNummer = '"+msgno+"' and Colli.statusid not in (40100, 40101)");
		rs.moveToNext();
		int count = rs.getIntAt(0);
		rs.close();
		return count;
	}

	/**
	 * Counts all loading colli of the job, whatever their status.
	 */
	public static int countBeladung(String msgno) 
	{
		QueryResult rs = JobDatabase.rawQuery2("SELECT count(*) FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where beladung = 1 and job.MessageNummer = '"+msgno+"'");
		rs.moveToNext();
		int count = rs.getIntAt(0);
		rs.close();
		return count;
	}

	/**
	 * Counts all unloading colli of the job, whatever their status.
	 */
	public static int countEntladung(String msgno) 
	{
		QueryResult rs = JobDatabase.rawQuery2("SELECT count(*) FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where entladung = 1 and job.MessageNummer = '"+msgno+"'");
		rs.moveToNext();
		int count = rs.getIntAt(0);
		rs.close();
		return count;
	}

	/**
	 * Fills the status text, package name and storage place for a barcode and sets
	 * statuszusatztext as the baseline for saving. In delivery mode, a colli whose type needs a
	 * serial number opens ScanDialog, and while that dialog is open, handleBarcode puts the next
	 * scan into the status text.
	 */
	private void loadColliDetails(String barcode) 
	{
		String sql = "Select colloname, lagerplatz, statuszusatztext, barcodetypid from colli where barcode = ?";
		QueryResult rs = JobDatabase.queryRaw(sql, new String[] {barcode});
		if (rs.moveToNext())
		{
			String colloname = rs.getStringAt(0);
			String lagerplatz = rs.getStringAt(1);
			statuszusatztext = rs.getStringAt(2);
			Integer barcodetypid = rs.getIntAt(3);
			
			if (statuszusatztext == null)
				statuszusatztext = "";
			statusEditText.setText(statuszusatztext);
			log.logDebug("Load from DB Statuszusatztext: " + statuszusatztext);
			
			// barcodetypid is boxed, so contains compares Integer values.
			if (barcodeTypIds.contains(barcodetypid))
			{
				if (isBeladung || isEntladung)
				{
					statusEditText.setHint(R.string.Statuszusatztext);
				}
				else
				{
					statusEditText.setHint(R.string.SeriennummerNichtGescanntHint);
					ScanDialog sd = new ScanDialog();
					sd.scanType = ScanDialog.ScanType.Seriennummerscan;
				    FragmentManager fm = getSupportFragmentManager();
				    sd.scanListener = this;
				    sd.show(fm, "Quittungsgeber");
				}
			}
			else
			{
				statusEditText.setHint(R.string.Statuszusatztext);
			}
			
			if (colloname == null || colloname.length() == 0)
				collonameLayout.setVisibility(View.GONE);
			else
			{
				collonameView.setText(colloname);
				collonameLayout.setVisibility(View.VISIBLE);
			}

			if (lagerplatz == null || lagerplatz.length() == 0)
				lagerplatzLayout.setVisibility(View.GONE);
			else
			{
				lagerplatzView.setText(lagerplatz);
				lagerplatzLayout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			lagerplatzLayout.setVisibility(View.GONE);
			collonameLayout.setVisibility(View.GONE);
		}
		rs.close();
	}

	/**
	 * The status text is saved first. A status is sent only in loading or unloading and only after
	 * a change. The third character of the control string decides the path in unloading: '0' marks
	 * the unloading finished and sends like loading does, any other character records it as not
	 * finished.
	 */
	private void sendCurrentStatus()
	{
		log.logDebug("SendCurrentStatus");
		saveStatuszusatztext();
		if ((isBeladung || isEntladung) && changed)
		{
			Date dZugestellt = AppUtils.now();
			String zugestellt = AppUtils.DateFormatter2.format(dZugestellt);

			int auftragType = JobDatabase.getStatusCodeFromString(isBeladung, isEntladung, msgNo);

			String text = "";
			if (isEntladung)
				text = "";

			int colliStatus = AppUtils.getDefaultStatus(msgNo, auftragType);
			
			String status = AppUtils.getControlString(msgNo);
			boolean hasAudio = status.charAt(2) == '0';
			
			if (isBeladung || (isEntladung && hasAudio))
			{
				if (isEntladung)
					JobDatabase.setEntladungFertig(msgNo, true);
				
				// The job status carries the default colli status and is skipped when that is 0.
				if (colliStatus != 0)
				{
					MainFrame.sendStatusWithCollistatus(msgNo, text, colliStatus, zugestellt, auftragType);
				}
			}
			else if (isEntladung)
			{
				JobDatabase.setEntladungFertig(msgNo, false);
			}
		}
	}

	/**
	 * Queues a #-separated message; for example, id -4 and job A give the prefix, then
	 * $AISSCM#-4#0#0#0#0#A##.
	 */
	private void sendStatusMessage(int sendungsidColli, String nummern) 
	{
		String text = AppUtils.getInstance().getMessagePrefix() + "$AISSCM#";
		text += String.valueOf(sendungsidColli);
		text += "#";
		text += "0";
		text += "#";
		text += "0";
		text += "#";
		text += "0";
		text += "#";
		text += "0";
		text += "#";
		text += nummern;
		text += "#";
		text += "#";
		DataMessage m = new DataMessage(text);
		MessageQueue.getInstance().enqueue(m);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Connection callbacks are routed here only while the screen is in the foreground.
		AisListener.getInstance().connectionHelper = null;
	}
	@Override
	protected void onResume()
	{
		AisListener.getInstance().connectionHelper = this;
		
		// After recreation, currentBarcode and the manual flag come back from the extras; if the
		// field holds a different barcode, that text is handled as a new scan.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("scannedBarcode"))
		{
			currentBarcode = getIntent().getExtras().getString("scannedBarcode");
			setBarcodeManual(getIntent().getExtras().getBoolean("scannedBarcodeManual"));
			
			String etBarcode = barcodeEdit.getText().toString();
			if (etBarcode.length() > 0 && !etBarcode.equals(currentBarcode))
			{
				OnBtnScan(barcodeEdit);
			}
		}
		
		super.onResume();
	}
	
	/**
	 * On the first tap after a scan, the field is cleared so the user can type a new barcode.
	 */
	public void OnETBarcode(View view) 
	{
		if (focusOnce)
		{
			focusOnce = false;
			clearBarcode();
		}
	}
	
	public void clearBarcode()
	{
		log.logDebug("ClearBarcode");
		barcodeEdit.setText("");
		collonameLayout.setVisibility(View.GONE);
		lagerplatzLayout.setVisibility(View.GONE);
		barcodeScanned = false;
		currentBarcode = "";
		// The next barcode counts as typed until a scanner path sets the flag to false.
		setBarcodeManual(true);
	}
	
	public void OnBtnScan(View view) 
	{
		handleBarcode(barcodeEdit.getText().toString());
	}
	
	/**
	 * A status whose event contains "finish" asks to close the job without checks; Yes returns
	 * msgno, statusid and finish=true and closes, and No resets the spinner to its first row. Any
	 * other status is applied to the current barcode's row when it differs from the row's tag:
	 * label, tag and database are updated, and the row turns red when isColliPendingBilder is true
	 * and black otherwise.
	 */
	void onStatusSelected(final long status) 
	{
		log.logInfo("Selected status: " + status);
		Cursor curSel = (Cursor) statusSpinner.getSelectedItem();
		final String text = curSel.getString(curSel.getColumnIndex("svText"));
		if (JobDatabase.statisEventContains((int)status, "finish"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.AuftragAbschliessenOhnePruefung);
			builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					log.logDebug("Auftrag wird abgeschlossen ohne Pruefung!");
					Intent intent = new Intent();
					intent.putExtra("msgno", msgNo);
					intent.putExtra("statusid", (int)status);
					intent.putExtra("finish", true);
					setResult(Activity.RESULT_OK, intent);
					// The buttons dismiss through the field, which is assigned when the dialog is
					// created below.
					ScanColli.this.dialog.dismiss();
					ScanColli.this.dialog = null;
					finish();
				}});
			builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					statusSpinner.setSelection(0);
					ScanColli.this.dialog.dismiss();
					ScanColli.this.dialog = null;
				}});
			dialog = builder.create();
			dialog.show();
			log.logDebug("Finish-Status, keine PrÃ¼fungen!");
			return;
		}
		
		final String barcode = currentBarcode;
		final String tvTag = "TvCS-" + barcode; 
		View view = AppUtils.findViewByDescription(barcodesLayout, tvTag);
		if (view instanceof TextView)
		{
			TextView tv = (TextView) view;
			long currentStatus = (Long)tv.getTag();
			
			// Status anpassen?
			if (currentStatus != status)
			{
				markChanged();
				tv.setText(text);
				tv.setTag(status);
				JobDatabase.setColliStatus(barcode, status, isBarcodeManual());
				TextView ctc = (TextView) AppUtils.findViewByDescription(barcodesLayout, "TvCBC-" + barcode);
				TextView ctv = (TextView) AppUtils.findViewByDescription(barcodesLayout, "TvCVP-" + barcode);
				boolean hasSchadenfoto = JobDatabase.isColliPendingBilder(barcode);
				if (hasSchadenfoto)
				{
					tv.setTextColor(Color.RED);
					ctc.setTextColor(Color.RED);
					if (ctv != null)
						ctv.setTextColor(Color.RED);
					
					// With auto message mode 1, a colli that is red gets a photo prepared for its
					// own job at once.
					if (AppSettings.getInstance().getAutoMessageMode() == 1)
					{
						String sql = "SELECT MessageNummer FROM sendungen inner join colli on sendungen.SendungsId = colli.SendungsId where colli.Barcode = ?";
						QueryResult rs = JobDatabase.queryRaw(sql, new String[] {barcode});
						if (rs.moveToNext())
						{
							String messageNummer = rs.getStringAt(0);
							rs.close();
							startFoto(messageNummer);
						}
					}
				}
				else
				{
					tv.setTextColor(Color.BLACK);
					ctc.setTextColor(Color.BLACK);
					if (ctv != null)
						ctv.setTextColor(Color.BLACK);
				}
			}
			// A scanner confirmation of an outstanding colli turns its row black even when the
			// status does not change.
			if (!isBarcodeManual() && (currentStatus == 40101 || currentStatus == 40100))
			{
				TextView ctc = (TextView) AppUtils.findViewByDescription(barcodesLayout, "TvCBC-" + barcode);
				TextView ctv = (TextView) AppUtils.findViewByDescription(barcodesLayout, "TvCVP-" + barcode);

				tv.setTextColor(Color.BLACK);
				ctc.setTextColor(Color.BLACK);
				if (ctv != null)
					ctv.setTextColor(Color.BLACK);
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.colli, menu);
        
        final MenuItem itemAlleOK = menu.findItem(R.id.itemAlleOK);
        // All-OK is shown only with a nonzero threshold and at least that many rows; for example,
        // threshold 10 and 12 rows show it.
        if (colliCount < AppSettings.getInstance().getAllOkThreshold() || AppSettings.getInstance().getAllOkThreshold() == 0)
        	itemAlleOK.setVisible(false);
        else
        	itemAlleOK.setVisible(true);

        if (!isBeladung && !isEntladung)
        {
        	MenuItem itemDetails = menu.findItem(R.id.itemDetails);
			itemDetails.setVisible(false);
        }

        final MenuItem itemColliCount = menu.findItem(R.id.itemColliAnzahlAendern);
        // Changing the package count is offered only with a target and the count flag set.
        if (expectedColliCount <= 0 || AppSettings.getInstance().getAnzColliFlag(msgNo) != 1)
        	itemColliCount.setVisible(false);
        else
        	itemColliCount.setVisible(true);
        
		return true;
    }
	
    /**
     * The result with scan times and msgno is set before checkPrerequisites runs, so it is in
     * place even when that check keeps the screen open or finishes it from its own dialog. Leaving
     * a loading job in which no colli was handled sends status 30151.
     */
    @Override
    public void onBackPressed() 
    { 
		if (confirmSerialNumber(currentBarcode, true))
		{
			saveStatuszusatztext();
			
	    	sendCurrentStatus();
	    	
			Intent intent = new Intent();
			if (getIntent().hasExtra("scanstart"))
				intent.putExtra("scanstart", getIntent().getStringExtra("scanstart"));
			if (getIntent().hasExtra("scanende"))
				intent.putExtra("scanende", getIntent().getStringExtra("scanende"));
			if (getIntent().hasExtra("msgno"))
				intent.putExtra("msgno", getIntent().getStringExtra("msgno"));
			setResult(Activity.RESULT_OK, intent);
			
	    	if (checkPrerequisites())
	    	{
		    	if (isBeladung && countUnscannedBeladung(msgNo) == 0)
		    	{
		    		MainFrame.sendStatus(msgNo, 30151, "Beladung abgebrochen");
		    	}
		    	
		        super.onBackPressed();
	    	}
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The home button follows the same checks as the back button.
        if (itemId == android.R.id.home)
		{
			onBackPressed();
		} 
        else if (itemId == R.id.itemFoto) 
        {
        	// A photo needs an accepted barcode; the local msgNo here is the job that owns that
        	// barcode, not the screen's job.
        	if (!barcodeScanned)
        	{
        		AppUtils.showMessage(R.string.ZuerstScanner, this);
        		AppUtils.playSound(R.raw.critical);
        	}
        	else
        	{
	        	String sql = "SELECT MessageNummer FROM sendungen inner join colli on sendungen.SendungsId = colli.SendungsId where colli.Barcode = ?";
        		QueryResult rs = JobDatabase.queryRaw(sql, new String[] {currentBarcode});
				if (rs.moveToNext())
				{
					String msgNo = rs.getStringAt(0);
					rs.close();
					startFoto(msgNo);
				}
        	}
		}
        else if (itemId == R.id.itemAlleOK) 
        {
        	log.logDebug("SetAllBarcodeOk");
			// Every TvCBC- label's text is a barcode, and each gets the default status for the
			// mode; leaving right away sends the status with changed set.
			updateStatusForViews(barcodesLayout, "TvCBC-");
			markChanged();
			onBackPressed();
		}
        else if (itemId == R.id.itemPackstueckeZurueck) 
        {
          	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.AlleStatusZuruecksetzten);
			dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					resetAllStatus();
				}});
			dialog.setNegativeButton(R.string.Abbrechen, null);
			dialog.create().show();
		}
        else if (itemId == R.id.itemDetails)
        {
        	Auftragsliste.openDetailsFlagged(msgNo, true, null, isBeladung, isEntladung, true);
		}
        else if (itemId == R.id.itemColliAnzahlAendern) 
        {
        	// A numeric input prefilled with the current target; a value below the number of rows
        	// is refused, so with 3 rows, entering 2 only shows a toast.
        	final EditText input = new EditText(this);
        	input.setContentDescription("et_Zusatz");
        	input.setInputType(InputType.TYPE_CLASS_NUMBER);
        	input.setText(Integer.toString(expectedColliCount));
        	
        	dialog = new AlertDialog.Builder(this)
        	    		.setTitle(getResources().getString(R.string.Packstueck))
        	    		.setMessage(getString(R.string.AnzPackstuecke))
        	    		.setView(input)
        	    		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        	    		            public void onClick(DialogInterface dialog, int whichButton) {
        	    		            	String value = input.getText().toString();
        	    		            	int newExpectedColliCount = AppUtils.getInstance().parseInt(value);
        	    		            	if (newExpectedColliCount < colliCount)                                                                                  
        	    		            		AppUtils.showToast(getString(R.string.AnzZuWenig).replace("@ist@", Integer.toString(colliCount)));
        	    		            	else
        	    		            	{
        	    		            		expectedColliCount = newExpectedColliCount;
	        	    		            	JobDatabase.execSql("update job SET anzcolli =  " + Integer.toString(expectedColliCount) + " where MessageNummer ='"+msgNo+"'");
	        		    					String newLabel = AppSettings.getInstance().getText(R.string.Colli, "colli");
	        		    					newLabel += expectedColliCount > 0 ? (" (" + colliCount+ "/" + expectedColliCount + ")") : (" ("+colliCount+")");
	        		    					setTitle(newLabel);
        	    		            	}
        	    		            	FormBuilder.applyOrientation(false, ScanColli.this);
        	    		            } 
        	    		}).setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
        	    		            public void onClick(DialogInterface dialog, int whichButton) {
        	    		            	FormBuilder.applyOrientation(false, ScanColli.this);
        	    		            }
        	    		}).show();
        	input.requestFocus();
		}
        // The base class is called for every item, and its answer is returned.
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Walks the view tree recursively and, for every leaf whose content description starts with
	 * prefix, takes its text as a barcode and stores the default status with scanned false.
	 * Loading uses 40137; unloading uses 40166 for type 41 and 40170 otherwise; other modes use
	 * 40112 for type 30 and 40105 otherwise. Labels and tags on screen are not updated.
	 */
	public void updateStatusForViews(ViewGroup viewGroup, String prefix) 
	{
		int childCount = viewGroup.getChildCount();
	    for (int i = 0; i < childCount; i++) 
	    {
	        View view = viewGroup.getChildAt(i);

	        if (view instanceof ViewGroup) 
	        {
	            // Recursively check children.
	        	updateStatusForViews((ViewGroup) view, prefix);
	        } 
	        else 
	        {
	            // Process view
	            CharSequence desc = view.getContentDescription();
	            if (desc != null && desc.toString().startsWith(prefix))
	            {
	            	TextView tvScanned = (TextView) view;
	            	String barcode = tvScanned.getText().toString();
	            	int auftragType = JobDatabase.getStatusCodeFromString(isBeladung, isEntladung, msgNo);
	            	if (isBeladung)
	            	{
	            		JobDatabase.setColliStatus(barcode, 40137, false);
	           		}
	            	else if (isEntladung)
	            	{
	            		 if (auftragType == 41)
	            			JobDatabase.setColliStatus(barcode, 40166, false);
	            		 else
	            			JobDatabase.setColliStatus(barcode, 40170, false);
	            	}
	            	else
	            	{
	            		if (auftragType == 30)
	            			JobDatabase.setColliStatus(barcode, 40112, false);
	            		else
	            			JobDatabase.setColliStatus(barcode, 40105, false);
	            	}
	            }
	        }
	    }
	}

	/**
	 * Prepares currentFoto for the job with the current barcode as category and a Uri from
	 * createPhotoUri with 0, the same number as the request code that onActivityResult handles for
	 * this photo. Failures are only logged.
	 */
	void startFoto(String messageNummer)
	{
		if (log == null)
			log = ModuleManager.getInstance().createLogger("Auftraege::");
	    try
	    {
	    	currentFoto = new PhotoSender(messageNummer, false);
	    	currentFoto.category = currentBarcode;
			currentFoto.photoUri = AppUtils.createPhotoUri(this, 0);
	    } catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    	log.logDebugException("onFoto", ex);
	    }
	}

	/**
	 * Re-reads msgno, the loading flag and the pickup flag from the extras and queries colli by
	 * type: 30 for pickup, 31 for loading, 40 otherwise, with ENTLADUNG as the number when
	 * unloading. Any colli that needs a photo but has none blocks leaving. Otherwise the required
	 * count is getBildCount plus one per such colli, compared with missingCount plus those that
	 * have photos.
	 */
	boolean checkPrerequisites() 
	{
    	Bundle intentExtras = getIntent().getExtras();
    	
    	int count = missingCount;
    	if (intentExtras != null)
    	{
    		msgNo = intentExtras.getString("msgno");
    		isBeladung = intentExtras.containsKey("beladung");
    		
    		String nummer = msgNo;
    		if (isEntladung)
    		{
    			nummer = "ENTLADUNG";
    		}
    		
    		abholstatus = intentExtras.getBoolean("abholstatus");
    		int type = 40;
    		
    		if (abholstatus)
				type = 30;
    		else if (isBeladung)
    			type = 31;
    		
	    	QueryResult rs = JobDatabase.queryColli(nummer, type);
	    	
	    	int idxSbNeeded = rs.getColumnIndex("SBNeeded");
	    	int idxBilder = rs.getColumnIndex("bilder");
	    	int idxBarcode = rs.getColumnIndex("Barcode");
	    	
	    	int anzbilder = count;
			StringBuilder barcodesNoPhoto = new StringBuilder();
			int sbNeeded = AppSettings.getInstance().getBildCount();
			boolean hasMessages = false;
	    	while(rs.moveToNext())
			{
				boolean isSchadenfotoPflicht = rs.getIntAt(idxSbNeeded) > 0;
				if (isSchadenfotoPflicht)
				{
					sbNeeded++;
					
					int anzahlFotos = rs.getIntAt(idxBilder);
					if (anzahlFotos == 0)
					{
						if (barcodesNoPhoto.length() > 0)
							barcodesNoPhoto.append(", ");
						barcodesNoPhoto.append(rs.getStringAt(idxBarcode));
					}
					else
					{
						anzbilder++;
					}
					hasMessages = true;
				}
			}
			rs.close();
	    	
			// When no colli needs a photo, the configured picture count is not required either.
			if (!hasMessages)
				sbNeeded = 0;
			
			if (barcodesNoPhoto.length() > 0)
			{
				barcodesNoPhoto.insert(0, getResources().getString(R.string.ColliBildFehlt));
				AppUtils.showMessage(barcodesNoPhoto.toString(), this);
				AppUtils.playSound(R.raw.critical);
				return false;
			}
			else if (sbNeeded > anzbilder)
			{
				if (!JobDatabase.hasSubState(msgNo, -5099))
				{
					String text = getResources().getString(R.string.ColliZusatzBilderFehlen);
					// The text is formatted only when %s appears after its first character.
					if (text.indexOf("%s") > 0)
						AppUtils.showMessage(String.format(text, (sbNeeded - anzbilder)), this);
					else
						AppUtils.showMessage(text, this);
					AppUtils.playSound(R.raw.critical);
					return false; 
				}
			}
			else if (sbNeeded > 0 && !JobDatabase.hasSubState(msgNo, -5099))
			{
				ContentValues values = new ContentValues();
				values.put("msgno", msgNo);
				values.put("statusid", -5099);
				values.put("date", AppUtils.DateFormatter2.format(AppUtils.now()));
				JobDatabase.insertRow("Job2SubState", values);
			}
    	}

    	// Fewer rows than the target asks whether to leave anyway; Yes calls finish directly, and
    	// false is returned so the caller does not leave a second time.
    	if (colliCount < expectedColliCount)
    	{
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(String.format(getString(R.string.AnzPackstueckeZuWenigFrage), expectedColliCount));
			
			dialog.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					ScanColli.this.dialog.dismiss();
					ScanColli.this.dialog = null;
					finish();
				}});
			dialog.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					ScanColli.this.dialog.dismiss();
					ScanColli.this.dialog = null;
				}});
			this.dialog = dialog.create();
			this.dialog.show();
			return false;
    	}

		return true;
	}

	/**
	 * Matches the changed job against msgNo, or against each number of a merged list; for example,
	 * A','B becomes A and B. The work is posted to messageHandler: 2 closes the screen, and any
	 * other value reloads the table.
	 */
	@Override
	public void onStatus(String otherMsgNo, int connected)
	{
		boolean sameMsgNo = msgNo.equals(otherMsgNo);
		if (!sameMsgNo && msgNo.contains(","))
		{
			String msgNoSearch = msgNo.replace("'", "");
			List<String> databaseMsgNoList = Arrays.asList(msgNoSearch.split(","));
			sameMsgNo = databaseMsgNoList.contains(otherMsgNo);
		}
		if (sameMsgNo)
		{
			android.os.Message msg = messageHandler.obtainMessage();
			Bundle b = new Bundle();
			if (connected == 2)
				b.putString("TYPE", "Deleted");
			else
				b.putString("TYPE", "AuftragChanged");
			msg.setData(b);
			messageHandler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Runs on the thread that created the activity. Reloading resets changed, so the flag is saved
	 * and restored to keep unsent changes.
	 */
	final Handler messageHandler = new Handler() 
	{
		public void handleMessage(android.os.Message msg) 
		{
			Bundle b = msg.getData();
			String type = b.getString("TYPE");
			if (type.equals("Deleted"))
			{
				finish();
			}
			else if (type.equals("AuftragChanged"))
			{
				boolean hasChanged = changed;
				loadCollis();
				changed = hasChanged;
			}
		};
	};
	
	@Override
	protected void onDestroy()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}

		// Writes missingCount into the activity's own intent before unregistering from
		// MessageSender.
		getIntent().putExtra("anzBilder", missingCount);
		MessageSender.unregisterListener(this);
	    
	    super.onDestroy();
	}

	/**
	 * Lists the job's colli and appends (OK) when the status is not 40101. Loading lists every
	 * colli on the loading list of this job, with the storage place on a second line, newest
	 * position first. Column 1 is the shown label in delivery and the bare barcode in loading, and
	 * a trailing (OK) plus its space, five characters, is stripped; for example, 123 (OK) gives
	 * 123.
	 */
	public void SelectBarcode(View view) 
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Barcode auswählen");
		
		abholstatus = getIntent().getExtras().getBoolean("abholstatus");
		int auftragType = JobDatabase.getStatusCodeFromString(isBeladung, isEntladung, msgNo);

		String query = "SELECT  Colli.ID as _id, Colli.Barcode || case when Colli.statusid <> 40101 then ' (OK)' else '' end as Barcode FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id where sendungen.MessageNummer in ('" + msgNo + "') and statis.typ = " + auftragType + " order by Colli.Barcode";
		if (isBeladung)
		{
			String strengBeladungGemischt = " job.MessageNummer ='" + msgNo + "' and ";
			
			query = "SELECT  Colli.ID as _id, Colli.Barcode as t, Colli.Barcode || case when Colli.statusid <> 40101 then ' (OK)' else '' end  || coalesce('\n' || Colli.lagerplatz,'')  as Barcode FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id where " + strengBeladungGemischt + " beladung = 1 and statis.typ = 31 order by job.pos desc, Colli.Barcode";
		}
		
		final QueryResult scans = JobDatabase.rawQuery2(query);
		dialog.setCursor(scans.getCursor(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				scans.getCursor().moveToPosition(which);
				String barcode = scans.getCursor().getString(1);
				if (barcode.endsWith("(OK)"))
					barcode = barcode.substring(0, barcode.length() - 5);
				barcodeEdit.setText(barcode);
				setBarcodeManual(true);
				handleBarcode(barcode);
			}
		}, "Barcode");
		AlertDialog alert = dialog.create();
		alert.show();
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) 
	{
		// Only a live camera decode delivers a bitmap, so only then do the beep and vibration
		// play.
		boolean fromLiveScan = barcode != null;
		if (fromLiveScan) {
			BeepManager beepManager = new BeepManager(ScanColli.this);
			beepManager.playBeepSoundAndVibrate();
		}
		
		barcodeEdit.setText(String.valueOf(rawResult));
		onBarcodeScanned(String.valueOf(rawResult));
		Handler handler = getHandler();
		// The preview restarts after one second, so the same code is not decoded again at once.
		handler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
	}
	/**
	 * The flag is mirrored into the intent so that onResume can restore it.
	 */
	void setBarcodeManual(boolean bManual)
	{
		barcodeManual = bManual;
		getIntent().putExtra("scannedBarcodeManual", bManual);
	}
	boolean isBarcodeManual()
	{
		return barcodeManual;
	}
	void markChanged()
	{
		log.logInfo("changed");
		changed = true;
	}

	/**
	 * Sets every colli returned by queryColli (first column, the ID) back to 40101, clears the
	 * current barcode, reloads the table, and rebuilds the spinner without the outstanding ids.
	 * The "scan" extra is set to empty, so loadCollis replays an empty barcode that stops early.
	 */
	public void resetAllStatus() 
	{
		int auftragType = JobDatabase.getStatusCodeFromString(isBeladung, isEntladung, msgNo);
		QueryResult rs = JobDatabase.queryColli(msgNo, auftragType); 
		
		List<String> list = new ArrayList<String>();
		if (rs.moveToFirst()) {
		    do {
		        list.add(rs.getStringAt(0));
		    } while (rs.moveToNext());
		}
		rs.close();
		
		String sql = "Update Colli SET statusid = 40101 where ID in (" +  TextUtils.join(", ", list) + ")";
		JobDatabase.execSql(sql);
		log.logDebug("SQL:" + sql);
		
		clearBarcode();
		handleBarcode("");
		getIntent().putExtra("scan", "");
		loadCollis();
		statusSpinner.setAdapter(null);
		loadStatusSpinner(false);

		markChanged();
	}

	public void OnButtonZurueck(View view) 
	{
		onBackPressed();
	}

	/**
	 * Writes the status text for currentBarcode only when a barcode is current, details have been
	 * loaded, and the text differs from the loaded value; a write also marks the screen changed.
	 */
	void saveStatuszusatztext()
	{
		log.logDebug("FieldsChanged / ScannedBarcode: " + currentBarcode);
		if (currentBarcode.length() == 0)
			return;
		
		String text = statusEditText.getText().toString();
		if (statuszusatztext != null && !statuszusatztext.equals(text))
		{
			markChanged();
			
			log.logDebug("update db statuszusatztext " + currentBarcode + " : " + text);
			JobDatabase.execSqlWithArgs("update colli set statuszusatztext = ? where barcode = ?", new Object[] {text, currentBarcode});
		}
	}

	/**
	 * Callback from the serial dialog; the value is ignored, and focus moves to the status text
	 * with the keyboard forced open.
	 */
	@Override
	public void onValue(int value)
	{
		statusEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.toggleSoftInputFromWindow(statusEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);    
	}
}
