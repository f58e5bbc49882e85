/*
 * Shows a vehicle check list built from an XML file on external storage and sends the answers as
 * one text message. In onCreate, the layout and the hidden driver tables are built first, then
 * loadConfig reads the file and adds one row per check item through FormBuilder. Each row's map
 * goes into entries, and each answer is also mirrored into the launching Intent's extras, so a
 * recreated screen restores it. NFC scans, photo results and FMS frames fill in rows or the driver
 * label along the way. The OK button validates entries and then calls submitAbfahrtskontrolle,
 * which queues the message.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import android.util.Base64;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.CanBusThread;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.events.EventDispatcher;
import ais.can.listener.FrameListener;
import ais.log.Logger;
import ais.outbound.MessageQueue;
import app.database.JobDatabase;
import app.message.DataMessage;
import app.tools.AisListener;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import app.tools.NfcHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Abfahrtskontrolle extends android.support.v7.app.AppCompatActivity implements
		FrameListener, FormBuilder.RowActionListener {
	/**
	 * 0 for a plain check, 1 when the "WB" extra is present, 2 for "CONTAINER". It picks the
	 * config file prefix and where the id goes in the message.
	 */
	int mode = 0;
	/**
	 * Set only by loadConfig, when the root attribute needDriver is "1" and the settings require a
	 * driver. It decides whether the message carries driverName and whether an empty driver must
	 * be confirmed.
	 */
	boolean needDriver = false;
	boolean checkDriverLicence = false;
	SharedPreferences prefs;
	private static Logger logger;
	/**
	 * Whole days since the epoch, by integer division. For example, 1700000000000 ms gives 19675.
	 * It is stored per item and compared against the "tage" limits.
	 */
	long daysSinceEpoch;
	/**
	 * Integer kilometres: a stored value of 123456 becomes 123. It is stored per item and compared
	 * against the "km" limits.
	 */
	int kmValue;
	String driverName = "";
	/**
	 * Holds the swap body or container id, depending on mode. It is shown above the list and
	 * written into the message.
	 */
	String wbOrContainerId = null;
	TextView driverNameView = null;
	TableLayout driverTable = null;
	TableLayout driverCheckTable = null;
	TextView driverNameCheckView = null;
	TableLayout checkTable;
	AlertDialog alertDialog;
	ImageButton nfcButton = null;
	TextView nfcTextView = null;
	boolean voluntary = false;
	/**
	 * One map per displayed check row, as returned by FormBuilder.addItemRow. The key "value"
	 * holds "0" when unanswered; "2" with negativfoto requires a photo. Validation, NFC handling
	 * and the message all read these maps.
	 */
	ArrayList<Hashtable<String, String>> entries = new ArrayList<Hashtable<String, String>>();
	boolean driverRegistration = false;
	boolean showAll = false;
	FormBuilder helper = null;
	/**
	 * Static, so onActivityResult can find the row whose photo was taken. The row map is read from
	 * the button's tag.
	 */
	public static ImageButton photoButton;
	public static Uri photoUri;
	/**
	 * Empty for German, so the plain "name" attribute is used. Otherwise it selects the
	 * "name_<suffix>" attribute.
	 */
	String languageSuffix = "";

	/**
	 * Fills the driver label from FMS frames only while the label is still empty. Only codes
	 * longer than 12 characters count, and the first element of CanState.findDriver is shown. The
	 * text is set through post so the view is updated on its own thread.
	 */
	@Override
	public void onFrame(int canCode, CanStatus2 canStatus) {
		if (driverNameView != null) {
			if (driverNameView.getText().length() < 1) {
				if (canStatus != null && canStatus.isReady3()) {
					String code = canStatus.getFms3().Driver1;
					if (code != null && code.length() > 12) {
						driverName = code;
						final String driver = CanState.findDriver(driverName)[0];
						if (driverNameView != null) {
							driverNameView.post(new Runnable() {
								public void run() {
									driverNameView.setText(driver);
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Handles a scanned NFC tag, but only when onItemAction has armed a row in nfcButton; rows
	 * whose map lacks "extra" are ignored. A found driver, or any tag on a non-driver row, marks
	 * the row "1" and disarms it. An unknown driver marks it "2" and keeps it armed for another
	 * scan.
	 */
	@Override
	protected void onNewIntent(android.content.Intent intent) {
		String tagString;
		tagString = NfcHelper.readTagFromIntent(intent,intent.getAction());
		if (nfcButton != null) {
			// An empty or blank tag changes nothing and keeps the row armed.
			if (tagString == null || tagString.trim().length() < 1) {
				logger.logDebug("leeres Tag gescannt");
				AppUtils.showToast(getString(R.string.NoData));
				return;
			}
			Hashtable<String, String> row = (Hashtable<String, String>) nfcButton
					.getTag();
			if (row.containsKey("extra")) {
				String extra = row.get("extra");
				ImageButton nfc = nfcButton;
				if (extra != null && extra.indexOf("driver") > -1) {
					String driver = JobDatabase
							.getDriverNameByPrefix(tagString);
					if (driver != null) {
						// These extras use the keys "idNFC-", "idB-" and "id-". loadConfig reads
						// them back, so a recreated activity shows the same answer.
						getIntent().putExtra("idNFC-" + row.get("id"),
								driver);
						nfcTextView.setText(driver);
						row.put("value", "1");
						row.put("bemerkung", tagString);
						getIntent().putExtra("idB-" + row.get("id"),
								tagString);
						nfc.setImageDrawable(this.getResources().getDrawable(
								R.drawable.check_kl));
						nfc.setEnabled(false);
						getIntent().putExtra("id-" + row.get("id"),
								row.get("value"));
						logger.logDebug("ABFKON:NFC Fahrer gefunden:"
								+ tagString + " - " + driver);
						// Disarming means the next scan is ignored until another row is armed.
						nfcButton = null;
						nfcTextView = null;
					} else {
						// The row stays armed, so scanning a valid tag afterwards can still turn
						// it green.
						nfc.setImageDrawable(this.getResources().getDrawable(
								R.drawable.cross2));
						row.put("value", "2");
						row.put("bemerkung", tagString);
						getIntent().putExtra("id-" + row.get("id"),
								row.get("value"));
						logger.logDebug("ABFKON:NFC Fahrer NICHT gefunden:"
								+ tagString);
					}
				} else {
					getIntent().putExtra("idNFC-" + row.get("id"),
							tagString);
					nfcTextView.setText(tagString);
					row.put("value", "1");
					row.put("value", "1");
					nfc.setImageDrawable(this.getResources().getDrawable(
							R.drawable.check_kl));
					row.put("bemerkung", tagString);
					getIntent().putExtra("idB-" + row.get("id"),
							tagString);
					logger.logDebug("ABFKON:NFC :" + tagString);
					getIntent().putExtra("id-" + row.get("id"),
							row.get("value"));
					nfcButton = null;
					nfcTextView = null;
				}
			}
		}
	}

	/**
	 * Sets up state from the Intent extras, builds the form, and wires the cancel and OK buttons.
	 */
	@Override
	public void onCreate(Bundle arg0) {
		// Day and km are computed before loadConfig, which measures each item's distance from its
		// last check with them.
		daysSinceEpoch = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
		kmValue = SettingsStore.getInstance().getKm() / 1000;
		prefs = GlobalApp.appContext.getSharedPreferences("Abfahrtskontrolle", 0);
		AppUtils.currentScreen = 4;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("SHOWALL")) {
				showAll = true;
			}
			if (extras.containsKey("FAHRERANMELDUNG")) {
				driverRegistration = true;
			}
			if (extras.containsKey("Freiwillig")) {
				voluntary = true;
			}
			// WB wins if both are present, because CONTAINER is only checked in the else branch.
			if (extras.containsKey("WB")) {
				mode = 1;
				wbOrContainerId = extras.getString("WB");
			}
			else if (extras.containsKey("CONTAINER")) {
				mode=2;
				wbOrContainerId = extras.getString("CONTAINER");
			}
		}
		// The locale is applied before super.onCreate and setContentView, so the inflated texts
		// use the chosen language.
		MainFrame.applyLocale(this);

		super.onCreate(arg0);
		if (logger ==null) {
			logger =ModuleManager.getInstance().createLogger("Config::");	
		}
		entries.clear();
		languageSuffix = AppSettings.getInstance().getLanguage();
		if (languageSuffix.equals("de")) {
			languageSuffix = "";
		}
		setContentView(R.layout.abfahrtskontrolle);

		LinearLayout topLayout = (LinearLayout) findViewById(R.id.linearLayoutAbfahrtskontrolle);
		int width = GlobalApp.getItemSize();
		 // The helper appends to topLayout, so the section order below is the on-screen order.
		 if (helper == null) {
			 helper = new FormBuilder(this,topLayout, width);
		 }
		setTitle(R.string.ais_app_name);
		if (mode > 0) {
			TextView info = new TextView(this);
			String text = "";
			if (mode ==1) {
				text = AppSettings.getInstance().getText(R.string.Wechselbruecke,"Wechselbruecke") +" " + wbOrContainerId;
				
			} else if (mode ==2) {
				text = AppSettings.getInstance().getText(R.string.Container,"Container") +" " + wbOrContainerId;
			}
			info.setText(text);
			info.setGravity(Gravity.CENTER_HORIZONTAL);
			topLayout.addView(info);
			
		}
		// Both driver tables start hidden. loadConfig makes them visible only when the root
		// element asks for them, so they must exist before it runs.
		driverTable = helper.addTableSection(null);
		driverTable.setVisibility(TableLayout.GONE);
		String driver = "";
		// The driver is preset from CanBusThread.lastInfo only when AisListener's last satellite
		// count is above 39. Otherwise the label stays empty and onFrame may fill it later.
		if (AisListener.getInstance().getLastSatelliteCount() > 39 ) {
			driverName = CanBusThread.lastInfo;
			driver = CanState.findDriver(driverName)[0];
		}
		driverNameView = helper.addLabelValueRow(driverTable,
				getString(R.string.Fahrer), driver);
		driverNameView.setContentDescription("tvDriverName");
		
		driverCheckTable = helper.addTableSection(null);
		driverCheckTable.setVisibility(TableLayout.GONE);		
		driverNameCheckView = helper.addLabelValueRow(driverCheckTable,
				getString(R.string.Fahrer), "");
		driverNameCheckView.setContentDescription("tvDriverNameCheck");
		
		checkTable = helper.addTableSection(getString(R.string.BitteUeberpruefen));
		checkTable.setColumnStretchable(0, true);
		// A failure here is only logged. The screen keeps whatever rows were added before the
		// error.
		try  {
			loadConfig(driverRegistration,false, mode);
		}
		catch (Exception e) {
			logger.logDebugException("ReadAbfahrtskontrolleConfig", e);
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;

		LinearLayout tableButtons = new LinearLayout(this);
		tableButtons.setOrientation(LinearLayout.HORIZONTAL);
		tableButtons.setLayoutParams(layoutParams);
		topLayout.addView(tableButtons);

		Button buttonFahrtAbbrechen = new Button(this);
		buttonFahrtAbbrechen.setLayoutParams(layoutParams);
		buttonFahrtAbbrechen.setText(getString(R.string.Abbrechen));
		buttonFahrtAbbrechen.setContentDescription("btn_Abbrechen");
		buttonFahrtAbbrechen.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.button_red));
		buttonFahrtAbbrechen
				.setOnClickListener(new Button.OnClickListener() {

					public void onClick(View v) {
						setResult(RESULT_OK);
						finish();
					}
				});

		tableButtons.addView(buttonFahrtAbbrechen);
		// INVISIBLE keeps the button's space, so OK keeps its half of the row. A cancel only
		// exists for voluntary checks.
		if (!voluntary) {
			buttonFahrtAbbrechen.setVisibility(View.INVISIBLE);
		}

		Button buttonFahrtOk = new Button(this);
		buttonFahrtOk.setLayoutParams(layoutParams);
		buttonFahrtOk.setText(getString(R.string.OK));
		buttonFahrtOk.setContentDescription("btn_OK");
		buttonFahrtOk.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_green));
		buttonFahrtOk.setOnClickListener(new Button.OnClickListener() {
			// Checks run in priority order: missing photos, then missing remarks, then unanswered
			// items. Only the last can be overridden, via showMissingCheckDialog; the first two
			// just show a message.
			public void onClick(View confirmButton) {
				boolean photoMissing = false;
				boolean remarkMissing = false;
				boolean inputMissing = false;
				View firstRow = null;
				for (final Hashtable<String, String> entry : entries) { 
					String key = entry.get("id");
					String value = entry.get("value");
					// "0" is the unanswered value. In that case the photo test below is skipped,
					// but the remark test still runs.
					if (value.equals("0")) {
						inputMissing = true;
					} else if (value.equals("2") &&entry.containsKey("negativfoto") 
							&& entry.get("negativfoto").equals("true")) {
							String text = entry.get("pics");
							if (text == null) {
								photoMissing = true;
								final View row = findRowByTag("TR_" + key);
								if (row != null) {
									row.setBackgroundColor(0xffff0000);
									if (firstRow == null) {
										firstRow = row;
										// The scroll is posted so it runs after this click
										// returns. Only the first highlighted row is scrolled to.
										new Handler().post(new Runnable() {
											public void run() {
												ScrollView sv = (ScrollView) findViewById(R.id.scrollViewAbfahrtskontrolle);
												sv.scrollTo(0, row.getTop());
												row.requestFocus(); 
											}
										});
									
									}
								}
							}
					}
					// A remark is required only when the row map holds both keys, and an empty
					// remark counts as missing.
					if (entry.containsKey("bemerkung") && entry.containsKey("bemerkungszwang")) {
						String text = entry.get("bemerkung");
						if (text == null || text.length() ==0) {
							remarkMissing = true;
							final View row = findRowByTag("TR_" + key);
							if (row != null) {
								row.setBackgroundColor(0xffff0000);
								if (firstRow == null) {
									firstRow = row;
									new Handler().post(new Runnable() {
										public void run() {
											ScrollView sv = (ScrollView) findViewById(R.id.scrollViewAbfahrtskontrolle);
											sv.scrollTo(0, row.getTop());
											row.requestFocus(); 
										}
									});
								
								}
							}
						}
					}
				}
				if (photoMissing) {
					AppUtils.showMessage(R.string.BitteFoto,Abfahrtskontrolle.this); 
				} else if (remarkMissing) {
					AppUtils.showMessage(R.string.BitteBemerkung,Abfahrtskontrolle.this); 
				} else if (!inputMissing) {
	
					if (needDriver) {
						
						// Without a known driver, the user must confirm before the check is sent.
						// Cancel leaves the screen open.
						if (driverName == null		|| driverName.length() < 1) {
							if (alertDialog != null) {
								alertDialog.dismiss();
							}
							AlertDialog.Builder confirm = new AlertDialog.Builder(
									Abfahrtskontrolle.this);
							confirm.setTitle(R.string.Fehler);
							confirm.setMessage(R.string.AbfKontrOhneFahrer);
							confirm.setIcon(R.drawable.icon);
							confirm.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											submitAbfahrtskontrolle();
											setResult(RESULT_OK);
											finish();
										}
									});
							confirm.setNegativeButton(R.string.Abbrechen,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							alertDialog = confirm.create();
							alertDialog.show();
						} else {
							submitAbfahrtskontrolle();
							setResult(RESULT_OK);
							finish();
						}
	
					} else {
						submitAbfahrtskontrolle();
						setResult(RESULT_OK);
						finish();
					}
				} else {
					showMissingCheckDialog();
				}
			}
		});
		tableButtons.addView(buttonFahrtOk);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Linear search of checkTable's direct children for a row tagged "TR_" plus the item id. It
	 * returns null if none matches, and callers then skip highlighting.
	 */
	private View findRowByTag(String tag) {
		for (int i = 0; i < checkTable.getChildCount(); i++) {
			View row = checkTable.getChildAt(i);
			Object rowTag = row.getTag();
			if (rowTag != null && rowTag.equals(tag)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * The result is set either way, but the screen only closes on back when the check is
	 * voluntary.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		if (voluntary) {
			super.onBackPressed();
		}
	}

	/**
	 * Lets the user send despite unanswered items. Confirming repeats the same driver check as the
	 * OK button.
	 */
	void showMissingCheckDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle(R.string.Fehler);
		confirm.setMessage(R.string.PruefungFehlt);
		confirm.setIcon(R.drawable.icon);
		confirm.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (needDriver) {
							if (driverName == null || driverName.length() < 1) {
								if (alertDialog != null) {
									alertDialog.dismiss();
								}
								AlertDialog.Builder confirm = new AlertDialog.Builder(
										Abfahrtskontrolle.this);
								confirm.setTitle(R.string.Fehler);
								confirm.setMessage(R.string.AbfKontrOhneFahrer);
								confirm.setIcon(R.drawable.icon);
								confirm.setPositiveButton(R.string.OK,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												submitAbfahrtskontrolle();
												setResult(RESULT_OK);
												finish();
											}
										});
								confirm.setNegativeButton(R.string.Abbrechen,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								alertDialog = confirm.create();
								alertDialog.show();
							} else {
								submitAbfahrtskontrolle();
								setResult(RESULT_OK);
								finish();
							}

						} else {
							submitAbfahrtskontrolle();
							setResult(RESULT_OK);
							finish();
						}
					}
				});
		confirm.setNegativeButton(R.string.Abbrechen,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog = confirm.create();
		alertDialog.show();
	}

	/**
	 * NFC dispatch and the FMS listener are active only while the screen is in the foreground;
	 * onPause undoes both in the same order.
	 */
	@Override
	public void onResume() {
		super.onResume();
		NfcHelper.enableForegroundDispatch(this);
		EventDispatcher.registerFmsListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		NfcHelper.disableForegroundDispatch(this);
		EventDispatcher.unregisterFmsListener(this);
	}

	/**
	 * Drops the armed NFC row so a late intent cannot touch views of a destroyed screen.
	 */
	@Override
	public void onDestroy() {
		logger.logInfo("Abfahrtskontrolle onDestroy");
		nfcButton = null;
		nfcTextView = null;
		super.onDestroy();
		AppUtils.currentScreen = 126;
	}

	/**
	 * Builds one '#'-separated text message. For example, prefix "P", one item "3" valued "1" with
	 * remark "a#b" and no photos gives "P$ABFKON#<date>#3=1|a b||#". The optional WB id comes
	 * next, then "#" plus the driver text and "#", then the optional container id and a final "#".
	 * Items are joined by ';'. Each item is "id=value|remark|" followed by its Base64 photos, each
	 * ending in '|'.
	 */
	void submitAbfahrtskontrolle() {
		Date now = AppUtils.now();
		String device = AppUtils.getInstance().getMessagePrefix();
		device += "$";
		device += "ABFKON";
		device += "#";
		device += AppUtils.DateFormatter2.format(now);
		device += "#";
		boolean noSeperator = true;
		for (Hashtable<String, String> row : entries) {
			String id = row.get("id");
			String value = row.get("value");
			Log.d("AMS", "id:" + id + " / value: " + value);

			// Answer "1" always saves km and day as the item's last check. Answer "2" saves them
			// only when external mode is off, so the next check's interval starts from these
			// values.
			if (value.equals("1")
					|| (value.equals("2") && !AppSettings.getInstance()
							.isExternalEnabled())) {
				prefs.edit().putInt("km_" + id, kmValue).commit();
				prefs.edit().putLong("tage_" + id, daysSinceEpoch).commit();
			}
			if (noSeperator) {
				noSeperator = false;
			} else {
				device += ";";
			}
			device += id;
			device += "=";
			device += value;
			device += "|";
			if (row.containsKey("bemerkung")) {
				// '#' is replaced because it separates the message fields.
				device += row.get("bemerkung").replace('#', ' ');
			}
			device += "|";
			if (row.containsKey("pics")) {
				String pics = row.get("pics");
				if (pics != null) {
					// Photo URIs are stored joined by '#'. Each one is loaded scaled, compressed
					// as JPEG at quality 70, and encoded in Base64. A photo that fails to load is
					// left out and the message is still sent.
					String[] pictures = pics.split("#");

					for (String p : pictures) {
						Uri photoUri = Uri.parse(p);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							Bitmap bitmap = PhotoSender
									.loadScaledBitmap(photoUri);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
							
							byte[] photo = baos.toByteArray();
							baos.close();
							bitmap.recycle();
							device += Base64.encodeToString(photo,0);
							device += "|";
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}

		device += "#";
		// The WB id goes before the driver field, the container id after it, so the receiver can
		// tell them apart by position.
		if (mode ==1 && wbOrContainerId !=null && wbOrContainerId.length()>0) {
			device += wbOrContainerId;
		}
		// With needDriver, the driver text sent is driverName, possibly empty if the user
		// confirmed; otherwise it is the last CAN info.
		if (needDriver) {
			device += "#";
			device += driverName;
			device += "#";
		} else {
			device += "#";
			device += CanBusThread.lastInfo;
			device += "#";
		}
		if (mode ==2 && wbOrContainerId !=null && wbOrContainerId.length()>0) {
			device += wbOrContainerId;
		}
		device += "#";

		DataMessage message = new DataMessage(device);
		MessageQueue.getInstance().enqueue(message);
	}

	/**
	 * Handles the camera result for request code 1. New URIs are appended with '#' to the row's
	 * "pics" and mirrored into the "idURI-" extra. The row's red highlight is then cleared, so the
	 * OK check passes for it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ModuleManager.getInstance().getDataStore().info("Zustellstatus::","Zustellstatus:onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		MainFrame.applyLocale(this);

		if (requestCode == 1) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				logger.logInfo("Foto empfangen");
				if (photoButton != null && photoUri != null) {
					Hashtable<String, String> data2 = (Hashtable<String, String>) photoButton
							.getTag();
					String photoStr;
					String photoRef = data2.get("pics");
					if (photoRef == null) {
						photoRef = "";
					}
					if (photoRef.length() > 0) {
						photoStr = photoRef + "#" + photoUri.toString();
					} else {
						photoStr = photoUri.toString();
					}
					data2.put("pics", photoStr); 
					String id = data2.get("id");
						getIntent().putExtra("idURI-" + id, photoStr);
					View row = findRowByTag("TR_" + id);
						if (row != null) {
							row.setBackgroundColor(0x0);
						}
				}
			}
		}
	}	
	/**
	 * The file name is built as prefixes on "Abfahrtskontrolle.xml": for example, momMode with
	 * mode 1 gives "wb_mom-Abfahrtskontrolle.xml". Missing storage or a missing file returns
	 * without rows and without closing. The mode parameter hides the field of the same name.
	 */
	public void loadConfig(boolean register,boolean nopause, int mode) {
		try {
			FileReader reader = null;
			String file_Path = "Abfahrtskontrolle.xml";
			if (AppSettings.momMode) {
				file_Path = "mom-" + file_Path;
			}
			if (mode ==1) {
				file_Path = "wb_" + file_Path;
			} else if (mode ==2) {
				file_Path = "container_" + file_Path;
			}
			File sdcard = android.os.Environment.getExternalStorageDirectory();
			File file = new File(sdcard, file_Path);

			// check that it exists
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				if (file.exists()) {
					try {
						reader = new FileReader(file);
					} catch (FileNotFoundException e) {
						Log.e("AMS", file_Path + " not found", e);
						return;
					}
				} else {
					ModuleManager.getInstance().getDataStore().info("Abfahrtskontrolle::", "'" + file_Path
								+ "' not found");
					return;
				}
			} else {
				return;
			}
			// build the XML Parser
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			String tagName;
			// xml tags
			String attrName;
			String name2;
			// The root element's attributes switch on the driver table and the licence check.
			// Their tables already exist from onCreate.
			AppSettings.expectStartTag(parser, "root");
			String needs = parser.getAttributeValue(null, "needDriver");
			if ("1".equals(needs)) {
				if(AppSettings.getInstance().isDriverRequired()) {
					driverTable.setVisibility(TableLayout.VISIBLE);
					needDriver = true;
				}
			}
			needs = parser.getAttributeValue(null, "checkDriverLicence");
			if ("1".equals(needs)) {
				driverCheckTable.setVisibility(TableLayout.VISIBLE);
				checkDriverLicence = true;
			}

			AppSettings.nextElement(parser);
			// Loop through each start tag
			while (true) {
				tagName = parser.getName();
				if (tagName == null) {
					break;
				} else if (tagName.equals("status")) {
					boolean signText = false;
					boolean showPhoto = false;
					String quelle = parser.getAttributeValue("", "name");
					attrName = quelle;
					if (languageSuffix.length() > 0) {
						name2 = parser.getAttributeValue("", "name_" + languageSuffix);
						if (name2 != null && name2.length() > 0) {
							attrName = name2;
						}
					}
					boolean colorRed = false;

					boolean showCheck = false;
					String id = parser.getAttributeValue("", "id");
					String extra = parser.getAttributeValue("", "extra");
					// A never-checked item reads 0 for both, so km equals kmValue and tage equals
					// daysSinceEpoch. For example, 19675 days is far above a limit of 7.
					int lastCheckKm = prefs.getInt("km_" + id, 0);
					int km = kmValue - lastCheckKm;
					long lastCheckDays = prefs.getLong("tage_" + id, 0);
					long tage = daysSinceEpoch - lastCheckDays;

					// read the child elements up to the next status element
					while (true) {
						AppSettings.nextElement(parser);
						tagName = parser.getName();
						if (tagName == null) {
							break;
						}
						else if (tagName.equals("fa")) {
							// "fa" children count only when the registration flag is set, and
							// "pause" children only when nopause is true. onCreate passes false
							// for nopause.
							if (register) {
								String fahrerAnmeldung = parser.nextText();
								if (fahrerAnmeldung.equals("true")) {
									showCheck = true;
								}
							}

						}
						else if (tagName.equals("pause")) {
							if (nopause) {
								String isPausenKontrolle = parser.nextText();
								if (isPausenKontrolle.equals("true")) {
									showCheck = true;
								}
							}

						}
						else if (tagName.equals("km")) {
							int kmConfig = Integer
									.parseInt(parser.nextText());
							// The km limit needs strictly more: with kmValue 5120, a last check at
							// 5000 and a limit of 100, 120 > 100 shows the row. The day limit in
							// the next branch already triggers when equal.
							if (km > kmConfig) {
								showCheck = true;
							}
						} else if (tagName.equals("tage")) {
							int tageConfig = Integer
									.parseInt(parser.nextText());
							if (tage >= tageConfig) {
								showCheck = true;
							}
						} else if (tagName.equals("bemerkung")) {
							// A remark zwang of "1" only sets colorRed. Whether a remark is
							// enforced depends on the row map built by the helper.
							String zwang = parser.getAttributeValue(null, "zwang");
							if (zwang != null && zwang.compareTo("1")==0) {
								colorRed = true;
							} 
							String showText = parser.nextText();
							if (showText.equals("true")) {
								signText = true;
							}
						} else if (tagName.equals("negativfoto")) {
							String showCheckText = parser.nextText();
							if (showCheckText.equals("true")) {
								showPhoto = true;
							}
						} else if (tagName.equals("status")) {
							break;
						}

					}
					// Previous answers, remarks, photos and NFC state are restored from the Intent
					// extras, falling back to unanswered and empty.
					if (showCheck || showAll) {
						String value = "0";
						String bemerkung = "";
						String pics = null;
						String nfcStr = "";
						boolean nfcActive = false;
						Bundle extras = getIntent().getExtras();
						if (extras != null) {
							if (extras.containsKey("id-" + id)) {
								value = extras.getString("id-" + id);
							}
							if (extras.containsKey("idB-" + id)) {
								bemerkung = extras.getString("idB-" + id);
							}
							if (extras.containsKey("idURI-" + id)) {
								pics = extras.getString("idURI-" + id);
							}
							if (extras.containsKey("idNFC-" + id)) {
								nfcStr = extras.getString("idNFC-" + id);
							}
							if (extras.containsKey("idnfcactive-" + id)) {
								nfcActive = true;
							}
						}
						// The last-check line appears only once a day was saved for this item; it
						// shows the elapsed days and km.
						if (lastCheckDays > 0) {
							attrName+= "\r\n";
							attrName += this.getResources()
									.getString(R.string.LetztePruefung)
									.replace("@tage", String.valueOf(tage))
									.replace("@km", String.valueOf(km));
						}
						Hashtable<String, String> params =  helper.addItemRow(checkTable,attrName,id,value,signText,bemerkung,showPhoto,getIntent(),quelle,pics,colorRed,extra,nfcStr,nfcActive,this);
						entries.add(params);
					}
				} else {
					// Unknown top-level tags are skipped.
					AppSettings.nextElement(parser);
				}
			}
			// Nothing due means nothing to check, so the screen closes with RESULT_OK.
			if (entries.size() ==0) {
				logger.logDebug("Abfahrtskontrolle leer.");
				setResult(RESULT_OK);
				finish();
			}
		} catch (XmlPullParserException e) {
			Log.e("AMS", "exception parsing ais-mobile-connection file.", e);
		} catch (IOException e) {
			Log.e("AMS", "exception parsing ais-mobile-connection file.", e);
		}
	}

	/**
	 * Arms one row for NFC scanning. The previous row's "idnfcactive-" extra is removed first, so
	 * at most one row is marked active. Any failure leaves no row armed.
	 */
	@Override
	public void onItemAction(ImageButton nfc, TextView textView) {

		try {
			
			if (nfcButton != null) {
				Hashtable<String, String> row = (Hashtable<String, String>) nfcButton	.getTag();
				getIntent().removeExtra("idnfcactive-" + row.get("id"));			
			}
			nfcButton = nfc;
			nfcTextView = textView;
			Hashtable<String, String> row = (Hashtable<String, String>) nfcButton.getTag();
			getIntent().putExtra("idnfcactive-" + row.get("id"),"1");				
		} catch (Exception e) {
			nfcButton = null;
			nfcTextView = null;
		}
		
	}
	@Override
	public void onItemActionWithViews(ImageButton nfc, TextView textView, ImageButton photoButton,
			View row) {
		
	}	
}
