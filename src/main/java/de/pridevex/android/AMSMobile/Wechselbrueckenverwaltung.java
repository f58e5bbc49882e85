/*
 * Lets the user enter, scan or NFC-read a barcode, choose status 0 or 1 and a type from the
 * wbtypen table, and on OK queue a "$AISWBV#" message while keeping the local Wechselbruecken
 * table in step: status 0 inserts a row and status 1 deletes it. refreshLoadedBridges reads that
 * table into loadedBridges, loadedCount and a radio list. Picking an entry in that list fills the
 * barcode field, switches the status to 1 and selects the entry's type. onCreate must run first,
 * because OnButtonOk and the listeners use the status spinner, the unit group and the type
 * spinner's tag that it sets up. onResume registers the activity with AisListener for scanner
 * callbacks, and onPause removes it.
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
import ais.log.Logger;
import app.tools.AisListener;
import app.tools.ConnectionHelper;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import app.tools.NfcHelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Wechselbrueckenverwaltung extends android.support.v7.app.AppCompatActivity implements ConnectionHelper {
   /**
    * The latest validation message; it is dismissed at the start of each OK pass and in onDestroy.
    */
   AlertDialog messageDialog = null;
   /**
    * Shown when no type rows exist or no type is selected; only the onCreate variant gets a button
    * that closes the screen.
    */
   AlertDialog configDialog = null;
   TextView nameView;
   TextView streetView;
   TextView cityView;
   TextView orderNumberView;
   /**
    * Read from job column 28 and only consulted for job type 30.
    */
   boolean useSecondAddress;
   int jobType;
   /**
    * Text taken from the barcode field on OK; it is also passed to Abfahrtskontrolle as the "WB"
    * extra.
    */
   String barcode;
   String orderNumber;
   Spinner statusSpinner = null;
   RadioGroup unitGroup = null;
   /**
    * Empty unless started with extras; the "msgno" extra sets it first and fillFromCursor then
    * overwrites it from column 10. It is sent as the fourth message field.
    */
   String messageNumber = "";
   // set when a loaded bridge is picked, so the following text change keeps the selection
   boolean ignoreTextChange = false;
   /**
    * Maps the barcode of every row in Wechselbruecken to its position, including rows with an
    * empty barcode; OK checks status 1 against these keys.
    */
   ContentValues loadedBridges = new ContentValues();
   /**
    * Counts only rows with a non-empty barcode; OK compares it with getMaxWechselbruecken for
    * status 0.
    */
   int loadedCount = 0;

   /**
    * Called through ConnectionHelper while onResume has registered this activity; setting the text
    * also runs BarcodeTextWatcher, which clears the loaded-list selection.
    */
   @Override
   public void onBarcodeScanned(String data) {
      ((EditText)this.findViewById(R.id.editTextWechselbrueckeID)).setText(data);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // -1 is RESULT_OK, and 100 is the request code given to the scan button in onCreate and
      // onResume.
      if(resultCode == -1) {
         if(requestCode == 100) {
            String scanResult = intent.getStringExtra("SCAN_RESULT");
            EditText barcodeText = (EditText)this.findViewById(R.id.editTextWechselbrueckeID);
            barcodeText.setText(scanResult);
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * Closes the screen without queuing a message or touching the table.
    */
   public void OnButtonAbbrechen(View view) {
      this.finish();
   }

   /**
    * Checks run in a fixed order, and the first failure shows a message and stops the pass: empty
    * barcode, global limit, duplicate load, status 1 not in the list, missing type, then the
    * per-type limit. Only a pass that clears all of them queues a message and changes the table.
    */
   public void OnButtonOk(View view) {
      if(this.messageDialog != null) {
         this.messageDialog.dismiss();
      }

      this.messageDialog = null;
      EditText barcodeText = (EditText)this.findViewById(R.id.editTextWechselbrueckeID);
      this.barcode = barcodeText.getText().toString();
      // An empty field is refused before any setting or database check.
      if(this.barcode.length() == 0) {
         this.messageDialog = AppUtils.showMessage(AppSettings.getInstance().getText(R.string.WechselbrueckeErfassen, "WechselbrueckeErfassen"), this, null);
      } else {
         Date date = AppUtils.now();
         int status = this.statusSpinner.getSelectedItemPosition();
         // A global maximum of 0 or less disables this check; with a maximum of 3 and loadedCount
         // 3, a status 0 entry is refused.
         if(status == 0 && AppSettings.getInstance().getMaxWechselbruecken() > 0 && this.loadedCount >= AppSettings.getInstance().getMaxWechselbruecken()) {
            this.messageDialog = AppUtils.showMessage(AppSettings.getInstance().getText(R.string.WechselbrueckeMaxErreicht, "WechselbrueckeMaxErreicht"), this, null);
         } else if(status == 0 && JobDatabase.isWechselbruecke(this.barcode)) {
            this.messageDialog = AppUtils.showMessage(AppSettings.getInstance().getText(R.string.WechselbrueckeSchonBeladen, "WechselbrueckeSchonBeladen"), this, null);
         } else if(status == 1 && AppSettings.getInstance().isAbziehenRequired() && !this.loadedBridges.containsKey(this.barcode)) {
            this.messageDialog = AppUtils.showMessage(AppSettings.getInstance().getText(R.string.WechselbrueckeNichtAbgezogen, "WechselbrueckeNichtAbgezogen"), this, null);
         } else {
            Spinner typeSpinner = (Spinner)this.findViewById(R.id.spinnerTyp);
            Wechselbrueckenverwaltung.WbTyp selectedType = (Wechselbrueckenverwaltung.WbTyp)typeSpinner.getSelectedItem();
            // The type adapter is empty when wbtypen had no rows, so nothing can be selected.
            if(selectedType == null) {
               this.configDialog = AppUtils.showMessage(R.string.ConfigUnvollstaendig, this);
            } else {
               int typeId = selectedType.id;
               if(status == 0) {
                  int maxCount = selectedType.maxCount;
                  // The per-type limit is counted from the table. For example, a maxCount of 2
                  // with two rows of that wbtypid refuses a third. A maxCount of 0 or less skips
                  // the check.
                  if(maxCount > 0) {
                     if(JobDatabase.countWechselbruecken(typeId) >= maxCount) {
                        this.messageDialog = AppUtils.showMessage(AppSettings.getInstance().getText(R.string.WechselbrueckeMaxErreicht, "WechselbrueckeMaxErreicht"), this, null);
                        return;
                     }
                  }
               }

               String unit = "";
               // The unit is sent and stored only for status 0 with unit selection on; otherwise
               // the field stays empty.
               if(AppSettings.getInstance().isUnitSelectionEnabled() && status == 0) {
                  if(this.unitGroup.getCheckedRadioButtonId() != -1) {
                     unit = ((RadioButton)this.unitGroup.findViewById(this.unitGroup.getCheckedRadioButtonId())).getText().toString();
                  }
               }

               EditText remarkText = (EditText)this.findViewById(R.id.editTextWechselbrueckeBemerkung);
               String remark = remarkText.getText().toString();

               // fields separated by '#': barcode, status, time, message number, type, unit, remark
               String message = new StringBuilder()
                     .append(AppUtils.getInstance().getMessagePrefix()).append("$AISWBV#")
                     .append(MessageSender.escapeField(this.barcode)).append("#")
                     .append(String.valueOf(status)).append("#")
                     .append(AppUtils.DateFormatter2.format(date)).append("#")
                     .append(this.messageNumber).append("#")
                     .append(String.valueOf(typeId)).append("#")
                     .append(unit).append("#")
                     .append(MessageSender.escapeField(remark)).append("#")
                     .toString();
               // For example, barcode "AB1", status 0, type 3, no unit and remark "x" produce
               // prefix + "$AISWBV#AB1#0#<time>#<msgno>#3##x#". Only the barcode and the remark
               // pass through escapeField.
               DataMessage dataMessage = new DataMessage(message);
               // The message is queued before the table change, so a failed insert or delete is
               // only logged and the message still goes out.
               MessageQueue.getInstance().enqueue(dataMessage);
               Logger logger = ModuleManager.getInstance().createLogger("WB::");
               if(status == 0) {
                  try {
                     ContentValues values = new ContentValues();
                     values.put("Barcode", this.barcode);
                     values.put("Position", unit);
                     values.put("wbtypid", Integer.valueOf(typeId));
                     // Position holds the unit text, which refreshLoadedBridges later compares
                     // with the radio button labels.
                     JobDatabase.insertRow("Wechselbruecken", values);
                  } catch (Exception e) {
                     logger.logDebugException("insert", e);
                  }
               } else {
                  try {
                     // escapeSql doubles single quotes so the barcode fits inside the quoted
                     // literal.
                     JobDatabase.execSql("delete from Wechselbruecken where Barcode ='" + escapeSql(this.barcode) + "'");
                  } catch (Exception e) {
                     logger.logDebugException("delete", e);
                  }
               }

               // Clearing the barcode field runs the text watcher, which clears the list
               // selection; the refresh then rebuilds the list and the unit buttons from the
               // updated table.
               if(AppSettings.getInstance().keepOpenAfterSave()) {
                  remarkText.setText("");
                  barcodeText.setText("");
                  this.refreshLoadedBridges();
               } else {
                  this.finish();
               }

               // This runs in both branches, also after finish(), and uses this.barcode, which
               // still holds the value just sent.
               this.showAbfahrtskontrolle();
            }
         }
      }
   }

   public void showAbfahrtskontrolle() {
      // momMode decides which XML file is looked for on external storage.
      String fileName = "WB_" + (AppSettings.momMode ? "mom-Abfahrtskontrolle.xml" : "Abfahrtskontrolle.xml");
      File file = new File(Environment.getExternalStorageDirectory(), fileName);
      String storageState = Environment.getExternalStorageState();
      // The screen opens only when storage is mounted, read-write or read-only, and the file
      // exists; otherwise nothing happens.
      if("mounted".equals(storageState) || "mounted_ro".equals(storageState)) {
         if(file.exists()) {
            Intent intent = new Intent(this, Abfahrtskontrolle.class);
            intent.putExtra("SHOWALL", true);
            intent.putExtra("Freiwillig", true);
            intent.putExtra("WB", this.barcode);
            this.startActivity(intent);
         }
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The locale is applied and the title bar dropped (feature 1 is FEATURE_NO_TITLE) before
      // super.onCreate and setContentView, because requestWindowFeature must come before the
      // content is set.
      MainFrame.applyLocale(this);
      if(GlobalApp.isSmallScreen()) {
         this.requestWindowFeature(1);
      }

      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.wechelbrueckenverwaltung);
      String title = AppSettings.getInstance().getText(R.string.Wechselbrueckenverwaltung, "Wechselbrueckenverwaltung");
      this.setTitle(title);
      TextView titleView = (TextView)this.findViewById(R.id.TextViewSendungsbearbeitung);
      if(titleView != null) {
         titleView.setText(title);
      }

      TextView labelView = (TextView)this.findViewById(R.id.textView1);
      if(labelView != null) {
         labelView.setText(AppSettings.getInstance().getText(R.string.Wechselbruecke, "Wechselbruecke"));
      }

      FormBuilder.addBarcodeScanButton((LinearLayout)this.findViewById(R.id.LinearLayoutWechselbruecke), 100,
            AppSettings.getInstance().getText(R.string.Wechselbruecke, "Wechselbruecke"));
      // The order in which items are added fixes the status values: the first item is 0 and the
      // second is 1, and both are sent as numbers.
      ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
      statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      statusAdapter.add(this.getResources().getString(R.string.abziehen));
      statusAdapter.add(this.getResources().getString(R.string.stellen));
      this.statusSpinner = (Spinner)this.findViewById(R.id.spinnerWBStatus);
      this.statusSpinner.setAdapter(statusAdapter);
      this.statusSpinner.setSelection(0);
      this.statusSpinner.setOnItemSelectedListener(new Wechselbrueckenverwaltung.StatusSelectedListener());
      this.unitGroup = (RadioGroup)this.findViewById(R.id.radioGroupEinheiten);
      this.unitGroup.setVisibility(View.GONE);
      if(AppSettings.getInstance().isUnitSelectionEnabled()) {
         this.unitGroup.setVisibility(View.VISIBLE);
         ((RadioButton)this.findViewById(R.id.radioButton1)).setText(AppSettings.getInstance().getText(R.string.Einheit1, "Einheit1"));
         ((RadioButton)this.findViewById(R.id.radioButton2)).setText(AppSettings.getInstance().getText(R.string.Einheit2, "Einheit2"));
      } else {
         this.unitGroup.setVisibility(View.GONE);
      }

      ((EditText)this.findViewById(R.id.editTextWechselbrueckeID)).addTextChangedListener(new Wechselbrueckenverwaltung.BarcodeTextWatcher());
      // Columns are read by position below: 0 is the ID, 1 the label and 2 the per-type maximum.
      QueryResult typeResult = JobDatabase.rawQuery2("select ID as _id, svText, maxanzahl from wbtypen");
      if(typeResult.isAfterLast()) {
         // With no type rows, OK on this dialog closes the screen through FinishClickListener.
         this.configDialog = AppUtils.showMessage(R.string.ConfigUnvollstaendig, this);
         this.configDialog.setButton(-1, this.getResources().getString(R.string.OK), new Wechselbrueckenverwaltung.FinishClickListener());
      }

      ArrayList<Wechselbrueckenverwaltung.WbTyp> types = new ArrayList<>();
      if(typeResult.moveToFirst()) {
         do {
            int id = typeResult.getIntAt(0);
            String name = typeResult.getStringAt(1);
            int maxCount = typeResult.getIntAt(2);
            types.add(new Wechselbrueckenverwaltung.WbTyp(id, name, maxCount));
         } while(typeResult.moveToNext());
      }

      ArrayAdapter<Wechselbrueckenverwaltung.WbTyp> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
      typeAdapter.setDropDownViewResource(R.layout.my_list);
      Spinner typeSpinner = (Spinner)this.findViewById(R.id.spinnerTyp);
      typeSpinner.setAdapter(typeAdapter);
      // The same list is stored as the tag so LoadedItemClickListener can find a type's index by
      // its ID.
      typeSpinner.setTag(types);
      this.nameView = (TextView)this.findViewById(R.id.TextViewName);
      this.streetView = (TextView)this.findViewById(R.id.TextViewStrasse);
      this.cityView = (TextView)this.findViewById(R.id.TextViewOrt);
      this.orderNumberView = (TextView)this.findViewById(R.id.TextViewAuftragsnr);
      // Without extras, there is no job, so the address block and the order number are hidden.
      Bundle extras = this.getIntent().getExtras();
      if(extras != null) {
         this.messageNumber = (String)this.getIntent().getExtras().get("msgno");
         // The message number is quoted through escapeSql; only the first row, in AName order,
         // fills the views.
         QueryResult jobResult = JobDatabase.queryTableFull("job", Auftraege.jobColumns,
               "MessageNummer = '" + escapeSql(extras.getString("msgno")) + "'", null, null, null, "AName");
         if(jobResult.moveToNext()) {
            this.fillFromCursor(jobResult);
         }

         jobResult.close();
      } else {
         this.findViewById(R.id.LinearLayoutAbholadresse).setVisibility(View.GONE);
         this.orderNumberView.setVisibility(View.GONE);
      }

      // The map is emptied before the first fill; refreshLoadedBridges also empties it on each
      // call before re-reading the table.
      this.loadedBridges.clear();
      // Builds the loaded list, count and unit states from the table before the user acts.
      this.refreshLoadedBridges();
      // The keyboard does not open when the screen starts.
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
   }

   /**
    * Column positions follow Auftraege.jobColumns. Job type 10 shows columns 0 to 3 and type 20
    * shows columns 4 to 7. Type 30 shows 4 to 7 when column 28 is above 0, and 0 to 3 otherwise.
    * Any other type leaves the address views unchanged.
    */
   void fillFromCursor(QueryResult result) {
      this.messageNumber = result.getStringAt(10);
      this.jobType = result.getIntAt(9);
      this.useSecondAddress = result.getIntAt(28) > 0;
      if(this.jobType == 10) {
         this.nameView.setText(result.getStringAt(0));
         this.streetView.setText(result.getStringAt(1));
         this.cityView.setText(result.getStringAt(2) + " " + result.getStringAt(3));
      } else if(this.jobType == 20) {
         this.nameView.setText(result.getStringAt(4));
         this.streetView.setText(result.getStringAt(5));
         this.cityView.setText(result.getStringAt(6) + " " + result.getStringAt(7));
      } else if(this.jobType == 30) {
         if(this.useSecondAddress) {
            this.nameView.setText(result.getStringAt(4));
            this.streetView.setText(result.getStringAt(5));
            this.cityView.setText(result.getStringAt(6) + " " + result.getStringAt(7));
         } else {
            this.nameView.setText(result.getStringAt(0));
            this.streetView.setText(result.getStringAt(1));
            this.cityView.setText(result.getStringAt(2) + " " + result.getStringAt(3));
         }
      }

      // Unit 0 is COMPLEX_UNIT_PX, so the size from GlobalApp is taken as raw pixels.
      this.nameView.setTextSize(0, GlobalApp.getItemSize());
      this.streetView.setTextSize(0, GlobalApp.getItemSize());
      this.cityView.setTextSize(0, GlobalApp.getItemSize());
      this.orderNumberView.setText(result.getStringAt(8));
      this.orderNumber = result.getStringAt(8);
   }

   /**
    * Doubles each single quote so the value can sit inside '...' in SQL, for example O'Neil
    * becomes O''Neil; null is returned as null.
    */
   private static String escapeSql(String value) {
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Every call starts from a reset state: the field and both unit buttons are enabled, and the
    * count and map are cleared. It then rebuilds the list from the table, using column 0 as the
    * barcode, column 1 as the position and wbtypid by name.
    */
   private void refreshLoadedBridges() {
      ((EditText)this.findViewById(R.id.editTextWechselbrueckeID)).setEnabled(true);
      RadioButton unitButton1 = (RadioButton)this.findViewById(R.id.radioButton1);
      RadioButton unitButton2 = (RadioButton)this.findViewById(R.id.radioButton2);
      unitButton1.setEnabled(true);
      unitButton2.setEnabled(true);
      this.loadedCount = 0;
      this.loadedBridges.clear();
      QueryResult result = JobDatabase.rawQuery2("Select * from Wechselbruecken");
      boolean hasEntries;
      if(result.moveToFirst()) {
         this.findViewById(R.id.linearLayloutLadeeinheit).setVisibility(View.VISIBLE);
         RadioGroup loadedGroup = (RadioGroup)this.findViewById(R.id.radioGroupLadeeinheit);
         loadedGroup.removeAllViews();
         hasEntries = false;

         do {
            String loadedBarcode = result.getStringAt(0);
            String position = result.getStringAt(1);
            int typeId = result.getIntAt(result.getColumnIndex("wbtypid"));
            // a unit already holding a bridge can't be chosen again
            if(AppSettings.getInstance().isUnitSelectionEnabled() && position != null && position.length() > 0) {
               RadioButton firstUnit = (RadioButton)this.findViewById(R.id.radioButton1);
               RadioButton secondUnit = (RadioButton)this.findViewById(R.id.radioButton2);
               if(position.equals(firstUnit.getText())) {
                  firstUnit.setChecked(false);
                  firstUnit.setEnabled(false);
                  if(secondUnit.isEnabled()) {
                     secondUnit.setChecked(true);
                  }
               } else if(position.equals(secondUnit.getText())) {
                  secondUnit.setChecked(false);
                  secondUnit.setEnabled(false);
                  if(firstUnit.isEnabled()) {
                     firstUnit.setChecked(true);
                  }
               }
            }

            // Rows with an empty barcode still enter the map but get no button and are not
            // counted.
            this.loadedBridges.put(loadedBarcode, position);
            if(loadedBarcode != null && loadedBarcode.length() > 0) {
               ++this.loadedCount;
               RadioButton loadedButton = new RadioButton(this);
               loadedButton.setOnClickListener(new Wechselbrueckenverwaltung.LoadedItemClickListener());
               loadedButton.setText(new StringBuilder().append(loadedBarcode)
                     .append(position != null && position.length() > 0 ? " | " + position : "").toString());
               Wechselbrueckenverwaltung.LoadedItemTag tag = new Wechselbrueckenverwaltung.LoadedItemTag();
               tag.barcode = loadedBarcode;
               tag.wbtypId = Integer.valueOf(typeId);
               loadedButton.setTag(tag);
               loadedButton.setContentDescription("rb_Barcode_" + loadedBarcode);
               loadedGroup.addView(loadedButton);
               hasEntries = true;
            }
         } while(result.moveToNext());
      } else {
         this.findViewById(R.id.linearLayloutLadeeinheit).setVisibility(View.GONE);
         hasEntries = false;
      }

      result.close();
      // When no row with a barcode is listed, the status falls back to 0.
      if(!hasEntries) {
         this.statusSpinner.setSelection(0);
      }

   }

   @Override
   protected void onDestroy() {
      // Open dialogs are dismissed so they do not outlive the activity window.
      super.onDestroy();
      if(this.configDialog != null) {
         this.configDialog.dismiss();
         this.configDialog = null;
      }

      if(this.messageDialog != null) {
         this.messageDialog.dismiss();
         this.messageDialog = null;
      }

   }

   @Override
   @SuppressLint("NewApi")
   public void onNewIntent(Intent intent) {
      // A non-empty tag text replaces the barcode field and, like typing, clears the list
      // selection through the text watcher.
      String tagData = NfcHelper.readTagFromIntent(intent, intent.getAction());
      if(tagData.length() > 0) {
         ((EditText)this.findViewById(R.id.editTextWechselbrueckeID)).setText(tagData);
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      // While paused, scanner callbacks no longer reach this screen and the NFC hold is released.
      AisListener.getInstance().connectionHelper = null;
      NfcHelper.releaseNfc(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Re-registers for scanner callbacks on each resume, pairing with the removal in onPause.
      AisListener.getInstance().connectionHelper = this;
      FormBuilder.addBarcodeScanner(this, (LinearLayout)this.findViewById(R.id.LinearLayoutWechselbruecke), 100, R.string.Wechselbruecke);
   }

   /**
    * The flag is set before setText so the watcher's onTextChanged keeps the radio button just
    * checked. The field is then locked so the barcode matches the chosen entry.
    */
   private class LoadedItemClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         Wechselbrueckenverwaltung.this.ignoreTextChange = true;
         EditText barcodeText = (EditText)Wechselbrueckenverwaltung.this.findViewById(R.id.editTextWechselbrueckeID);
         Wechselbrueckenverwaltung.LoadedItemTag tag = (Wechselbrueckenverwaltung.LoadedItemTag)view.getTag();
         if(tag != null) {
            barcodeText.setText(tag.barcode);
            barcodeText.setEnabled(false);
         }

         // Switching to status 1 also hides the unit group through StatusSelectedListener.
         Wechselbrueckenverwaltung.this.statusSpinner.setSelection(1);
         Spinner typeSpinner = (Spinner)Wechselbrueckenverwaltung.this.findViewById(R.id.spinnerTyp);
         ArrayList types = (ArrayList)typeSpinner.getTag();
         if(types != null) {
            Iterator iterator = types.iterator();

            while(iterator.hasNext()) {
               Wechselbrueckenverwaltung.WbTyp type = (Wechselbrueckenverwaltung.WbTyp)iterator.next();
               // The type is matched by ID; if no type matches, the type spinner keeps its current
               // selection.
               if(type.id == tag.wbtypId.intValue()) {
                  typeSpinner.setSelection(types.indexOf(type));
                  break;
               }
            }
         }

      }
   }

   private class BarcodeTextWatcher implements TextWatcher {
      // drops the last line break, e.g. one sent by a scanner
      @Override
      public void afterTextChanged(Editable editable) {
         // Deleting inside afterTextChanged fires the watcher again, so the next pass removes the
         // next line break. For example, "AB\n" becomes "AB", and with several breaks they are
         // removed one per pass.
         for(int index = editable.length() - 1; index >= 0; index--) {
            if(editable.charAt(index) == '\n') {
               editable.delete(index, index + 1);
               return;
            }
         }
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
         // The flag is one-shot and is consumed by the first change after a list click; any other
         // change unchecks the list.
         if(Wechselbrueckenverwaltung.this.ignoreTextChange) {
            Wechselbrueckenverwaltung.this.ignoreTextChange = false;
         } else {
            RadioGroup loadedGroup = (RadioGroup)Wechselbrueckenverwaltung.this.findViewById(R.id.radioGroupLadeeinheit);
            loadedGroup.clearCheck();
         }

      }
   }

   /**
    * Attached only to the positive button of the empty-type dialog in onCreate.
    */
   private class FinishClickListener implements DialogInterface.OnClickListener {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         Wechselbrueckenverwaltung.this.finish();
      }
   }

   private class StatusSelectedListener implements AdapterView.OnItemSelectedListener {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         // Position 0 unlocks a field locked by a list click and shows the units when enabled; the
         // list selection itself stays.
         if(position == 0) {
            ((EditText)Wechselbrueckenverwaltung.this.findViewById(R.id.editTextWechselbrueckeID)).setEnabled(true);
            if(AppSettings.getInstance().isUnitSelectionEnabled()) {
               Wechselbrueckenverwaltung.this.unitGroup.setVisibility(View.VISIBLE);
            }
         } else if(position == 1) {
            // Position 1 hides the units, since OK sends and stores no unit for status 1.
            Wechselbrueckenverwaltung.this.unitGroup.setVisibility(View.GONE);
         }

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
   }

   /**
    * Stored as the tag of each generated radio button to carry its barcode and type ID to the
    * click listener.
    */
   class LoadedItemTag {
      public String barcode;
      public Integer wbtypId;
   }

   /**
    * toString supplies the spinner label, and equals compares only the ID, which lets indexOf find
    * a type by its ID; a maxCount of 0 or less means no per-type limit.
    */
   class WbTyp {
      public int id;
      public int maxCount;
      public String name;

      public WbTyp(int id, String name, int maxCount) {
         this.id = id;
         this.name = name;
         this.maxCount = maxCount;
      }

      @Override
      public String toString() {
         return this.name;
      }

      @Override
      public boolean equals(Object other) {
         return other instanceof Wechselbrueckenverwaltung.WbTyp && ((Wechselbrueckenverwaltung.WbTyp)other).id == this.id;
      }
   }
}
