/*
 * Shows the shipments of the job number passed as the "msgno" extra, opens a shipment for editing
 * or adds one through the Sendung screen, and marks shipments done with checkboxes written
 * straight to the database. refreshList rebuilds the table from the intent extras. It runs on
 * create, after a child screen reports a change, and when MessageSender reports status 1 for this
 * job; status 2 closes the screen. The activity registers as a status listener in onCreate and
 * unregisters in onDestroy.
 */
package de.pridevex.android.AMSMobile;

import ais.outbound.StatusListener;
import app2.AppSettings;
import app2.ModuleManager;
import app2.AppUtils;
import app.database.JobDatabase;
import app.tools.GlobalApp;
import ais.outbound.MessageSender;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class Sendungsbearbeitung extends android.support.v7.app.AppCompatActivity implements StatusListener, View.OnClickListener
{
	String msgNo;
	TableLayout tableLayout;

	
	/**
	 * Created with the activity on the UI thread, so messages sent from onStatus run refreshList
	 * on that thread, where the table views may be touched; any failure is logged rather than
	 * thrown.
	 */
	final Handler refreshHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			try {
				if (msg.getData().getString("TYPE").equals("RefreshListe"))
				{
					refreshList();
				}
			} catch (Exception e) {
				ModuleManager.getInstance().getDataStore().error("Sendungsbearbeitung::", "Handler", e);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Locale and the no-title feature are set before super.onCreate and setContentView, since
		// a window feature cannot be requested once content exists.
		MainFrame.applyLocale(this);
		if (GlobalApp.isSmallScreen())
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendungsbearbeitung);
		AppUtils.currentScreen = 126;
		tableLayout = (TableLayout) findViewById(R.id.tableLayoutSendungsbearbeitung);
		TextView head = (TextView) findViewById(R.id.TextViewSendungsbearbeitung);
		head.setText( AppSettings.getInstance().getText(R.string.Sendungsbearbeitung, "sendungsbearbeitung"));
		if (GlobalApp.getShortSide() < 321 && head != null) 
			head.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		refreshList();
		MessageSender.registerListener(this);
	}
	
	void refreshList()
	{
		// Without extras nothing is cleared or loaded, and msgNo keeps its previous value, which
		// is null on the first call.
		if (getIntent().getExtras() != null) 
		{
			tableLayout.removeAllViewsInLayout();
			msgNo = (String) getIntent().getExtras().get("msgno");
			boolean detailView = AppSettings.getInstance().isPhotoAllowed();
			boolean showSignature =AppSettings.getInstance().isSignatureRequired(); 
			
			// A comma in msgNo switches on the service-type column.
			boolean showServiceType = msgNo.contains(",");
			Auftraege.fillShipmentTable(msgNo, this, tableLayout, true, detailView, this, showServiceType, showSignature, null, null, false, true, null);
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v.getClass() == ImageButton.class) 
		{
			Log.i("AMS", "Button Sendungsbearbeitung");
			// An ADD- tag carries a job number after the four-character prefix, so "ADD-123" opens
			// Sendung in add mode for "123"; savedValues is reset to null before the start.
			if (v.getTag().toString().startsWith("ADD-")) {
				Intent i = new Intent(this, Sendung.class);
				i.putExtra("initVP", "");
				i.putExtra("SRCTYP", JobDatabase.getSourceTypId(msgNo));
				if (v.getTag().toString().startsWith("ADD-"))
					i.putExtra("ADD", true);
				i.putExtra("msgno", v.getTag().toString().substring(4));
				Sendung.savedValues = null;
				startActivityForResult(i, 1);
			} else {
				String id = v.getTag().toString();
				// Ids of 36 characters, or any not starting with "-", open for editing; for
				// example "-5" is refused with a message while "42" opens.
				if (id.length() == 36 || !id.startsWith("-")) {
					Intent i = new Intent(this, Sendung.class);
					i.putExtra("SRCTYP", JobDatabase.getSourceTypId(msgNo));
					i.putExtra("sendungsid", id);
					i.putExtra("msgno", msgNo);
					startActivityForResult(i, 1);
				} else {
					AppUtils.showMessage(R.string.SendungKannNichtBearbeitetWerden, this);
				}
			}
		} 
		else if (v.getClass() == CheckBox.class) 
		{
			Log.i("AMS", "Button Sendungsabarbeitung");
			// The checkbox tag must parse as an integer; the checked state is stored as 1 or 0 in
			// abgearbeitet for that sendungsid.
			int sid = Integer.valueOf(v.getTag().toString());
			JobDatabase.execSql("update sendungen set abgearbeitet=" + ( ((CheckBox) v).isChecked()?1:0) + " where sendungsid=" + sid);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		Sendung.savedValues = null;
		MainFrame.applyLocale(this);
		if (data != null) 
		{
			ModuleManager.getInstance().getDataStore().debug("Sendungsbearbeitung::", "onActivityResult");
			
			// Only a result carrying the "geändert" extra triggers a rebuild.
			if (data.getExtras().containsKey("geändert")) 
			{
				refreshList();
			}
		}
	}

	@Override
	protected void onDestroy() 
	{
		MessageSender.unregisterListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onStatus(String id, int status) 
	{
		// msgNo is null until refreshList has read the extras, so earlier callbacks are ignored,
		// as are callbacks for other ids.
		if (msgNo != null && id.contentEquals(msgNo))
		{
			if (status == 2)
			{
				finish();
			}
			else if (status == 1)
			{
				android.os.Message amsg = refreshHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("TYPE", "RefreshListe");
				amsg.setData(b);
				refreshHandler.sendMessage(amsg);
			}
		}

	}

}
