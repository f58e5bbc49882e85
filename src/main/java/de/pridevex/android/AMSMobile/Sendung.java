/*
 * Runs the form that adds or edits one row of the Sendungen table and reports the change as a
 * queued message. onCreate builds the form from AppSettings: it picks which rows are shown and
 * which fields are disabled. It then fills the fields from the database, on a fresh start, or from
 * the intent extras that onDestroy writes back, on recreation. SaveSendung checks mandatory fields
 * against the static savedValues snapshot and asks for a status where needed. It then calls
 * storeSendungRecord, which updates the table, may rescale sub-rows, and calls sendSendungMessage
 * to build and enqueue a $AISSCM record.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.log.Logger;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import ais.outbound.StatusListener;
import app.message.DataMessage;
import app.tools.AisListener;
import app.tools.ConnectionHelper;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import app.tools.NfcHelper;

import de.AMSMobileDemo.R;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Besides the activity role, it receives message statuses through onStatus while registered with
 * MessageSender, and it sits in AisListener's connectionHelper slot between onResume and onPause.
 * It also handles clicks on the content autocomplete field as its own View.OnClickListener.
 */
public class Sendung extends android.support.v7.app.AppCompatActivity implements StatusListener, ConnectionHelper, View.OnClickListener {

	/**
	 * Used only for the warning about sub-row mode running without SollIst mode in
	 * storeSendungRecord.
	 */
	private final static Logger log = ModuleManager.getInstance().createLogger("Sendung::");

	EditText countEdit;
	Spinner packagingSpinner;
	AutoCompleteTextView contentAutoComplete;
	EditText weightEdit, stpEdit, noteEdit;
	EditText articleEdit,massEdit,foreignArticleEdit;

	/**
	 * Starts empty, so a content adapter built before any packaging is selected simply shows no
	 * items.
	 */
	String[] contentNames = new String[0];
	/**
	 * initialCount is the loaded nAnz value (the planned count), and currentCount is nAnz plus
	 * nAnz2. The status dialog and SaveSendung compare the edited count against initialCount to
	 * pick a status set.
	 */
	int initialCount,currentCount;
	/**
	 * Packaging as loaded from the record; OnClickVerpackung puts it at the top of the choices
	 * when the packaging table no longer lists it.
	 */
	String initialVp;
	/**
	 * True when the screen's short side is below 321 pixels; it switches labels and edits to
	 * GlobalApp's item text size.
	 */
	boolean smallScreen;
	SharedPreferences prefs;
	boolean contentAsSpinner;
	/**
	 * Stays false until the first onResume; addScannerRow adds the barcode scanner only while it
	 * is false, so later resumes add just the scan button.
	 */
	boolean resumed;
	/**
	 * Taken from the SRCTYP extra; when positive, packaging queries also include rows of this
	 * srctyp besides srctyp 0.
	 */
	int srcType;
	/**
	 * The one shared reference to whichever picker dialog is open; each new picker replaces it,
	 * item clicks dismiss and clear it, and onDestroy dismisses what is left.
	 */
	AlertDialog dialog;

	/**
	 * Ends up as the last of the three article fields with an input mode above zero in
	 * setupScanTargets; onNewIntent writes NFC tag ids into it.
	 */
	EditText scanTarget = null;
	
	/**
	 * Status text to status id maps. The neutral set is loaded per message number, and the more
	 * and fewer sets come from getStatusIdsByType with 12 and 11.
	 */
	Hashtable<CharSequence,Integer> neutralStates;
	Hashtable<CharSequence,Integer> moreStates;
	Hashtable<CharSequence,Integer> fewerStates;


	/**
	 * The row's tag caches the LinearLayout created on the first call, so repeated onResume calls
	 * add into the same container instead of stacking new layouts. A row whose tag holds anything
	 * else is left alone.
	 */
	private void addScannerRow(int layoutId,int num) {
		View tmp = findViewById(layoutId);
		if ((tmp != null) && (tmp instanceof TableRow)) {
			TableRow tr = (TableRow)tmp;
			LinearLayout l;

			if (tr.getTag() == null) {
				l = new LinearLayout(this);
				tr.addView(l);
				tr.setTag(l);
			} 
			else if (tr.getTag() instanceof LinearLayout) {
				l = (LinearLayout)tr.getTag();
			}
			else {
				return;
			}
			// The scan button is added on every call; only the barcode scanner below is limited to
			// calls before the first resume.
			FormBuilder.addCodeScanButtonById(l, num, R.string.Scannen);
			if (resumed==false) {
				FormBuilder.addBarcodeScanner(this, l, num, R.string.Scannen);
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the same numbers that setupScanTargets passes as num for
	 * articleEdit, massEdit and foreignArticleEdit, so the scanned SCAN_RESULT text lands in that
	 * field. Other codes and cancelled results leave the fields untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			EditText target = null;
			if (requestCode == 1) {
				target = articleEdit;
			} else if (requestCode == 2) {
				target = massEdit;
			} else if (requestCode == 3) {
				target = foreignArticleEdit;
			}
			if (target != null) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				target.setText(contents);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	boolean isAdd;
	String sendungId = "";

	/**
	 * Performs steps whose order matters. Locale and the title-less window feature are set before
	 * super.onCreate and setContentView, because a window feature cannot be requested after
	 * content is set. Every row is hidden before the configured rows are shown. Field values load
	 * only after the adapters and edit references exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainFrame.applyLocale(this);		
		
		if (GlobalApp.isSmallScreen()) requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		resumed = false;
		// Two of the three status maps are loaded here, but neutralStates needs the message number
		// from the extras and is filled further down.
		moreStates = JobDatabase.getStatusIdsByType(12);
		fewerStates = JobDatabase.getStatusIdsByType(11);
		initialCount = 0;
		currentCount = 0;
		smallScreen = GlobalApp.getShortSide() < 321;
		setContentView(R.layout.sendung);
		countEdit = (EditText) findViewById(R.id.EditTextAnz);
		packagingSpinner = (Spinner) findViewById(R.id.spinnerVP);
		contentSpinner = (Spinner) findViewById(R.id.spinnerInhalt);
		statusSpinner = (Spinner) findViewById(R.id.spinnerStatus);
		contentAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewInhalt);
		weightEdit = (EditText) findViewById(R.id.EditTextGewicht);
		stpEdit = (EditText) findViewById(R.id.EditTextSTP);
		noteEdit = (EditText) findViewById(R.id.EditTextHinweistext);
		articleEdit = (EditText) findViewById(R.id.EditTextArtikel);
		massEdit = (EditText) findViewById(R.id.EditTextMasse);
		foreignArticleEdit = (EditText) findViewById(R.id.EditTextFremdartikel);
		
		// When a reason is required, the status row label shows the Grund string instead of its
		// layout text.
		if (AppSettings.getInstance().isReasonRequired()) {
			TextView tv = (TextView)findViewById(R.id.TextViewStatus);
			tv.setText(R.string.Grund);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);
		if (AppSettings.getInstance().useContentSpinner()) {
			contentAsSpinner = true;
			contentAutoComplete.setVisibility(View.GONE);
			contentSpinner.setVisibility(View.VISIBLE);
			// The spinner is made unclickable, and the touch listener below returns true for every
			// event, so its own dropdown never opens; an ACTION_UP opens a dialog instead.
			contentSpinner.setClickable(false);

			contentSpinner.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Sendung.this);
						String txt = prefs.getString("cs-inhalt", "");
						builder.setTitle((txt.length() < 1)  ? getResources().getString(R.string.Inhalt) : txt);
						if (packagingSpinner.getSelectedItem() != null) {
							// The content list is reloaded on each tap for the packaging selected
							// at that moment, and the adapter is replaced before the dialog shows.
							// If no packaging is selected, the previous contentNames array is
							// reused.
							contentNames = JobDatabase.getContentNames(packagingSpinner.getSelectedItem().toString());
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(Sendung.this, android.R.layout.simple_spinner_item,contentNames);
						contentSpinner.setAdapter(adapter);

						builder.setItems(contentNames, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// The index picked in the dialog matches the adapter set just
								// before it, because both use the same contentNames array.
								contentSpinner.setSelection(arg1);
								dialog.dismiss();
								dialog = null;
							}
						});
						dialog = builder.create();
						dialog.show();
					}
					return true;
				}
			});

		}
		else {
			contentAsSpinner = false;
			contentAutoComplete.setVisibility(View.VISIBLE);
			contentAutoComplete.setOnClickListener(this);
			contentSpinner.setVisibility(View.GONE);
			// In autocomplete mode the field offers every name in SendungsInhalt, not a list
			// filtered by packaging.
			loadContentNames();
		}

		packagingSpinner.setClickable(false);
		// Same pattern as the content spinner: touches are consumed and a finger lift opens
		// OnClickVerpackung's list dialog.
		packagingSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					OnClickVerpackung(v);
				}
				return true;
			}
		});

		// Every optional row starts hidden; only rows named in the visible-fields setting are
		// shown again below.
		TableRow tr = (TableRow) findViewById(R.id.TblAnz);
		tr.setVisibility(View.GONE);
		tr = (TableRow) findViewById(R.id.TbVerp);
		tr.setVisibility(View.GONE);
		tr = (TableRow) findViewById(R.id.TblInhalt);
		tr.setVisibility(View.GONE);
		tr = (TableRow) findViewById(R.id.TblGewicht);
		tr.setVisibility(View.GONE);
		tr = (TableRow) findViewById(R.id.TblSP);
		tr.setVisibility(View.GONE);
		tr = (TableRow) findViewById(R.id.TblHinweis);
		tr.setVisibility(View.GONE);
		tr = (TableRow) findViewById(R.id.TblArtikel);
		tr.setVisibility(View.GONE);
		tr = (TableRow) findViewById(R.id.TblMasse);
		tr.setVisibility(View.GONE);
		tr = (TableRow) findViewById(R.id.TblFremdartikel);
		tr.setVisibility(View.GONE);
		
		String fields = AppSettings.getInstance().getVisibleFields();
		// Tokens are matched exactly and in lower case. Unknown tokens hit continue, so the
		// previous row is never shown twice by mistake. For example, "anz,gew,xyz" shows only
		// TblAnz and TblGewicht.
		for (String s:fields.split(",")) {
			if (s.equals("txt"))
				tr = (TableRow) findViewById(R.id.TblInhalt);
			else if (s.equals("anz")) 
				tr = (TableRow) findViewById(R.id.TblAnz);
			else if (s.equals("vp")) 
				tr = (TableRow) findViewById(R.id.TbVerp);
			else if (s.equals("gew")) 
				tr = (TableRow) findViewById(R.id.TblGewicht);
			else if (s.equals("stp")) 
				tr = (TableRow) findViewById(R.id.TblSP);
			else if (s.equals("hw"))
				tr = (TableRow) findViewById(R.id.TblHinweis);
			else if (s.equals("atnr"))
				tr = (TableRow) findViewById(R.id.TblArtikel);
			else if (s.equals("mass"))
				tr = (TableRow) findViewById(R.id.TblMasse);
			else if (s.equals("frma"))
				tr = (TableRow) findViewById(R.id.TblFremdartikel);
			else continue;
			tr.setVisibility(View.VISIBLE);
		}

		// The mandatory setting works in reverse here: when editing, each field whose name appears
		// is disabled. The match is by substring, so "ANZAHL,VP" disables countEdit and
		// packagingSpinner, and any text containing "MASS" disables massEdit. When adding, every
		// field stays enabled.
		String madndatory = AppSettings.getInstance().getMandatoryFields();
		boolean valueAnz = true;
		boolean valueVp = true;
		boolean valueGewicht = true;
		boolean valueStp = true;
		boolean valueInhalt = true;
		boolean valueHinweis = true;
		boolean valueAtnr = true;
		boolean valueMasse = true;
		boolean valueFrma = true;

		Bundle bu = getIntent().getExtras();
		// A 36-character sendungsid is treated as a deviceGUID string and anything else as a
		// numeric id, both here and in storeSendungRecord. ADD only has to be present, and a
		// missing SRCTYP reads as 0.
		sendungId = bu.getString("sendungsid");
		isAdd = (bu.containsKey("ADD"));
		srcType = bu.getInt("SRCTYP");
		if ((isAdd == false) && (madndatory.length() > 0)) {
			String s = madndatory.toUpperCase();
			valueAnz = (s.indexOf("ANZAHL") > -1) ? false:true;
			valueVp = (s.indexOf("VP") > -1) ? false:true;
			valueGewicht = (s.indexOf("GEWICHT") > -1) ? false:true;
			valueStp = (s.indexOf("STELLPLATZ") > -1) ? false:true;
			valueInhalt = (s.indexOf("INHALT") > -1) ? false:true;
			valueHinweis = (s.indexOf("HINWEISTEXT") > -1) ? false:true;
			valueAtnr = (s.indexOf("ATNR") > -1) ? false:true;
			valueMasse = (s.indexOf("MASS") > -1) ? false:true;
			valueFrma = (s.indexOf("FRMA") > -1) ? false:true;
		}
		countEdit.setEnabled(valueAnz);
		packagingSpinner.setEnabled(valueVp);
		if (contentAsSpinner)
			contentSpinner.setEnabled(valueInhalt);
		else 
			contentAutoComplete.setEnabled(valueInhalt);
		weightEdit.setEnabled(valueGewicht);
		stpEdit.setEnabled(valueStp);
		noteEdit.setEnabled(valueHinweis);
		articleEdit.setEnabled(valueAtnr);
		massEdit.setEnabled(valueMasse);
		foreignArticleEdit.setEnabled(valueFrma);
		// This runs after the enable step, and setupFieldInput calls setEnabled(true), so picker
		// modes re-enable a field that the mandatory list disabled.
		applyFieldScanners();

		TextView tv = (TextView) findViewById(R.id.TextViewSendungsbearbeitung);
		tv.setText(AppSettings.getInstance().getText(R.string.Sendungsbearbeitung, "sendungsbearbeitung"));

		countEdit.setSelection(0);

		// On small screens the labels lose their background and every label and edit gets
		// GlobalApp's item size in pixels.
		if (smallScreen) {
			int[] ids = { R.id.TextViewAnz, R.id.TextViewVerpackung,
					R.id.TextViewInhalt, R.id.TextViewGewicht,
					R.id.TextViewStp, R.id.TextView01 };
			for (int id: ids) {
				tv = (TextView) findViewById(id);
				if (tv != null) {
					tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
					tv.setBackgroundColor(0);
				}
			}
			countEdit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			contentAutoComplete.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			weightEdit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			stpEdit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			noteEdit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			articleEdit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			foreignArticleEdit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			massEdit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			tv = (TextView) findViewById(R.id.TextViewSendungsbearbeitung);
			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());

		}
		// The database is read only on a fresh start; after recreation the values come from the
		// intent extras in the block further down.
		if (savedInstanceState == null)
		{

			int cnt = 0, status = -1;
			boolean updContentName = true;
			if (isAdd) {
				// A new entry starts with the configured default count and the full packaging
				// short-name list, column 0 only.
				countEdit.setText(AppSettings.getInstance().getDefaultCount()); 
				String sql = "select vpkurzname, vpname from verpackungen where srctyp = 0";
				if (srcType > 0) sql += " or srctyp = " + Integer.toString(srcType);
				QueryResult r = JobDatabase.rawQuery2(sql);
				cnt = 0;
				String verpackungsListe[] = new String[r.getCount()];
				while (r.moveToNext()) {
					verpackungsListe[cnt] = r.getStringAt(0);
					++cnt;
				}
				r.close();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,verpackungsListe);
				adapter.setDropDownViewResource(R.layout.my_list);
				packagingSpinner.setAdapter(adapter);
			}
			else {
				QueryResult r;
				// The same 36-character test as storeSendungRecord decides between a deviceGUID
				// lookup and a numeric sendungsid lookup.
				if (sendungId.length()==36) {
					r = JobDatabase.rawQuery2("select nAnz, Verpackung, svText, nGewicht, nSTP, Hinweis, LM, MessageNummer,nAnz2,Statusid, ATNR,MASS,FRMA,HOID from Sendungen where deviceGUID = " + sqlLiteral(sendungId));
				} else {
					r = JobDatabase.rawQuery2("select nAnz, Verpackung, svText, nGewicht, nSTP, Hinweis, LM, MessageNummer,nAnz2,Statusid, ATNR,MASS,FRMA,HOID from Sendungen where sendungsid = " + Integer.parseInt(sendungId.trim()));
				}
				r.moveToFirst();
				initialCount = r.getIntAt(0);
				// The count shown is the planned nAnz plus the stored nAnz2. For example, nAnz 10
				// and nAnz2 -2 show 8, while initialCount stays 10.
				currentCount = initialCount + r.getIntAt(8);
				String anz = String.valueOf(r.getIntAt(0));
				String vp = r.getStringAt(1);
				String inhalt = r.getStringAt(2);
				String gewicht = r.getStringAt(3);
				String stP =  r.getStringAt(4);
				String hinweis = r.getStringAt(5);
				String atnr = r.getStringAt(10);
				String mass = r.getStringAt(11);
				String frma = r.getStringAt(12);
				String hoid = r.getStringAt(13);
				status = r.getIntAt(9);
				// Only a positive Statusid is shown. The text from getStatisText with 100 is
				// preferred, and getStatusText with 1 is the fallback when that text is null or
				// empty. The single-item spinner and the STATUS extra carry the same text.
				if (status > 0) {
					String statusText = JobDatabase.getStatisText(Integer.toString(status),100);
					if (statusText != null && statusText.length() > 0) {
						 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,new String[]{statusText});
						 statusSpinner.setAdapter(adapter); 
						 statusSpinner.setSelection(0);
						 this.getIntent().putExtra("STATUS", statusText);
					}
					else {
						String newStatus = JobDatabase.getStatusText(status,1);
						 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{newStatus});
						 statusSpinner.setAdapter(adapter); 
						 statusSpinner.setSelection(0);
						 this.getIntent().putExtra("STATUS", newStatus);
					}
				}
				// The static savedValues holds the values as loaded, and SaveSendung compares
				// against it. Index 6 is the actual count and index 7 is the status id as text.
				// It is static, so every instance shares it; SaveSendung ignores it when adding.
				Sendung.savedValues = new String[]{
						anz, vp, inhalt, gewicht, stP,
						hinweis,Integer.toString(currentCount),Integer.toString(status),atnr,mass,frma,hoid};
				// These extras mirror the loaded record under the keys that the recreation branch
				// reads back and that onDestroy overwrites. ANZAHL is the combined count and
				// ANZAHLSOLL the planned one.
				this.getIntent().putExtra("VP", vp);
				this.getIntent().putExtra("ANZAHL", currentCount);
				this.getIntent().putExtra("INHALT", inhalt);
				this.getIntent().putExtra("GEWICHT", gewicht);
				this.getIntent().putExtra("STELLPLATZ", stP);
				this.getIntent().putExtra("HINWEISTEXT", hinweis);
				this.getIntent().putExtra("ANZAHLSOLL", initialCount);
				this.getIntent().putExtra("ARTIKEL", atnr);
				this.getIntent().putExtra("STATUSID", status);
				this.getIntent().putExtra("MASSE", mass);
				this.getIntent().putExtra("FREMDARTIKEL", frma);

				anz = String.valueOf(currentCount);
				countEdit.setText(anz);
				String[] verpackungsArray = new String[1];
				verpackungsArray[0] = vp;
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,verpackungsArray);
				adapter.setDropDownViewResource(R.layout.my_list);
				packagingSpinner.setAdapter(adapter);
				// In spinner mode the content spinner gets just the stored content, and
				// updContentName is cleared so the block below does not replace it with the
				// packaging's list.
				if (contentAsSpinner)
				{
					updContentName = false;
					String[] modVals = new String[1];
					modVals[0] = inhalt;
					adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,modVals);
					adapter.setDropDownViewResource(R.layout.my_list);
					contentSpinner.setAdapter(adapter);
				}
				else {
					contentAutoComplete.setText(inhalt);
				}
				weightEdit.setText(gewicht);
				stpEdit.setText(stP);
				noteEdit.setText(hinweis);
				articleEdit.setText(atnr);
				massEdit.setText(mass);
				foreignArticleEdit.setText(frma);
				// initVP is read back a few lines later in both startup paths, so initialVp
				// survives recreation through the intent.
				initialVp = r.getStringAt(1);
				this.getIntent().putExtra("initVP", initialVp);
				r.close();
			}
			// Runs when adding and in autocomplete edit mode; it fills the content spinner for
			// whatever packaging the spinner currently holds.
			if (updContentName) {
				if (packagingSpinner.getSelectedItem() != null) {
					contentNames = JobDatabase.getContentNames(packagingSpinner.getSelectedItem().toString());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,contentNames);
				contentSpinner.setAdapter(adapter);
			}
			
		}

		String statConstraint = "";

		if (bu != null) {
			// The message number both keys neutralStates and filters the statuses that onStatus
			// reacts to.
			messageNumber = (String) getIntent().getExtras().get("msgno");
			neutralStates = JobDatabase.getNeutralStates(messageNumber);
			initialVp = getIntent().getExtras().getString("initVP"); 
			if (savedInstanceState != null) 
			{
				// Read as an Object because the first load stores ANZAHL as an int, while
				// onDestroy stores it as a String; toString handles both, and a missing value
				// shows "-1".
				Object cnt = bu.get("ANZAHL");
				String vp = bu.getString("VP");
				String inhalt = bu.getString("INHALT");
				String gewicht = bu.getString("GEWICHT");
				String stP = bu.getString("STELLPLATZ");
				String hinweis = bu.getString("HINWEISTEXT");
				String atnr = bu.getString("ARTIKEL");
				String frma = bu.getString("FREMDARTIKEL");
				statConstraint = bu.getString("STATUS");
				String mass = bu.getString("MASSE");
				initialCount = bu.getInt("ANZAHLSOLL", 0);
				String anz = (cnt != null) ? cnt.toString() : "-1";
				countEdit.setText(anz);
				String[] verpackungsArray = new String[1];
				verpackungsArray[0] = vp;
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,verpackungsArray);
				adapter.setDropDownViewResource(R.layout.my_list);
				packagingSpinner.setAdapter(adapter);
				if (contentAsSpinner)
				{
					String[] contentArray = new String[1];
					contentArray[0] = inhalt;
					adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,contentArray);
					adapter.setDropDownViewResource(R.layout.my_list);
					contentSpinner.setAdapter(adapter);
				}
				else contentAutoComplete.setText(inhalt);
				weightEdit.setText(gewicht);
				stpEdit.setText(stP);
				noteEdit.setText(hinweis);
				articleEdit.setText(atnr);
				massEdit.setText(mass);
				foreignArticleEdit.setText(frma);
			}
			MessageSender.registerListener(this);
		}

		// The status row appears in SollIst mode or when this message has neutral states;
		// otherwise it stays hidden and no status picker is wired up.
		if ((AppSettings.getInstance().isSollIstMode()) || (neutralStates != null && neutralStates.size()> 0)) {
			tr = (TableRow) findViewById(R.id.TbStatus);
			tr.setVisibility(View.VISIBLE);
			statusSpinner.setVisibility(View.VISIBLE);
			statusSpinner.setClickable(false);
			
			// After recreation, the status text saved by onDestroy is restored as the spinner's
			// only item.
			if (statConstraint != null && statConstraint.length() > 0)
			{

				String[] modVals = new String[1];
				modVals[0] = statConstraint;
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,modVals);
				statusSpinner.setAdapter(adapter);
				statusSpinner.setSelection(0);
			}
			statusSpinner.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Sendung.this);
						builder.setTitle("");
						// The count is re-read on each tap. Only the last 9 characters are parsed
						// to keep within int range, so "1234567890123" becomes 567890123. An empty
						// field keeps the previous currentCount.
						String txt = countEdit.getText().toString().trim();
						if (txt.length() > 0)
						{
							if (txt.length() > 9) {
								txt = txt.substring(txt.length()-9,txt.length());
							}
							currentCount = Integer.parseInt(txt);
						}
						Hashtable<CharSequence,Integer> states = null;
						// With an unchanged count and no neutral states no status applies, so the
						// spinner is cleared to a single empty item and no dialog opens.
						if (currentCount == initialCount && (neutralStates == null || neutralStates.size() <= 0)) {
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(Sendung.this, android.R.layout.simple_spinner_item, new String[]{""});
							statusSpinner.setAdapter(adapter); 
							statusSpinner.setSelection(0);
							return true;
						}
						// Neutral states take priority. Otherwise a count above initialCount
						// offers moreStates, and an equal or lower count offers fewerStates.
						if (neutralStates != null && neutralStates.size() > 0) {
							states = neutralStates;
						}
						else {
							if (currentCount > initialCount) states = moreStates;
							else states = fewerStates;
						}
						if (states != null) {
							CharSequence[] items = new CharSequence[states.size()];
							states.keySet().toArray(items);
							// Only when neutralStates is null does the dialog block back-button
							// cancelling; an empty neutral map still allows it.
							if (neutralStates == null) {
								builder.setCancelable(false);
							}
							builder.setItems(items, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(Sendung.this, android.R.layout.simple_spinner_item, new String[]{items[arg1].toString()});
									statusSpinner.setAdapter(adapter); 
									statusSpinner.setSelection(0);
									dialog.dismiss();
									dialog = null;
								}
							});

							// An open picker is dismissed before the new one is stored in the
							// shared field.
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							dialog = builder.create();

							dialog.show();
						}
					}
					return true;
				}
			});
		}
		// Label texts can be overridden from preferences; the same keys also set dialog titles in
		// the packaging and content pickers.
		applyLabelStyle("cs-anzahl", R.id.TextViewAnz);
		applyLabelStyle("cs-inhalt", R.id.TextViewInhalt);
		applyLabelStyle("cs-verpackung", R.id.TextViewVerpackung);
		applyLabelStyle("cs-gewicht", R.id.TextViewGewicht);
		applyLabelStyle("cs-stellplaetze", R.id.TextViewStp);
		applyLabelStyle("cs-hinweistext", R.id.TextViewHinweistext);
		applyLabelStyle("cs-atnr", R.id.TextArtikel);
		applyLabelStyle("cs-mass", R.id.TextViewMasse);
		applyLabelStyle("cs-frma", R.id.TextViewFremdartikel);
		// Selecting the whole count lets the first keystroke replace it.
		if (countEdit.getText().length()>0) {
			countEdit.setSelection(0, countEdit.getText().length());
		}
	}

	/**
	 * Index 0, 1 and 2 of getFieldScanMode map to articleEdit, massEdit and foreignArticleEdit; a
	 * mode of 0 or below leaves the field as plain text.
	 */
	private void applyFieldScanners() {
		EditText[] ets = {articleEdit,massEdit,foreignArticleEdit};
		for (int n = 0; n < 3; n++) {
			int fieldMode = AppSettings.getInstance().getFieldScanMode(n); 
			if (fieldMode > 0) {
				setupFieldInput(fieldMode,ets[n]);
			}
		}
	}

	/**
	 * Turns a text field into a picker: 10 and 11 give time only, 20 date only, and 30 and 31 date
	 * then time. Modes 11 and 31 tag the field with a marker object, so an empty field opens at
	 * 00:00 instead of the current time. Fields stay unfocusable so a tap reaches the click
	 * listener without a keyboard; other modes change nothing.
	 */
	void setupFieldInput(int fieldMode,final EditText t) {
		if (fieldMode == 10 || fieldMode == 11) {
			t.setEnabled(true);
			t.setFocusable(false);
			if (fieldMode == 11) t.setTag(new Object());
			t.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final EditText edit = (EditText)v;
					String temp = edit.getText().toString();
					Date d0 = null;
					if (temp != null && temp.length() > 0) {
						try {						
							// Text that does not parse leaves d0 null, and the picker falls back
							// to 00:00 or the current time as above.
							d0 = AppUtils.TimeFormatter.parse(temp);
						} catch (ParseException ex) {
						}
					}
					final TimePicker tp = new TimePicker(Sendung.this);
					tp.setIs24HourView(Boolean.TRUE);
					tp.setContentDescription("datepicker");
					boolean flag = edit.getTag() != null;
					if (flag && (d0 == null)) {
						tp.setCurrentMinute(0);
						tp.setCurrentHour(0);
					} else {
						Calendar cal = Calendar.getInstance();
						if (d0 != null) {
							cal.setTime(d0);
						}
						tp.setCurrentMinute(cal.get(Calendar.MINUTE));
						tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
					}
					
					dialog = new AlertDialog.Builder(Sendung.this)
					.setView(tp)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							int h = tp.getCurrentHour();
							int m = tp.getCurrentMinute();
							Calendar ca = Calendar.getInstance();
							int hh = ca.get(Calendar.HOUR_OF_DAY);
							int mm = ca.get(Calendar.MINUTE);
							// Times are compared as hhmm numbers. Picking 08:15 at 14:30 gives 815
							// - 1430 = -615. Picking the current minute gives 0 and stays on
							// today.
							int diff = (h*100) + m - (hh*100+mm); 
							GregorianCalendar dt = new GregorianCalendar(ca.get(Calendar.YEAR),ca.get(Calendar.MONTH),ca.get(Calendar.DAY_OF_MONTH),h,m);
							// a time earlier than now refers to tomorrow
							if (diff < 0) {
								dt.add(Calendar.DATE, 1);
							}
							String resultDate = AppUtils.TimeFormatter.format(dt.getTime());
							edit.setText(resultDate);
						}
					})
					.show();

				}
			});
			
		} else if (fieldMode == 20) {
			t.setEnabled(true);
			t.setFocusable(false);
			t.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final EditText edit = (EditText)v;
					String temp = edit.getText().toString();
					Date d0 = null;
					if (temp != null && temp.length() > 0) {
						try {						
							d0 = AppUtils.dateFormat.parse(temp);
						} catch (ParseException ex) {
						}
					}
					final DatePicker dp = new DatePicker(Sendung.this);
					dp.setContentDescription("datepicker");
					if (d0 != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(d0);
						dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					}
					dialog = new AlertDialog.Builder(Sendung.this)
					.setView(dp)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// A picked date is always formatted with the time fixed at 12:00.
							GregorianCalendar dt = new GregorianCalendar(dp.getYear(),dp.getMonth(),dp.getDayOfMonth(),12,0);
							String resultDate = AppUtils.dateFormat.format(dt.getTime());
							edit.setText(resultDate);
						}
					})
					.show();

				}
			});
		} else if (fieldMode == 30 || fieldMode == 31) {
			t.setEnabled(true);
			t.setFocusable(false);
			if (fieldMode == 31) t.setTag(new Object());
			t.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final EditText edit = (EditText)v;
					String temp = edit.getText().toString();
					Date d0 = null;
					if (temp != null && temp.length() > 0) {
						try {						
							d0 = AppUtils.dateTimeFormat.parse(temp);
						} catch (ParseException ex) {
						}
					}
					final DatePicker dp = new DatePicker(Sendung.this);
					dp.setContentDescription("datepicker");

					if (d0 != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(d0);
						dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					}
					// d0 is copied into a final local so the nested time dialog can use the first
					// parse result.
					final Date chosen = d0;
					dialog = new AlertDialog.Builder(Sendung.this)
					.setView(dp)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Confirming the date opens a second dialog for the time; the shared
							// dialog reference then points at the time dialog. The two picks are
							// joined only when that dialog is confirmed.
							final GregorianCalendar dt = new GregorianCalendar(dp.getYear(),dp.getMonth(),dp.getDayOfMonth(),12,0);
							final TimePicker tp = new TimePicker(Sendung.this);
							tp.setIs24HourView(Boolean.TRUE);
							tp.setContentDescription("datepicker");
							boolean flag = edit.getTag() != null;
							if (flag && (chosen == null)) {
								tp.setCurrentMinute(0);
								tp.setCurrentHour(0);
							} else {
								Calendar cal = Calendar.getInstance();
								if (chosen != null) {
									cal.setTime(chosen);
								}
								tp.setCurrentMinute(cal.get(Calendar.MINUTE));
								tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
							}

							dialog = new AlertDialog.Builder(Sendung.this)
							.setView(tp)
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									int h = tp.getCurrentHour();
									int m = tp.getCurrentMinute();
									GregorianCalendar dt2 = new GregorianCalendar(dt.get(Calendar.YEAR),
																				  dt.get(Calendar.MONTH),
																				  dt.get(Calendar.DAY_OF_MONTH),h,m);
									String resultDate = AppUtils.dateTimeFormat.format(dt2.getTime());
									edit.setText(resultDate);
								}
							})
							.show();


						}
					})
					.show();

				}
			});
		}
	}

	/**
	 * Only a non-empty preference value replaces the label text; the value "_" blanks the label,
	 * and a missing or empty key keeps the layout text.
	 */
	void applyLabelStyle(String key,int id) {
		
		String labelStyle;
		if (prefs.contains(key)) {
			labelStyle = prefs.getString(key, "");
			if (labelStyle.length() > 0) {
				TextView tv = (TextView) findViewById(id);
				if (smallScreen) tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
				tv.setText(labelStyle.equals("_") ? "" : labelStyle);
			}
		}
		
	}
	/**
	 * Shared by all instances; onCreate fills it only when editing on a fresh start.
	 */
	public static String[] savedValues = null;
	
	Spinner statusSpinner;
	Spinner contentSpinner;
	String messageNumber;

	/**
	 * Builds the record from the form and either saves it at once or defers saving to a status
	 * dialog. Each mandatory field that is empty turns its label red and returns without saving.
	 * Checks run in field order, so only the first failure is marked, and a count or STP that
	 * fails to parse turns that field's text red.
	 */
	public void SaveSendung(View view) {
		getIntent().getExtras();
		
		String origAnz = "",origVP = "",origInhalt = "",origGewicht = "",origSTP = "",origHinweis = "",origArt = "",origMasse = "",origFrma = "",origHoid = "";
		String statId = "";
		
		// Null snapshot entries become empty strings so the compareTo calls below can run; in add
		// mode every original stays empty.
		if (!isAdd && Sendung.savedValues != null)
		{
			origAnz = Sendung.savedValues[0];
			if (origAnz == null) origAnz = "";
			origVP = Sendung.savedValues[1];
			if (origVP == null) origVP = "";
			origInhalt = Sendung.savedValues[2];
			if (origInhalt == null) origInhalt = "";
			origGewicht = Sendung.savedValues[3];
			if (origGewicht == null) origGewicht = "";
			origSTP = Sendung.savedValues[4];
			if (origSTP == null) origSTP = "";
			origHinweis = Sendung.savedValues[5];
			if (origHinweis == null) origHinweis = "";
			statId = Sendung.savedValues[7];
			if (statId == null) statId = "";
			origArt = Sendung.savedValues[8];
			if (origArt == null) origArt = "";
			origMasse = Sendung.savedValues[9];
			if (origMasse == null) origMasse = "";
			origFrma = Sendung.savedValues[10];
			if (origFrma == null) origFrma = "";
			if(Sendung.savedValues[11] != null) origHoid = Sendung.savedValues[11];
		}

		try {
		String limitedFields = AppSettings.getInstance().getMandatoryFieldsText().toUpperCase();

		Log.i("AMS","SaveSendung");
		String s;
	    
		int cnt = 0;
		int stP = -1;
		try
		{
			s = countEdit.getText().toString().trim();
			s.compareTo(origAnz);
			if (limitedFields.indexOf("ANZAHL") > -1)
			{
				if (s.length() < 1) {
					TextView tv = (TextView) findViewById(R.id.TextViewAnz);
					tv.setBackgroundColor(Color.RED);
					return;
				}
			}
			
			// An empty count becomes Integer.MIN_VALUE as the no-value marker, which
			// storeSendungRecord and sendSendungMessage turn into an empty column or field.
			if (s.length() > 0) cnt = Integer.parseInt(s);
			else cnt = Integer.MIN_VALUE;
		}
		catch (Exception ex)
		{
			countEdit.setTextColor(Color.RED);
			return;
		}
		boolean changed = false;
		try
		{
			s = stpEdit.getText().toString().trim();
			if (s == null) s = "";
			int picked = s.compareTo(origSTP);
			changed = (picked != 0);
		
			if (limitedFields.indexOf("STELLPLATZ") > -1)
			{
				if (s.length() < 1) {
					TextView tv = (TextView) findViewById(R.id.TextViewStp);
					tv.setBackgroundColor(Color.RED);
					return;
				}
			}
			
			// STP uses the same Integer.MIN_VALUE marker when empty.
			if (s.length() > 0) stP = Integer.parseInt(stpEdit.getText().toString());
			else stP = Integer.MIN_VALUE;
		}
		catch (Exception ex) {
			stpEdit.setTextColor(Color.RED);
			return;
		}
		String verpackungsname = packagingSpinner.getSelectedItem().toString().trim();
		if (limitedFields.indexOf("VP") > -1)
		{
			if (verpackungsname.length() < 1) {
				TextView tv = (TextView) findViewById(R.id.TextViewVerpackung);
				tv.setBackgroundColor(Color.RED);
				return;
			}
		}
		
		String contentName = null;
		if (contentAsSpinner) {
			if (contentSpinner.getSelectedItem() != null) {
				contentName = contentSpinner.getSelectedItem().toString();
			}
			else contentName = "";
		}
		else contentName = contentAutoComplete.getText().toString().trim();
		
		if (limitedFields.indexOf("INHALT") > -1)
		{
			if (contentName.length() < 1) {
				TextView tv = (TextView) findViewById(R.id.TextViewInhalt);
				tv.setBackgroundColor(Color.RED);
				return;
			}
		}
		
		String gewicht = weightEdit.getText().toString().trim();
		
		if (limitedFields.indexOf("GEWICHT") > -1)
		{
			if (gewicht.length() < 1) {
				TextView tv = (TextView) findViewById(R.id.TextViewGewicht);
				tv.setBackgroundColor(Color.RED);
				return;
			}
		}
		
		String hinweis = noteEdit.getText().toString().trim();
	
		if (limitedFields.indexOf("HINWEISTEXT") > -1)
		{
			if (hinweis.length() < 1) {
				TextView tv = (TextView) findViewById(R.id.TextViewHinweistext);
				tv.setBackgroundColor(Color.RED);
				return;
			}
		}
		
		String atnr = articleEdit.getText().toString().trim();
		if (limitedFields.indexOf("ATNR") > -1)
		{
			if (atnr.length() < 1) {
				TextView tv = (TextView) findViewById(R.id.TextArtikel);
				tv.setBackgroundColor(Color.RED);
				return;
			}
		}
		
		String masse = massEdit.getText().toString().trim();
		
		if (limitedFields.indexOf("MASS") > -1)
		{
			if (masse.length() < 1) {
				TextView tv = (TextView) findViewById(R.id.TextViewMasse);
				tv.setBackgroundColor(Color.RED);
				return;
			}
		}
		
		String frma = foreignArticleEdit.getText().toString().trim();		
		if (limitedFields.indexOf("FRMA") > -1)
		{
			if (frma.length() < 1) {
				TextView tv = (TextView) findViewById(R.id.TextViewFremdartikel);
				tv.setBackgroundColor(Color.RED);
				return;
			}
		}
		
		// Any text difference from the loaded values marks the record changed; in add mode every
		// non-empty field counts as a change.
		if (verpackungsname.compareTo(origVP) != 0) changed = true;
		if (contentName.compareTo(origInhalt) != 0) changed = true;
		if (gewicht.compareTo(origGewicht) != 0) changed = true;
		if (hinweis.compareTo(origHinweis) != 0) changed = true;
		if (masse.compareTo(origMasse) != 0) changed = true;
		if (atnr.compareTo(origArt) != 0) changed = true;
		if (frma.compareTo(origFrma) != 0) changed = true;
		if (isAdd == false) {
			// Compared with index 6, the combined count as text; an empty count gives
			// "-2147483648" and so always counts as changed.
			if (Sendung.savedValues[6].equals(Integer.toString(cnt)) == false) changed = true;
		}
		boolean doSave = true;
		int statusId = 0;
		Hashtable<CharSequence,Integer> states = null;

		// A status is needed in SollIst mode when the count differs from initialCount, or whenever
		// neutral states exist. The spinner text must be a key of the chosen set to be accepted.
		if ((AppSettings.getInstance().isSollIstMode() && (cnt != initialCount)) || (neutralStates != null && neutralStates.size()> 0)) {
							
			if (neutralStates != null && neutralStates.size() > 0) {
				states = neutralStates;
			}
			else {
				if (cnt < initialCount) states = fewerStates;
				else states = moreStates;
			}
			if (states != null) {
				String selStatus = (String) statusSpinner.getSelectedItem();
				if (selStatus != null && states.containsKey(selStatus)) {
					int newStatus = states.get(selStatus);
					// The new id is compared as text with the snapshot's status id; only a
					// different id marks the record changed, but either way it is the id that gets
					// saved.
					if (Integer.toString(newStatus).compareTo(statId) != 0) {
						statusId = newStatus;
						changed = true;
					} else {
						statusId = newStatus;
					}
				} else {
					// no status chosen yet: ask for one and save from the dialog
					doSave = false;
					// Every value the save needs is copied into finals for the dialog. Picking an
					// item saves with isChanged true, sets RESULT_OK and finishes, while doSave
					// stays false so this method neither saves nor finishes itself.
					CharSequence[] items = new CharSequence[states.size()];
					states.keySet().toArray(items);
					AlertDialog.Builder builder = new AlertDialog.Builder(Sendung.this);
					builder.setTitle("");
					builder.setCancelable(true);
					final Hashtable<CharSequence,Integer> chosenStates = states;
					final String p = verpackungsname;
					final String c = contentName;
					final int t = stP;
					final int cc = cnt;
					final String cas = atnr;
					final String cmass = masse;
					final String cfrma = frma;
					final String cHoid = origHoid;

					final String chinweis = hinweis;
					final String gew = gewicht;

					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							AppUtils.logEvent(items[arg1].toString());
							int newStatus = chosenStates.get(items[arg1].toString());
							storeSendungRecord(true,isAdd,sendungId,messageNumber,cc, p, c, gew, chinweis,t,initialCount,newStatus,cas,cmass,cfrma,cHoid);
							Intent intent1 = getIntent();
							intent1.putExtra("geändert", "");
							setResult(RESULT_OK, intent1);
							finish();

						}
					});


					if (dialog != null) {
						dialog.dismiss();
					}
					dialog = builder.create();

					dialog.show();
				}
			}

		}
		if (doSave) {
			storeSendungRecord(changed,isAdd,sendungId,messageNumber,cnt, verpackungsname, contentName, gewicht, hinweis, stP,initialCount,statusId,atnr,masse,frma,origHoid);
			// RESULT_OK with the geändert extra is set only for new or changed records; an
			// unchanged edit finishes without setting a result.
			if (isAdd || changed) {
				Intent intent2 = getIntent();
				intent2.putExtra("geändert", "");
				setResult(RESULT_OK, intent2);
			}
			finish();
		}
		} catch (Exception ex) {
			ModuleManager.getInstance().getDataStore().error("AMS","EX in Sendung ",ex);
			Crashlytics.logException(ex);
		} finally {
			ModuleManager.getInstance().getDataStore().debug("AMS","Sendung angepasst");
		}

	}

	/**
	 * Wraps storeSendungRecord with planned count 0, status -1, empty ATNR, MASS and FRMA and no
	 * HOID, so the sub-row pass is skipped. In SollIst mode, planned 0 stores nAnz2 equal to anz.
	 */
	public static boolean storeSendungSimple(boolean isChanged,boolean isNew,int sendungsId,String messageNummer,int anz,String packaging,String content, String gewicht,String hinweis,int stP) {
		return storeSendungRecord(isChanged,isNew,String.valueOf(sendungsId),messageNummer,anz,packaging,content,gewicht,hinweis,stP,0,-1,"","","",null);		 
	}
	/**
	 * Writes one shipment row and sends its message. In SollIst mode only the difference is stored
	 * in nAnz2, and the message carries the planned count. For example, anz 8 with planned 10
	 * stores nAnz2 -2 and sends count 10 with actual -2. Otherwise nAnz is written directly.
	 */
	public static boolean storeSendungRecord(boolean isChanged,boolean isNew,String sendungsId,String messageNummer,int anz,String vp,String content,String gewicht,String hinweis,int stp,int anzSEingerichtet,int statusId,String atnr,String mass,String frma,String hoid) {
		int diff = 0;
		int cnt = anz;
		ContentValues cvv = new ContentValues();
		if (AppSettings.getInstance().isSollIstMode()) {
			if (anz != Integer.MIN_VALUE && anzSEingerichtet != Integer.MIN_VALUE) {
				diff = anz - anzSEingerichtet;
				cnt = anzSEingerichtet;
				cvv.put("nAnz2", diff);
			}
			else {
				cvv.put("nAnz2", "");
			}
		} else {
			if (anz == Integer.MIN_VALUE) cvv.put("nAnz","");
			else cvv.put("nAnz",anz);
		}
		if (isChanged) {
			// Sub-rows are rescaled only for a changed record in sub-row mode with a HOID. Rows
			// with pos above 0 that share the HOID each get a new nAnz2 and their own message.
			if (AppSettings.getInstance().isSubRowMode()) {
				// details der jeweiligen unterpositionen des Hauptsatzes holen
				if (hoid != null && hoid.length() > 0) {
					QueryResult rq = JobDatabase.rawQuery2("select SendungsId, nAnz2, nAnz, Verpackung, nGewicht, nSTP, MessageNummer, svText, Hinweis, Statusid, ATNR, MASS, FRMA, deviceGUID from sendungen where pos > 0 and HOID = " + sqlLiteral(hoid));
					if (rq.moveToFirst()) {
						if (!AppSettings.getInstance().isSollIstMode()) {
							log.logWarning("Unterzeilenmodus nur in Verbindung mit SollIst");
						} else {
							do {
								int st = rq.getIntByColumn("nAnz");
								// Scales the sub-row count by actual/planned and stores the
								// difference. The multiplication runs first, so st=3, planned=2,
								// actual=4 gives 3*4/2-3 = 3. Rows are skipped when the planned
								// count is zero.
								if (anzSEingerichtet == 0) continue;
								// The product is taken in long, so a large st times anz cannot
								// overflow before the division.
								int df = (int) ((long) st * anz / anzSEingerichtet) - st;
								ContentValues cv = new ContentValues();
								cv.put("nAnz2", df);
								JobDatabase.updateRows("Sendungen", cv, "sendungsid=" + String.valueOf(rq.getIntByColumn("SendungsId")));
								String guid = rq.getStringByColumn("deviceGUID");
								String sendungVp = rq.getStringByColumn("Verpackung");
								if(sendungVp == null) sendungVp = "";
								String sendungGewicht = rq.getStringByColumn("nGewicht");
								if(sendungGewicht == null) sendungGewicht = "";
								String sendungMessageNummer = rq.getStringByColumn("MessageNummer");
								if(sendungMessageNummer == null) sendungMessageNummer = "";
								String sendungInhalt = rq.getStringByColumn("svText");
								if(sendungInhalt == null) sendungInhalt = "";
								String sendungHinweiistext = rq.getStringByColumn("Hinweis");
								if(sendungHinweiistext == null) sendungHinweiistext = "";
								String sendungAtnr = rq.getStringByColumn("ATNR");
								if(sendungAtnr == null) sendungAtnr = "";
								String sendungMasse = rq.getStringByColumn("MASS");
								if(sendungMasse == null) sendungMasse = "";
								String sendungFrma = rq.getStringByColumn("FRMA");
								if(sendungFrma == null) sendungFrma = "";
								// Each sub-row message uses that row's own stored fields. Nulls
								// become empty strings because sendSendungMessage calls contains
								// on the text fields.
								sendSendungMessage(isNew,0, rq.getIntByColumn("SendungsId"), st, sendungVp, sendungGewicht, rq.getIntByColumn("nSTP"), sendungMessageNummer, sendungInhalt, sendungHinweiistext, df, rq.getIntByColumn("Statusid"), sendungAtnr, sendungMasse, sendungFrma,guid);
							}
							while (rq.moveToNext());
						}
					}
					rq.close();
				}
			}
		}
		cvv.put("Verpackung",vp);
		cvv.put("svText", content);
		cvv.put("nGewicht", gewicht);
		cvv.put("Hinweis",hinweis);
		if (stp == Integer.MIN_VALUE) cvv.put("nSTP","");
		else cvv.put("nSTP", stp);
		cvv.put("Statusid", statusId);
		cvv.put("ATNR", atnr);
		cvv.put("MASS", mass);
		cvv.put("FRMA", frma);
		String guid = "";
		int lastId = 0;
		// New rows get a fresh deviceGUID and a negative sendungsid one below the current minimum,
		// clamped at 0 first. A minimum of 5 gives -1, and a minimum of -3 gives -4.
		if (isNew) {
			guid = UUID.randomUUID().toString();
			QueryResult r = JobDatabase.rawQuery2("select min(sendungsid) from sendungen");
			if (r.moveToNext()) {
				lastId = r.getIntAt(0);
				if (lastId >= 0) lastId = 0;
			}
			r.close();
			
			--lastId; 
			cvv.put("sendungsid", lastId); // negative number of unregistered DELIVERY added
			cvv.put("MessageNummer",messageNummer);
			cvv.put("deviceGUID", guid); 

			JobDatabase.insertRow("Sendungen", cvv);

			ModuleManager.getInstance().getDataStore().debug("AMS","Sendung Added:" + String.valueOf(lastId) + " Msg:" + messageNummer);
		}
		else {
			if (isChanged) {
				// Existing rows are updated by deviceGUID for 36-character ids and by numeric
				// sendungsid otherwise, and only when something changed.
				if (sendungsId.length() == 36) {
					JobDatabase.updateRows("Sendungen", cvv, "deviceGUID=" + sqlLiteral(sendungsId));
				}
				else {
					JobDatabase.updateRows("Sendungen", cvv, "sendungsid=" + Integer.parseInt(sendungsId.trim()));
				}
				ModuleManager.getInstance().getDataStore().debug("AMS","Sendung Changed:" + sendungsId + " Msg:" + messageNummer);
			}
		}
		if (isNew || isChanged) {
			// The message gets the numeric id when there is one, otherwise 0. The last argument is
			// either the existing 36-character id or the GUID just created for a new row.
			sendSendungMessage(isNew,lastId, (sendungsId != null && sendungsId.length() != 36) ? Integer.parseInt(sendungsId):0, cnt, vp, gewicht, stp, messageNummer, content, hinweis, diff, statusId, atnr, mass, frma,sendungsId != null && sendungsId.length() == 36 ? sendungsId : guid );
		}
		return false;
	}

	/**
	 * Wraps the value in single quotes and doubles each inner quote, so a'b becomes 'a''b' inside
	 * the SQL string.
	 */
	private static String sqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	// Builds the $AISSCM change record of a shipment and queues it for sending.
	private static void sendSendungMessage(boolean isNew,int pos,int sendungsId,int anz,String vp,String gewicht,int stp,String msgno,String txt,String ml, int anzIst,int statusId,String atnr,String mass,String frma, String hoid) {
		// The record is the prefix, then "$AISSCM#" with the id, then count, packaging, weight,
		// STP, message number, and text with an optional "|" note. A mode section and
		// ATNR#MASS#FRMA# follow. Integer.MIN_VALUE values leave their field empty.
		StringBuffer sb = new StringBuffer();
		sb.append(AppUtils.getInstance().getMessagePrefix());
		sb.append("$AISSCM#");
		if (isNew) {
			// New rows are identified by "-" and their GUID. Existing rows use their GUID when it
			// is 36 characters, and the numeric id otherwise.
			sb.append("-"+hoid);
		}
		else {
			if (hoid != null && hoid.length() == 36) sb.append(hoid);
			else sb.append(sendungsId);
		}
		sb.append("#");
		if (anz > Integer.MIN_VALUE) sb.append(anz);
		sb.append("#");
		sb.append(MessageSender.escapeField(vp));
		sb.append("#");
		sb.append(gewicht);
		sb.append("#");
		if (stp != Integer.MIN_VALUE) sb.append(stp);
		sb.append("#");
		sb.append(msgno);
		// A "|" separates text and note in one field, so any "|" inside either is replaced by a
		// space.
		if (txt.contains("|")) {
			txt = txt.replace('|', ' ');
		}
		sb.append("#");
		sb.append(MessageSender.escapeField(txt));
		if (ml.contains("|")) {
			ml = ml.replace('|', ' ');
		}
		if (ml.length() > 0) {
			sb.append("|");
			sb.append(MessageSender.escapeField(ml));
		}
		
		// All three variants add the same number of separators: "#S#actual#status#", "#T##status#"
		// or "####". With status 0 outside SollIst mode, the record ends
		// "...text####ATNR#MASS#FRMA#".
		if (AppSettings.getInstance().isSollIstMode()) {
			sb.append("#S#");
			if (anzIst > Integer.MIN_VALUE) sb.append(anzIst);
			sb.append("#");
			sb.append(statusId);
			sb.append("#");
		} else {
			if (statusId > 0) {
				sb.append("#T##");
				sb.append(statusId);
				sb.append("#");
			} else {
				sb.append("####");
			}
		}
		
		sb.append(atnr);
		sb.append("#");
		sb.append(mass);
		sb.append("#");
		sb.append(frma);
		sb.append("#");
		
		DataMessage dm = new DataMessage(sb.toString());
		MessageQueue.getInstance().enqueue(dm);
		ModuleManager.getInstance().getDataStore().debug("AMS","Sendung Change sent!");
		// The message is queued first and then the send for this message number is triggered.
		MessageSender.send(msgno, 1);
	}

	/**
	 * Fills the autocomplete field with every name from SendungsInhalt, unfiltered by packaging.
	 */
	private void loadContentNames() {
		QueryResult r = JobDatabase.rawQuery2("select name from SendungsInhalt");
		String[] contentArray = new String[r.getCount()];
		int cnt = 0;
		while (r.moveToNext()) {
			contentArray[cnt] = r.getStringAt(0);
			cnt++;
		}
		r.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, contentArray);
		adapter.setDropDownViewResource(R.layout.my_list);
		contentAutoComplete.setAdapter(adapter);
	}

	/**
	 * Reacts only to this activity's message number: status 1 sets RESULT_OK with the geändert
	 * extra, and every matching status closes the screen.
	 */
	@Override
	public void onStatus(String msgno, int statusCode) {
		if (msgno.contentEquals(messageNumber)) {
			if (statusCode == 1) {
				Intent intent = getIntent();
				intent.putExtra("geändert", "");
				setResult(RESULT_OK, intent);
			}
			finish();
		} 
	}

	/**
	 * Writes the current field values into the intent extras under the keys onCreate reads when
	 * savedInstanceState is present; ANZAHL is a String from here on. It also unregisters from
	 * MessageSender.
	 */
	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		resumed = false;
		getIntent().putExtra("VP", packagingSpinner.getSelectedItem().toString().trim());
		getIntent().putExtra("ANZAHL", countEdit.getText().toString().trim());			
		scanTarget = null;
		String s;
		if (contentAsSpinner) {
			if (contentSpinner.getSelectedItem()!=null) {
				s = contentSpinner.getSelectedItem().toString();
			}
			else s="";
		}
		else s = contentAutoComplete.getText().toString().trim();
		getIntent().putExtra("INHALT", s);			
		getIntent().putExtra("GEWICHT", weightEdit.getText().toString().trim());			
		getIntent().putExtra("STELLPLATZ", stpEdit.getText().toString().trim());			
		getIntent().putExtra("HINWEISTEXT", noteEdit.getText().toString().trim());			
		getIntent().putExtra("MASSE", massEdit.getText().toString().trim());			
		getIntent().putExtra("ARTIKEL", articleEdit.getText().toString().trim());
		getIntent().putExtra("FREMDARTIKEL", foreignArticleEdit.getText().toString().trim());			
		getIntent().putExtra("STATUS", (String)statusSpinner.getSelectedItem());
		MessageSender.unregisterListener(this);
		super.onDestroy();
	}

	/**
	 * Lists packaging for srctyp 0 and srcType. If initialVp is set but matches no short name,
	 * case-insensitively, it is put first so the original stays selectable. For example, three
	 * rows without a match give four choices with initialVp at index 0. The dialog shows column 1
	 * names, but a choice stores the column 0 short name in the spinner and the VP extra.
	 */
	public void OnClickVerpackung(View button) {
		Log.e("AMS","OnClickVerpackung");
		String sql = "select vpkurzname, vpname from verpackungen where srctyp = 0";
		if (srcType > 0) sql += " or srctyp = " + Integer.toString(srcType);
		QueryResult r = JobDatabase.rawQuery2(sql);
		int cnt = r.getCount();
		boolean flag = initialVp == null;
		while(r.moveToNext())  {
			if (r.getStringAt(0).equalsIgnoreCase(initialVp)) {
				flag = true;
				break;
			}
		}
		if (!flag) cnt++;
		packagingLabels = new CharSequence[cnt];
		packagingValues = new CharSequence[cnt];
		int n = 0;
		if (!flag) {
			packagingLabels[n] = initialVp;
			packagingValues[n] = initialVp;
			n++;
		}
		r.moveToFirst();
		do {
			packagingLabels[n] = r.getStringAt(0);
			packagingValues[n] = r.getStringAt(1);
			n++;
		} while (r.moveToNext());
		r.close();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String txt = prefs.getString("cs-verpackung", "");
		builder.setTitle((txt.length() < 1)  ? getResources().getString(R.string.Verpackung) : txt);
		builder.setItems(packagingValues, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				String selected = packagingLabels[which].toString();
				String[] verpackungsArray = new String[1];
				verpackungsArray[0] = selected.toString();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(Sendung.this, android.R.layout.simple_spinner_item,verpackungsArray);
				packagingSpinner.setAdapter(adapter);
				getIntent().putExtra("VP", packagingLabels[which]);
				// In spinner mode a new packaging also replaces the content choices; an empty
				// short name leaves them empty.
				if (contentAsSpinner) {
					contentNames = new String[]{};
					if (selected.trim().length() > 0) {
						contentNames = JobDatabase.getContentNames(selected.trim());
					}
					adapter = new ArrayAdapter<String>(Sendung.this, android.R.layout.simple_spinner_item, contentNames);
					contentSpinner.setAdapter(adapter);

				}
				dialog.dismiss();
				dialog = null;
			}

		});
		dialog = builder.create();
		dialog.show();

	}
	/**
	 * Kept as fields so the dialog's click handler can map the clicked index back to a short name.
	 */
	CharSequence[] packagingLabels;
	CharSequence[] packagingValues;
	
	@Override
	public void onClick(View arg0) {
		// Tapping the autocomplete field opens its full list without typing.
		if (arg0 == contentAutoComplete) {
			contentAutoComplete.showDropDown();
		}
	}

	@Override
	public void onBarcodeScanned(String input) {
		// Scanned text goes into whichever EditText has focus; with no focused EditText it is
		// dropped.
		View view = getCurrentFocus();
		if (view != null && view instanceof EditText) {
			((EditText)view).setText(input);
		}
	}
	@Override
	@SuppressLint("NewApi")
	public void onNewIntent(Intent intent) {
		// NFC tag ids go to scanTarget, not the focused field, and are ignored when no field has
		// an input mode.
		String id = NfcHelper.readTagFromIntent(intent, intent.getAction());
		if (this.scanTarget != null) this.scanTarget.setText(id);
	}

	@Override
	protected void onPause() {
		// Releases NFC and clears the connectionHelper slot so scans stop reaching this screen
		// while it is paused.
		NfcHelper.releaseNfc(this);
		AisListener.getInstance().connectionHelper = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		AisListener.getInstance().connectionHelper = this;
		// Runs before resumed is set, so the first resume adds barcode scanners and later ones add
		// only scan buttons.
		setupScanTargets();
		resumed = true;
		super.onResume();
	}

	/**
	 * Uses getFieldInputMode, separate from the picker modes of applyFieldScanners, with the same
	 * index mapping as onActivityResult's request codes minus one. Mode 2 hides the soft keyboard
	 * on focus and removes the key listener, so the field takes scanned input only.
	 */
	private void setupScanTargets() {
		EditText[] ets = {articleEdit,massEdit,foreignArticleEdit};
		int[] ids = {R.id.TblArtikel,R.id.TblMasse,R.id.TblFremdartikel};

		
		for (int n = 0; n < 3; n++) {
			int fieldMode = AppSettings.getInstance().getFieldInputMode(n);
			if (fieldMode > 0) {
				addScannerRow(ids[n],n + 1);
				if (fieldMode == 2) {
					ets[n].setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}
						}
					});
					ets[n].setKeyListener(null);
				}
				scanTarget = ets[n];
			}
		}
	}
}
