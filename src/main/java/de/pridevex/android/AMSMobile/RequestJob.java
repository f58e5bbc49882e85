/*
 * Builds a form screen that sends '#'-separated text messages through MessageQueue, with the form
 * picked by the MODE intent extra: mode 0 sends REQJOB, mode 1 sends CREJOB, CREJO2, CREJO3 or
 * CREJO4, and mode 2 sends REQLOA. onCreate builds the widgets through FormBuilder, restores the
 * last entered values from static fields and wires the button to submit. submit reads whichever
 * widget exists, validates, enqueues the payload and for some variants stores a local job row
 * through insertJobRecord. Values can also arrive from a camera scan result, an NFC tag or a
 * barcode scanner callback, which fill the primary input and, except for NFC, call submit at once.
 * onResume and onPause switch NFC foreground dispatch and the AisListener connection helper on and
 * off, and onPause saves the current inputs for the next instance.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import app.message.DataMessage;
import app.database.JobDatabase;
import ais.log.Logger;
import app.tools.AisListener;
import app.tools.BarcodeUtil;
import app.tools.ConnectionHelper;
import app.tools.FormBuilder;
import app.tools.NfcHelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.util.UUID;

/**
 * Activity behind all three request forms; which input widgets exist depends on the mode and the
 * settings read in onCreate, and the methods that read or fill the input try the plain field, then
 * the autocomplete field, then the spinner, taking the first that is non-null.
 */
@SuppressLint("NewApi") public class RequestJob extends AppCompatActivity implements ConnectionHelper {
	LinearLayout settingsLayout;
	AlertDialog dialog;
	FormBuilder formBuilder = null;
	/**
	 * At most one of primaryField, primaryAutoComplete and primarySpinner is created per screen,
	 * and the same holds for the three target widgets; the rest stay null.
	 */
	EditText primaryField = null;
	EditText targetField = null;
	EditText colloField =null;
	EditText plzField=null;
	AutoCompleteTextView primaryAutoComplete = null;
	AutoCompleteTextView targetAutoComplete = null;
	/**
	 * Only built in mode 2, where submit reads its checked button.
	 */
	RadioGroup loadingGroup = null;
	Spinner primarySpinner = null;
	Spinner targetSpinner = null;
	static Logger logger;
	
	/**
	 * Overwritten in onCreate by the MODE extra, which defaults to 0, so a screen started without
	 * that extra runs mode 0, not 1.
	 */
	int mode = 1;
	
	/**
	 * Taken from the Abholermodus extra and may be null; a non-empty value switches mode 1 to the
	 * pickup path in createPickupJob, and the values "leer" and "letzte" get their own form
	 * layout.
	 */
	String pickupMode="";
	/**
	 * Stays 3 unless the Pickupmode extra is present; the value 4 makes createPickupJob send a
	 * CREJO4 message instead of CREJO3.
	 */
	int pickupType=3;
	
	
	PendingIntent nfcPendingIntent = null;
	NfcAdapter nfcAdapter = null;
	IntentFilter[] nfcFilters = null;
	String[][] nfcTechLists = null;

	/**
	 * Static, so the values outlive the activity: onPause writes the current primary and target
	 * input here and the next onCreate puts them back, whatever the mode.
	 */
	public static String lastPrimaryValue = "";
	public static String lastTargetValue = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			MainFrame.applyLocale(this);
			super.onCreate(savedInstanceState);

			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.vieweinstellung);

			// The logger is static and created once; insertJobRecord repeats this lazy check
			// because it can run without an instance.
			if (logger == null)
				logger = ModuleManager.getInstance().createLogger("RequestJob::");

			// NFC setup only runs above SDK level 10; the pending intent targets this same
			// activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag found while it is in front arrives
			// in onNewIntent instead of starting a new instance.
			if (AppUtils.DeviceInfo.sdkInt > 10) {

				nfcAdapter = NfcAdapter.getDefaultAdapter(this);
				nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
				try {
					ndefDetected.addDataType("*/*");
				} catch (IntentFilter.MalformedMimeTypeException e) {
				}
				nfcFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
				nfcTechLists = new String[][]{new String[]{NfcV.class.getName()}, new String[]{Ndef.class.getName()}, new String[]{MifareClassic.class.getName()}};
			}

			Intent intent = this.getIntent();
			// Without a MODE extra the screen falls back to mode 0; the headline and button label
			// start at their defaults and are changed per mode below.
			int modus = intent.getIntExtra("MODE", 0);
            pickupMode = intent.getStringExtra("Abholermodus");
			if (intent.hasExtra("Pickupmode"))
				pickupType = intent.getIntExtra("Pickupmode", 3);

			this.mode = modus;
			TextView tvHeadline = (TextView) this.findViewById(R.id.TextViewSendungsbearbeitung);
			int headlineRes = R.string.Auftragerstellen;
			int labelRes = R.string.Anfordern;

			settingsLayout = (LinearLayout) this.findViewById(R.id.LinearLayoutEinstellungen);

			if (formBuilder == null) {
				formBuilder = new FormBuilder(this, settingsLayout);
			}

			// FormBuilder appends rows into settingsLayout; base is the table section that most
			// rows and the final button go into.
			TableLayout base = formBuilder.addTableSection("");
			
			
			if (modus == 0) {
				headlineRes = R.string.Requestjob;

				// The read-only setting disables typing in this field, but the scan, NFC and
				// barcode paths still set its text through setText.
				primaryField = formBuilder.addEditTextWithScan(base, "", true, this, R.string.Requestjob);
				primaryField.setContentDescription("et_requestjob");
				if (AppSettings.getInstance().isRequestJobReadOnly())
					primaryField.setEnabled(false);

			} else if (modus == 1) {
			    // A non-empty pickup mode replaces the start and target inputs: "leer" adds
			    // nothing, "letzte" shows the stored job fields as label rows with elements 2 and
			    // 3 joined by a space, then opens a new section so later rows go below them; any
			    // other value adds nothing either.
			    if (pickupMode!=null && pickupMode.length()>=1) {
			    	
					if (pickupMode.equals("leer")) {

					} else if (pickupMode.equals("letzte")) {
						String[] previousValues = AppSettings.getInstance().getJobFields();
                        formBuilder.addThreeLabelRows(base,previousValues[0],previousValues[1],previousValues[2]+" "+previousValues[3]);
                        base = formBuilder.addTableSection("");
					}
			    } else {
					// Without a pickup mode the primary widget is chosen from settings: a spinner
					// over the name list when free text is off, an autocomplete over that list
					// when free text is on and the list exists, otherwise a plain scan field. With
					// createjobstartend on, labelled start and target rows are added and the
					// target widget follows the same rule.
					boolean useStartEnd = AppSettings.getInstance().getBoolean("createjobstartend", false);
					String[] liste = AppSettings.getInstance().getNameList();
					if (useStartEnd) {
						formBuilder.addLabelValueRow(base, this.getResources().getString(R.string.Start) + ":", "");
					}

					if (!AppSettings.getInstance().isFreeTextEntry())
						primarySpinner = formBuilder.addSpinnerWithDialog(base, "reqjob1", this, liste);
					else {
						if (liste != null)
							primaryAutoComplete = formBuilder.addAutoCompleteField(base, "reqjob1", liste, this, R.string.Auftragerstellen);
						else
							primaryField = formBuilder.addEditTextWithScan(base, "reqjob1", true, this, R.string.Auftragerstellen);
					}

					if (useStartEnd) {
						formBuilder.addLabelValueRow(base, this.getResources().getString(R.string.Ziel) + ":", "");

						if (!AppSettings.getInstance().isFreeTextEntry())
							targetSpinner = formBuilder.addSpinnerWithDialog(base, "reqjob2", this, liste);
						else {
							if (liste != null)
								targetAutoComplete = formBuilder.addAutoCompleteField(base, "reqjob2", liste, this, R.string.Auftragerstellen);
							else {
								targetField = formBuilder.addEditTextWithScan(base, "reqjob2", true, this, R.string.Auftragerstellen);
							}
						}
					}
				}
				// Optional fields come as one comma-separated setting; an item starting with PLZ
				// or COLLO adds a numeric field limited to 5 characters and keeps the whole item
				// as its tag, which readInputs searches for REQ. For example the item "PLZREQ"
				// adds a required PLZ field and "COLLO" an optional collo field.
				String cfgOptionaleFelder = AppSettings.getInstance().getOptionalFields();
				if (cfgOptionaleFelder.length() > 0) {
					String[] cfgFieldsSplitted = cfgOptionaleFelder.split(",");

					if (cfgFieldsSplitted.length > 0) {
						for (String item:cfgFieldsSplitted) {
							if (item.startsWith("PLZ")) {
								plzField = formBuilder.addLabeledEditText(base, this.getResources().getString(R.string.PLZ), "");
								plzField.setInputType(InputType.TYPE_CLASS_NUMBER);
								plzField.setContentDescription("createjob_plz");
								plzField.setTag(item);
								// mPLZ is the key onDestroy writes the field text under in this
								// activity's Intent, so a screen built again from that Intent gets
								// the earlier text back.
								String tempValue=this.getIntent().getStringExtra("mPLZ");
								if (tempValue!=null)
									plzField.setText(tempValue);
								plzField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
							}
							else if (item.startsWith("COLLO")) {

								colloField = formBuilder.addLabeledEditText(base, this.getResources().getString(R.string.AnzPackstuecke), "");
								colloField.setInputType(InputType.TYPE_CLASS_NUMBER);
								colloField.setContentDescription("createjob_collo");
								colloField.setTag(item);
								String tempValue=this.getIntent().getStringExtra("mCollo");
								if (tempValue!=null)
									colloField.setText(tempValue);

								colloField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
							}
						}
					}
				}

				labelRes = R.string.Erstellen;
			} else if (modus ==2 ) {
				headlineRes = R.string.RequestLoading;
				primaryField= formBuilder.addEditTextWithScan(base, "", true, this, R.string.Requestjob);
				primaryField.setContentDescription("ed_beladunganfordern");
				// Mode 2 adds a scan field and a two-option radio group whose initial selection
				// index is getLoadingCount() minus 2.
				int[] buttons={R.string.Sendung,R.string.Packstueck};
				loadingGroup=formBuilder.addRadioGroup(base,"reqloading",buttons,AppSettings.getInstance().getLoadingCount()-2);
			} else {
				labelRes = R.string.Erstellen;
			}

			
			tvHeadline.setText(this.getResources().getString(headlineRes));

			// Restores the values saved by onPause; a spinner moves to the first list entry equal
			// to the saved text and stays on its default when none matches.
			if (primaryField != null)
				primaryField.setText(lastPrimaryValue);
			else {
				if (primaryAutoComplete != null)
					primaryAutoComplete.setText(lastPrimaryValue);
				else {
					if (primarySpinner != null) {
						String[] liste = AppSettings.getInstance().getNameList();
						for (int i = 0; i < liste.length; i++) {
							if (liste[i].equals(lastPrimaryValue)) {
								primarySpinner.setSelection(i);
								break;
							}
						}
					}
				}
			}

			if (targetField != null)
				targetField.setText(lastTargetValue);
			else {
				if (targetAutoComplete != null)
					targetAutoComplete.setText(lastTargetValue);
				else {
					if (targetSpinner != null) {
						String[] liste = AppSettings.getInstance().getNameList();
						for (int i = 0; i < liste.length; i++) {
							if (liste[i].equals(lastTargetValue)) {
								targetSpinner.setSelection(i);
								break;
							}
						}
					}
				}
			}

			// The button is added after all fields so it sits below them; every send path through
			// the button goes via submit.
			Button btnSave = formBuilder.addButton(base, this.getResources().getString(labelRes));

			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					submit();
				}
			});
		}
		catch (Exception ex)
		{
			// Any failure while building is logged and reported to Crashlytics, and the activity
			// stays open with whatever rows were built before it.
			logger.logDebug("EX in Create:"+ex.getMessage());
			Crashlytics.logException(ex);
		}
	}

	/**
	 * Reads the optional PLZ and COLLO fields for a send. Returns an empty array when neither
	 * field exists, null when a required one is empty (after marking it and showing the dialog),
	 * otherwise {plz, collo} with an absent field left as the empty string; callers tell these
	 * apart by null and by length 2.
	 */
	String[] readInputs()
	{
		boolean requiredEmpty=false;
			String[] output={"",""};
			if (colloField!=null || plzField!=null) {

				// Wenn PLZ, dann PLZ Lesen, wenn required, dann prüfen.
				if (plzField != null) {
					// The label cell is reset first so a red mark from an earlier failed attempt
					// clears once the field is filled; the value is trimmed before the check, so
					// blanks alone count as empty.
					TableRow row = (TableRow) (plzField.getParent());
					row.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);

					String value = plzField.getText().toString().trim();

					Object tag = plzField.getTag();
					if (tag != null) {
						if (((String) tag).indexOf("REQ") > -1) {
							if (value.length()<1) {
								((TableRow) (plzField.getParent())).getChildAt(0).setBackgroundColor(Color.RED);
								requiredEmpty = true;
							}
						}
					}
					output[0] = value;
				}
				// Wenn Kollo, dann Kollo Lesen, wenn required, dann prüfen.
				if (colloField != null) {
					((TableRow) (colloField.getParent())).getChildAt(0).setBackgroundColor(Color.TRANSPARENT);

					String value = colloField.getText().toString().trim();
					Object tag = colloField.getTag();
					if (tag != null) {
						if (((String) tag).indexOf("REQ") > -1) {

							if (value.length()<1) {
								((TableRow) (colloField.getParent())).getChildAt(0).setBackgroundColor(Color.RED);
								requiredEmpty = true;
							}
						}
					}
					output[1] = value;
				}

				// Both fields are checked before this return, so every empty required field is
				// marked red in the same pass.
				if (requiredEmpty) {
					showFillRequiredDialog();
					return null;
				}

			}
			else
				return new String[0];

			return output;
	}

    /**
     * Sends a pickup request and returns false only when readInputs rejected the optional fields.
     * It needs pickupMode to be non-null, which both calls from submit check first.
     */
    private boolean createPickupJob() {
	if (pickupMode.equals("leer")) {

		String plz="";
		String collo="";

		String[] inResults = readInputs();
		if (inResults==null)
			return false;
		else if (inResults.length == 2) { // Länge 0: keine optionalen Felder vorhanden
				plz=inResults[0];
				collo = inResults[1];
		}

		// For "leer" the CREJO3 payload leaves the four address slots between session id and collo
		// empty (prefix$CREJO3#session#####collo#plz#uuid#), so the field positions match the
		// address variant below.
		String messageNumber = UUID.randomUUID().toString();
		String payload =AppUtils.getInstance().getMessagePrefix()+"$CREJO3#"+ AppUtils.getInstance().getSessionId()+"#"+"#"+"#"+"#"+"#"+collo+"#"+plz+"#"+messageNumber+"#";

		// The local row uses the same UUID message number, with all address columns empty and the
		// entered PLZ stored as EPLZ.
		insertJobRecord("", "", messageNumber, "","", "", "", 0, plz);

		MessageQueue.getInstance().enqueue(new DataMessage(payload));
		logger.logDebug("Abholer wird angefordert");
		AppUtils.showToast(this.getResources().getString(R.string.AbholererstellenToast));

        return true;
	}
	else {
		// Other pickup modes, such as "letzte", use the stored job fields; each value in the
		// payload has '#' replaced by a space because '#' separates the fields.
		String[] fields=AppSettings.getInstance().getJobFields();
		String plz="";
		String anzCollo="";
		
		
		String[] inputs = readInputs();
		if (inputs==null)
			return false;
		
		if (inputs.length==2)
		{
			plz=inputs[0];
			anzCollo = inputs[1];
		}


		String payload;


		// Pickup type 4 sends only the session id and job field 4, with no message number and no
		// local row; every other type sends the full CREJO3 address payload and stores a row.
		if (pickupType== 4) {
			payload = AppUtils.getInstance().getMessagePrefix() + "$CREJO4#" + String.valueOf(AppUtils.getInstance().getSessionId()) + "#" + fields[4].replace('#', ' ') + "#";
		} else {
			String messageNumber=UUID.randomUUID().toString();
			payload = AppUtils.getInstance().getMessagePrefix() + "$CREJO3#" + String.valueOf(AppUtils.getInstance().getSessionId()) + "#" + fields[0].replace('#', ' ') + "#" + fields[1].replace('#', ' ') + "#" + fields[2].replace('#', ' ') + "#" + fields[3].replace('#', ' ') + "#" + anzCollo.replace('#', ' ') + "#" + plz.replace('#', ' ') + "#"+messageNumber+"#";
			int anzColloInt;
			// The collo count is parsed only for the database row; an empty or non-numeric entry
			// such as "" or "3a" throws and becomes 0, so insertJobRecord leaves anzcolli out.
			try {
				anzColloInt=Integer.parseInt(anzCollo.replace('#',' '));
			}
			catch (Exception ex)
			{
				logger.logDebugException("ParseInt Collo",ex);
				anzColloInt=0;
			}

			insertJobRecord("","",messageNumber,fields[0].replace('#',' '),fields[1].replace('#',' '),fields[2].replace('#',' '),fields[3].replace('#',' '),anzColloInt,plz.replace('#', ' '));
		}

		MessageQueue.getInstance().enqueue(new DataMessage(payload));
		logger.logDebug("Abholer mit Adresse wird angefordert");

		AppUtils.showToast(this.getResources().getString(R.string.AbholererstellenToast));

        return true;
	  }
	}

	/**
	 * Reads the primary value from whichever primary widget exists, then branches on mode; a blank
	 * primary only goes ahead for a mode 1 pickup, every other blank case shows the fill-in
	 * dialog.
	 */
	private void submit() {
		
		String primary = "";

		if (primaryField != null)
			primary = primaryField.getText().toString();
		else {
			if (primaryAutoComplete != null)
				primary = primaryAutoComplete.getText().toString();
			else {
				if (primarySpinner != null)
					primary = primarySpinner.getSelectedItem().toString();
			}
		}
		
		if ((primary).trim().length() > 0) {
			
			// Mode 0 sends REQJOB with the trimmed value and closes the screen when OK in the
			// confirmation dialog is pressed.
			if (this.mode == 0) {
				MessageQueue.getInstance().enqueue(new DataMessage(AppUtils.getInstance().getMessagePrefix()+"$REQJOB#" + (primary.trim()) + "#"));

				AlertDialog.Builder builderInner = new AlertDialog.Builder(this);

				builderInner.setMessage(this.getResources().getString(R.string.AnfordernOK));

				builderInner.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						primaryField.setText("");
						finish();
					}
				});

				dialog = builderInner.create();
				dialog.show();
			} else if (this.mode == 1) {

				String target ="";
				boolean useStartEnd = AppSettings.getInstance().getBoolean("createjobstartend", false);

				if (this.targetField != null)
					target = targetField.getText().toString();
				else {
					if (this.targetAutoComplete != null)
						target = targetAutoComplete.getText().toString();
					else {
						if (this.targetSpinner != null)
							target = targetSpinner.getSelectedItem().toString();
					}
				}


		        // With a pickup mode, createPickupJob does its own validation and sending; its
		        // result is not checked here, so the screen stays open afterwards.
		        if (this.pickupMode!=null && this.pickupMode.length()>0) {
			       createPickupJob();
		        }
			   else {
		         // Hat Start Ziel und Start ist leer, oder ziel ist leer
		        if (useStartEnd
		                && ((primary == null) || (primary.length() <= 0) || (target == null) || (target.length() <= 0))) {
				        showFillRequiredDialog();
			    } else {
				        
				        // Primary is already non-blank at this point, so the check above only
				        // stops an empty target when start and target are used. The start/target
				        // variant sends CREJO2 with no message number and stores no row, while the
				        // single-value variant sends CREJOB with a new UUID and stores a row.
				        String payload;
				        String anzColloString="";
				        String plz="";
						String[] inResults = readInputs();
						if (inResults==null)
							return;
						else if (inResults.length == 2) {
								plz=inResults[0];
								anzColloString = inResults[1];
						}
				        
				        int siteId = 0;
				        useStartEnd = AppSettings.getInstance().getBoolean("createjobstartend", false);
				        siteId = AppUtils.getInstance().getSessionId();
				   
				        if (useStartEnd)
				        	payload = AppUtils.getInstance().getMessagePrefix()+"$CREJO2#" + (primary.trim()) + "#"+(target.trim()) +"#"+ String.valueOf(siteId) + "#" +plz+"#"+anzColloString+ "#";
				        else
				        {
				        	String messageNumber = UUID.randomUUID().toString() ;
				        	payload = AppUtils.getInstance().getMessagePrefix()+"$CREJOB#" + (primary.trim()) + "#" + String.valueOf(siteId) + "#" +plz+"#"+anzColloString+ "#"+messageNumber+"#";
				        	int anzCollo = 0;
		
				        	
				        	String newValue= primary.trim();
				        	
				        	// Only a numeric collo string is parsed, so an empty entry leaves
				        	// anzCollo at 0; the trimmed primary goes into both ANR and hostid and
				        	// the PLZ into APLZ, unlike the pickup rows, which put it into EPLZ.
				        	if (AppUtils.isNumeric(anzColloString)) {
				        		anzCollo=Integer.parseInt(anzColloString);
				        	}
				        	
				        	RequestJob.insertJobRecord(newValue,newValue,messageNumber,"","",plz,"",anzCollo,"");
		
				        }
				        logger.logDebug("Auftrag angefordert!");	        
				        
				        MessageQueue.getInstance().enqueue(new DataMessage(payload));
	
	
				        // OK clears the primary text before finishing, so onPause saves an empty
				        // value and the next screen starts blank; a spinner keeps its selection.
				        AlertDialog.Builder builderInner = new AlertDialog.Builder(this);
	
				        builderInner.setMessage(this.getResources().getString(R.string.ErstellenOk));
	
				        builderInner.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	
				            public void onClick(DialogInterface dialog, int which) {
				                if (primaryField != null)
				                    primaryField.setText("");
				                else {
				                    if (primaryAutoComplete != null)
				                        primaryAutoComplete.setText("");
				                }
				                finish();
				            }
				        });
	
				        dialog = builderInner.create();
				        dialog.show();
				    }
				}	
				
			} else if (this.mode == 2) {
				// Mode 2 sends only with a checked radio button (id above 0); the value after B#
				// is the tag carried by that button, and a missing view or tag sends nothing.
				// Primary is already non-blank in this branch, so with no button checked nothing
				// is sent and no dialog appears.
				String payload;
				int buttonId = loadingGroup.getCheckedRadioButtonId();
				if (buttonId>0)
				{
					if ((primary!=null) && (primary.trim().length()>0)) {
						View rb = findViewById(buttonId);
						if (rb!=null)
						{
							if (rb.getTag()!=null)
							{
								
								String tag = rb.getTag().toString();
								payload = AppUtils.getInstance().getMessagePrefix()+"$REQLOA#B#" + tag + "#" + primary.trim() + "#";
								MessageQueue.getInstance().enqueue(new DataMessage(payload));

								logger.logDebug("Beladung wird angefordert:"+primary+" - "+ rb.getTag().toString());
								primaryField.setText("");
								
									finish();
							}
						}
					}
					else
						showFillRequiredDialog();
				}
				else
				{
					if (primary == null || primary.trim().length()<1)
						showFillRequiredDialog();
				}
				
			}
		} else {
			// A blank primary is accepted only for a mode 1 pickup, where the optional fields
			// carry the request; the screen closes only when createPickupJob returns true.
			if (this.mode == 1) {
				if (pickupMode!=null && pickupMode.length()>0) {
					if (createPickupJob())
					   this.finish();
				} else
				  showFillRequiredDialog();
			} else
			    showFillRequiredDialog();
		}
	}
	
	
	/**
	 * Stores one locally created job in the job table, then calls MessageSender.send with its
	 * message number and 1. Being static, it can run before any instance has created the logger,
	 * hence the lazy creation.
	 */
	public static void insertJobRecord (String ANR,String hostId,String messageNumber, String name,String strasse,String plz,String ort,int anzCollo,String eplz)
	{
		if (logger == null)
			logger = ModuleManager.getInstance().createLogger("RequestJob::");

		 logger.logDebug("CreateJobInDB Name: " +name+" / Str: "+strasse+" / PLZ: "+plz+" Ort: "+ort );	        	
		 	        	
		 ContentValues values = new ContentValues();

		 values.put("gruppierung", "");
		 values.put("AbholZeit", "");
		 values.put("AbholDatum", "");
		 values.put("LieferZeit", "");
		 values.put("LieferDatum", "");
		 values.put("AGN", "");
		 // ContentValues keeps only the last value put for a key, so the repeated fotopflicht,
		 // quittungsfotopflicht and ErfassungMobile entries end up as 0, 0 and the empty string.
		 values.put("fotopflicht", false);
		 values.put("quittungpflicht", false);
		 values.put("quittungsgeberpflicht", false);
		 values.put("quittungsfotopflicht", false);
		 values.put("ErfassungMobile", "");
		 values.put("viewed", 1);
		 values.put("typ", 10);
		 values.put("ANR", ANR);
		 values.put("hostid",hostId);

		 values.put("Elat", 0);
		 values.put("Elng", 0);
		 values.put("Alat", 0);
		 values.put("alng", 0);
		 values.put("MessageNummer",messageNumber);
		 values.put("ErfassungMobile", "");
		 values.put("CRCSendung", 0);
		 values.put("CRCHinweistext", 0);
		 values.put("abgeholt", 0);
		 values.put("statemachineStatusId", 0);
		 values.put("GGVS", 0);
		 values.put("quittungsfotopflicht", 0);
		 values.put("fotopflicht", 0);
		 values.put("SourceTypId", 0);
		 values.put("addrerreicht",0);

		 values.put("druckpflicht", 0);
		 values.put("sndbearb", -1);

		 values.put("CRCColli", "");
		 values.put("AName",name);
		 values.put("AStrasse",strasse);
		 values.put("APLZ", plz);
		 values.put("AOrt", ort);
		 values.put("AKontakt", "");
		 values.put("ATelefon", "");
		 values.put("EName", "");
		 values.put("EStrasse", "");
		 values.put("EPLZ", eplz);
		 values.put("EOrt", "");
		 values.put("EKontakt","");

		 // anzcolli is only written for a positive count, so a count of 0 leaves that column out
		 // of the insert.
		 if (anzCollo>0)
				values.put("anzcolli", anzCollo);
		 
		 // The row is inserted before send is called with the same message number.
		 JobDatabase.insertRow("job", values);
		 MessageSender.send(messageNumber,1);
	}
	
	/**
	 * Shows the fill-in prompt; the OK handler is empty because the button closes the dialog by
	 * itself, and the dialog is kept in the field so onDestroy can dismiss it.
	 */
	void showFillRequiredDialog() {
		AlertDialog.Builder builderInner = new AlertDialog.Builder(this);

		builderInner.setMessage(this.getResources().getString(R.string.TextEingeben));

		builderInner.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialog = builderInner.create();
		dialog.show();
	}
	
	/**
	 * Handles only request 100 with RESULT_OK, whose intent carries the scan text under
	 * SCAN_RESULT; other request codes and cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		MainFrame.applyLocale(this);
		
	     if (resultCode == android.app.Activity.RESULT_OK) 
	     {

	          if (requestCode == 100) 
	          {
			      // handle scan result
			      String newValue = intent.getStringExtra("SCAN_RESULT");

			      // With truncation on, a value longer than 7 keeps the 6 characters before its
			      // last one: "ABCDEFGHIJ" (length 10) becomes substring(3, 9) = "DEFGHI"; a value
			      // of 7 or fewer characters is kept whole.
			      if (AppSettings.getInstance().shouldTruncateBarcode() && (newValue.length() > 7))
			      {
				      newValue = newValue.substring(newValue.length()-7,newValue.length()-1);
					  logger.logDebug("Barcode gekürzt:" + newValue);
			      }
			      if (primaryField != null)
			    	  primaryField.setText(newValue);
			      else {
			    	  if (primaryAutoComplete!=null)
			    		   primaryAutoComplete.setText(newValue);
			    	  else {
			    		  // A spinner cannot take free text, so it keeps its selection and submit
			    		  // sends that selection.
			    		  if (primarySpinner != null) {
			    			  
			    		  }
			    	  }
					
					 
			      }
			      
			      
			      // The scanned value is sent at once, without a further button press.
			      submit();
		 		  
	          }
	     }
	}
	
	/**
	 * Mirrors onResume: NFC foreground dispatch is turned off, the current primary and target
	 * inputs go into the static last values for the next onCreate, and this activity stops being
	 * the AisListener connection helper.
	 */
	@SuppressLint("NewApi") @Override
	protected void onPause() {
		super.onPause();
		if (AppUtils.DeviceInfo.sdkInt > 10) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
			if (adapter != null)
				adapter.disableForegroundDispatch(this);
		}

		if (primaryField != null)
			RequestJob.lastPrimaryValue = primaryField.getText().toString();
		else {
			if (primaryAutoComplete != null)
				RequestJob.lastPrimaryValue = primaryAutoComplete.getText().toString();
			else {
				if (primarySpinner != null)
					RequestJob.lastPrimaryValue = primarySpinner.getSelectedItem().toString();
			}
		}

		if (targetField != null)
			RequestJob.lastTargetValue = targetField.getText().toString();
		else {
			if (targetAutoComplete != null)
				RequestJob.lastTargetValue = targetAutoComplete.getText().toString();
			else {
				if (targetSpinner != null)
					RequestJob.lastTargetValue = targetSpinner.getSelectedItem().toString();
			}
		}

		AisListener.getInstance().connectionHelper = null;
	}

	/**
	 * Foreground dispatch uses the TECH_DISCOVERED filter from onCreate with a freshly built NfcV,
	 * Ndef and MifareClassic tech list; nfcPendingIntent is only set in onCreate under the same
	 * SDK check used here.
	 */
	@SuppressLint("NewApi") @Override
	protected void onResume() {
		super.onResume();

		if (AppUtils.DeviceInfo.sdkInt > 10) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

			if (adapter != null) {
				String[][] checknull = new String[][]{new String[]{NfcV.class.getName()}, new String[]{Ndef.class.getName()}, new String[]{MifareClassic.class.getName()}};
				adapter.enableForegroundDispatch(this, nfcPendingIntent, nfcFilters, checknull);

			}
		}
		// While resumed this activity is the AisListener's connection helper; onPause sets it back
		// to null.
		AisListener.getInstance().connectionHelper = this;
	}

	/**
	 * Dismisses a shown dialog so it does not outlive the activity's window, and writes the PLZ
	 * and collo text into this activity's Intent under the keys onCreate reads them from.
	 */
	@Override
	public void onDestroy()
	{
		if (dialog!=null)
		{
			dialog.dismiss();
			dialog=null;
		}

		if (colloField!=null)
			 this.getIntent().putExtra("mCollo",colloField.getText().toString());

		if (plzField!=null)
			this.getIntent().putExtra("mPLZ",plzField.getText().toString());

		super.onDestroy();
	}
	
	
	/**
	 * Receives NFC tags through the single-top pending intent; the tag text gets the same
	 * truncation as scans and fills the primary field or autocomplete, but unlike the scan paths
	 * it does not call submit, and a spinner is left unchanged.
	 */
	@SuppressLint("NewApi") @Override
	public void onNewIntent(Intent intent) {


		String data = NfcHelper.readTagFromIntent(intent, intent.getAction());

		if (AppSettings.getInstance().shouldTruncateBarcode() && (data.length() > 7))
		{
			data = data.substring(data.length()-7,data.length()-1);
			logger.logDebug("Barcode gekürzt:" + data);
		}
		
		if (primaryField != null)
			primaryField.setText(data);
		else {
			if (primaryAutoComplete!=null)
				primaryAutoComplete.setText(data);
		}
	}


	/**
	 * Every key is passed to BarcodeUtil.handleKey before the default handling, whose result is
	 * returned unchanged.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BarcodeUtil.handleKey(keyCode);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ConnectionHelper callback for a scanned barcode: the text is trimmed, cleaned and truncated
	 * in that order, each step only when its setting is on, then placed in the primary input and
	 * submitted. Because cleaning comes first, the 7-character truncation rule counts the cleaned
	 * text.
	 */
	@Override
	public void onBarcodeScanned(String text) {

		if (AppSettings.getInstance().isTrimBarcodes())
			text = text.trim();

		if (AppSettings.getInstance().shouldCleanBarcode())
			text = BarcodeUtil.cleanBarcode(text);

		if (AppSettings.getInstance().shouldTruncateBarcode() && (text.length() > 7)) {
			text = text.substring(text.length()-7,text.length()-1);
			logger.logDebug("Barcode gekürzt:" + text);
		}

		if (primaryField != null)
			primaryField.setText(text);
		else {
			if (primaryAutoComplete!=null)
				primaryAutoComplete.setText(text);
		}

		submit();
	}
}
