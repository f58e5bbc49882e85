/*
 * Shows the stored text messages of the Nachrichten table in one of two modes: a chat-style list,
 * or a single message to acknowledge when the intent carries an "ID" extra. loadMessages rebuilds
 * the rows from the database. It runs again whenever the AIS listener reports an event, posted
 * through messageHandler. Acknowledging a single message either deletes it or queues a read
 * receipt and marks it viewed, then calls showNextMessage, which opens this screen again for the
 * next unread received message. A static TextToSpeech instance, its onInit callback and
 * speechHandler together read messageText aloud.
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
import app.tools.AisListener;
import app.tools.GlobalApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Nachricht extends android.support.v7.app.AppCompatActivity implements AisListener.EventCallback, TextToSpeech.OnInitListener, View.OnClickListener {
    // Message window
    boolean alive = false;
    /**
     * Set from the event column of each row loaded, so the last row decides. True when that row's
     * event is 1, which makes acknowledging delete the row instead of marking it viewed.
     */
    boolean deleteOnClose = false;
    /**
     * Labels of the per-message menu, built in onCreate. The menu handler compares the chosen
     * label text, not its position, so the optional resend entry does not shift how the others are
     * handled.
     */
    String[] menuItems = null;
    /**
     * True while the intent names one message by its "ID" extra; onResume uses it to register the
     * activity again.
     */
    boolean showingSingle = false;
    public int messageIndex = 0;

    /**
     * Kept so onDestroy can dismiss a message menu that is still on screen.
     */
    AlertDialog menuDialog = null;
    /**
     * Row whose text was tapped last; its tag holds the database id the message menu acts on.
     */
    protected LinearLayout selectedRow = null;
    /**
     * Delay in milliseconds that onInit waits before speaking. It is reset to 0 on each
     * acknowledgement and before reading aloud by button.
     */
    public static int speechDelay = 0;

    /**
     * Static guard shared by all instances: while it is true, showNextMessage opens no further
     * message screen, so two unread messages do not open two windows at once.
     */
    static public boolean messageShowing = false;
    /**
     * Shared across instances. Each read-aloud request replaces it with a new engine, and
     * showNextMessage shuts it down once no unread message remains.
     */
    static TextToSpeech tts = null;
    Button replyButton;
    Button readButton;
    ImageButton readAloudButton;
    ImageButton newMessageButton;
    TextView newMessageText;
    LinearLayout newMessageLayout;
    /**
     * Id given to the text view of the last row added, or -1 if no row was added; onDestroy
     * unregisters the activity only when this is above 0.
     */
    int lastViewId = -1;
    /**
     * Text that speechHandler speaks. After loadMessages it is the text of the last row read; the
     * message menu overwrites it before reading a chosen row aloud.
     */
    String messageText;
    /**
     * Remote message id from the "nachrichtenid" extra, sent back in the read receipt.
     */
    String remoteMessageId;


    /**
     * Built on the looper of the thread that creates the activity, so work posted here from
     * onEvent or from the message menu touches views on that thread. "NewTextmsg" reloads the
     * list. "DeleteMessage" removes the row whose id is in "No" and reloads; ids of 0 or below are
     * ignored.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String act = msg.getData().getString("TYPE");
            Log.w("AMS", "Nachrichten Handler");
            if (act.equals("NewTextmsg")) {
                loadMessages();

            } else if (act.equals("DeleteMessage")) {
                int no = msg.getData().getInt("No");
                if (no > 0) {
                    JobDatabase.execSql("delete from Nachrichten where id = " + Integer.toString(no));
                    loadMessages();
                }

            }
        }
    };
    /**
     * Ignores the message contents and speaks whatever messageText holds when it runs, in German,
     * queued after anything already being spoken. Any exception is printed and swallowed.
     */
    final Handler speechHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {

                if (tts == null) {

                    Log.e("AMS", "Nachricht:mTTS = null");
                } else {


                    if (messageText.length() == 0) {
                        Log.e("AMS", "Nachricht:speechtext leer!!!");
                    } else {
                        Log.e("AMS", "Nachricht:speechtext: " + messageText);
                        tts.setLanguage(Locale.GERMANY);
                        tts.speak(messageText, TextToSpeech.QUEUE_ADD, null);

                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        MainFrame.applyLocale(this);
        if (GlobalApp.isSmallScreen())
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nachricht);
        setTitle(R.string.Nachrichten);
        try {
            Resources res = getResources();
            List<String> items = new ArrayList<String>();
            items.add(res.getString(R.string.Vorlesen));
            // The resend entry appears only for login type 0, the same condition that shows the
            // reply button in single mode.
            if (AppSettings.getInstance().getLoginType() == 0)
                items.add(res.getString(R.string.ErneutVersenden));
            items.add(res.getString(R.string.Loeschen));
            menuItems = items.toArray(new String[0]);

            AppUtils.currentScreen = 126;
            Log.i("AMS", "Nachricht:onCreate");
            readButton = (Button) findViewById(R.id.ButtonOKNachrichtgelesen);
            readButton.setOnClickListener(this);
            readAloudButton = (ImageButton) findViewById(R.id.imageButtonVorlesen);
            readAloudButton.setOnClickListener(this);
            TextView tv = (TextView) findViewById(R.id.TextViewNachrichten);
            // The heading view is optional in the layout, hence the null check; it is drawn 3 px
            // larger than the list items.
            if (tv != null)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 3);
            newMessageText = (TextView) findViewById(R.id.TextViewNeueNachricht);
            newMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
            newMessageText.setOnClickListener(this);

            newMessageButton = (ImageButton) findViewById(R.id.ImageButtonNeueNachricht);
            newMessageButton.setOnClickListener(this);

            replyButton = (Button) findViewById(R.id.buttonAntworten);
            replyButton.setOnClickListener(this);

            newMessageLayout = (LinearLayout) findViewById(R.id.LinearLayoutNeueNachricht);
            // Registers under the value 4; each event delivered to onEvent reloads the list.
            AisListener.getInstance().addListener(this, Integer.valueOf(4));
            // Must run after every view field above is assigned, since loadMessages shows, hides
            // or removes those views.
            loadMessages();
        } catch (Exception ex) {
            // Any failure leaves the screen partly set up and is only printed.
            ex.printStackTrace();
        }
    }

    /**
     * Clears and refills the message container from the Nachrichten table, highest id first.
     * Without an "ID" extra it lists every row whose event is not 1. With one, it shows just that
     * row, switches the heading and the reply button, registers the activity and turns notifying
     * off. The query runs again on every call, so a reload after an event reflects the current
     * table.
     */
    void loadMessages() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutTexte);
        ll.removeAllViewsInLayout();       // Initialisierung
        String sel = "event <> 1";
        // A single entry holding the whole column list. The cursor reads columns in this order: 0
        // svText, 1 id, 2 received, 3 viewed, 4 event, 5 svDatum, 6 sender.
        String[] args = {"svText, id, received, viewed, event, svDatum, sender"};
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("ID")) {
            showingSingle = true;
            Log.i("AMS", "Nachricht.NeueTextnachricht ID:" + b.getString("ID"));
            // The extra is inserted as it is into the selection, so it has to be the numeric row
            // id that showNextMessage puts there.
            sel = "id =" + b.getString("ID");
            TextView tv = (TextView) findViewById(R.id.TextViewNachrichten);
            tv.setText(this.getResources().getString(R.string.NeueTextnachricht));
            remoteMessageId = b.getString("nachrichtenid");
            newMessageLayout.setVisibility(View.GONE);
            if (AppSettings.getInstance().getLoginType() == 0)
                replyButton.setVisibility(View.VISIBLE);
            else
                replyButton.setVisibility(View.GONE);

            AppUtils.registerActivity(this.hashCode());
            AppUtils.setNotifying(false);
        } else {
            replyButton.setVisibility(View.GONE);
            showingSingle = false;
            // Rebuilds the options menu for list mode.
            android.support.v4.app.ActivityCompat.invalidateOptionsMenu(this);
            // The acknowledge and read-aloud buttons belong to single mode, so list mode takes
            // them out of their parent. On a later reload the button no longer has a parent, which
            // the null check covers.
            LinearLayout vg = (LinearLayout) readButton.getParent();
            if (vg != null) {

                vg.removeView(readButton);
                vg.removeView(readAloudButton);
            }
        }

        String datum;
        boolean rec;
        Date currentDate;
        String datumStr;

        QueryResult cr = JobDatabase.queryTableFull("Nachrichten", args, sel, null, null, null, "id desc");
        // Each row sets deleteOnClose and messageText, so after the loop both hold the values of
        // the last row read. With rows 9, 7 and 4 that is row 4. In single mode there is only the
        // one row.
        while (cr.moveToNext()) {

            rec = false;
            if (cr.getIntAt(2) == 1)
                rec = true;
            if (cr.getIntAt(4) == 1)
                deleteOnClose = true;
            else
                deleteOnClose = false;

            currentDate = AppUtils.now();
            try {
                Date lm = AppUtils.DateFormatter2.parse(cr.getStringAt(5));
                // Same day: time only, otherwise date and time
                if (AppUtils.dateFormat.format(lm).equals(AppUtils.dateFormat.format(currentDate))) {
                    datumStr = AppUtils.TimeFormatter.format(lm);
                } else {
                    datumStr = AppUtils.dateTimeFormat.format(lm);
                }
            } catch (ParseException e) {
                datumStr = "";
                e.printStackTrace();
            }

            if (rec)
                datum = getResources().getString(R.string.Empfangen);
            else
                datum = getResources().getString(R.string.Gesendet);

            // The sender is added only to received messages, giving a header of the received
            // label, then "[sender]", then the time.
            if (rec && cr.getStringAt(6) != null && cr.getStringAt(6).length() > 0)
                datum += " [" + cr.getStringAt(6) + "]";

            datum += " " + datumStr;

            this.addMessageView(rec, datum, cr.getStringAt(0), cr.getIntAt(1), cr.getIntAt(3));
            messageText = cr.getStringAt(0);

        }
        cr.close();
        // Reading aloud starts only for a single message. The first engine is created only when
        // speech is enabled, and its onInit schedules the speaking. An engine that already exists
        // speaks after a fixed 500 ms.
        if (b != null && b.containsKey("ID")) {
            if (tts == null) {
                if (AppSettings.getInstance().isSpeechEnabled())
                    tts = new TextToSpeech(this, this);
            } else {
                Log.i("AMS", "Nachricht:sendMessageDelayed TextTo Speach 500 fest!");
                Message msg2 = messageHandler.obtainMessage();
                speechHandler.sendMessageDelayed(msg2, 500L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.nachricht_menu, menu);

        // Login types above 0 cannot compose, so both entries that open the composer are hidden.
        if (AppSettings.getInstance().getLoginType() > 0) {
            menu.findItem(R.id.SendMsg).setVisible(false);
            menu.findItem(R.id.itemMessage).setVisible(false);

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow acknowledges a single message, as the back key does, before
                // closing.
                Bundle b = getIntent().getExtras();
                if (b != null && b.containsKey("ID"))
                    OnButtonOk();

                finish();
                break;

            case R.id.SendMsg:
                openNewMessage();
                break;
            case R.id.itemMessage:
                openNewMessage();
                break;
            case R.id.alleloeschen:
                try {
                    confirmDeleteAll();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Consumes the item without passing it to the superclass.
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    void openNewMessage() {
        // The composer opens when the driver may send: a driver is logged in, or no driver login is
        // configured. Without a network the text waits in the queue.
        if (AppSettings.getInstance().isDriverLoggedIn() || !AppSettings.getInstance().isDriverLoginEnabled())
            startActivity(new Intent(this, NeueNachricht.class));
    }

    /**
     * Asks before wiping the whole table. On yes it clears the rows on screen, deletes every
     * message, pushes out pending outbound data and closes the screen; no does nothing.
     */
    void confirmDeleteAll() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.AlleLoeschen);
        builder.setIcon(R.drawable.ic_menu_help);
        builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutTexte);
                ll.removeAllViews();
                selectedRow = null;
                JobDatabase.execSql("delete from Nachrichten");
                MessageSender.sendPending();

                finish();
            }
        });
        builder.setNegativeButton(R.string.Nein, null);
        AlertDialog alert = builder.create();
        alert.show();

        // AlertDialog hands out its buttons only once shown, so the content descriptions are set
        // after show().
        Button answerButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        answerButton.setContentDescription("btn_OK");
        Button neinButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        neinButton.setContentDescription("btn_Abbrechen");
    }

    /**
     * Queues a '#'-separated record: the message prefix, "$AISMRD", the remote id, the current ISO
     * time and a closing '#'. It is only enqueued; nothing here triggers sending.
     */
    private void sendReadReceipt(String remoteId) {
        String msg = "";
        msg = AppUtils.getInstance().getMessagePrefix();
        msg = msg + "$AISMRD#";
        msg += remoteId;
        msg += "#";
        Date currentDate = AppUtils.now();
        msg += AppUtils.isoFormatter.format(currentDate);
        msg += "#";
        MessageQueue.getInstance().enqueue(new DataMessage(msg));
    }

    /**
     * Dispatches every tap on this screen. Reply acknowledges and then opens the composer, and
     * read only acknowledges. Read-aloud creates a fresh engine with no delay. The new-message
     * icon or label opens the composer. Any other view is a message text and opens the per-message
     * menu.
     */
    @Override
    public void onClick(View v) {
        if (v == replyButton) {
            OnButtonOk();
            openNewMessage();
        } else if (v == readButton) {
            OnButtonOk();
        } else if (v == readAloudButton) {
            speechDelay = 0;
            tts = new TextToSpeech(this, this);
        } else if (v == newMessageButton || v == newMessageText) {
            openNewMessage();
        } else {
            Log.d("AMS", "Click on " + String.valueOf(v.getId()));
            // Message text views sit directly in their row layout, whose tag holds the database
            // id.
            selectedRow = (LinearLayout) v.getParent();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.NachrichtenMenu));
            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Integer id = (Integer) selectedRow.getTag();
                    String mt = menuItems[which];
                    Resources res = Nachricht.this.getResources();
                    // Read aloud and resend both need the stored text, so they share one lookup by
                    // id.
                    if (mt.equals(res.getString(R.string.Vorlesen)) || mt.equals(res.getString(R.string.ErneutVersenden))) {
                        try {
                            QueryResult cr = JobDatabase.rawQuery2("select svText from Nachrichten where id =" + id);
                            cr.moveToFirst();
                            String txt = cr.getStringAt(0);
                            cr.close();
                            if (mt.equals(res.getString(R.string.Vorlesen))) {
                                Nachricht.this.messageText = txt;
                                // The new engine calls onInit, which schedules speechHandler after
                                // the current speechDelay.
                                Nachricht.tts = new TextToSpeech(Nachricht.this, Nachricht.this);
                            } else if (mt.equals(res.getString(R.string.ErneutVersenden))) {
                                // Resend opens the composer prefilled through the "text" extra;
                                // sending it stores a new row.
                                Intent i = new Intent(GlobalApp.appContext, NeueNachricht.class);
                                i.putExtra("text", txt);
                                startActivity(i);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (mt.equals(res.getString(R.string.Loeschen))) {
                        // Deletion is posted to messageHandler, so the database change and the
                        // reload run as one step after the dialog click returns.
                        Message msg = messageHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("TYPE", "DeleteMessage");
                        b.putInt("No", id);
                        msg.setData(b);
                        messageHandler.sendMessage(msg);
                        Log.w("AMS", "N OnClick NEWTEXTMSG");
                    }

                }
            });
            menuDialog = builder.create();
            menuDialog.show();
        }
    }

    /**
     * Acknowledges the single message named by the "ID" extra and then offers the next unread one.
     * Rows flagged by deleteOnClose are removed. Others get a read receipt and viewed=1, which
     * also keeps showNextMessage from picking them again. messageShowing is cleared first so
     * showNextMessage may open the next screen before this one finishes. It reads the "ID" extra
     * directly, so it is reached only in single mode.
     */
    private void OnButtonOk() {
        if (deleteOnClose)
            try {
                JobDatabase.execSql("delete from Nachrichten where id =" + getIntent().getExtras().getString("ID"));
            } catch (Exception ex) {
                ModuleManager.getInstance().getDataStore().warn("Nachricht::", ex.toString());
            }
        else {
            sendReadReceipt(remoteMessageId);
            JobDatabase.execSql("update Nachrichten set viewed=1 where id =" + getIntent().getExtras().getString("ID"));
        }
        messageShowing = false;
        speechDelay = 0;
        showNextMessage(this);
        finish();
    }

    /**
     * Adds one message as a bordered row holding a header and the text. Received rows sit to the
     * left (margins 5 and 40) and sent rows to the right (40 and 5). Sent messages not yet viewed
     * get the selected border. The row tag keeps msgId, and the text view gets id msgId + 1: row
     * 12 yields view id 13 and description "tvMsgText_13", which stays above 0 for ids from 0 up.
     */
    public void addMessageView(Boolean receicved, String header, String text, Integer msgId, Integer viewed) {
        // Wieso fehlt bei TextView die Rechtsausrichtung?
        try {
            LinearLayout ll = new LinearLayout(getApplicationContext());
            if (receicved || viewed == 1) {
                ll.setBackgroundResource(R.drawable.my_border);
            } else
                ll.setBackgroundResource(R.drawable.my_border_selected);

            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setTag(msgId);

            LinearLayout.LayoutParams para1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            if (receicved) {
                para1.leftMargin = 5;
                para1.rightMargin = 40;
            } else {
                para1.leftMargin = 40;
                para1.rightMargin = 5;
            }
            para1.width = LayoutParams.MATCH_PARENT;
            para1.topMargin = 5;
            TextView tv = new TextView(this.getApplicationContext());

            tv.setText(header);
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setWidth(5000);

            tv.setContentDescription("tvMsgHeader_" + Integer.toString(msgId));

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 2);
            ll.addView(tv);

            TextView tv2 = new TextView(this.getApplicationContext());
            tv2.setText(text);
            tv2.setTextColor(Color.BLACK);
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());

            Integer actId = msgId + 1;
            tv2.setId(actId);
            // A tap on the text reaches the last branch of onClick, which opens the message menu.
            tv2.setOnClickListener(this);

            tv2.setContentDescription("tvMsgText_" + Integer.toString(actId));
            ll.addView(tv2);

            LinearLayout ll2 = (LinearLayout) findViewById(R.id.LinearLayoutTexte);
            ll2.addView(ll, para1);
            lastViewId = actId;
        } catch (Exception ex) {
            Log.d("AMS", ex.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the registration made by loadMessages when a single-message screen returns to
        // the foreground.
        if (showingSingle) AppUtils.registerActivity(this.hashCode());
    }

    @Override
    protected void onDestroy() {

        alive = false;
        // Unregisters only when at least one row was shown.
        if (lastViewId > 0)
            AppUtils.unregisterActivity();

        // Dismissing here keeps the menu dialog from outliving its activity window.
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        // Cleared so showNextMessage can open another screen even if this one closed without an
        // acknowledgement.
        messageShowing = false;
        // Stops event delivery to the destroyed activity.
        AisListener.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Called by each new TextToSpeech once its engine has started; the status is not checked. When
     * there is text, it schedules speechHandler after speechDelay milliseconds. Errors are only
     * printed.
     */
    @Override
    public void onInit(int status) {

        try {

            if (!messageText.equals("")) {
                Log.i("AMS", "Nachricht:sendMessageDelayed TextTo Speach " + Integer.toString(speechDelay));
                Message msg = messageHandler.obtainMessage();
                speechHandler.sendMessageDelayed(msg, speechDelay);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the first unread received message, if any, through the application context, which is
     * why FLAG_ACTIVITY_NEW_TASK is set. The static messageShowing guard makes repeat calls do
     * nothing while a message screen is open. When no unread row is left, the guard is cleared and
     * the shared speech engine is shut down.
     */
    public static void showNextMessage(Activity act) {
        if (!messageShowing) {
            messageShowing = true;
            try {
                QueryResult cr = JobDatabase.rawQuery2("select id, nachrichtenid, sender from Nachrichten where viewed=0 and received=1");
                if (cr.moveToNext()) {
                    if (AppSettings.getInstance().isAutoOpenMessages()) {
                        AppUtils.startDepartureCheck(null);
                    }
                    Intent i = new Intent(GlobalApp.appContext, Nachricht.class);
                    // The row id travels as a string, which loadMessages puts straight into its
                    // selection.
                    i.putExtra("ID", String.valueOf(cr.getIntAt(0)));
                    i.putExtra("nachrichtenid", cr.getStringAt(1));
                    i.putExtra("sender", cr.getStringAt(2));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ModuleManager.getInstance().getDataStore().debug("AMS", "Sende Activity Nachricht");
                    GlobalApp.appContext.startActivity(i);
                    ModuleManager.getInstance().getDataStore().debug("AMS", "Sende Activity Nachricht DONE");
                } else {
                    messageShowing = false;
                    if (tts != null) {
                        try {
                            tts.shutdown();
                        } catch (Exception ex) {
                            ModuleManager.getInstance().getDataStore().error("Nachricht::", "Text2Speech Shutdown", ex);
                        }
                    }
                    tts = null;
                }
                cr.close();
            } catch (Exception ex) {
                ModuleManager.getInstance().getDataStore().warn("Nachrichten", "Error ShowNextMessage");
            }
        }

    }

    @Override
    public void onBackPressed() {
        // In single mode back acknowledges first; OnButtonOk has already finished the activity
        // before the default back handling runs.
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("ID"))
            OnButtonOk();
        super.onBackPressed();
    }

    /**
     * Does no work itself. It posts "NewTextmsg" to messageHandler, so the reload runs on the
     * handler's thread whichever thread the listener calls from; the event and the object are
     * ignored.
     */
    @Override
    public void onEvent(Integer event, Object obj) {
        Message msg = messageHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("TYPE", "NewTextmsg");
        msg.setData(b);
        messageHandler.sendMessage(msg);

    }
}
