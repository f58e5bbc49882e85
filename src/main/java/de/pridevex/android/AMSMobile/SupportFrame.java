/*
 * Shows a workflow form whose layout comes from one JSON line of the raw workflowdialog resource,
 * chosen by the "position" extra, and sends the entries as a formatted message for the job in
 * "msgno". onCreate loads the job row, builds sections of address rows, text fields and spinners,
 * and tags each input with a SupportItem holding its order key pos. On OK, collectValues validates
 * the inputs, gathers values by pos and sums status ids. submit then formats the line's "msg"
 * template through buildMessage, queues it, optionally queues a signature message, and closes. A
 * list entry's "forcefoto" argument can demand a photo first.
 */
package de.pridevex.android.AMSMobile;

import ais.log.Logger;
import app2.ModuleManager;
import app2.AppUtils;
import app.tools.FormBuilder;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportFrame extends android.support.v7.app.AppCompatActivity 
{
	static Logger log  = ModuleManager.getInstance().createLogger("SUPP::");
	String msgNo = "";

	/**
	 * One form input or list entry: name is the shown text, statusId feeds the sum, args holds
	 * flags such as "forcefoto", "nofinish" and "nosum", pos orders the value in the message with
	 * 0 meaning not sent, items holds list entries, and notEmpty makes a text field mandatory.
	 */
	class SupportItem
	{
		public String name;
		public String args;
		public int statusId;
		public int pos;
		public SupportItem[] items;
		public boolean notEmpty = false;
		
		@Override
		public String toString() 
		{
			return name;
		}
	}
	
	/**
	 * Filled in onCreate in form order; collectValues walks it to read every input.
	 */
	List<View> inputViews = new LinkedList<View>(); 
	/**
	 * Maps pos to the text that buildMessage inserts; Hashtable keys have no fixed order, so they
	 * are sorted before use.
	 */
	Hashtable<Integer,String> values = new Hashtable<Integer, String>();
	
	String[] namesOf(SupportItem[] items)
	{
		String[] result = new String[items.length];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = items[i].toString();
		}
		return result;
	}
	
	/**
	 * Missing keys default to empty text or 0; an entry that throws is logged and its slot stays
	 * null.
	 */
	SupportItem[] parseItems(JSONArray array) 
	{
		SupportItem[] result = new SupportItem[array.length()];
		for (int i = 0; i < array.length(); i++) 
		{
			try 
			{
				JSONObject jObject = array.getJSONObject(i);
				result[i] = new SupportItem();
				result[i].name = jObject.has("name") ? jObject.getString("name") : "";
				result[i].statusId = jObject.has("statusId") ? jObject.getInt("statusId") : 0;
				result[i].args = jObject.has("args") ? jObject.getString("args") : "";
			} catch (Exception ex) {
				log.logDebugException("Ex in JSON:", ex);
			}
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 99 matches the code passed to createPhotoUri. After a successful photo it
		// is sent, the highlight is cleared, and photoTaken lets a "forcefoto" choice pass.
		if (requestCode == 99 && resultCode == RESULT_OK)
		{
			startCapture(0);
			setPhotoButtonHighlight(false);
			photoTaken = true;
		}
	}
	
	private boolean startCapture(int pic)
	{
		return AppUtils.sendPicture(this, photoUri, msgNo, true, pic, 4);
	}
	
	String template;
	boolean finishOnSave = true;
	int defaultResult = 1;
	
	boolean photoTaken = false;
	Uri photoUri;
	
	/**
	 * sum collects status ids in collectValues, statusCode is the line's own statusId added last,
	 * and jobId comes from the job row for the signature message.
	 */
	int sum = 0;
	int statusCode = 0;
	int jobId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		MainFrame.applyLocale(this);
		sum = 0;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewsupport);
		// Clearing keeps inputs and values from an earlier form out of the new one.
		inputViews.clear();
		values.clear();
		boolean showPicButton = false;
		Bundle b = getIntent().getExtras();
		QueryResult c;
		if (b != null)
		{
			msgNo = (String) getIntent().getExtras().get("msgno");
			int position = getIntent().getExtras().getInt("position");
			
			String[] list = AppUtils.readRawLines(R.raw.workflowdialog);
			// Each raw line is one JSON object describing a whole form.
			String line = list[position];
			c = JobDatabase.queryTableFull("job", Auftraege.jobColumns,
					"MessageNummer = '" + b.getString("msgno") + "'", null,
					null, null, "AName");
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayoutWorkflow);
			FormBuilder formBuilder = new FormBuilder(this, linearLayout);
			if (c.moveToNext()) 
			{
				try
				{
					// Column 8 of Auftraege.jobColumns is read as the job id.
					this.jobId = c.getIntAt(8);
					JSONObject object = new JSONObject(line);
					TextView title = (TextView) findViewById(R.id.TextViewTitle); 
					// "titleid" takes precedence over "title" and names a string resource, falling
					// back to the text itself.
					if (object.has("titleid"))
					{
						title.setText(resolveTitle(object.getString("titleid")));
					}
					else if (object.has("title"))
					{
						title.setText(object.getString("title"));
					}
					showPicButton = object.has("showpicbutton") ? object.getBoolean("showpicbutton") : false; 
					template = object.has("msg") ? object.getString("msg") : "";
					statusCode = object.has("statusId") ? object.getInt("statusId") : 0;
					if (object.has("boxes"))
					{
						JSONArray boxes = object.getJSONArray("boxes");
						for(int i = 0; i < boxes.length(); i++)
						{
							JSONObject o = boxes.getJSONObject(i);
							String boxTitle = "";
							if (o.has("title"))
								boxTitle = o.getString("title");
							// For a box, titleid is read after title and so overrides it.
							if (o.has("titleid"))
								boxTitle = resolveTitle(o.getString("titleid"));
							TableLayout box = formBuilder.addTableSection(boxTitle); 
							if (o.has("items"))
							{
								JSONArray items = o.getJSONArray("items");
								for(int j = 0; j < items.length(); j++)
						        {
							        JSONObject item = items.getJSONObject(j);
							        if (item.has("type"))
							        {
							        	String type  = item.getString("type");
							        	if ("address".equals(type))
							        	{
							        		// value is a column prefix: "X" reads XName, XStrasse
							        		// and XOrt from the job row.
							        		String value = item.getString("value");
							        		formBuilder.addThreeLabelRows(box,
							        				c.getStringAt(c.getColumnIndex(value + "Name")), 
							        				c.getStringAt(c.getColumnIndex(value + "Strasse")),
							        				c.getStringAt(c.getColumnIndex(value + "Ort")));
							        	}
							        	else if ("edittext".equals(type))
							        	{
							        		boolean nempty = item.has("notempty") ? item.getBoolean("notempty") : false;  
							        		
							        		String name  = item.has("name") ? item.getString("name") : "";
							        		String text= item.has("text") ? item.getString("text") : "";
							        		String cname= item.has("colname") ? item.getString("colname") : "";
							        		// With colname, the field starts with that job
							        		// column's text instead of "text".
							        		if (cname.length() > 0)
							        			text = c.getStringAt(c.getColumnIndex(cname));
							        		formBuilder.addLabelValueRow(box, name, "");
							        		EditText edit = formBuilder.addEditText(box, text);
							        		SupportItem st =new SupportItem();
							        		st.name = name;
							        		st.notEmpty = nempty;
					        				st.pos = item.has("pos") ? item.getInt("pos") : 0;
					        				edit.setTag(st);
					        				inputViews.add(edit);
							        	}
							        	else if ("spinner".equals(type))
							        	{
							        		if (item.has("values"))
							        		{
							        			// A comma list of plain choices; collectValues then
							        			// records the selected index, not a status id.
							        			String[] li = item.getString("values").split(",");
							        			String name = item.has("name") ? item.getString("name") : "";
								        		formBuilder.addLabelValueRow(box, name, "");
								        		Spinner spinner = formBuilder.addSpinnerWithDialog(box, "", this, li);
								        		SupportItem st =new SupportItem();
								        		st.name = name;
								        		st.pos = item.has("pos") ? item.getInt("pos") : 0;
						        				st.pos = st.pos;
						        				spinner.setTag(st);
						        				inputViews.add(spinner);
							        		}
							        		else if (item.has("list"))
							        		{
							        			JSONArray o2 = item.getJSONArray("list");
						        				SupportItem st =new SupportItem();
						        				st.pos = item.has("pos") ? item.getInt("pos") : 0;
						        				st.pos = st.pos;
						        				String name ="";
						        				if (item.has("name"))
						        				{
							        				name  = item.getString("name");
						        				}
						        				// List entries carry statusId and args, so the
						        				// chosen entry feeds both the sum and the flags.
						        				st.items = parseItems(o2);
						        				Spinner sp = formBuilder.addSpinnerWithDialog(box, "", this, namesOf(st.items));
						        				sp.setTag(st);
						        				inputViews.add(sp);
							        		}
							        	}
							        }
							        
						        }
							}
							
							
						}
						
					}
					
				}catch(JSONException ex)
				{
					log.logInfo("Stuff");
				}
			}
			c.close();
		} 
		else
		{
			finish();
		}

		((Button) findViewById(R.id.ButtonstatusOK)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// submit runs only after every input passes collectValues.
						if (collectValues())
						{
							submit();
						}
					}

				});
		ImageButton imageButton = (ImageButton) findViewById(R.id.ImageButtonFoto);
		imageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Only creates the photo URI with request code 99; the result arrives in
				// onActivityResult.
				photoUri = AppUtils.createPhotoUri(SupportFrame.this,99);
			}
		});
		if (imageButton != null) 
		{
			if (  showPicButton)
			{
				imageButton.setVisibility(View.VISIBLE);
			}
			else
			{
				imageButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean collectValues() 
	{
		// Reset on every OK press, so an earlier failed attempt does not add twice.
		sum = 0;
		finishOnSave = true;
		boolean fixedStatus = false;
		for(View v :this.inputViews)
		{
			if (v instanceof Spinner)
			{
				Spinner spinner = (Spinner) v;
				int pos = spinner.getSelectedItemPosition();
				SupportItem st = ((SupportItem) spinner.getTag());
				if (st.items != null && st.items.length > 0) 
				{
					// The selected index picks the list entry directly.
					SupportItem st2 = st.items[pos];
					if (st2.args != null)
					{
						// forcefoto without a photo stops collection and highlights the camera
						// button.
						if (st2.args.indexOf("forcefoto") > -1)
						{
							if (!photoTaken)
							{
								setPhotoButtonHighlight(true);
								return false;
							}
						}
						if (st2.args.indexOf("nofinish") > -1)
						{
							finishOnSave = false;
						}
						// nosum replaces the running sum with this entry's statusId; once
						// fixedStatus is set, later entries stop adding.
						if (st2.args.indexOf("nosum") > -1)
						{
							sum = st2.statusId;
							fixedStatus = true;
						}
					}
					// Example: two lists with statusIds 3 and 5 and statusCode 100 give sum 108;
					// if the first carries nosum with statusId 4, the second is skipped and sum
					// ends at 104.
					if (!fixedStatus)
					{
						if (st2.statusId > 0)
							sum += st2.statusId;
					}
					if (st.pos > 0)
					{
						values.put(st.pos, Integer.toString(st2.statusId));
					}
				}
				else
				{
					if (st.pos > 0)
					{
						// Plain-value spinners store the index, for example "2" for the third
						// choice.
						values.put(st.pos, Integer.toString(pos));
					}
				}
			}
			else if (v instanceof EditText)
			{
				EditText edit = (EditText) v;
				SupportItem s = ((SupportItem) edit.getTag());
				// An empty mandatory field shows a message and stops, so nothing is sent.
				if (s.notEmpty && edit.getText().toString().trim().length() < 1)
				{
					AppUtils.showMessage(R.string.ContainernrEingeben, this ).show();
					return false;
				}
				if (s.pos > 0)
				{
					values.put(s.pos, edit.getText().toString());
				}
			}
		}
		sum += statusCode;
		return true;
	}


	private void submit() 
	{
		String t = buildMessage();
		log.logDebug(t);
			
		Message2 msg = MessageFactory.getInstance().buildMessage(t);
		MessageQueue.getInstance().enqueue(msg);
		
		int res = RESULT_OK;
		// finishOnSave returns RESULT_FIRST_USER and also queues a signature message formatted
		// with msgNo, jobId and the current time; a "nofinish" choice keeps RESULT_OK and skips
		// it.
		if(finishOnSave)
		{
			res = RESULT_FIRST_USER;
			
			String template = "$AISSIGNATURE#%1$s#%2$d#30107|%3$s##Zugestellt####0###";
			String res2 = String.format(template, msgNo, this.jobId, AppUtils.DateFormatter2.format(AppUtils.now()));
			Message2 msgS = MessageFactory.getInstance().buildMessage(res2);
			MessageQueue.getInstance().enqueue(msgS);
			
		}
		setResult(res, this.getIntent());
		finish();
	}


	private String buildMessage() 
	{
		 
        String date = AppUtils.DateFormatter2.format(AppUtils.now());
		String message;
		// Arguments are date, msgNo and sum as text, then the values ordered by pos, so the
		// template uses %1$s to %3$s and onward; values {2:"b", 1:"a"} become arguments 4 and 5 as
		// "a" then "b".
		String[] args = new String[values.size() + 3];
		args[0] = date;
		args[1] = msgNo;
		args[2] = Integer.toString(sum);
		int i = 3;
		Set<Integer>asSet = values.keySet();
		List<Integer> x = new ArrayList<Integer>(asSet);
		Collections.sort(x);
		for(Integer k: x)
		{
			args[i++] = values.get(k);
		}
        message = String.format(template, (Object[]) args);
        return message;
	}
	
	private void setPhotoButtonHighlight(boolean highlight)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.ImageButtonFoto);
		if(highlight)
		{
			// mutate gives this button its own drawable state, so the yellow multiply tint does
			// not spread to other users of btn_default.
			Drawable d = getResources().getDrawable(android.R.drawable.btn_default).mutate();
			d.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
        	d.invalidateSelf();
        	// Highlighting also shows the button even when the form hid it.
        	imageButton.setVisibility(View.VISIBLE);
        	imageButton.setBackgroundDrawable(d);
		}
		else
		{
			imageButton.setBackgroundResource(android.R.drawable.btn_default);
		}
	}
	
	private String resolveTitle(String res)
	{
		String packageName = getPackageName();
		// getIdentifier returns 0 for an unknown name, in which case the name itself is shown.
		int tid = getResources().getIdentifier(res, "string", packageName);
		if (tid == 0)
			return res;
		return getString(tid);
	}
}
