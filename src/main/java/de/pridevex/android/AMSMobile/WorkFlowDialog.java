/*
 * Builds a data-entry form from one JSON definition line and sends the entered values as a
 * formatted message. The "position" extra picks the line, read from ais_wfd.txt on external
 * storage or, failing that, from the raw workflowdialog resource. The job row matching the "msgno"
 * extra fills prefilled values and labels. onCreate creates the views, tags each input with a
 * FormField and appends it to the fields list. When OK is pressed, validateForm walks that list to
 * check rules, compute the score, fill message slots and run a status command; submitForm then
 * formats and enqueues the message, may update the state machine, and finishes with RESULT_OK. The
 * photo button captures an image, which a spinner choice flagged "ff" requires before the form is
 * accepted.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import app2.ModuleManager;
import app.tools.AisListener;
import app.tools.FormBuilder;
import ais.log.Logger;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.message.Message2;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowDialog extends android.support.v7.app.AppCompatActivity
{
	/**
	 * One logger shared by every instance of the activity.
	 */
	static Logger log = ModuleManager.getInstance().createLogger("WFD::");
	/**
	 * Set from the "msgno" extra; used for the picture upload, as message slot 1 and for the state
	 * machine update.
	 */
	String messageNo = "";
	int reportCode = 0;
	String extraText;
	String args;

	/**
	 * Tag object for every input view, also used for each choice of an item spinner. id keys saved
	 * state and status arguments, position (>0) picks a message slot, sid is a score, arg holds
	 * substring flags, event holds a status command, and aid names an error string resource.
	 */
	class FormField {
		public String text;
		public String id;
		public String aid;
		public WorkFlowDialog.FormField[] items;
		public int sid;
		public String arg;
		public String event;
		public int position;
		public boolean required = false;
		/**
		 * Spinner item arrays are built from this, so a choice shows its caption, which is null
		 * when the JSON gave neither "tid" nor "t".
		 */
		@Override
		public String toString()
		{
			return text;
		}
	}
	/**
	 * Input views in creation order; validation, saving and restoring all walk this order, so a
	 * later field's event overrides an earlier one.
	 */
	List<View> fields = new LinkedList<View>();
	/**
	 * Message slot number (the field's "pos") to value; a later field with the same pos overwrites
	 * an earlier one, and buildMessage sorts the keys.
	 */
	Hashtable<Integer, String> values = new Hashtable<Integer, String>();
	/**
	 * Reset to true on each validation; any "nf" flag on a selected choice or an unchecked
	 * checkbox turns it off, skipping the state machine update.
	 */
	boolean reportEnabled = true;
	int startState = 1;
	boolean imageDone = false;
	Uri m_ImageUri;
	int score = 0, baseScore = 0;
	int rowCount = 0;
    int nextStatusId = -1;
	String messageFormat;

	/**
	 * Counter behind auto ids such as "e_0" or "s_1"; onCreate resets it so a rebuilt form
	 * produces the same ids, which restoreFields needs to find the saved values.
	 */
	private int idCounter = 0;
	private synchronized int nextId(){
		 return idCounter++;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, 
			final Intent data) {
		// 99 is the request code passed to createPhotoUri by the photo button; only a successful
		// capture counts.
		if ((requestCode == 99) && (resultCode == RESULT_OK)) { 
			// Image was requested
			handleRequest(0);
			// Restores the normal button background and records the photo so a "ff" choice no
			// longer blocks validation.
			updatePhotoButton(false);
			imageDone = true;
		}
	}
	
	private boolean handleRequest(int result)
	{
		return AppUtils.sendPicture(this, m_ImageUri, messageNo, true, result, 
				4);
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Locale is applied before the layout is inflated so its strings use it.
		MainFrame.applyLocale(this);
 
		score = 0;
		idCounter = 0;
		super.onCreate(savedInstanceState);
        setContentView(R.layout.viewsupport);

        getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		LinearLayout container;
		
		fields.clear();
		values.clear();
		boolean useImage = false;
		Bundle extras = getIntent().getExtras();
		// imageDone and the photo URI are restored first because the camera result can arrive
		// after the activity was recreated.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("imagedone"))
				imageDone = savedInstanceState.getBoolean("imagedone");
			if (savedInstanceState.containsKey("m_ImageUri"))
				m_ImageUri = Uri.parse(savedInstanceState.getString("m_ImageUri"));
		}

		// Without extras there is nothing to build and the activity finishes; the button wiring
		// below still runs.
		if (extras != null)
		{
			String[] buffer = null;
			messageNo = (String)getIntent().getExtras().get("msgno"); 
            nextStatusId = getIntent().getIntExtra("nextStateMachineStatusid", -1);
			extraText = getIntent().getStringExtra("Zusatztext");
			args = getIntent().getStringExtra("Args");
			int cntrlID = getIntent().getExtras().getInt("position");

			// Each line of the file or resource is a complete JSON form definition; e.g. position
			// 2 selects the third line.
			File file = new File(Environment.getExternalStorageDirectory(), "ais_wfd.txt");
			if (file.exists())
			{
				try {
					InputStream is = new FileInputStream(file);
					buffer = AppUtils.readLines(is); 
				} catch (Exception ex)
				{
					log.logDebugException("Ex in Read WFD-File", ex);
					buffer = AppUtils.readRawLines(R.raw.workflowdialog);
				}
			}else 
				buffer = AppUtils.readRawLines(R.raw.workflowdialog);

			String JsonData = buffer[cntrlID];

			// Loads the job row for the message number, escaped as an SQL literal; only the first
			// row is used.
			QueryResult r = JobDatabase.queryTableFull("job",
					Auftraege.jobColumns, "MessageNummer = "
							+ DatabaseUtils.sqlEscapeString(String.valueOf(extras.getString("msgno"))), null, null, null,
							"AName");

			container = (LinearLayout) findViewById(R.id.LinearLayoutWorkflow);
			
			FormBuilder fb = new FormBuilder(this,container);
			// With no matching row no fields are built and the form submits with only the fixed
			// slots.
			if (r.moveToNext())
				try
				{
					rowCount = r.getIntAt(8);

					JSONObject json = new JSONObject(JsonData);
					TextView title = (TextView) findViewById(R.id.TextViewTitle);
					// "tid" is a string resource name resolved through rsrcStr and wins over the
					// literal text in "t"; the same rule applies to blocks and fields below.
					if (!json.isNull("tid"))
						title.setText(rsrcStr(json.getString("tid")));
					else if (!json.isNull("t"))
						title.setText(json.getString("t"));

					if (!json.isNull("pic"))
						useImage = json.getBoolean("pic");

					if (json.has("msg"))
						this.messageFormat = json.getString("msg");

					// The top-level "sid" becomes baseScore, added after all spinners have been
					// scored.
					if (json.has("sid"))
						this.baseScore = json.getInt("sid");

					if (!json.isNull("b"))
					{
						JSONArray blocks = json.getJSONArray("b");
						JSONObject block;
						String caption;
						for (int j = 0; j<blocks.length(); j++)
						{
							block = blocks.getJSONObject(j);
							caption = "";
							if (!block.isNull("tid"))
								caption = rsrcStr(block.getString("tid")); 
							else if (!block.isNull("t"))
								caption = block.getString("t");
							// Each block becomes its own table section headed by its caption.
							TableLayout tl = fb.addTableSection(caption);
							if (!block.isNull("i"))
							{
								JSONArray blockFields = block.getJSONArray("i");
								JSONObject field;
								String type;
								for (int k = 0; k<blockFields.length(); k++)
								{
									field = blockFields.getJSONObject(k);
									if (!field.isNull("ty"))
									{
										type = field.getString("ty");
										// Field types: "a" address, "e" edit text, "s" spinner,
										// "t" label, "c" checkbox; any other type and fields
										// without "ty" are skipped.
										if ("a".equals(type))
										{
											if (!field.isNull("val"))
											{
												type = field.getString("val");					
												// "val" is a column prefix: for val "Abs" the rows
												// show the AbsName, AbsStrasse and AbsOrt columns of
												// the job row.
												fb.addThreeLabelRows(tl, 
														r.getStringAt(r.getColumnIndex(type + "Name")),
														r.getStringAt(r.getColumnIndex(type + "Strasse")),
														r.getStringAt(r.getColumnIndex(type + "Ort"))
												);
											} else
												log.logWarning("Adresse keine VAL");
										}else if ("e".equals(type))
										{
											// Edittext Field
											String inputtype;
											if (field.isNull("arg"))
												inputtype = "";
											else 
												inputtype = field.getString("arg");
											boolean required = false;
											if (!field.isNull("ne") && field.getBoolean("ne"))
												required = true;

											caption = "";
											if (!field.isNull("tid"))
											{
												caption = rsrcStr(field.getString("tid"));
												fb.addLabelValueRow(tl, caption, "");
											}else if (!field.isNull("t"))
											{
												caption = field.getString("t");
												fb.addLabelValueRow(tl, caption, "");
											}

											// Prefill order: the literal "val" is overridden by
											// the job column named in "clm", which is overridden
											// by the "Args" extra whenever the field has an "arg"
											// key and Args is non-empty.
											String value;
											if (field.has("val"))
												value = field.getString("val");
											else 
												value = "";

											if (field.has("clm"))
												type = field.getString("clm");
											else 
												type = "";

											if (type.length()>0)
												value = r.getStringAt(r.getColumnIndex(type));

											if (field.has("arg"))
												type = args;
											else
												type = "";

											if ((type != null) && (type.length()>0))
												value = type;

											EditText et = fb.addEditText(tl,value);
											et.setContentDescription("e_" + caption);
											// The "arg" text also picks the keyboard by substring,
											// checked in the order "num", "pho", "dat".
											if ((inputtype != null) && (inputtype.length()>0))
											{
												if (inputtype.indexOf("num") >= 0)
													et.setInputType(InputType.TYPE_CLASS_NUMBER);
												else if (inputtype.indexOf("pho") >= 0)
													et.setInputType(InputType.TYPE_CLASS_PHONE);
												else if (inputtype.indexOf("dat") >= 0)
													et.setInputType(InputType.TYPE_CLASS_DATETIME);
											}

											WorkFlowDialog.FormField ff = new WorkFlowDialog.FormField();											 
											ff.text = caption;
											ff.id = (field.isNull("id") ? "e_" + nextId() : field.getString("id")); 
											ff.aid = (field.isNull("aid") ? null : field.getString("aid")); 
											ff.required = required;
											// pos 0 (the default) keeps the field out of the
											// message.
											ff.position = (field.has("pos") ? field.getInt("pos") : 0);     
											et.setTag(ff); 
											fields.add(et);
										}else if ("s".equals(type))
										{
											// Spinner Field
											caption = "";
											if (!field.isNull("tid"))
											{
												caption = rsrcStr(field.getString("tid"));
												fb.addLabelValueRow(tl, caption, "");
											}else if (!field.isNull("t"))
											{
												caption = field.getString("t");
												fb.addLabelValueRow(tl, caption, "");
											}
											WorkFlowDialog.FormField ff =  new WorkFlowDialog.FormField();
											ff.text = caption;
											ff.position = (field.isNull("pos") ? 0 : field.getInt("pos"));
											ff.id = (field.isNull("id") ? "s_" + nextId() : field.getString("id")); 

											Spinner spinner = null;
											// "val" gives plain comma-separated choices, for which
											// validation records the selected index; "i" gives
											// choice objects with score, flags and events.
											if (!field.isNull("val"))
											{
												String[] strItems = field.getString("val").split(",");
												spinner = fb.addSpinnerWithDialog(tl,caption,this, strItems);
												spinner.setTag(ff);
												fields.add(spinner);
											}else if (field.has("i"))
											{
												ff.items = parseItems(field.getJSONArray("i")); 
												spinner = fb.addSpinnerWithDialog(tl,caption,this, toStrings(ff.items));
											}

											if (spinner != null)
											{
												spinner.setTag(ff);
												fields.add(spinner);
											}
										}else if ("t".equals(type))
										{
											// Label Field
											if (!field.isNull("tid"))
												fb.addLabelValueRow(tl, rsrcStr(field.getString("tid")), "");
											else if (!field.isNull("t"))
												fb.addLabelValueRow(tl, field.getString("t"), "");
											else if (!field.isNull("clm"))
											{
												// A label may instead show the value of a job column
												// named in "clm".
												if ((type = field.getString("clm")).length() > 0)
													fb.addLabelValueRow(tl, r.getStringAt(r.getColumnIndex(type)), "");
											}
										}else if ("c".equals(type))
										{
											// Checkbox Field
											caption = "";
											if (!field.isNull("tid"))
												caption = rsrcStr(field.getString("tid"));
											else if (!field.isNull("t"))
												caption = field.getString("t");

											WorkFlowDialog.FormField ff = new WorkFlowDialog.FormField();											 
											ff.text = caption;
											ff.id = (field.isNull("id") ? "c_" + nextId() : field.getString("id"));
											ff.position = (field.isNull("pos") ? 0 : field.getInt("pos"));
											ff.arg = (field.isNull("arg") ? "" : field.getString("arg"));
											ff.aid = (field.isNull("aid") ? "" : field.getString("aid"));
											ff.event = (field.isNull("ev") ? null : field.getString("ev"));
											CheckBox cb = fb.addCheckBox(tl, caption, false); 
											cb.setEnabled (true);
											cb.setTag(ff);
											fields.add(cb);
										}
									}	
								}
							}							 
						}
					}
					// Restoring waits until all fields exist so each saved id can find its view.
					if ((savedInstanceState != null) && (fields.size() > 0))
					{
						restoreFields(savedInstanceState);
					}
				}catch (JSONException e) {
					log.logDebugException("JsonEX:", e); 
				}
			r.close();

		}else
		{
			finish();
		}

        ((Button)findViewById(R.id.ButtonstatusOK)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
        		if (validateForm())
        			submitForm();                
            }
        });
        
        ImageButton ibFoto = (ImageButton)findViewById(R.id.ImageButtonFoto);
        ibFoto.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The URI is kept so onActivityResult can upload the photo and so it survives in
				// saved state.
				m_ImageUri = AppUtils.createPhotoUri(WorkFlowDialog.this, 99);
			}
		});
        if (ibFoto != null)
        {        
        	// The photo button is only shown when the definition sets "pic" to true.
        	if (useImage)
        		ibFoto.setVisibility(View.VISIBLE);
        	else
        		ibFoto.setVisibility(View.GONE);
        }
	}

	/**
	 * Reads each value back with the same type onSaveInstanceState wrote for that view type;
	 * fields without an id or without a saved entry keep their built value.
	 */
	private void restoreFields(Bundle savedInstanceState) {
		WorkFlowDialog.FormField ff;
		for (View a : fields)
		{
			if (a.getTag() == null)
				continue;
			ff = (WorkFlowDialog.FormField)a.getTag();
			if ((ff == null) || (ff.id == null) || (ff.id.length() < 1) || (!savedInstanceState.containsKey(ff.id)))
				continue;
			if (a instanceof Spinner)
			{
				((Spinner)a).setSelection(savedInstanceState.getInt(ff.id));
			}else if (a instanceof EditText)
			{
				((EditText)a).setText(savedInstanceState.getString(ff.id));
			}else if (a instanceof CheckBox)
			{
				((CheckBox)a).setChecked(savedInstanceState.getBoolean(ff.id));
			}
		}
	}
	/**
	 * Caption array for the spinner adapter, in item order so a selected index maps back to
	 * ff.items.
	 */
	String[] toStrings(WorkFlowDialog.FormField[] items)
	{
		int i = 0;
		String[] result = new String[items.length];
		for (WorkFlowDialog.FormField ff : items)
			result[i++] = ff.toString();
		return result; 
	}

	/**
	 * Converts the "i" array into choice FormFields; an entry that fails to parse is logged and
	 * left null in the result.
	 */
	WorkFlowDialog.FormField[] parseItems(JSONArray src)
	{
		WorkFlowDialog.FormField[] res = new WorkFlowDialog.FormField[src.length()]; 
		JSONObject json;
		for (int i = 0; i<src.length(); i++)
		{
			try
			{
				json = src.getJSONObject(i);
				res[i] = new WorkFlowDialog.FormField();
				if (!json.isNull("tid"))
				{
					String s = json.getString("tid");
					res[i].text = rsrcStr(s); 
				}else if (!json.isNull("t"))
					res[i].text = json.getString("t");
				res[i].id = (json.isNull("id") ? null : json.getString("id"));
				res[i].sid = (json.isNull("sid") ? 0 : json.getInt("sid"));
				res[i].arg = (json.isNull("arg") ? "" : json.getString("arg"));
				res[i].event = (json.isNull("ev") ? null : json.getString("ev"));
			}catch (Exception e)
			{
				log.logDebugException("Ex in JSON:", e);
			}
		}
		return res;
	}
	/**
	 * Returns false and shows a message or the tinted photo button when a rule fails, otherwise
	 * computes score, fills values and runs any status command. Scoring example: baseScore 10,
	 * choices with sid 3, then sid 5 flagged "ns", then sid 2: score goes 3, then 5 (set, not
	 * added), the third adds nothing, final 5 + 10 = 15.
	 */
	private boolean validateForm() 
	{
		WorkFlowDialog.FormField ff;
		score = 0;
		reportEnabled = true;
		Hashtable<String, String> fieldValues = new Hashtable<String, String>();
		int idx;
		// Holds the last event found; a checkbox's event is taken whether or not it is checked.
		String status = null;
		// once an item with "ns" was selected, later spinners add no more to the score
		boolean newStatus = false;
		for(View cb : fields)
		{
			if (cb instanceof Spinner)
			{
				// Auswerten
				Spinner s = (Spinner)cb;
				idx = s.getSelectedItemPosition();
				ff = (WorkFlowDialog.FormField)s.getTag();
				// Item spinners are scored through the selected choice; plain spinners only report
				// their index.
				if ((ff.items != null) && (ff.items.length > 0))
				{
					WorkFlowDialog.FormField sub = ff.items[idx];
					if (sub.arg != null)
					{
						if ((sub.arg.indexOf("ff") > -1) && !imageDone)
						{
							updatePhotoButton(true);
							return false;
						}
						if (sub.arg.indexOf("nf") > -1)
							reportEnabled = false;
						if (sub.arg.indexOf("ns") > -1)
						{
							newStatus = true;
							score = sub.sid;
						}
						if (sub.event != null)
							status = sub.event;
					}
					if (!newStatus && (sub.sid > 0))
						score += sub.sid; 
					// The message slot gets the choice's sid, while status arguments get its
					// visible text.
					if (ff.position > 0)
						values.put(ff.position, Integer.toString(sub.sid)); 
					if (ff.id != null)
						fieldValues.put(ff.id, sub.text);
				}else { 
					if (ff.id != null)
						fieldValues.put(ff.id, Integer.toString(idx));
					if (ff.position > 0)
						values.put(ff.position, Integer.toString(idx));						
				}
			}else
			if (cb instanceof EditText)
			{
				EditText et = (EditText)cb;
				ff = (WorkFlowDialog.FormField)et.getTag();
				// A required edit field that is blank after trimming blocks submission, showing
				// the string resource named by aid or the generic error text when none is found.
				if ((ff.required) && (et.getText().toString().trim().length() < 1))
				{
					int txtId = -1;
					if ((ff.aid != null) && (ff.aid.length() > 0))
					{
						txtId = getResources().getIdentifier(ff.aid, "string", getPackageName());
					}
					if (txtId <= 0)
						txtId = R.string.Fehler;
					AppUtils.showMessage(txtId, WorkFlowDialog.this).show();
					return false;
				}
				if (ff.position > 0)
					values.put(ff.position, et.getText().toString());
				if (ff.id != null)
					fieldValues.put(ff.id, et.getText().toString().trim());
			}else if (cb instanceof CheckBox)
			{
				CheckBox s = (CheckBox)cb;
				ff = (WorkFlowDialog.FormField)s.getTag();
				if (ff.arg != null)
				{
					// An unchecked box with "chk" blocks submission; otherwise "nf" only
					// suppresses the state machine update.
					if (!s.isChecked())
					{
						if (ff.arg.indexOf("chk") >= 0)
						{
							int txtId = -1;
							if ((ff.aid != null) && (ff.aid.length() > 0))
							{
								txtId = getResources().getIdentifier(ff.aid, "string", getPackageName());
							}
							if (txtId <= 0)
								txtId = R.string.Fehler;
							AppUtils.showMessage(txtId, WorkFlowDialog.this).show();
							return false;
						}else if (ff.arg.indexOf("nf") >= 0)
							reportEnabled = false;
					}
				}
				if (ff.position > 0)
					values.put(ff.position, Boolean.toString(s.isChecked()));
				if (ff.id != null)
					fieldValues.put(ff.id, Boolean.toString(s.isChecked()));
				if (ff.event != null)
					status = ff.event;					
			}			
		}
		score += baseScore;
		// The status command runs here, during validation and before the message is built.
		if (status != null)
			handleStatusCommand(status, fieldValues);
		return true;
	}
	
	/**
	 * Handles "slkw:<text>;id:<id>[;slkwid:<fieldId>]" and "slkwe:<id>". E.g. "slkw:Load
	 * %s;id:7;slkwid:plate" with field plate = "AB1" writes status row 7 with text "Load AB1".
	 */
	private void handleStatusCommand(String status, Hashtable<String, String> fieldValues)
	{
		String[] toks = status.split("\\;");
		if (toks.length <= 0)
			return;
		if (toks[0].startsWith("slkw:"))
		{
			// New Status
			String statusText = toks[0].substring(5);
			if (toks[1].startsWith("id:"))
			{
				String id = toks[1].substring(3);
				String arg = null;
				if ((toks.length > 2) && (toks[2].startsWith("slkwid:")))
				{
					arg = fieldValues.get(toks[2].substring(7));
				}
				if (arg != null)
					statusText = String.format(statusText, arg);
				// The old row for this id is removed before inserting so the id keeps a single
				// status row.
				JobDatabase.removeLkwStatus(id);
				ContentValues cv = new ContentValues();
				cv.put("id", Integer.valueOf(Integer.parseInt(id)));
				cv.put("svText", statusText);
				cv.put("pos", 99999);
				cv.put("needStatusText", false);
				cv.put("statusgesetzt", 1);
				Date Datum = new Date();
				cv.put("datum", AppUtils.DateFormatter2.format(Datum));
				JobDatabase.insertRow("LKWStatus", cv);
				LKWStatus.recordStatusNote(statusText, Math.abs(Integer.parseInt(id)),
						0, Datum , statusText);
				// The shared status count is recomputed after the change and listeners are
				// notified.
				MainFrame.lkwStatusCount = JobDatabase.countStatusSetRows(null);
				AisListener.getInstance().notifyEvent(14, id);
			}
		}else if (toks[0].startsWith("slkwe:"))
		{
			String id = toks[0].substring(6);
			// "slkwe:" removes the status row and records an empty status for that id.
			JobDatabase.execSql("delete from LKWStatus where id = " + Integer.parseInt(id));
			LKWStatus.recordStatus("", Math.abs(Integer.parseInt(id)), 1, new Date());
			MainFrame.lkwStatusCount = JobDatabase.countStatusSetRows(null);
			AisListener.getInstance().notifyEvent(14, null);
		}
	}
	/**
	 * Saves each tagged field under its id: selected index for spinners, trimmed text for edit
	 * fields, checked state for checkboxes.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("change", true);
		if (imageDone)
			outState.putBoolean("imagedone", true);
		if (m_ImageUri != null)
			outState.putString("m_ImageUri", m_ImageUri.toString());
		WorkFlowDialog.FormField ff;
		for (View a : fields)
		{
			if (a.getTag() == null)
				continue;
			ff = (WorkFlowDialog.FormField)a.getTag();
			if ((ff == null) || (ff.id == null) || (ff.id.length() < 1))
				continue;
			if (a instanceof Spinner)
			{
				Spinner s = (Spinner)a;
				outState.putInt(ff.id, s.getSelectedItemPosition());
			}else if (a instanceof EditText)
			{
				EditText e = (EditText)a;
				outState.putString(ff.id, e.getText().toString().trim());
			}else if (a instanceof CheckBox)
			{
				CheckBox c = (CheckBox)a;
				outState.putBoolean(ff.id, c.isChecked());
			}
		}
	}

	/**
	 * A message is only enqueued when buildMessage returns text, i.e. when the definition had a
	 * non-empty "msg".
	 */
	private void submitForm()
	{
		String msg = buildMessage();
		log.logDebug(msg);
		if (msg.length() > 0)
		{
			Message2 msg2 = MessageFactory.getInstance().buildMessage(msg);
			MessageQueue.getInstance().enqueue(msg2);
		}
		if (reportEnabled)
		{
			StatusHandler.updateStatemachineStatus(this.nextStatusId, this.extraText, this.messageNo,
					this.extraText, reportCode, 0, 0);
		}
		// The result intent carries "WFD" true so the caller can tell the dialog completed.
		Intent intent = getIntent();
		intent.putExtra("WFD", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Format arguments are timestamp, messageNo, score, then values ordered by pos. E.g. values
	 * {5:"x", 2:"y"} give slot 3 "y" and slot 4 "x", reachable in "msg" as %4$s and %5$s.
	 */
	private String buildMessage()
	{
		int i = 2;
		String fields[] = new String[values.size() + 3];
		fields[0] = AppUtils.DateFormatter2.format(AppUtils.now());
		fields[1] = messageNo;
		fields[2] = Integer.toString(score); 	
		List<Integer>keys = new ArrayList<Integer>(values.keySet());
		Collections.sort(keys);
		for (int key : keys)
			fields[++i] = values.get(Integer.valueOf(key));
		if ((fields.length > 0) && (messageFormat != null) && (messageFormat.length() > 0))
		{
			return(String.format(messageFormat, (Object[])fields)); 
		}else
			return "";
	}

	/**
	 * With true, makes the photo button visible with a color-filtered background; with false, only
	 * restores the default background, leaving visibility unchanged.
	 */
	private void updatePhotoButton(boolean show)
	{
		ImageButton ibFoto = (ImageButton)findViewById(R.id.ImageButtonFoto);
		if (show)
		{
			Drawable d = getResources().getDrawable(
					android.R.drawable.btn_default).mutate();
			d.setColorFilter(0xffffff00, PorterDuff.Mode.MULTIPLY);
			d.invalidateSelf();
			ibFoto.setVisibility(View.VISIBLE);
			ibFoto.setBackgroundDrawable(d);
		}else
		{
			ibFoto.setBackgroundResource(android.R.drawable.btn_default);
		}
	}
	/**
	 * Resolves a string resource by name and falls back to the name itself, so a "tid" without a
	 * matching resource shows as literal text.
	 */
	private String rsrcStr(String label)
	{
		String pkg = getPackageName();
		int id = getResources().getIdentifier(label,"string",pkg);
		if (id == 0)
			return label;
		else
			return getString(id);
	}
}
