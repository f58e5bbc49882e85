/*
 * Activity that shows one job's address and lets the user choose and store a status for it,
 * optionally in unloading mode. onCreate loads the job row named by the "msgno" extra, chooses the
 * status type unloadStatus, fills the views and calls loadStatuses. The current choice lives as
 * "status" and "statusid" extras on the activity's own intent: selectStatus writes them, and
 * onClick and saveStatus read them. saveStatus writes a changed status to the job table and,
 * depending on mode and id, sends it through MainFrame and marks unloading finished or not. Photo
 * results come back in onActivityResult under request code 0 and go out with AppUtils.sendPicture.
 */
package de.pridevex.android.AMSMobile;

import app2.ModuleManager;
import app2.AppUtils;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.log.Logger;

import app.tools.GlobalApp;
import app.tools.AisListener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

public class beladestatus extends android.support.v7.app.AppCompatActivity implements View.OnClickListener
{
	static Logger log = ModuleManager.getInstance().createLogger("beladestatus::");
	private AlertDialog statusDialog;
	/**
	 * Static, so it is shared by all instances and keeps the URI from takePhoto until
	 * onActivityResult sends it.
	 */
	static Uri photoUri = null;
	String messageNumber;
	private int currentStatusId;

	private TextView nameView;
	private TextView streetView;
	private TextView cityView;
	private TextView orderNumberView;

	private Button okButton;
	private ImageButton photoButton;
	private LinearLayout notesLayout;

	private TextView notesView;

	private int[] statusIds;
	private String[] statusTexts;
	private Spinner statusSpinner;
	private String orderNumber;

	boolean isUnloading = false;
	/**
	 * Used as the typ filter in loadStatuses. It stays 0 when no job row was found, or in
	 * unloading mode when the mapped type is neither 10 nor 20.
	 */
	int unloadStatus = 0;
	boolean isPhotoPending = false; //wir warten auf Rückkehr vom Fotoaufnahme-Fenster

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	try
    	{
	    	// The locale is applied before super.onCreate, and requestWindowFeature must come
	    	// before setContentView.
	    	MainFrame.applyLocale(this);
    		if(GlobalApp.isSmallScreen())
    		{
	    		// Fensterloses Design
	    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		}
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.beladestatus);

    		photoButton = (ImageButton) findViewById(R.id.ImageButtonFoto2);
    		photoButton.setOnClickListener(this);
    		okButton = (Button) findViewById(R.id.ButtonZustellstatusOK);
    		okButton.setOnClickListener(this);
    		nameView = (TextView) findViewById(R.id.TextViewName);        		
    		streetView = (TextView) findViewById(R.id.TextViewStrasse);
    		cityView  = (TextView) findViewById(R.id.TextViewOrt);
    		orderNumberView  = (TextView) findViewById(R.id.TextViewAuftragsnr);
            notesLayout = (LinearLayout) findViewById(R.id.LinearLayoutHinweistexte);
            notesView  = (TextView) findViewById(R.id.TextViewHinweistexte);
            statusSpinner = (Spinner) findViewById(R.id.SpinnerUnterstatus);

            //Der Spinner öffnet bei Berührung einen eigenen Auswahldialog
            statusSpinner.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						showStatusDialog();
					}

					// Returning true consumes every touch, so the spinner's own dropdown never
					// opens; only ACTION_UP opens the status dialog.
					return true;
				}
			});

            Bundle extras = getIntent().getExtras();
            
    		if(extras != null &&  extras.containsKey("msgno"))
    		{
    			String msgst = extras.getString("msgno");
				// The message number is escaped with DatabaseUtils.sqlEscapeString before it goes
				// into the where clause, and only the first row, ordered by AName, is used. Column
				// positions such as 9, 10, 28 and 67 index Auftraege.jobColumns, so reordering
				// that array shifts them.
				QueryResult c = JobDatabase.queryTableFull(
						"job",
            			Auftraege.jobColumns,
            			"MessageNummer = " + DatabaseUtils.sqlEscapeString(msgst), null, null, null, "AName");

    			if(c.moveToNext())
    			{
    				messageNumber = c.getStringAt(10);
    				currentStatusId = c.getIntAt(67);

    				if (extras.containsKey("entladung"))
					{
						isUnloading = true;
						int unloadingType = JobDatabase.mapTypForEntladung(c.getIntAt(9),
								c.getIntAt(28) > 0);

						// Mapped type 10 selects status type 21 and 20 selects 22; the locked flag
						// passed to the mapping is column 28 being greater than 0.
						if (unloadingType == 10)
						{
							unloadStatus = 21;
						} else if (unloadingType == 20)
						{
							unloadStatus = 22;
						}
					}
					else
					{
						unloadStatus = 11;
					}

    				fillFromCursor(c);
    			}
    			c.close();
    		}

    		loadStatuses();
    	}
    	catch(Exception e)
    	{
    		// Any exception during setup is only reported, and the activity stays open with
    		// whatever views were set up.
    		Crashlytics.logException(e);
    	}
	}

	/**
	* Lädt die aktuellen Stammdaten in die Form.
	* Beim Entladen mit einem anderen Sub-Status als 22 werden die Positionen 0..3 angezeigt,
	* sonst die Positionen 4..7.
	*/
	void fillFromCursor(QueryResult c)
	{
		messageNumber = c.getStringAt(10);


		if(!isUnloading || unloadStatus == 22)
		{
			nameView.setText(c.getStringAt(4));
			streetView.setText(c.getStringAt(5));
			cityView.setText(c.getStringAt(6) + " " + c.getStringAt(7));
		}
		else
		{
			nameView.setText(c.getStringAt(0));
			streetView.setText(c.getStringAt(1));
			cityView.setText(c.getStringAt(2) + " " + c.getStringAt(3));
		}
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		streetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		cityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		// Column 8 is the order number, both shown and logged; messageNumber is also re-read from
		// column 10 here.
		orderNumberView.setText(c.getStringAt(8));
		orderNumber = c.getStringAt(8);
		log.logWarning("ANR: " + orderNumber);

		Auftraege.showHinweise(this, this.messageNumber, this.notesLayout, this.notesView);
	}
	
	void loadStatuses()
	{
		// unloadStatus is an int, so only a number is concatenated into this query.
		QueryResult c = JobDatabase.rawQuery2("select id,svText from statis where typ = " + String.valueOf(unloadStatus) + " order by pos");
		
		// When the current status is 0 or the query returns no rows there is one extra slot, so
		// index 0 holds an empty "unknown" entry.
		statusIds = new int[c.getCount() + ((currentStatusId == 0 || c.getCount() == 0) ? 1 : 0)]; 
		statusTexts = new String[c.getCount() + ((currentStatusId == 0 || c.getCount() == 0) ? 1 : 0)]; 
		
		int selected = 0;

		// The arrays always have at least one slot, so this write is safe.
		statusIds[0] = 0; //Für Status "unbekannt", damit unten der Index richtig berechnet wird
		statusTexts[0] = "";
		
		// With current status 0, rows fill from index 1 and slot 0 stays the empty entry;
		// otherwise rows start at 0 and replace it. Example: current 0 with 3 rows gives 4 slots
		// and selects 0. Current 5 with 3 rows where the second has id 5 gives 3 slots and selects
		// 1. If no row matches, the first slot is selected.
		int p = 0;
		if(currentStatusId == 0)
			p++;
		
		while(c.moveToNext())
		{
			statusIds[p] = c.getIntAt(0);
			statusTexts[p] = c.getStringAt(1);
			if(currentStatusId == statusIds[p])
				selected = p;
			p++;
		}
		
		c.close();
		selectStatus(selected);
	}

	@Override
	public void onClick(View v) 
	{
		// saveStatus runs before the check. If the chosen status id is 0, the empty entry, the
		// user is asked to choose and the activity stays open.
		if(v == okButton)
		{
			saveStatus();
			final Bundle extras =  getIntent().getExtras();
			if(extras.getInt("statusid") == 0)
			{
				AppUtils.showMessage(R.string.BitteStatusAuswaehlen, this);
			}
			else
			{
				finish();
			}
		}
		else if(v == photoButton)
		{
			takePhoto();
		}
	}

	/**
	 * The spinner gets a one-element adapter with only the chosen text, so it merely displays the
	 * selection. The selection itself is kept in the intent extras for onClick and saveStatus.
	 */
	void selectStatus(int pos)
	{
		String text = statusTexts[pos];
		//Crashlytics hat eine NPE wegen Text=NULL gemeldet
		if(text == null)
		{
			text = "NULL";
			Crashlytics.logException(new Exception("statusText[pos] = NULL"));
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{ text });
		statusSpinner.setAdapter(aa);
		getIntent().putExtra("status", text);
		getIntent().putExtra("statusid", statusIds[pos]);
	}

    private void showStatusDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Status));
        builder.setItems(statusTexts, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selectStatus(which);
                if (statusDialog != null)
                {
                    statusDialog.dismiss();
                    // The reference is cleared after dismissing, and the next touch builds a new
                    // dialog.
                    statusDialog = null;
                }
            }
        });
        statusDialog = builder.create();
        statusDialog.show();
    }

	@Override
	public void onBackPressed()
	{
		log.logDebug("onBackPressed");
		// Leaving with back, or with the home button, which calls this method, also stores a
		// changed status.
		saveStatus();
		super.onBackPressed();
	}

	/**
	 * Speichert den gewählten Status und meldet ihn
	 */
	boolean saveStatus()
	{
		// Acts only when a nonzero status differs from the one loaded, and returns whether it
		// wrote anything.
		int statusid = getIntent().getExtras().getInt("statusid");
		String statustext = getIntent().getExtras().getString("status");
		if(this.currentStatusId != statusid && statusid != 0)
		{
			//In db eintragen
				JobDatabase.execSqlWithArgs(
						"update job set status = ? where messagenummer = ?",
						new String[]{String.valueOf(statusid), messageNumber});

			// Outside unloading every change is sent. In unloading only ids 30166 and 30170 are
			// sent and mark unloading finished; any other id marks it not finished without
			// sending.
			if(	!isUnloading ||	statusid == 30166 || statusid == 30170)
			{
				MainFrame.sendStatus(JobDatabase.stripEntladungPrefixIf(isUnloading, messageNumber), statusid, statustext);
				if(isUnloading)
					JobDatabase.setEntladungFertig(messageNumber, true);
			}
			else if(isUnloading)
				JobDatabase.setEntladungFertig(messageNumber, false);
			return true;
		}
		else 
			return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.beladestatus, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.itemFoto)
		{
			takePhoto();
		}
		else if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
	    return super.onOptionsItemSelected(item);
	}

	void takePhoto()
	{
		if (log == null)
			log = ModuleManager.getInstance().createLogger("Auftraege::");
		// The pending flag is set before the URI is created and stays true if that throws.
		isPhotoPending = true;
		try {
			photoUri = AppUtils.createPhotoUri(this, 0);
		} catch (Exception e) {
			e.printStackTrace();
			log.logDebugException("onFoto", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
    	MainFrame.applyLocale(this);

		// Only request code 0, the value passed to AppUtils.createPhotoUri, is treated as a photo,
		// and only RESULT_OK sends it.
		if(requestCode == 0)
		{
			isPhotoPending = false;
			if(resultCode == RESULT_OK)
			{

				String msgno = JobDatabase.stripEntladungPrefixIf(isUnloading, messageNumber);
				AppUtils.sendPicture(this, photoUri, msgno, false, 0, 5);
			}
		}
		// The listener is notified for every result, whatever the request code and whether or not
		// a photo was sent.
		AisListener.getInstance().onOrderStateChanged(messageNumber);
	}
}
