/*
 * Shows a diagnostic screen for a Bluetooth-connected CAN adapter and lets service users send raw
 * commands to it. Decoded frames arrive through onFrame and update the shared static canData; text
 * replies arrive through onFields, onLine and onMessage. Because those callbacks may run off the
 * UI thread, they hand their results to uiHandler or post Runnables, and only those touch the
 * views. onResume registers this instance with EventDispatcher, BluetoothHelper and
 * RtdTicketService, and onPause removes it. The static adminMode decides in onCreate which
 * sections are built, so switching it restarts the activity.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import ais.can.FMS1;
import ais.can.FMS2;
import ais.can.FMS3;
import ais.can.FMS4;
import ais.can.events.EventDispatcher;
import ais.can.listener.FieldsListener;
import ais.can.listener.FrameListener;
import ais.can.listener.LineListener;
import ais.can.listener.MessageListener;
import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.CanBusThread;
import ais.can.rtd.RtdTicketService;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.tools.BluetoothHelper;
import app.tools.GlobalApp;
import app.tools.FormBuilder;
import ais.tools.cantest.CanTestResult;
import ais.tools.cantest.CanTestValue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.io.File;
import java.io.FileFilter;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implements all four listener interfaces so one instance can receive frames, field-split lines,
 * raw Bluetooth lines and RTD responses.
 */
public class CanInfo extends AppCompatActivity implements FieldsListener,LineListener,FrameListener,MessageListener {
	/**
	 * Set only between onResume and onPause; background callbacks post to this instance's handler
	 * and do nothing when it is null.
	 */
	static CanInfo activeInstance;
	
	/**
	 * Static, so it survives the restart that onOptionsItemSelected triggers; while true, onCreate
	 * builds the service, RTD and sender sections.
	 */
	public static boolean adminMode = false;
	/**
	 * Shared across activity instances; onCreate creates it only if it is null, so collected
	 * results persist until ResetTest replaces it.
	 */
	public static CanTestResult canData;
	
	/**
	 * The S/N, Firmware, DCF and TachoK rows are filled by uiHandler from $ExtendedVersion and
	 * TachoK replies; rtdLicenseView exists only in service, developer or admin mode.
	 */
	TextView serialNumberView,firmwareView,dcfView,licenseView,rtdLicenseView,tachoKView;
	TextView rtdResponseView,rtdSettingsView,speedView;
	LinearLayout settingsLayout;
	Spinner btDeviceSpinner;
	AutoCompleteTextView commandInput;
	Hashtable<String, TextView> tachoViews, vehicleViews;
	TextView statusView;
	
	/**
	 * ARGB values used for failed or unknown results (light red) and passed results (light green).
	 */
	final int colorError = Color.parseColor("#FFFF8884");
	final int colorOk = Color.parseColor("#FF68FF68");
	
	FormBuilder viewFactory = null;
	TextView[] valueViews = null;
	/**
	 * When true, onCreate shows "verbunden" regardless of CanState; refreshStatus reads the flag
	 * differently, as described there.
	 */
	boolean reconnecting = false;
	
	/**
	 * Builds the whole form in one pass with FormBuilder; rows are appended to settingsLayout in
	 * call order, so the order of the calls below is the on-screen order.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the earlier results when the activity is recreated, for example after the admin
		// login restarts it.
		if (CanInfo.canData == null) CanInfo.canData = new CanTestResult();
		
		// Lets the first frame after creation trigger the TachoK and $ExtendedVersion request
		// again in onFrame.
		tachoRequested = false;
		
		tachoViews = new Hashtable<String, TextView>();
		vehicleViews = new Hashtable<String, TextView>();
		setContentView(R.layout.vieweinstellung);
		TextView vt = (TextView) findViewById(R.id.TextViewSendungsbearbeitung);
		vt.setText("CAN Info");
		
		settingsLayout = (LinearLayout) findViewById(R.id.LinearLayoutEinstellungen);
		// Reused if already set, but since fields start out null on a new instance, a fresh
		// builder is made on each creation.
		if (viewFactory == null) viewFactory = new FormBuilder(this, settingsLayout, GlobalApp.getItemSize());
		if (valueViews == null) valueViews = new TextView[15];
		
		TableLayout table = viewFactory.addTableSection("CANTest");
		
		// The reset button discards all collected values, redraws with the empty result, re-arms
		// the one-shot tacho request and re-enables SendTest, which disables itself after each
		// use.
		if (AppSettings.getInstance().isDeveloperMode() || adminMode) 
		viewFactory.addButton(table, "ResetTest").setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				CanInfo.canData = new CanTestResult();
				CanInfo.this.refreshStatus();
				CanInfo.this.tachoRequested = false;
				sendTestButton.setEnabled(true);
				
			}	
		});
		
		// State codes map as 0 to initwert (red), 1 to verbunden (green), 2 to Open (yellow) and 3
		// to getrennt (red); any other code keeps "init" in red.
		String initString = "init";
		int color = colorError;
		if (!reconnecting) {
	    	switch(CanState.getState())	{
	    	case 0:
	    		initString = "initwert";
	    		color = colorError;
	    		break;
	    	case 2:
	    		initString = "Open";
	    		color = Color.YELLOW;
	    		break;
	    	case 1:
	    		initString = "verbunden";
	    		color = colorOk;
	    		break;
	    	case 3:
	    		initString = "getrennt";
	    		color = colorError;
	    		break;
	    	
	    	}
		} else {
			initString = "verbunden";
    		color = colorOk;
    		reconnecting = false;
		}
		
		// Initial status row; later updates come from refreshStatus.
		statusView = viewFactory.addLabelValueRow(table, "CAN-Status", initString);
		statusView.setBackgroundColor(color);
		// With construct true, fillValueRows only creates empty red rows and records them by key;
		// values are written later by refreshStatus.
		fillValueRows(canData.getTachoValues(),viewFactory.addTableSection("Tacho"),true,tachoViews);
		fillValueRows(canData.getVehicleValues(),viewFactory.addTableSection("Fahrzeug"),true,vehicleViews);
		TableLayout infoTable = viewFactory.addTableSection("Sonstiges");
		serialNumberView = viewFactory.addLabelValueRow(infoTable, "S/N", "");
		firmwareView = viewFactory.addLabelValueRow(infoTable, "Firmware", "");
		dcfView = viewFactory.addLabelValueRow(infoTable, "DCF", "");
		licenseView = viewFactory.addLabelValueRow(infoTable, "Lizenz", "");
		tachoKView = viewFactory.addLabelValueRow(infoTable, "TachoK", "");
		
		TableLayout rtdTable = viewFactory.addTableSection("RTD_Plugin");
		rtdResponseView = viewFactory.addLabelValueRow(rtdTable, "RTD-Antwort", "-");
		rtdResponseView.setBackgroundColor(colorError);
		
		// The RTD check runs in a fixed order: no connection, then CRC off, then no sqField3, then
		// sqField3 without "RTD_SQ"; only when all pass is it shown as Ok.
		if (AppSettings.getInstance().isServiceMode() || AppSettings.getInstance().isDeveloperMode() || adminMode) {
			rtdSettingsView = viewFactory.addLabelValueRow(rtdTable, "RTD_Settings", "");
			speedView = viewFactory.addLabelValueRow(rtdTable, "Speed", "");
			rtdLicenseView = viewFactory.addLabelValueRow(rtdTable, "Lizenz", "");
			
			if (CanState.getState() == 1) {
				if (!CanParameters.isUseCrc()) {
					rtdSettingsView.setText("CRC nicht Aktiv!");
					rtdSettingsView.setBackgroundColor(Color.YELLOW);
				} else if (CanState.sqField3 == null) {
					rtdSettingsView.setText("FLEX Lizenz nicht erkannt!");
					rtdSettingsView.setBackgroundColor(Color.YELLOW);
				} else if (CanState.sqField3.indexOf("RTD_SQ") < 0) {
					rtdSettingsView.setText("Falsche Lizenz");
					rtdSettingsView.setBackgroundColor(Color.YELLOW);
				} else {
					rtdSettingsView.setText("Ok");
					rtdSettingsView.setBackgroundColor(colorOk);
				}
			} else {
				rtdSettingsView.setText("keine Verb.");
				rtdSettingsView.setBackgroundColor(colorError);
			}
				
			// Both CRC buttons change the stored setting and then close the bus connection held by
			// ModuleManager; the toast only announces the restart.
			viewFactory.addButton(rtdTable, "CRC Aktivieren").setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					CanParameters.enableCrc();
					ModuleManager.getInstance().getCanBus().close();
					
					AppUtils.showToast("CAN Neustart");
				}	
			});
			
			viewFactory.addButton(rtdTable, "CRC Deaktivieren").setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					CanParameters.disableCrc();
					ModuleManager.getInstance().getCanBus().close();
					
					AppUtils.showToast("CAN Neustart");
				}	
			});
			
			// The baud code sits in the fifth comma-separated slot, for example "SETFG,,,,301,..."
			// gives fields[4] = "301"; onFields reads the same slot of a $FG reply to label 250kB
			// or 500kB.
			viewFactory.addButton(rtdTable, "Setze auf 250KB").setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					CanBusThread.setPendingLine("SETFG,,,,301,,,,,,,512");
					speedView.setText(""); 
				}	
			});
			viewFactory.addButton(rtdTable, "Setze auf 500KB").setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) { 
					CanBusThread.setPendingLine("SETFG,,,,302,,,,,,,512");
					speedView.setText("");
				}	
			});
			
			// Clears the speed row first so that a missing reply stays visible as an empty field.
			viewFactory.addButton(rtdTable, "Frage Baudrate ab").setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					CanInfo.this.speedView.setText("");
					CanBusThread.setPendingLine("ReqFG,1");
				}	
			});
			
			// Both RTD test buttons reset the response row to empty and red before queuing fixed
			// bytes; onMessage recolours it when an answer arrives.
			viewFactory.addButton(rtdTable, "Teste RTD-Nachricht").setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) { 
					CanInfo.this.rtdResponseView.setText("");
					CanInfo.this.rtdResponseView.setBackgroundColor(colorError);
					CanBusThread.setPendingBytes(CanBusThread.hexToBytes("24542C3101018009"),false);
					AppUtils.showToast("Nachricht wird versendet");
				}	
			});
			
			viewFactory.addButton(rtdTable, "Frage TachoVersion ab").setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) { 
					CanInfo.this.rtdResponseView.setText("");
					CanInfo.this.rtdResponseView.setBackgroundColor(colorError);
					CanBusThread.setPendingBytes(CanBusThread.hexToBytes("24542C22F192"),false);
					AppUtils.showToast("Nachricht wird versendet");
				}	
			});
		}
		
		// Builds the test section only in service, developer or admin mode, so sendTestButton
		// stays null otherwise.
		if (AppSettings.getInstance().isServiceMode() || AppSettings.getInstance().isDeveloperMode() || adminMode) {
			TableLayout testTable = viewFactory.addTableSection("Test");
			sendTestButton = viewFactory.addButton(testTable, "SendTest");
			// Sends one test report per click; the button disables itself and only ResetTest
			// enables it again.
			sendTestButton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					v.setEnabled(false);
					StringBuilder dataSb = new StringBuilder();
					// Message layout: "$CANTEST#" + report + "#" + S/N;Firmware;DCF;TachoK;" + "#"
					// + timestamp + "#", taking the current text of the info rows.
					dataSb.append("$CANTEST#").append(CanInfo.canData.getReport())
					.append("#").append(serialNumberView.getText())
					.append(";").append(firmwareView.getText())
					.append(";").append(dcfView.getText())
					.append(";").append(tachoKView.getText())
					.append(";#").append(AppUtils.getInstance().getTimestamp())
					.append("#");
					app.message.Message2 msg2 = MessageFactory.getInstance().buildMessage(dataSb.toString());	
					// The timestamp is stored under "lastautocheck" before enqueueing, so it is
					// updated even when enqueue returns false.
					CanPrefs.setIntChecked("lastautocheck", AppUtils.getInstance().getTimestamp());
					// The confirmation toast appears only when the queue accepts the message.
					if (MessageQueue.getInstance().enqueue(msg2)) AppUtils.showToast("Test versendet");
				}	
			});
		}
		
		// Collects bonded device names for the spinner even when the spinner is not built; "-" is
		// always the first entry.
		Set<BluetoothDevice> btdevices = BluetoothHelper.getInstance().getBondedDevices();
		
		btNames.add("-");
		
		String devName = SettingsStore.getInstance().getCanName();
		
		if (btdevices != null) for (BluetoothDevice dev: btdevices) {
			String name = dev.getName();
			btNames.add(name);
			Log.i("BTTEST", name + " " + dev.getAddress());
		}
		
		// The device spinner and the command sender exist only in service, developer or admin
		// mode.
		if (AppSettings.getInstance().isServiceMode() || AppSettings.getInstance().isDeveloperMode() || adminMode) {
			btDeviceSpinner = new Spinner(this);
			btDeviceSpinner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 1f));
			btDeviceSpinner.setBackgroundColor(Color.YELLOW);
			// A choice that equals the stored CAN name does nothing; if another name is already
			// stored the user is asked to remove that pairing first, otherwise pairing starts with
			// the chosen name. Choosing "-" only logs.
			btDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					String key = btDeviceSpinner.getSelectedItem().toString();
					if (key != null && key != "-") if (key.equals(SettingsStore.getInstance().getCanName())) return;
					else if (SettingsStore.getInstance().getCanName() != null && SettingsStore.getInstance().getCanName().length() > 0) {
						AppUtils.showToast("Zuerst alte Paarung entfernen!");
					} else {
						AppUtils.showToast("Starte BT-Paarung");
						AppUtils.startBluetoothPairing(key,null);
					}
					
					Log.i("BTTEST","INDEX:" + key);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			String selectedDevice = SettingsStore.getInstance().getCanName(); 
			
			String[] bnlist = new String[btNames.size()];
			btNames.toArray(bnlist);
			int spinnerSelectedIndex = btNames.indexOf(selectedDevice);
			
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
	                this, android.R.layout.simple_spinner_item, bnlist); //selected item will look like a spinner set from XML
	        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        btDeviceSpinner.setAdapter(spinnerArrayAdapter);
			
			
			// One listener for all sender buttons that dispatches on the button's label: a few
			// labels map to fixed commands or actions, and any other label is sent as the command
			// text itself.
			final View.OnClickListener clickListener = new View.OnClickListener() {
		        public void onClick(View v) {
		        	String key = ((Button) v).getText().toString();
		        	
		        	// Sends whatever is typed in the auto-complete field, not the button label.
		        	if ("Senden".equals(key)) {
		        		CanBusThread.setPendingLine(commandInput.getText().toString());		        		
		        	} else if ("BluetoothSettings".equals(key)) {
		        		Intent intent = new Intent();
		        		 intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		        		 startActivity(intent);
		        	} else if ("BluetoothSuche".equals(key)) {
		        		BluetoothHelper.getInstance().startScan(true);
		        	} else if ("BT-Paarung entfernen".equals(key)) {
		        		AppUtils.removeBluetoothPairing();
		        		AppUtils.showToast("Paarung entfernt");
		        	} else if ("TACHO INIT".equals(key)) {
		        		CanBusThread.setPendingLine("SetTachoK,0,1,512");
		        	} else if ("TACHO VDO".equals(key)) {
		        		CanBusThread.setPendingLine("SetTachoK,8,2,512");
		        	} else if ("TACHO STONE".equals(key)) {
		        		CanBusThread.setPendingLine("SetTachoK,8,3,512");
		        	} else {
		        		// Lets buttons such as "SqBTVersion,1" work simply by using the command as
		        		// their label.
		        		CanBusThread.setPendingLine(key);
		        	}
				}
			};
			
			
		
			TableLayout senderTable = viewFactory.addTableSection("CANSender");
			TableRow trow = new TableRow(this);
			senderTable.addView(trow);
			trow.addView(btDeviceSpinner);
			Button btBT = viewFactory.addButton(senderTable, "BluetoothSuche");
			btBT.setTextColor(Color.BLUE);
			
			btBT.setOnClickListener(clickListener);
			
			// Suggestions for the command field; the field starts with "TachoK,1".
			String[] presets = {"SetTachoK,8,2,512", "SetTachoK,0,1,512", "TachoK,1", "SetTachoK,8,3,512","$ExtendedVersion,1","!DIRON", "!DIROF","!BUFON","!BUFOF","!BUFAM","$$STARTBINARYMODE|","$$EXECOMMANDRETURN|"};
			commandInput = viewFactory.addAutoCompleteField(senderTable, "TachoK,1", presets ,this, R.string.Ja);
		
			Button b2 = viewFactory.addButton(senderTable, "Senden");
		    b2.setOnClickListener(clickListener);	
		    
		    Button b3 = viewFactory.addButton(senderTable, "BT-Paarung entfernen");
		    b3.setTextColor(colorError);
			b3.setOnClickListener(clickListener);
			
			viewFactory.addButton(senderTable, "TACHO INIT").setOnClickListener(clickListener);
			viewFactory.addButton(senderTable, "TACHO VDO").setOnClickListener(clickListener);
			viewFactory.addButton(senderTable, "TACHO STONE").setOnClickListener(clickListener);
			viewFactory.addButton(senderTable, "$ExtendedVersion,1").setOnClickListener(clickListener);
			viewFactory.addButton(senderTable, "SqResetSV,1,256").setOnClickListener(clickListener);
			viewFactory.addButton(senderTable, "SqResetSV,1,512").setOnClickListener(clickListener);
			viewFactory.addButton(senderTable, "SqBTVersion,1").setOnClickListener(clickListener);
			viewFactory.addButton(senderTable, "SetBTpin,1997").setOnClickListener(clickListener);
			viewFactory.addButton(senderTable, "SetBTpin,1234").setOnClickListener(clickListener);
	
			// Accepts only entries whose name ends in ".dcf", matched case-sensitively.
			final FileFilter fileFilter2 = new FileFilter() {
	            public boolean accept(File dir) {
	                if (dir.getName().endsWith(".dcf")) return true;
	               return false;
	            }
	        };

	        // Only the top level of external storage is scanned; listFiles returns null when the
	        // folder cannot be read, and then no DCF buttons are added.
	        File folder = new File(Environment.getExternalStorageDirectory().toString());
	        final File[] files = folder.listFiles(fileFilter2);
	        if (files != null) {
	            final View.OnClickListener fileListener = new View.OnClickListener() {
	                public void onClick(View v) {
	                    String key = ((Button) v).getText().toString();
	                    // The file name becomes part of a "$CANDUP" command string that is sent
	                    // directly through the CAN bus object with the fixed framing shown.
	                    ModuleManager.getInstance().getCanBus().send(-1L, ("$AISPTM#11#0000#" + "$CANDUP#" + key + "#66#").getBytes(), 0,"$CANDUP");
	    
	            		AppUtils.showToast("DCF Update started:" + key);
	                }
	            };

	            for (File file : files) {
	        		viewFactory.addButton(senderTable, file.getName()).setOnClickListener(fileListener);
	        		
	        	}
	        }
			
		}
		
		
		
	}
	
	/**
	 * Spinner entries; addBluetoothDevices appends scan results here without duplicates and
	 * rebuilds the adapter.
	 */
	List<String> btNames = new LinkedList<String>();
	/**
	 * One-shot flag: onFrame sends the TachoK and $ExtendedVersion request only once until
	 * onCreate or ResetTest clears it.
	 */
	boolean tachoRequested = false;
	/**
	 * Stays null unless the test section was built.
	 */
	Button sendTestButton = null;

	/**
	 * Runs on the thread that created the activity; a TACHOK string or an EXTEND array updates the
	 * info rows, and any other message, including onFrame's empty 777, refreshes the status and
	 * value rows.
	 */
	final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Message.getData never returns null in Android, so messages without a bundle reach
			// refreshStatus at the end.
			if (msg != null && msg.getData() != null) {
				Bundle data = msg.getData();
				String tachoString = data.getString("TACHOK");
				if (tachoString != null) {
					CanInfo.this.tachoKView.setText(tachoString);
					return;
				}
				// Example: the simulated
				// "$ExtendedVersion,8000-01,306240985,...,49,03+RTD_SQU-KEY," splits into 10
				// fields (split drops the trailing empty one), giving S/N 306240985, DCF the long
				// third value, Firmware 49 and Lizenz 03+RTD_SQU-KEY.
				String[] extString = data.getStringArray("EXTEND");
				if (extString != null && extString.length > 6) {
					CanInfo.this.serialNumberView.setText(extString[2]);
					CanInfo.this.dcfView.setText(extString[3]);
					if (extString.length > 8) CanInfo.this.firmwareView.setText(extString[8]);
					if (extString.length > 9) {
						CanInfo.this.licenseView.setText(extString[9]);
						if (CanInfo.this.rtdLicenseView != null) CanInfo.this.rtdLicenseView.setText(extString[9]);
					}
					return;
				}
			}
			// Reached for every message that was not a TACHOK or a complete EXTEND update.
			CanInfo.this.refreshStatus();
		}
	};
	
	/**
	 * Parses a scan result line of the form "prefix#name@x|name@y|..."; for example "S#A@1|B@2"
	 * adds A and B.
	 */
	public void addBluetoothDevices( String line ) {
		// Without a '#' there is no second part, so nothing is added, but the completion toast at
		// the end is still shown.
		String[] pre = line.split("\\#");
		
		if (pre != null && pre.length > 1) {
			String[] post = pre[1].split("\\|");
			if (post != null && post.length > 0) {
			
				boolean changed = false;
				for (String e: post) {
					// Only the part before the first '@' is used; empty names, the text "null" and
					// names already listed are skipped.
					String[] f = e.split("\\@");
			
					if (f != null && f.length > 0) {
						String g = f[0];
						if (g != null && g.length() > 0 && !"null".equals(g) && !btNames.contains(g)) {
							btNames.add(g);
							changed = true;	
						}
					}
				}
				
				// The adapter is rebuilt only when a new name was added, and only if the list
				// holds more than the "-" placeholder.
				if (changed) {
					String[] bnlist = new String[btNames.size()];
					btNames.toArray(bnlist);
					
					if (btNames.size() > 1){
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
			                this, android.R.layout.simple_spinner_item, bnlist); //selected item will look like a spinner set from XML
			        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        btDeviceSpinner.setAdapter(spinnerArrayAdapter);
					}
					
				}
			}
		}
		
		
		
		// Shown after every parsed line, whether or not any device was added.
		AppUtils.showToast("Suche fertig, Geräte sind in gelber Liste!");
	}
	
	/**
	 * Registering here and clearing in onPause means only the visible instance receives callbacks
	 * and activeInstance points at it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		BluetoothHelper.lineListener = this;
		activeInstance = this;

		RtdTicketService.listener = this;
		EventDispatcher.registerFmsListener((FrameListener) this);
		EventDispatcher.registerStringListener((FieldsListener) this);
	}
	
	/**
	 * Clears the static listener slots, so callbacks that arrive while paused find activeInstance
	 * null and skip their UI updates.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		BluetoothHelper.lineListener = null;
		RtdTicketService.listener = null;
		activeInstance = null;
			EventDispatcher.unregisterFmsListener((FrameListener) this);
			EventDispatcher.unregisterStringListener((FieldsListener) this);
		
	}
	
	/**
	 * In build mode, creates one red row per non-null value and stores the row under the same key;
	 * in update mode, writes each value's text to its stored row, green when isOk and red
	 * otherwise. Keys without a row are skipped.
	 */
	private void fillValueRows(Hashtable<String,CanTestValue> source, TableLayout table, boolean construct, Hashtable<String,TextView> viewTable) {
		Enumeration<String> enumeration = source.keys();
		
		while(enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			CanTestValue b = source.get(key);
			if (b != null) {
				// Row order follows the Hashtable key enumeration, not the order in which values
				// were inserted.
				if (construct) {
				
				
				TextView t = viewFactory.addLabelValueRow(table,  b.getLabel(), "");
				
					if (t != null) {
						t.setBackgroundColor(colorError);
						viewTable.put(key, t);
					}
				} else {
					TextView t = viewTable.get(key);
					if (t != null) {
						t.setText(b.getValue());
						if (b.isOk()) t.setBackgroundColor(colorOk);
						else t.setBackgroundColor(colorError);
					}
				}
			}
		}
	}
	
	/**
	 * Redraws the status row, the value rows from canData and the RTD check; rows that were never
	 * built are left alone through the null checks.
	 */
	private void refreshStatus() {
		int color = colorError;
		String initString = "init";
		
		// Here the flag is read the other way from onCreate: when reconnecting is false, which
		// onFrame sets on every frame, the row shows "verbunden" in green, and the CanState
		// mapping is used only while it is true.
		if (reconnecting) {
	    	switch(CanState.getState())	{
		    	case 0:
		    		initString = "initwert";
		    		color = colorError;
		    		break;
		    	case 2:
		    		initString = "Open";
		    		color = Color.YELLOW;
		    		break;
		    	case 1:
		    		initString = "verbunden";
		    		color = colorOk;
		    		break;
		    	case 3:
		    		initString = "getrennt";
		    		color = colorError;
		    		break;
	    	}
		} else {
			initString = "verbunden";
    		color = colorOk;
    		reconnecting = false;
		}
		
		// statusView exists only after onCreate, so handler messages that arrive earlier change
		// nothing here.
		if (statusView != null) {
			statusView.setText(initString);
			statusView.setBackgroundColor(color);
			fillValueRows(canData.getTachoValues(),null,false,tachoViews);
			fillValueRows(canData.getVehicleValues(),null,false,vehicleViews);
		}
		
		// Same decision order as in onCreate, so the RTD row tracks changes to the CRC setting and
		// the license field.
		if (rtdSettingsView != null) {
			if (CanState.getState() == 1) {
				if (!CanParameters.isUseCrc()) {
					rtdSettingsView.setText("CRC nicht Aktiv!");
					rtdSettingsView.setBackgroundColor(Color.YELLOW);
				} else if (CanState.sqField3 == null) {
					rtdSettingsView.setText("FLEX Lizenz nicht erkannt!");
					rtdSettingsView.setBackgroundColor(Color.YELLOW);
				} else if (CanState.sqField3.indexOf("RTD_SQ") < 0) {
					rtdSettingsView.setText("Falsche Lizenz");
					rtdSettingsView.setBackgroundColor(Color.YELLOW);
				} else {
					rtdSettingsView.setText("Ok");
					rtdSettingsView.setBackgroundColor(colorOk);
				}
			} else {
				rtdSettingsView.setText("keine Verb.");
				rtdSettingsView.setBackgroundColor(colorError);
			}
		}
	}

	/**
	 * Called for each decoded frame; it stores the data in the shared canData, triggers a redraw
	 * on the UI thread and, on the first frame, asks the device for its tacho and version data.
	 */
	@Override
	public void onFrame(int ltpFileLogConnected,CanStatus2 canStatus) {
		Log.i("AMS", "NEW FMSTPMsg");
		// canData is updated on the calling thread; the views are only touched later through
		// uiHandler.
		canData.update(canStatus);
		
		Message msg = uiHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("FMSTP", "");
		msg.setData(data);
		// Sends what 777 as an empty message, so uiHandler finds no TACHOK or EXTEND entry and
		// calls refreshStatus.
		uiHandler.sendEmptyMessage(777);
		reconnecting = false;
		
		// Both requests go out as one pending line separated by CR LF; their replies arrive
		// through onFields.
		if (!tachoRequested) {
			tachoRequested = true;
			CanBusThread.setPendingLine("TachoK,1\r\n$ExtendedVersion,1");
		}
		
	}

	/**
	 * Dispatches on the first field when there are more than four fields; "$BTpin" is handled only
	 * when there are at most four.
	 */
	@Override
	public void onFields(String[] fields) {
		// Example: "TachoK,4,0,0,0,0" has 6 fields, so the TachoK row shows "TachoK,4,0,0,0,0,"
		// with a trailing comma added by the loop.
		if (fields.length > 4) {
			Log.w("AMSCAN", "RECEIVED:" + fields[0]);
			if ("TachoK".equals(fields[0])) {
				StringBuilder sb = new StringBuilder();
				for (String field: fields) sb.append(field).append(",");
				
				Message msg = uiHandler.obtainMessage();
				Bundle data = new Bundle();
				data.putString("TACHOK", sb.toString());
				msg.setData(data);
				uiHandler.sendMessage(msg);
			} else if ("$ExtendedVersion".equals(fields[0])) {
				Message msg = uiHandler.obtainMessage();
				Bundle data = new Bundle();
				data.putStringArray("EXTEND", fields);
				msg.setData(data);
				uiHandler.sendMessage(msg);
			} else if ("$FG".equals(fields[0])) {
				// Maps the baud code in fields[4]: "301" shows 250kB, "302" shows 500kB, and
				// anything else shows Err on yellow; the background is reset to transparent first.
				String baud = "";
				if (fields.length > 4) baud = fields[4];
				final String baudCode = baud;
				
				// Posts through the visible instance's handler; when paused the reply is dropped
				// without a UI change.
				if (activeInstance != null && activeInstance.uiHandler != null) activeInstance.uiHandler.post(new Runnable() {
		            public void run() {
		            	speedView.setBackgroundColor(0);
		            	if ("301".equals(baudCode)) speedView.setText("250kB");
		            	else if ("302".equals(baudCode)) speedView.setText("500kB");
		            	else {
		            		speedView.setText("Err");
		    				speedView.setBackgroundColor(Color.YELLOW);
		            	}
		            }
				});
			} else if ("$BTVersion".equals(fields[0])) {
				// Shows the Bluetooth version from fields[2] and the PIN from fields[5] in the DCF
				// row.
				final String v = "BTVer:" + fields[2] + " PIN:" + fields[5];
				
				if (activeInstance != null && activeInstance.uiHandler != null) activeInstance.uiHandler.post(new Runnable() {
		            public void run() {
		            	dcfView.setText(v);
		            }
				});
			}
		} else if ("$BTpin".equals(fields[0])) {
			// Shows the PIN in the DCF row and also as a toast.
			final String v = fields[1];
			if (activeInstance != null && activeInstance.uiHandler != null) activeInstance.uiHandler.post(new Runnable() {
	            public void run() {
	            	dcfView.setText("PIN" + v);
	            }
			});
			AppUtils.showToast("BTPIN:" + fields[1]);
		}
		
		
	}

	/**
	 * Inflates the caninfo menu, which offers the simulation steps and the admin toggle.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.caninfo, menu);
		return true;
	}

	/**
	 * The three step items inject simulated data through the same onFields and onFrame paths that
	 * real device replies use, and the admin item toggles admin mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Step 1 sends only version data, a TachoK line and an otherwise empty status object
		// marked ready.
		if (id == R.id.einstellungen_menu_can_step1) {
			ais.can.CanStatus2 msg = new ais.can.CanStatus2();
			msg.setReady1();
			msg.setReady2();
			msg.setReady3();
			msg.setReady1();
			msg.getFmsA().Version = "FBT0A";
			
			// onFields runs on the UI thread here, but it still posts through uiHandler, so the
			// rows update after this method returns.
			onFields("$ExtendedVersion,8000-01,306240985,AIS-8000-TRKS-256K-FW49-FBT0A-BETA00-160624CL,1,115,112,151,49,03+RTD_SQU-KEY,"
					.split(","));
			onFields("TachoK,4,0,0,0,0".split(","));
			
			onFrame(1, msg);
		} else if (id == R.id.einstellungen_menu_can_step2) {
			// Step 2 adds engine, fuel and odometer values in FMS1 and duration counters in FMS4
			// to the data from step 1.
			ais.can.CanStatus2 msg = new ais.can.CanStatus2();
			
			FMS1 fms1 = msg.getFms1();
			fms1.Axle0 = 7602;
			fms1.EngineHours = 19463.5;
			fms1.EngineTemp = 73;
			fms1.Fuellevel = 42;
			fms1.PedalPosition = 34;
			fms1.Odometer = 69244.45;
			fms1.RPM = 598;
			fms1.Service = 23000;
			fms1.TotalFuel = 49325;
			
			FMS4 fms4 = msg.getFms4();
			
			fms4.DurationCruise = 1337;
			fms4.DurationPTO = 4364;
			fms4.DurRetarder = 7757;
			
			msg.setReady1();
			msg.setReady2();
			msg.setReady3();
			msg.setReady1();
			msg.getFmsA().Version = "FBT0A";
			
			onFields("$ExtendedVersion,8000-01,306240985,AIS-8000-TRKS-256K-FW49-FBT0A-BETA00-160624CL,1,115,112,151,49,03+RTD_SQU-KEY,"
					.split(","));
			onFields("TachoK,4,0,0,0,0".split(","));
			
			onFrame(1, msg);
		} else if (id == R.id.einstellungen_menu_can_step3) {
			// Step 3 adds the brake flag to step 2, plus driver card data in FMS3 and the current
			// date, plate and vehicle id in FMS2.
			ais.can.CanStatus2 msg = new ais.can.CanStatus2();
			
			FMS1 fms1 = msg.getFms1();
			fms1.Axle0 = 7602;
			fms1.EngineHours = 19463.5;
			fms1.EngineTemp = 73;
			fms1.Fuellevel = 42;
			fms1.PedalPosition = 34;
			fms1.Odometer = 69244.45;
			fms1.RPM = 598;
			fms1.Service = 23000;
			fms1.Brake = true;
			fms1.TotalFuel = 49325;
			
			FMS4 fms4 = msg.getFms4();
			
			fms4.DurationCruise = 1337;
			fms4.DurationPTO = 4364;
			fms4.DurRetarder = 7757;
			
			FMS3 fms3 = msg.getFms3();
			fms3.Driver1 = "DFAIS00000111001";
			fms3.Card1 = true;
			fms3.WS1 = 2;
			
			FMS2 fms2 = msg.getFms2();
			fms2.DateTime = new GregorianCalendar();
			fms2.VehicleNumPlate = "UL A 1234";
			fms2.VehicleId = "AIS00000001234";
			
			msg.setReady1();
			msg.setReady2();
			msg.setReady3();
			msg.setReady1();
			msg.getFmsA().Version = "FBT0A";
			
			onFields("$ExtendedVersion,8000-01,306240985,AIS-8000-TRKS-256K-FW49-FBT0A-BETA00-160624CL,1,115,112,151,49,03+RTD_SQU-KEY,"
					.split(","));
			onFields("TachoK,4,0,0,0,0".split(","));
			
			onFrame(1, msg);
			
		}
		
		// Checked separately from the step items, so it runs on its own selection.
		if (item.getItemId() == R.id.einstellungen_menu_can_admin) {
			try {
				// Leaving admin mode restarts this activity so onCreate rebuilds the form without
				// the admin sections.
				if (adminMode) {
					adminMode = false;
					Intent intent = new Intent(this, CanInfo.class);
					startActivity(intent);
					finish();
					AppUtils.showToast("Admin abgemeldet");
				} else {
					// Password dialog: the typed text is hashed and compared with the stored
					// value, and on a match the activity restarts with admin mode on.
					final EditText input = new EditText(this);
				    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				    input.setContentDescription("et_Zusatz");
				    AlertDialog.Builder alert2 = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.Zusatztext)).setMessage("PW"). 
				               setView(input).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {  
				               public void onClick(DialogInterface dialog, int whichButton) {  		                
				            	  String pass = input.getText().toString();
				               
				            	  try {
					            	    // Compares the lowercase hex of the MD5 digest with
					            	    // CanParameters.getBtPass(), ignoring case; any exception
					            	    // during hashing is swallowed and leaves admin mode
					            	    // unchanged.
					            	    MessageDigest md = MessageDigest.getInstance("MD5");
					            	    byte[] digest;
					            	    md.update(pass.getBytes());
					            	    digest = md.digest();
					            	    if (CanState.toHex(digest).toLowerCase().equals(CanParameters.getBtPass().toLowerCase())) {
					            	    	adminMode = true;
					            	    	Intent intent = new Intent(CanInfo.this, CanInfo.class);
					    					startActivity(intent);
					    					finish();
					    				
					    					AppUtils.showToast("Admin ok");
					            	    }
					            	    
				            	  } catch(Exception e) {
				            		  
				            	  }
				            	  
				            	  // Matching this fixed literal only shows a toast and does not
				            	  // change adminMode.
				            	  if ("ais1997".equals(pass)) {
				            		  AppUtils.showToast("Guter Versuch ;)");
				            	  }
				               }
				            });
					    
					        alert2.show();  
				}
			} catch(Exception e) {
				Log.e("AMS","Starte CANInfo Fenster", e);				
			}

        }
		
		
		
		return true;
	}

	/**
	 * Raw Bluetooth lines from BluetoothHelper are treated as scan results and parsed on the UI
	 * thread of the visible instance.
	 */
	@Override
	public void onLine(final String line) {
		if (activeInstance != null && activeInstance.uiHandler != null) activeInstance.uiHandler.post(new Runnable() {
            public void run() {
            	CanInfo.activeInstance.addBluetoothDevices(line);
            }
		});
		
	}

	/**
	 * Shows each RTD response in the response row; a null text leaves the row unchanged.
	 */
	@Override
	public void onMessage(final String text) {
		if (activeInstance != null && activeInstance.uiHandler != null) activeInstance.uiHandler.post(new Runnable() {
            public void run() {
            	if (text != null) {	            		
            		rtdResponseView.setText(text);
            		
            		// Colours the row by the first occurrence of a two-character code starting at
            		// offset 6: 7F gives red, 71, 75, 76 or 77 gives green, and anything else
            		// gives yellow.
            		if (text.indexOf("7F") == 6) {
            			rtdResponseView.setBackgroundColor(colorError);
            		} else if (text.indexOf("71") == 6 || text.indexOf("75") == 6 || text.indexOf("76") == 6 || text.indexOf("77") == 6) {
            			rtdResponseView.setBackgroundColor(colorOk);
            		} else {
            			rtdResponseView.setBackgroundColor(Color.YELLOW);
            		}
            		
            		
            	}
            }
		});
	}
}
