/*
 * Lets the user pick or type a cancellation reason and returns it to the calling activity.
 * onCreate derives a reason type from the extras, lists the matching Stornogrund rows as clickable
 * text rows, and wires the text field and OK button. Tapping a row copies its text and its tag
 * into the text field, and OK reads both back into the result intent. The tag format
 * "Stornogrund|id|typ|entladestatus" built in onCreate is what onClick parses.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app.tools.GlobalApp;
import app.database.JobDatabase;
import app.database.QueryResult;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class Storno extends android.support.v7.app.AppCompatActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		MainFrame.applyLocale(this);
		if (GlobalApp.isSmallScreen())
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storno);
		LinearLayout l = (LinearLayout) findViewById(R.id.LinearLayoutTexte);
		l.removeAllViews();
		this.setTitle(R.string.Stornieren);
		Bundle extras = getIntent().getExtras();
		// typ stays 0 when no rule matches, and then every reason is loaded.
		int typ = 0; 
		if (extras != null)
		{
			msgNo = (String) extras.getString("msgno");
			// Checked in order: beladung gives 40, entladung gives 50, then jobtype decides.
			// Because && binds tighter than ||, jobtype 30 gives 10 when abgeholt is false and 20
			// when it is true; jobtype 10 gives 10 and jobtype 20 gives 20.
			if (extras.getBoolean("beladung"))
				typ = 40;
			else if (extras.getBoolean("entladung"))
				typ = 50;
			else if (extras.getInt("jobtype") == 10 || (extras.getInt("jobtype") == 30 && !extras.getBoolean("abgeholt")))
				typ = 10;
			else if (extras.getInt("jobtype") == 20 || extras.getInt("jobtype") == 30 && extras.getBoolean("abgeholt"))
				typ = 20;
		}
		String q;
		if (typ > 0)
		{
	        // Reasons with a null typ are shown for every type.
	        q = "select svtext, id, typ, entladestatus  from Stornogrund where typ is null OR typ = " + typ;
		}
		else
		{
	        q = "select svtext, id, typ, entladestatus  from Stornogrund ";
		}
		QueryResult c = JobDatabase.rawQuery2(q);
	        
        int clshid = 0;
        String svtext;
        boolean isFirst = true;
        while (c.moveToNext())
        {
            // A one-pixel gray divider goes between rows, so none precedes the first row.
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                View spacer = new View(this);
                ViewGroup.LayoutParams spacerParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                spacerParams.height =1;
                spacer.setLayoutParams(spacerParams);
                spacer.setBackgroundColor(Color.GRAY);
                l.addView(spacer);            	
            }
	        svtext = c.getStringAt(0);
	        int id = c.getIntAt(1);
	        int typ2 = c.getIntAt(2);
	        int entladestatus = c.getIntAt(3);
            TextView tv = new TextView(this);
            tv.setText(svtext);
            tv.setClickable(true);
            tv.setOnClickListener(this);
            tv.setPadding(0, 20, 0, 20);
            tv.setTextColor(Color.BLACK);
            // Rows with a positive id get a content description built from the id; the others are
            // numbered by clshid, which counts every row added so far.
            if (id > 0)
            	tv.setContentDescription("Stornogrund_id_" + id);
            else	
            	tv.setContentDescription("Stornogrund_" + clshid);
            ++clshid;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
    		// Read back in onClick after et takes this tag; for example id 7, typ 10 and
    		// entladestatus 1 give "Stornogrund|7|10|1".
    		tv.setTag("Stornogrund|" + Integer.toString(id) + "|" + Integer.toString(typ2) + "|" + String.valueOf(entladestatus));
            l.addView(tv);
        }
        c.close();

		
		if (GlobalApp.getShortSide() < 321) 
		{
			int[] tl = { R.id.TextView02,
					R.id.TextViewStornoGrund};
			for (int id: tl) 
			{
				TextView v = (TextView) findViewById(id);
				v.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			}
		}
		// StornogrundText
		et = (EditText) findViewById(R.id.EditTextStornogrund);
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		// When reasons cannot be edited, the field is filled only by tapping a listed row.
		if (!AppSettings.getInstance().isStornoEditable()) 
			et.setEnabled(false);
		okButton = (Button) findViewById(R.id.ButtonOKStorno);
		okButton.setOnClickListener(this);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
	}


	EditText et;
	String msgNo;
	Button okButton;

	final Handler handler = new Handler();
	View selectedView = null;
	/**
	 * Resets the highlighted row to white; it is posted 50 ms after a tap, so the black highlight
	 * only flashes briefly.
	 */
	private Runnable clearHighlight = new Runnable() 
	{
		@Override
		public void run() {
			if (selectedView != null) {
				selectedView.setBackgroundColor(Color.WHITE);
			}
		}
	};

	@Override
	public void onClick(View vl) 
	{
		if (vl == okButton) 
		{
			Intent i = getIntent();
			String text = (String) et.getText().toString();
			// With a read-only field and no chosen reason, OK does nothing; with an editable
			// field, the toast appears only when a reason is required.
			if (!AppSettings.getInstance().isStornoEditable() && text.trim().length() < 1) 
			{
				return;
			} 
			else if (AppSettings.getInstance().isStornoEditable() && AppSettings.getInstance().isReasonRequired() && text.trim().length() < 1) 
			{
				AppUtils.showToast(getResources().getString(R.string.Stornogrundwaehlen));
				return;
			}
			i.putExtra("Stornogrund", et.getText().toString());
			if (et.getTag() != null) 
			{
				String tg = et.getTag().toString();
				if (tg != null && tg.length() > 0) 
				{
					// Splitting "Stornogrund|7|10|1" gives StornoId 7 and, since the last part is
					// "1", entladestatus "1"; an id of 0 or below adds no StornoId.
					String ta[] = tg.split("\\|", 0);
					if (ta.length > 2) 
					{
						int stornoId = AppUtils.getInstance().parseInt(ta[1]);
						if (stornoId > 0)
							i.putExtra("StornoId", stornoId);
						String s;
						s = ta[3];
						if (s != null && s.equals("1")) 
						{
							i.putExtra("entladestatus", "1");
						}
					}
				}
			}
			// The launching intent is reused as the result, so its original extras go back along
			// with the reason.
			setResult(RESULT_OK, i);
			finish();
		} 
		else if (vl.getTag() != null && vl.getTag().toString().startsWith("Stornogrund")) 
		{
			String text = ((TextView) vl).getText().toString();
			et.setText(text);
			// Storing the row tag on the text field lets OK return that row's id and
			// entladestatus; text typed afterward still travels with the last tag.
			et.setTag(vl.getTag());
			vl.setBackgroundColor(Color.BLACK);
			selectedView = vl;
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			msg.setData(b);
			handler.postDelayed(clearHighlight, 50);
		}
	}
}
