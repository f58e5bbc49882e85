/*
 * Shows vehicle status rows loaded from the local job database and lets the driver switch each one
 * on or off. Each change is pushed to the database, to an outbound message queue and to
 * AisListener events. onCreate picks a mode from the intent extras (0 general list, 1 sub-statuses
 * of the job in msgno, 2 the typ 40 list opened with CANEVENTSTART), adds optional buttons, then
 * inflates one StatusRow per query row. Row clicks go to toggleStatus in job mode and to
 * handleStatusClick otherwise; handleStatusClick may hand off to DialogStatusText and finish in
 * onActivityResult. A Handler re-posts itself every second to redraw durations and group
 * enablement from the StatusRow list. The static methods change statuses without a visible screen
 * and reach its rows through currentStatuses, which onResume sets and onPause clears.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.message.DataMessage;
import app.message.Message2;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.tools.AisListener;
import app.tools.BarcodeUtil;
import app.tools.ConnectionHelper;
import app.tools.FormBuilder;
import app.tools.GlobalApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.AMSMobileDemo.R;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Registers itself with AisListener for events in onCreate and as its connectionHelper while
 * resumed; View.OnClickListener is the shared click target for every status row button.
 */
public class LKWStatus extends android.support.v7.app.AppCompatActivity implements AisListener.EventCallback, ConnectionHelper, View.OnClickListener {
    static final Logger log = ModuleManager.getInstance().createLogger("LKWSTATUS::");
    /**
     * In-memory model of one displayed row, holding its widgets and state; the one-second handler
     * redraws from it, so code that changes a row only needs to update these fields. state 1 means
     * set; any other value means not set.
     */
    public class StatusRow {
		/**
		 * Holds the msgNo given to addStatusRow, not the label; toggleStatus passes it to Sendung
		 * as the job key.
		 */
		public String text;
        public TextView textView;
        public TextView startView;
        /**
         * A ToggleButton for normal rows, but the plain btnStatus Button for status type 5, so
         * callers may only rely on Button methods.
         */
        public Button toggleButton;
        public Integer statusId;
        /**
         * DateFormatter2 text of when the status was set; empty once it is cleared, which makes
         * formatStartTime throw if the row is still marked set.
         */
        public String startTime;
        /**
         * Comes from the needStatusMode column; only its last decimal digit is read, by
         * hasStartAction and hasEndAction.
         */
        public int typeCode;
        public Integer  state;
        public String eventCode;
        public int statusType;
        public int keyboard;
        public String group;
        /**
         * Marks rows changed outside a click (setStatus, handleBarcode, updateGroupStatus); the
         * next handler tick clears it and recalculates that row's group.
         */
        public boolean dirty;
        public boolean needMode = true;

        public boolean hasStartAction() {
            // Example: typeCode 21 gives 21 % 10 = 1, so a start dialog is needed; 13 gives 3, so
            // both start and end dialogs are needed.
            int k = typeCode % 10;
            return (k == 1 || k == 3);
        }
        public boolean hasEndAction() {
            // Example: 12 % 10 = 2 and 3 % 10 = 3 both return true; 11 gives 1 and returns false.
            int k = typeCode % 10;
            return (k == 2 || k == 3);
        }    
	}

    /**
     * Static alias to the resumed activity's statusList, null while no instance is resumed; the
     * static methods write through it so the next tick redraws their changes.
     */
    static ArrayList<LKWStatus.StatusRow> currentStatuses;
	
	LinearLayout statusContainer;
 
	ArrayList<StatusRow> statusList;
	/**
	 * Row button whose DialogStatusText result is awaited; onActivityResult reads its StatusRow
	 * tag.
	 */
	Button pendingButton = null;
	/**
	 * Non-empty only when the intent carried a non-empty msgno (mode 1); onClick uses it to choose
	 * between toggleStatus and handleStatusClick.
	 */
	String msgNo = "";
	int mode = 0;
	/**
	 * Only meaningful in mode 2: when false, Back is ignored and the screen finishes after any
	 * change or event 14.
	 */
	boolean manual = false;
	/**
	 * True only in mode 2 when the database has LKW status type 40; it disables every unset row
	 * while keeping set rows clickable.
	 */
	boolean canEventStart = false;
	String pendingText = "";

    /**
     * Static entry point to set or clear a status. A visible row with that id is updated only if
     * its state differs, and in that case its label replaces text. The database update, the log
     * note, the recount and event 14 run in every call, even when no row matched.
     */
    public static void setStatus(String text, int statusId, boolean isSet, Date now, String barcode) {
        if (currentStatuses != null) {
            for (StatusRow x: currentStatuses) {
                // Stops at the first row with this id, whether or not its state changed.
                if (x.statusId == statusId) {
                    boolean p = x.state == 1;
                    if (p != isSet) {
                        text = x.textView.getText().toString();
                        if (isSet) {
                            x.state = 1;
                            x.startTime = AppUtils.DateFormatter2.format(now);
                            x.dirty = true;
                        }
                        else {
                            x.state = 0;
                            x.startTime = "";
                            x.dirty = true;
                        }
                    }
                    break;
                }
            }
        }

        // Clearing writes NULL rather than 0 to statusgesetzt and datum; setting stores the
        // DateFormatter2 time.
        String q = (isSet ?
            "update LKWStatus set statusgesetzt = 1,  datum = '" + AppUtils.DateFormatter2.format(now)
                        + "' where id = " + String.valueOf(statusId) :
            "update LKWStatus set statusgesetzt = null,  datum = null where id = " + String.valueOf(statusId));
        JobDatabase.execSql(q);
        // The note's korrektur is 0 for setting and 1 for clearing, the same convention
        // handleStatusClick uses with the old stored flag.
        recordStatusNote(text, statusId, !isSet ? 1 : 0, now, barcode);
        MainFrame.lkwStatusCount = JobDatabase.countStatusSetRows((Activity) null);
        AisListener.getInstance().notifyEvent(14, null);
    }

    /**
     * Order matters: a non-empty msgno wins and gives mode 1. An empty msgno falls through to the
     * CANEVENTSTART check (mode 2), and anything else gives mode 0. msgNo keeps the empty string
     * in those cases.
     */
    int readIntentMode() {
    	if (getIntent().hasExtra("msgno")) {
    		msgNo = getIntent().getExtras().getString("msgno");
    		if (msgNo.length() > 0)
                return 1;  // statusanzeige vom job..
    	}
    	if (getIntent().hasExtra("CANEVENTSTART")) {
            manual = getIntent().getBooleanExtra("MANUAL", false);
        	// canEventStart stays false when the database reports no LKW status type 40, even in
        	// mode 2.
        	if (JobDatabase.hasLkwStatusType(40))
                canEventStart = true;
            return 2;
        }
        return 0;
    }

    /**
     * Picks the base title from mode (Zusatzstatus for 1, Fahrzeugstatus otherwise) and appends
     * any "title" extra directly to the resolved string.
     */
    void updateTitle() {
        int title = mode == 1 ? R.string.Zusatzstatus : R.string.Fahrzeugstatus;
        if (getIntent().hasExtra("title"))
            setTitle(getResources().getString(title) + getIntent().getExtras().getString("title"));
        else
            setTitle(title);
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainFrame.applyLocale(this);
        // Android requires requestWindowFeature before setContentView, so the small-screen
        // no-title flag is set ahead of super.onCreate and the layout.
        if (GlobalApp.isSmallScreen())
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lkwstatus);
        // mode must be known before updateTitle, the optional buttons and buildQuery, all of which
        // branch on it.
        mode = readIntentMode();
        ModuleManager.getInstance().getDataStore().info("AMS","LKWSTATUS::CAN-Manuell:"+manual);
        updateTitle();
        AppUtils.currentScreen = 126;
        statusContainer = (LinearLayout)findViewById(R.id.LinearLayoutLKWStatus);
        // Created before any addStatusRow call, which appends to it; onResume later publishes this
        // same list as currentStatuses.
        statusList = new ArrayList<StatusRow>();
        // An optional "toast" extra becomes a bold-italic, centred header above all buttons and
        // rows.
        if (getIntent().hasExtra("toast")) {
            TextView tv = FormBuilder.createTextView(this, getIntent().getExtras().getString("toast"));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(5, 20, 5, 5);
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            tv.setContentDescription("tvInfo");
            tv.setTypeface(null, Typeface.BOLD_ITALIC);
            statusContainer.addView(tv);
        }
        // The departure-check button appears only in mode 0, with external storage mounted
        // (read-only counts) and the file present; momMode selects which file name is checked.
        String avk = AppSettings.momMode ?"mom-Abfahrtskontrolle.xml":"Abfahrtskontrolle.xml";
        File abfahrtskontrolle = new File(Environment.getExternalStorageDirectory(), avk);

        String es = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(es) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(es)) {
            if (mode == 0 && abfahrtskontrolle.exists()) {
                Button btnAbfahrtskontrolle = new Button(this);
                btnAbfahrtskontrolle.setText(getString(R.string.Abfahrtskontrolle));
                btnAbfahrtskontrolle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // "Abfahrtskontrolle.xml"
                        Intent i = new Intent(LKWStatus.this, Abfahrtskontrolle.class);
                        i.putExtra("SHOWALL", true);
                        i.putExtra("Freiwillig", true);
                        ModuleManager.getInstance().getDataStore().info("AMS","Manuell Abfahrtskontrolle gestartet.");
                        startActivity(i);
                    }
                });
                btnAbfahrtskontrolle.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 2);
                btnAbfahrtskontrolle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                statusContainer.addView(btnAbfahrtskontrolle);
            }
        }
        if (mode == 0) {
            if (AppSettings.getInstance().isPhotoEnabled() ||
                    AppSettings.getInstance().isPhotoDialogEnabled()) {
                final Button photoButton = new Button(this);
                photoButton.setText(R.string.Foto);
                photoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 2);
                statusContainer.addView(photoButton);
                photoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The photo setting is read again at click time, so the dialog-or-activity
                        // choice follows the current setting rather than the one at creation.
                        if (AppSettings.getInstance().isPhotoDialogEnabled()) {
                            PhotoDialogs.showPhotoDialog(LKWStatus.this, null, false);
                        }
                        else {
                            Intent fotoIntent = new Intent(LKWStatus.this, LkwFoto.class);
                            startActivity(fotoIntent);
                        }
                    }
                });

            }
        }
        if (mode == 0 && AppSettings.getInstance().isWechselbrueckeEnabled()) {
            Button btnWechsel = new Button(this);
            btnWechsel.setText(AppSettings.getInstance().getText(R.string.Wechselbrueckenverwaltung, "Wechselbrueckenverwaltung"));
            btnWechsel.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 2);
            btnWechsel.setContentDescription("btn_Wechselbrueckenverwaltung");
            statusContainer.addView(btnWechsel);
            btnWechsel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {                
                    Intent i = new Intent(LKWStatus.this, Wechselbrueckenverwaltung.class);
                    startActivity(i);
                }
            });
        }
        // One try covers the whole row build; an exception stops the remaining rows and also skips
        // the handler start at the end, so the durations would not refresh.
        try {
            Hashtable<Integer, String> states = null;
            // In mode 1 set-ness comes from Job2SubState, not LKWStatus. A status counts as set
            // exactly when it has a row for this msgNo, and a duplicate statusid keeps the last
            // date read.
            if (mode == 1) {
                states = new Hashtable<Integer, String>();
				QueryResult ext = JobDatabase.rawQuery2("select statusid, date from Job2SubState where statusid > 0 AND msgno = " + DatabaseUtils.sqlEscapeString(msgNo));
                ext.moveToFirst();
                while (!ext.isAfterLast()) {
                    String date = ext.getStringAt(1);
                    states.put(ext.getIntAt(0), date);
                    ext.moveToNext();
                }
                ext.close();
            }
	        String q = buildQuery();            
            QueryResult cur = JobDatabase.rawQuery2(q);
            
            // Counts placed cells, including the Störstatus button, so landscape can pair two
            // cells per TableRow.
            int count = 0;
            // Portrait adds rows straight to the container; landscape replaces tr with new
            // TableRows inside tl.
            ViewGroup tr = statusContainer;
            TableLayout tl = null;


            boolean isLandscape = getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;

            android.widget.TableLayout.LayoutParams lpT = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // Width 0 with weight 1 makes the two cells of a landscape TableRow split the width
            // evenly.
            TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            lp.width = 0;
            lp.weight = 1;  // Nicht setzen, wenn die Zeile aufgefuellt wird..
            lp.topMargin = 19;
            lp.leftMargin = 9;
            lp.rightMargin = 9;
            if (isLandscape) {
                tl = new TableLayout(this);
                tl.setLayoutParams(lpT);
                statusContainer.addView(tl);
            }

            // Only in mode 0 when CAN event type 1 exists. The button relaunches this activity
            // with CANEVENTSTART and MANUAL true, which gives mode 2 in manual form.
            if (JobDatabase.hasCanEventType(1) && mode == 0) {
                if (isLandscape) {
                    tr = new TableRow(this);
                    tr.setLayoutParams(lpT);
                    tl.addView(tr);
                }
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = li.inflate(R.layout.lkwstatusrow,null);
                LinearLayout llSt = (LinearLayout) view;
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
                lp2.topMargin = 18;
                llSt.setLayoutParams(lp2);
                Button btn = (Button)llSt.findViewById(R.id.btnStatus);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(GlobalApp.appContext, LKWStatus.class);
                        i.putExtra("CANEVENTSTART", AppUtils.getInstance().getTimestamp());
                        i.putExtra("CANEVENTTYP", 41);
                        i.putExtra("MANUAL", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   // Wo kommt die Activity her?
                        startActivity(i);
                    }
                });              
                btn.setVisibility(View.VISIBLE);
                btn.setText(getResources().getString(R.string.Stoerstatus));
                btn.setContentDescription("Störstatus");
                btn.setTypeface(null, Typeface.BOLD);

                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 4);
                // The button has its own listener and never reaches the activity's onClick, which
                // casts the tag to StatusRow.
                btn.setTag(null);
                ToggleButton tb = (ToggleButton) llSt.findViewById(R.id.toggleButtonLKWStatus);
                tb.setVisibility(View.GONE);
                LinearLayout ll2 = (LinearLayout)llSt.findViewById(R.id.llText);
                ll2.setVisibility(View.GONE);
                tr.addView(llSt);

                if (isLandscape) {
                    llSt.setLayoutParams(lp);
                }
                // Counting the button makes the first database row (count 2) share its TableRow in
                // landscape.
                count++;
            }
            
            if(cur.moveToFirst())  {
                do	{
                    Integer stateId = cur.getIntAt(0);
                    /*			1         2          3           4 */
                    /*	select id, svText, datum, needStatusMode, statusgesetzt */
                    count++;
                    int nt = cur.getIntByColumn("typ");
                    String gruppe = "";
                    // Only the mode 0 query selects gruppe, so the other modes use an empty group
                    // and get no group logic.
                    if (mode != 2 && mode != 1) {
                        gruppe = cur.getStringByColumn("gruppe");
                    }
                    String sDate = null;
                    String sValue = null;
                    Integer nState;
                    int nNeedMode = 0;
                    int nKeyboard = 0;
                    String sEvent = null;
                    // The mode 1 query's columns are id, svText, Event, typ, so index 2 is the
                    // event code; needStatusMode and keyboard stay 0.
                    if (mode == 1) {
                        sValue = cur.getStringAt(1);
                        String ax = states.get(stateId);
                        if (ax != null) {
                            nState = 1;
                            sDate = ax;
                        }
                        else
                            nState = 0;
                        sEvent = cur.getStringAt(2);
                    }                        
                    else {
                        // Modes 0 and 2 share the column order id, svText, datum, needStatusMode,
                        // statusgesetzt.
                        sDate = cur.getStringAt(2);
                        nState = cur.getIntAt(4);
                        nNeedMode = cur.getIntAt(3);
                        nKeyboard = cur.getIntByColumn("keyboard");
                        sValue = cur.getStringAt(1);
                    } 

                    // An odd count opens a new TableRow. Without the Störstatus button, rows 1 and
                    // 2 share a TableRow and row 3 starts the next; with it, the button is count 1
                    // and the first row (count 2) joins it.
                    if (isLandscape && count % 2 == 1) {
                        tr = new TableRow(this);
                        tr.setLayoutParams(lpT);
                        tl.addView(tr);
                    }
                    // An unparsable date leaves the start label empty; a null date becomes "" so
                    // the StatusRow never holds null.
                    String sTime = "";
                    if (sDate != null) {
                        try {
                            sTime = formatStartTime(sDate);                      
                        } catch (Exception ex) {
                        }
                    }
                    else
                        sDate = "";
                    // Rows with negative ids are shown disabled; canEventStart disables all rows
                    // here, and addStatusRow re-enables those already set.
                    boolean bNEnabled = stateId >= 0 && !canEventStart;
                    // nNeedMode becomes StatusRow.typeCode. nIndex -1 appends, and true fills
                    // needMode.
                    View subTR = addStatusRow(sValue, stateId, nState, sTime, nNeedMode, sDate, tr, bNEnabled, msgNo, sEvent, nt, nKeyboard, gruppe, -1, true);
                    if (isLandscape) {
                        subTR.setLayoutParams(lp);
                    }
	            } while(cur.moveToNext());
	        }
            cur.close();
            
            // With an odd count the last TableRow has one cell; a blank weighted filler keeps that
            // cell at half width.
            if (isLandscape && count % 2 == 1) {
                LinearLayout ll2 = new LinearLayout(this);
                ll2.setLayoutParams(lp);
                tr.addView(ll2);
            }
            // Starts the one-second refresh loop; each tick re-posts the next.
            Message m = handler.obtainMessage();
            handler.sendMessageDelayed(m, 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		try {
			// Subscribes to events 14 and 19, which onEvent turns into handler messages; onDestroy
			// removes the subscription.
			AisListener.getInstance().addListeners(this, new Integer[]{14, 19});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * The column order differs per mode, and the row loop in onCreate reads by index accordingly.
     * Mode 0 sorts by gruppe then pos, so rows of a group sit together.
     */
    String buildQuery() {
        if (mode == 1) 
            return "Select id,svText,Event,typ from Statis where typ = 50";                
        if (mode == 2) 
            return "select id, svText, datum, needStatusMode, statusgesetzt,typ, keyboard from LKWStatus where typ = 40 order by pos";
        return "select id, svText, datum, needStatusMode, statusgesetzt, typ, keyboard, gruppe   from LKWStatus where typ < 7 order by gruppe, pos";
    }

     /**
      * A start on the current day shows only the time; any other day shows date and time. Throws
      * ParseException when sDate is not in DateFormatter2 format, for example an empty string.
      */
     public String formatStartTime(String sDate) throws ParseException {
        Date x = AppUtils.DateFormatter2.parse(sDate);
        Date now = AppUtils.now();
        String sdx = AppUtils.dateFormat.format(x);
        String sdn = AppUtils.dateFormat.format(now);
        if (sdx.equals(sdn)) {
            return AppUtils.TimeFormatter.format(x);
        }
        else {
            return AppUtils.dateTimeFormat.format(x);
        }
	}
    
    /**
     * Handles three kinds of message: TRYCLOSE finishes, TYPE SETLKWSTATUS finishes unless MANUAL,
     * and an empty message is the periodic tick. Only the tick re-posts itself; the two event
     * messages return first.
     */
    Handler handler = new Handler() {    	
        @Override
        public void handleMessage(Message msg) {
        	try {
                // onDestroy nulls the field, so a tick still queued ends here and the loop stops.
                if (handler == null)
                    return;
                if (msg.getData() != null) {                    
                    if (msg.getData().getBoolean("TRYCLOSE")) {
                        finish();
                        return;
                    }
                    if (msg.getData().getString("TYPE") != null && msg.getData().getString("TYPE").equals("SETLKWSTATUS")) {                        
                        // onEvent puts MANUAL true outside mode 2, so only a non-manual mode 2
                        // screen closes on event 14.
                        if (!msg.getData().getBoolean("MANUAL"))
                                finish();
                        return;
                    }
                }
                try {
                    // feed..
                    List<String> gr = new ArrayList<String>();
                    for (StatusRow x : statusList) {
					    if (x.state == 1) {
		    				Date now = AppUtils.now();
                            // Throws for a set row with an empty or unparsable startTime; the
                            // catch below then skips the rest of this pass, but the next tick is
                            // still posted.
                            String sTimeFormat = formatStartTime(x.startTime);
                            Date d =AppUtils.DateFormatter2.parse(x.startTime);
                    		// Example: 125000 ms gives 2 minutes and 5 seconds, shown as 2:05.
                    		// Minutes do not wrap into hours, so 90 minutes shows as 90:00.
                    		long diff = now.getTime() - d.getTime();
                    		long seconds = diff/1000%60;
                    		long minutes = diff / (60*1000);													
							String sTime = String.format(getResources().getString(R.string.Start) + ": %s " + getResources().getString(R.string.Dauer) + ": %d:%02d", sTimeFormat, minutes, seconds);
                            x.startView.setText(sTime);		
                            // Type-5 rows hold a plain Button in toggleButton, so only real
                            // toggle buttons have their checked state synced.
                            ToggleButton tb = x.toggleButton instanceof ToggleButton ? (ToggleButton)x.toggleButton : null;
                            if (tb != null && tb.isChecked() == false)
                                tb.setChecked(true);
                        } 
					    else {
                            x.startView.setText("");
                            ToggleButton tb = x.toggleButton instanceof ToggleButton ? (ToggleButton)x.toggleButton : null;
                            if (tb != null && tb.isChecked() == true)
                                tb.setChecked(false);
                        }
                        
                        // Each changed group is collected once per tick, however many of its rows
                        // were dirty.
                        if (x.dirty) {
                            x.dirty = false;
                            if (x.group != null && x.group.length() > 0 && gr.contains(x.group) == false) {
                                gr.add(x.group);
                            }
                        }
                    }
                    if (gr.size() > 0) {
                        // check is false, so only button enablement is recalculated and the
                        // group's type 6 row is not written.
                        updateGroups(gr, false);
                    }
                } catch (Exception ex) {
                    Log.e("lkwstatushandler", "", ex);
                }
                // Re-checked because onDestroy may have run during this pass.
                if (handler != null) {
                    Message m = handler.obtainMessage();
                    handler.sendMessageDelayed(m, 1000);
                }

			} catch (Exception ex) {
				ex.printStackTrace();				
			}
        }    	
    };

    @Override
    protected void onDestroy() {
        // Unsubscribing and nulling handler together stop both event messages and the tick loop
        // after destruction.
        try {
            AisListener.getInstance().removeListener((AisListener.EventCallback) this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler = null;
        super.onDestroy();
    }
    
    /**
     * If any non-type-6 row of the group is set, only the first such row stays enabled; otherwise
     * all are enabled. Type 6 rows are never touched here. With check true, the result ae is
     * passed to updateGroupStatus, which switches the group's type 6 row.
     */
    void updateGroupEnabled(String group, boolean check) {
        // Ist einer der Gruppe gesetzt, bleibt nur dieser aktiv..
        // Ist keiner gesetzt, sind alle aktiv..
        int srId = -1;
        boolean ae = false;
        for (StatusRow x: statusList) {
            if (group.equals(x.group) && x.statusType != 6) {
                if (x.state == 1) {
                    ae = true;
                    srId = x.statusId;
                    break;
                }
            }
        }
        for (StatusRow x: statusList) {
            if (group.equals(x.group) && x.statusType != 6) {
                if (ae) {
                    if (x.statusId == srId)
                        x.toggleButton.setEnabled(true);
                    else
                        x.toggleButton.setEnabled(false);
                }
                else
                    x.toggleButton.setEnabled(true);
            }
        }
        if (check)
            updateGroupStatus(group, ae);
    }

    /**
     * Recalculates each listed group in turn; check is passed through unchanged.
     */
    void updateGroups(List<String> groups, boolean check) {
        for (String g : groups) {
            updateGroupEnabled(g, check);
        }
    }

    @Override
    public void onBackPressed() {
        // A non-manual mode 2 screen cannot be left with Back; it closes only after a change or
        // event.
        if (mode == 2 && manual == false)
            return;  // Zwang
        // The set-status count is refreshed before leaving so MainFrame shows the current number.
        MainFrame.lkwStatusCount = JobDatabase.countStatusSetRows((Activity) null);
        super.onBackPressed();
    }

   	/**
   	 * Inflates one lkwstatusrow view, fills a StatusRow, picks a plain button (type 5) or a
   	 * toggle, then registers the row in statusList and adds the view at nIndex or at the end.
   	 * Returns the view so the caller can set landscape layout parameters.
   	 */
   	public View addStatusRow(String sStateText, Integer stateId, Integer nState, String sTime, Integer nType, String sDate, ViewGroup tr, 
   		boolean bNEnabled, String msgNo,  String sEvent, int nStatusType, int nKeyboard, String sGroup, int nIndex, boolean bNeedMode) {
   		
   		
   		StatusRow x = new StatusRow();
   		
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.lkwstatusrow,null);
        
        String sText = sStateText;
        // Example: text "Pause" in group "A" is shown as "Pause [A]", unless mode is 3.
        if (sGroup != null && sGroup.length() > 0 && mode != 3) {
            sText += " [" + sGroup + "]";
        }
        LinearLayout ll = (LinearLayout) view;
        android.widget.LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        lp2.topMargin = 18;
        ll.setLayoutParams(lp2);

        x.needMode = bNeedMode;
        x.textView = (TextView)ll.findViewById(R.id.textViewLKWStatus);
        x.textView.setTypeface(null, Typeface.BOLD);
        x.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 4);
        x.startView = (TextView)ll.findViewById(R.id.textViewStart);
        x.startView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() - 3);
        x.textView.setText(sText);
        x.text = msgNo;
        x.eventCode = sEvent;
        x.statusType = nStatusType;
        x.keyboard = nKeyboard;
        x.group = sGroup;

   		ToggleButton tb = (ToggleButton) ll.findViewById(R.id.toggleButtonLKWStatus);
        x.toggleButton = tb;
		// Type 5 hides the toggle and text area and shows btnStatus, tagged with x and routed to
		// onClick. The button is stored in x.toggleButton so group and mode 2 loops can still call
		// setEnabled on it.
		if (nStatusType == 5) {
            tb.setVisibility(View.GONE);
            Button btn = (Button)ll.findViewById(R.id.btnStatus);
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
            btn.setText(sStateText);
            btn.setContentDescription("fhzStatus_" + stateId);
            btn.setTypeface(null, Typeface.BOLD);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 4);
            btn.setTag(x);
            x.toggleButton = btn;  // Workaround
            LinearLayout ll2 = (LinearLayout)ll.findViewById(R.id.llText);            
            ll2.setVisibility(View.GONE);
            
        } else {
	        boolean bOn = nState == 1;
            boolean bEnabled = bNEnabled;
            // Ein anderer Status der Gruppe ist gesetzt
            boolean bGroupFree = true;
	        
            if (bOn) {
                tb.setChecked(true);
                x.startView.setText("Start: " + sTime);
                Log.d("LKWStatus", sStateText + " checked");
                // In CAN event start mode a set row stays clickable so it can be cleared, even
                // though bNEnabled is false.
                if (canEventStart)
                    bEnabled = true;
            }
			else {		    
                // An unset row is disabled when the database already has another set row of the
                // same group with typ below 6.
                if (JobDatabase.getIntFromSql("select Count(*) from LKWStatus where gruppe = " + DatabaseUtils.sqlEscapeString(String.valueOf(x.group)) + " and statusgesetzt = 1" + " and typ < 6") > 0)
				    bGroupFree = false;

				tb.setChecked(false);
	            x.startView.setText("");
                Log.d("LKWStatus", sStateText + " not checked");
            }
            
			// Type 6 rows are switched only through updateGroupStatus, never by the user.
			if (nStatusType == 6)   // Button um alle zu setzen 
				bEnabled = false;

			tb.setEnabled(bEnabled && bGroupFree);
			tb.setContentDescription("fhzStatus_" + stateId);
			tb.invalidate();
	        // The view id becomes the status id, which onActivityResult uses through ReturnId to
	        // find the button again.
	        tb.setId(stateId);
	        // Disabled rows get no listener, except in CAN event start mode.
	        if (bEnabled || canEventStart)
                tb.setOnClickListener(this);
			tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 2);
        }

        x.statusId = stateId;
        x.startTime = sDate;
        x.typeCode = nType;
        x.state = nState;
        // For type 5 rows this tags the hidden toggle; the visible button was tagged above.
        tb.setTag(x);

        statusList.add(x);
        if (nIndex > -1)
            tr.addView(ll, nIndex);
        else
            tr.addView(ll);
        return ll;
	}

    /**
     * Static barcode handler over typ 0 rows that have a start or end prefix. A start prefix sets
     * the status unless its group already has a set row; an end prefix clears it. One code may
     * match several rows and both prefixes. Returns true on any prefix match, including blocked or
     * no-op ones, and only then recounts and fires event 14.
     */
    public static boolean handleBarcode(String code) {
        boolean bResult = false;
        QueryResult cur = JobDatabase.rawQuery2("select ID, svText, statusgesetzt, barcodestart, barcodeend, gruppe from LKWStatus where typ = 0 and (barcodestart is not null or barcodeend is not null)");
        if (cur.moveToFirst()) {
        	do {
                String grp = cur.getStringByColumn("gruppe");
        		String barcodeEnde = cur.getStringByColumn("barcodeEnd");
        		String barcodeStart = cur.getStringByColumn("barcodeStart");
        		
        		boolean bOn = cur.getIntByColumn("statusgesetzt") == 1;
        		int statusId = cur.getIntByColumn("ID");
                String svText = cur.getStringByColumn("svText");
                if (barcodeStart != null && barcodeStart.length() > 0) {
            		if (code.startsWith(barcodeStart)) {
                        boolean enabled = true;
                        if (grp != null && grp.length() > 0) { 
                            // Rows with typ below 6 are counted, including this one, so a row that
                            // is already on and has a group takes this blocked branch rather than
                            // the "already on" log.
                            int cnt = JobDatabase.getIntFromSql("Select Count(*) FROM LKWStatus where statusgesetzt = 1 and gruppe=" + DatabaseUtils.sqlEscapeString(grp) + " and typ < 6");
                            if (cnt > 0) {
                                log.logDebug("LKWStatus kann nicht gesetzt werden! Gruppe:" + grp);
                                enabled = false;
                                bResult = true;
                            }
                        }
                        if (enabled) {
                            // Muss enabled werden..                                
                            if (!bOn) {
                                Date now = AppUtils.now();
                                // The note is logged with korrektur 0 and the scanned code before
                                // the database write.
                                recordStatusNote(svText, statusId, 0, now, code);	   		    		
                                JobDatabase.execSql("update LKWStatus set statusgesetzt = 1, datum = '" + AppUtils.DateFormatter2.format(now) + "' where id = " + String.valueOf(statusId));
                                if (currentStatuses != null) {
                                    for (StatusRow x : currentStatuses) {
                                        if (x.statusId == statusId) {
                                            x.state = 1;
                                            x.startTime = AppUtils.DateFormatter2.format(now);
                                            x.dirty = true;
                                        }
                                    }
                                }
                            }
                            else
                                log.logDebug("Status " + statusId + " schon an! Barcode:" + code);
                            bResult = true;
                        }
    				}
    			}	
    			
                // Checked independently of the start prefix, so a code matching both runs both
                // branches against the flag read from this query row.
                if (barcodeEnde != null && barcodeEnde.length() > 0) {   			
                    if (code.startsWith(barcodeEnde)) {
                        if (bOn) {                        
                            recordStatusNote(svText, statusId, 1, AppUtils.now(), code);
                            // Ending writes 0, not NULL, and leaves datum and the row's startTime
                            // unchanged.
                            JobDatabase.execSql("update LKWStatus set statusgesetzt = 0 where id = " + String.valueOf(statusId));
                            if (currentStatuses != null) {
                                for (StatusRow x : currentStatuses) {
                                    if (x.statusId == statusId) {
                                        x.state = 0;
                                        x.dirty = true;
                                    }
                                }
                            }
                        }
                        else
                            log.logDebug("Status " + statusId + " schon aus! Barcode:" + code);
                        bResult = true;
                    }
                }
            } while(cur.moveToNext());
        }        
        cur.close();
        if (bResult) {
            MainFrame.lkwStatusCount = JobDatabase.countStatusSetRows((Activity) null);
            AisListener.getInstance().notifyEvent(14, null);
        }
        return bResult;
    }

	/**
	 * nValue 1 selects drivermode 2 and 12; any other value selects 1 and 11. Rows with drivermode
	 * above 10 that are set get cleared, and rows below 10 that are unset get set. Example: with
	 * nValue 1, a drivermode 12 row that is on is cleared, and a drivermode 2 row that is off is
	 * set.
	 */
	public static void applyDriverMode(int nValue) {
		int nCompare = 1;
		if (nValue == 1)
			nCompare = 2;
		QueryResult cur = JobDatabase.rawQuery2("select ID, svText, statusgesetzt, drivermode from LKWStatus where typ = 0 and drivermode = " + String.valueOf(nCompare) + " or drivermode = " + String.valueOf(nCompare + 10));
		boolean bResult = false;
        if (cur.moveToFirst()) {
            do {

            	int driverMode = cur.getIntAt(3);
            	int statusId = cur.getIntAt(0);
            	int statusgesetzt = cur.getIntAt(2);
            	
            	
                String svText = cur.getStringAt(1);

            	// Only the database is changed here; currentStatuses rows are not updated by this
            	// method.
            	if (statusgesetzt == 1 && driverMode > 10) {
                    // Muss raus..
                    recordStatus(svText, statusId, 1, AppUtils.now());
                    JobDatabase.execSql("update LKWStatus set statusgesetzt = 0 where id = " + String.valueOf(statusId));
            		bResult = true;
            	}
            	else if (statusgesetzt != 1 && driverMode < 10) {
                    // muss rein..
                    Date now = AppUtils.now();
                    recordStatus(svText, statusId, 0, now);	   		    		    		
                    JobDatabase.execSql("update LKWStatus set statusgesetzt = 1, datum = '" + AppUtils.DateFormatter2.format(now) + "' where id = " + String.valueOf(statusId));
            		bResult = true;
            	}
            } while(cur.moveToNext());
        }
        cur.close();
        if (bResult) {
            MainFrame.lkwStatusCount = JobDatabase.countStatusSetRows((Activity) null);
            AisListener.getInstance().notifyEvent(14, null);
        }
	}

    @Override
	public void onBarcodeScanned(String code) {
		// The code is trimmed and converted by the BarcodeUtil carrier conversion, each only when
		// its setting is on; the handleBarcode result is ignored here.
		if (AppSettings.getInstance().isTrimBarcodes()) {
			code = code.trim();
		}
		if (AppSettings.getInstance().isFedexBarcodeConversion()) {
			String x = BarcodeUtil.convertFedexBarcode(code);	
			ModuleManager.getInstance().getDataStore().info("AMS", String.format("FEDEx :%s Org:%s", x, code));
			code = x;
		}
		Log.d("Barcode", code);
		handleBarcode(code);
	}
	
	/**
	 * Used only in job mode (msgNo set). Setting inserts a Job2SubState row and sends the start.
	 * Clearing sends the end, deletes the row and may run the event code. LKWStatus and group
	 * logic are not touched.
	 */
	void toggleStatus(StatusRow x) {
        if (x.state != 1) {

            Date now = AppUtils.now();
            ContentValues values = new ContentValues();
            values.put("msgno", msgNo);
            values.put("statusid", x.statusId);
            values.put("date", AppUtils.DateFormatter2.format(now));
            JobDatabase.insertRow("Job2SubState", values);

            // Send mode 1 reports separate "Start" and "Ende" events; any other mode sends only
            // the start on set, and start plus end on clear.
            if (AppSettings.getInstance().getStatusSendMode() == 1)
                MainFrame.sendStatusDates(msgNo, x.statusId, "Start", now, null);
            else
                MainFrame.sendStatusDates(msgNo, x.statusId, "", now, null);

			x.startView.setText(getResources().getString(R.string.Start) + ": " + AppUtils.TimeFormatter.format(now));
			x.state = 1;
			x.startTime = AppUtils.DateFormatter2.format(now);
		}
        else {
            Date start = null;
            try {
                start = AppUtils.DateFormatter2.parse(x.startTime);
            } catch (Exception e) {
            }
            // A missing or unparsable start time falls back to now, which gives a zero-length
            // interval.
            if (start == null) {
                start = AppUtils.now();
            }
            Date end = AppUtils.now();
            if (AppSettings.getInstance().getStatusSendMode() == 1)
                MainFrame.sendStatusDates(msgNo, x.statusId, "Ende", end, null);
            else
                MainFrame.sendStatusDates(msgNo, x.statusId, "", start, end);
            JobDatabase.execSql("Delete FROM Job2SubState WHERE statusid = " + x.statusId + " AND Msgno = " + DatabaseUtils.sqlEscapeString(msgNo));

			x.startView.setText("");
			x.state = 0;
			x.startTime = "";
			if (x.eventCode != null) {
				Log.w("AMS","EVENT::" + x.eventCode);
				// Example: "snd#A#B" splits into [snd, A, B] and is upper-cased to SND; at least
				// three parts are required before A and B go to Sendung.
				String[] y = x.eventCode.split("#");
				if (y.length > 0) {
					String callback = y[0].toUpperCase();
					if ("SND".equals(callback) && y.length > 2)
					{
						String sTS = String.format("%s - %s",AppUtils.TimeFormatter.format(start),AppUtils.TimeFormatter.format(end));
						// Whole-minute epoch counts are subtracted. Example: start 10:00:50 and
						// end 10:01:10 give 1 minute, though only 20 seconds passed.
						int diff = (int) (end.getTime() / (60 * 1000) - start.getTime()  / (60 * 1000));
						Sendung.storeSendungSimple(false, true, 0, x.text, diff, y[1], y[2], "", sTS, Integer.MIN_VALUE);
					}
				}
				
			}
		}
	}
	
	@Override
	public void onClick(View v) {		
		// Every view routed here must carry a StatusRow tag, which addStatusRow provides.
		StatusRow x = (StatusRow)v.getTag();
        boolean bOn = x.state == 1;
        boolean bNewValue = !bOn;

        // In mode 2 setting one row disables every other row, and clearing it re-enables them, so
        // at most one is active.
        if (mode == 2) {
            for (StatusRow osr: statusList) {                
                if (osr != x) {
                    osr.toggleButton.setEnabled(!bNewValue);
                }
            }
        }
		if (msgNo.length() > 0) {
			toggleStatus(x);
		}
		else {
            handleStatusClick(x, v, bNewValue, new Date());
		}  		
	}    

    /**
     * Reads the stored flag (korrektur) rather than x.state, so the database decides direction.
     * Type 5 only asks for confirmation and logs with korrektur 5, without any database change.
     * Other rows either open DialogStatusText and return, or switch immediately: log, flip state,
     * update group, write the database, fire the event, and finish a non-manual mode 2 screen.
     */
    void handleStatusClick(final LKWStatus.StatusRow x, final View v, final boolean bNewValue, final Date now) {
        QueryResult resp = JobDatabase.rawQuery2("select statusgesetzt, svText,typ from LKWStatus where id = " + x.statusId);
        resp.moveToFirst();
        int korrektur = resp.getIntAt(0);
        String txt = resp.getStringAt(1);
        int typ = resp.getIntAt(2);
        resp.close();
        if (typ == 5) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(String.format(getResources().getString(R.string.FahrzeugstatusSetzen), txt));
            alertDialog.setPositiveButton(getResources().getString(R.string.Ja), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Button btn = (Button) v;
                    recordStatus(btn.getText().toString(), x.statusId, 5, now);
                }
            });
            alertDialog.setNegativeButton(getResources().getString(R.string.Nein), null);
            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {
            
            ModuleManager.getInstance().getDataStore().debug("LKWStatus::", "LKWStatus::onClick " + x.statusId);
            // Any stored value other than 1 counts as unset, so this branch is the "set" path.
            if (korrektur != 1) {                
                if (x.hasStartAction()) {
                    Intent i = new Intent(GlobalApp.appContext, DialogStatusText.class);
                    // ToggleButton extends Button, so the cast holds for both row kinds.
                    pendingButton = (Button) v;
                    i.putExtra("Title", getResources().getString(R.string.LKWStatusText));
                    i.putExtra("Text", "");
                    i.putExtra("Button1", getResources().getString(R.string.OK));
                    i.putExtra("TextBoxOn", "1");
                    i.putExtra("StatusId", x.statusId);
                    i.putExtra("Date", AppUtils.DateFormatter2.format(now));
                    i.putExtra("TS", AppUtils.getInstance().getTimestamp());
                    i.putExtra("Status", txt);
                    i.putExtra("isEnd", false);
                    i.putExtra("msgno", msgNo);
                    i.putExtra("ButtonText", txt);
                    i.putExtra("ButtonTime", AppUtils.TimeFormatter.format(now));
                    i.putExtra("keyboard", x.keyboard);
                    i.putExtra("ReturnId", v.getId());
                    i.putExtra("NeedMode", x.typeCode);
                    startActivityForResult(i, 0);
                    // Marked set before the dialog returns; onActivityResult overwrites it from
                    // the result, or from the database when no data comes back.
                    x.state = 1;
                    x.startTime = AppUtils.DateFormatter2.format(now);
                    return;
                }
                else
                    x.startView.setText(getResources().getString(R.string.Start) + ": " + AppUtils.TimeFormatter.format(now));
            } else {
                if (x.hasEndAction()) {
                    Intent i = new Intent(GlobalApp.appContext, DialogStatusText.class);
                    pendingButton = (Button) v;
                    i.putExtra("Title", getResources().getString(R.string.LKWStatusText));
                    i.putExtra("Text", "");
                    i.putExtra("Button1", getResources().getString(R.string.OK));
                    i.putExtra("TextBoxOn", "1");
                    i.putExtra("StatusId", x.statusId);
                    i.putExtra("Date", AppUtils.DateFormatter2.format(now));
                    i.putExtra("TS", AppUtils.getInstance().getTimestamp());
                    i.putExtra("Status", txt);
                    i.putExtra("isEnd", true);
                    i.putExtra("msgno", msgNo);
                    i.putExtra("ButtonText", txt);
                    i.putExtra("ButtonTime", AppUtils.TimeFormatter.format(now));
                    i.putExtra("keyboard", x.keyboard);
                    i.putExtra("ReturnId", v.getId());
                    i.putExtra("NeedMode", x.typeCode);

                    startActivityForResult(i, 0);                    
                    // The end path also marks 1 here; onActivityResult sets 0 once an isEnd result
                    // arrives.
                    x.state = 1;
                    x.startTime = AppUtils.DateFormatter2.format(now);
                    return;
                } else {
                    x.startView.setText("");
                }
            }
            // Mode 2 reports through event 20 instead of this log; korrektur here is the old flag,
            // 0 when setting and 1 when clearing.
            if (mode != 2)
                recordStatusFull(x.textView.getText().toString(), x.statusId, korrektur, now, "", msgNo);

            x.state = (korrektur == 0) ? 1 : 0;
            x.startTime = AppUtils.DateFormatter2.format(now);
            // The group is recalculated with check true, which can also switch and write the
            // group's type 6 row before this row's own update.
            if (x.group != null && x.group.length() > 0) {
                updateGroupEnabled(x.group, true);
            }
            JobDatabase.execSql("update LKWStatus set statusgesetzt = " + (korrektur == 0 ? "1" : "0") + ", datum = '" + AppUtils.DateFormatter2.format(now) + "' where id = " + String.valueOf(x.statusId));
            if (mode == 2) {
                ContentValues values = new ContentValues();
                values.put("StatusId", x.statusId);
                values.put("Statusdatum", AppUtils.getInstance().getTimestamp());
                values.put("Set", bNewValue);
                AisListener.getInstance().notifyEvent(20, values);
            }
            else
                AisListener.getInstance().notifyEvent(14, x);
            if (mode == 2 && manual == false)
                finish();
        }    
    }

    /**
     * With disable true, clears the group's type 6 row whose flag is 1 (to NULL); with false, sets
     * the one whose flag is NULL. Only the first match is used. The matching in-memory row is
     * marked dirty so the next tick redraws it.
     */
    public void updateGroupStatus(String group, boolean disable) {
        int qid = -1;
        QueryResult qr =JobDatabase.rawQuery2("Select svText, ID From lkwstatus where typ = 6 and Gruppe = " + DatabaseUtils.sqlEscapeString(group) + " and statusgesetzt " + (!disable ? " is null " : " = 1"));
        Date now = AppUtils.now();
        if(qr.moveToFirst()) {
            String t = qr.getStringByColumn("svText");
            int id = qr.getIntByColumn("ID");           
            qid = id;
            recordStatus(t, id, disable?1:0, now);
            for (StatusRow x: statusList) {
                if (x.statusId == id) {
                    x.dirty = true;
                    if (disable) {
                        x.state = 0;
                        x.startTime = "";
                    }
                    else {
                        x.state = 1;
                        x.startTime = AppUtils.DateFormatter2.format(now);
                    }
                }
            }
        }
        qr.close();
        if (qid > -1) {
            String q;
            if (disable)
                q = "update LKWStatus set statusgesetzt = null, datum = '" + AppUtils.DateFormatter2.format(now) + "' where id = " + String.valueOf(qid);
            else
                q ="update LKWStatus set statusgesetzt = 1, datum = '" + AppUtils.DateFormatter2.format(now) + "' where id = " + String.valueOf(qid);

            JobDatabase.execSql(q);
        }
    }

    /**
     * Convenience form with no barcode and no msgNo.
     */
    public static void recordStatus(String sText, int lkwStatusId, int korrektur, Date now) {
        recordStatusFull(sText, lkwStatusId, korrektur, now, "", "");
    }

    /**
     * Convenience form with a barcode and no msgNo.
     */
    public static void recordStatusNote(String sText, int lkwStatusId, int korrektur, Date now, String barcode) {
        recordStatusFull(sText, lkwStatusId, korrektur, now, barcode, "");
    }

    /**
     * Builds the log message through MessageFactory and enqueues it for sending; nothing is
     * written to the local database here.
     */
    public static void recordStatusFull(String sText, int lkwStatusId, int korrektur, Date now, String barcode, String msgNo) {
    	Message2 m = MessageFactory.getInstance().buildLogMessage(sText, lkwStatusId, korrektur, now, barcode, msgNo);   
        MessageQueue.getInstance().enqueue(m); 
    }

    /**
     * Completes a DialogStatusText flow. With data, it sends an AISLSM line (outside mode 2) or
     * event 20 (mode 2), writes the flag, fixes the row label and state and updates its group.
     * Without data it re-reads the pending row from the database.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainFrame.applyLocale(this);
        // finish only schedules closing, so the result below is still processed.
        if (mode == 2 && manual == false)
            finish();
		if(data != null) {

			boolean isEnd = data.getBooleanExtra("isEnd", false);
			// Here korrektur is the new flag (1 for start, 0 for end), the reverse of its meaning
			// in handleStatusClick.
			int korrektur = isEnd ? 0 : 1;
			String date = data.getStringExtra("Date");
			int statusId = data.getIntExtra("StatusId",-1);
			String id = Integer.toString(statusId);
            if (mode != 2) {
                String pause = data.getStringExtra("Pause");
                String sGeraeteId = AppUtils.getInstance().getMessagePrefix();
                String sMsgNo1 = data.getStringExtra("msgno");

                // Example: ButtonText "Pause", id 7, date D, start, Text "x", no msgno and no
                // pause give prefix + "$AISLSM#0000#Pause#7#D#1#x#".
                String s = sGeraeteId + "$AISLSM#0000#";
                s += data.getStringExtra("ButtonText");
                s += "#";
                s += id;
                s += "#";
                s += date;
                s += "#";
                s += korrektur;
                s += "#";
                if (sMsgNo1 != null && sMsgNo1.length() > 0)
                    s += String.format("%s [%s]", data.getStringExtra("Text"), sMsgNo1);
                else
                    s += data.getStringExtra("Text");

                if (pause != null && pause.length() > 0) {
                    s += "[" + pause + "]";  // Pausnummer eben..
                }
                s += "#";

                DataMessage message = new DataMessage(s);
                MessageQueue.getInstance().enqueue(message);
                AisListener.getInstance().notifyEvent(14, null);
            }
            if (mode == 2) {
                ContentValues values = new ContentValues();
                values.put("StatusId", statusId);
                values.put("Statusdatum", data.getIntExtra("TS", AppUtils.getInstance().getTimestamp()));
                // Set is the negation of isEnd; the default here is true, unlike the false default
                // read above.
                values.put("Set", !data.getBooleanExtra("isEnd", true));
                AisListener.getInstance().notifyEvent(20, values);
            }
			JobDatabase.execSql("update LKWStatus set statusgesetzt = " + String.valueOf(korrektur) + ", datum = " + DatabaseUtils.sqlEscapeString(String.valueOf(date)) + " where id = " + id);
            // pendingButton wins; the view found through ReturnId (a status id used as view id) is
            // used only when the field is null.
            int buttonId = data.getIntExtra("ReturnId", -1);
            if (buttonId > -1) {
                View v = findViewById(buttonId);
                if (v != null && pendingButton == null)
                    pendingButton =(Button)v;
            }
            AisListener.getInstance().notifyEvent(14, null);
            if (pendingButton != null) {
                LKWStatus.StatusRow x = (LKWStatus.StatusRow)pendingButton.getTag();                    
				if (isEnd) {
					x.startView.setText("");
				}
				else {
					try {
						// The label shows the dialog's date; a parse failure leaves it unchanged.
						Date now = AppUtils.DateFormatter2.parse(date);
						x.startView.setText(getResources().getString(R.string.Start) + ": " + AppUtils.TimeFormatter.format( now));
					} catch (Exception ex) { }
				} 
                x.state = isEnd ? 0 : 1;
                if (x.group != null && x.group.length() > 0) {
                    updateGroupEnabled(x.group, true);
                }
			}
		}
		else if (pendingButton != null) {
            // No data came back, so the state set before the dialog is replaced by what the
            // database holds.
            LKWStatus.StatusRow x = (LKWStatus.StatusRow)pendingButton.getTag();
            QueryResult resp = JobDatabase.rawQuery2("select statusgesetzt, datum from LKWStatus where id = " + x.statusId);
            resp.moveToFirst();
            x.state = resp.getIntAt(0) == 1 ? 1 : 0;
            x.startTime = resp.getStringAt(1);
            resp.close();
		}
	}
    
	@Override
	public void onEvent(Integer eventType, Object data) {
		// Event 14 becomes a SETLKWSTATUS message. MANUAL is the real flag only in mode 2 and true
		// otherwise, so only a non-manual mode 2 screen closes. The handler runs it on its own
		// thread rather than the caller's.
		if (eventType.intValue() == 14) {
            Message m = handler.obtainMessage();
            m.obj = this;
            Bundle d = new Bundle();
            d.putString("TYPE", "SETLKWSTATUS");
            if (mode == 2)
                d.putBoolean("MANUAL", manual);
            else
                d.putBoolean("MANUAL",true);

            if (data != null && data instanceof StatusRow) {
                d.putInt("StatusId", ((StatusRow)data).statusId);
            }
            m.setData(d);
            handler.sendMessage(m);
        }
		else if (eventType.intValue() == 19 && data != null && LKWStatus.class.equals(data)) {
			if (handler != null && manual == false) {
    			Message m = handler.obtainMessage();
    	        m.obj = this;
    	        Bundle d = new Bundle();
    	        d.putBoolean("TRYCLOSE", true);
    	        m.setData(d);
    	        handler.sendMessage(m);
			}
		}		
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
                // Like Back, the app-bar home action refreshes MainFrame's count before closing.
                MainFrame.lkwStatusCount = JobDatabase.countStatusSetRows((Activity) null);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
	protected void onPause() {
		super.onPause();
        // While paused, barcodes and static status updates no longer reach this instance's rows.
        AisListener.getInstance().connectionHelper = null;
        currentStatuses = null;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-publishes this instance as barcode target and its statusList for the static methods.
        AisListener.getInstance().connectionHelper = this;
        currentStatuses = statusList;
    }  
}
