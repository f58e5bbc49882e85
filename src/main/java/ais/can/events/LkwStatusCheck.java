/*
 * Sets truck statuses in the LKWStatus table from stage-2 AIS1 records. A record whose
 * WS1LastMinute is 3 makes sure the Fahren status is set. Other records are counted while no
 * status, Fahren or Stau is active. From the fourth such record on, the active status is ended,
 * the group's type-6 status is set and the LKWStatusCheckJCL dialog opens. With Stau active, a
 * timer does this three minutes after the countdown started. onEvent restarts timing when Stau is
 * set. The countdown fields are static, so instances, the timer thread and the test thread all
 * share them.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.AIS1;
import ais.can.CanParameters;
import ais.can.FmsParser;
import ais.can.listener.AisRecordListener;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.AisListener;
import app.tools.GlobalApp;

import android.content.Intent;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.LKWStatus;
import de.pridevex.android.AMSMobile.LKWStatusCheckJCL;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LkwStatusCheck extends CanHandlerBase implements AisRecordListener, AisListener.EventCallback {
    /**
     * True while a Stau timer is scheduled, which keeps the fourth-record branch from also ending
     * the status and opening the dialog.
     */
    static boolean stauTimerActive = false;
    /**
     * Start of the current non-driving run, in seconds (it is multiplied by 1000L for Date); 0
     * means not set.
     */
    static int countdownStart = 0;
    /**
     * Number of consecutive non-driving records seen while an eligible status is active; 0 means
     * no countdown is running.
     */
    static int countdown = 0;
    static Thread testThread = null;
    /**
     * Loop condition of the test thread, checked only after each one-minute sleep, so a stop takes
     * effect up to a minute later.
     */
    static boolean testRunning = true;
	/**
	 * Read again on every loop pass, so it can switch between drive and stop records while the
	 * thread runs.
	 */
	static boolean testDrive = true;
	static LkwStatusCheck instance = null;
	
	public LkwStatusCheck(){
		// Registers with the shared AisListener under code 14 so that its callbacks reach onEvent.
		AisListener.getInstance().addListener(this, 14);
	}
	
    @Override
    public void onRecord(int stage, AIS1 updateObject)
    {
        if (stage == 2) {
            checkStatus(updateObject);
        }
    }

    @Override
    public void onEvent(Integer code, Object object)
    {
        // Only a row that sets the Stau status (state 1) restarts timing. Because countdownStart
        // is then non-zero, the next non-driving record keeps this start time instead of taking a
        // new one.
        if (object != null && object instanceof LKWStatus.StatusRow) {
            LKWStatus.StatusRow status = (LKWStatus.StatusRow) object;
            if (status.statusId.intValue() == CanParameters.getLkwStatusIdStau()
                && status.state.intValue() == 1) {
                logger.logInfo("LKWStatusCheck: Countdown wird zurückgesetzt. Status " + status.statusId
                        + " gestartet.");
                countdown = 0;
                countdownStart = AppUtils.getInstance().getTimestamp();
            }
        }
    }

    private void checkStatus(AIS1 updateObject)
    {
        // Value 3 is treated as driving, and any driving record drops a running countdown.
        if (updateObject.WS1LastMinute == 3) {
            // Fahren
            if (countdown > 0) {
                logger.logInfo("LKWStatusCheck: Countdown wird verworfen. Status " + CanParameters.getLkwStatusIdFahren()
                        + " aktiv.");
            }
            countdown = 0;
            countdownStart = 0;
            // Nothing changes while Fahren is already set, so repeated driving records don't
            // rewrite the table.
            int i = JobDatabase
                    .getIntFromSql("Select Count(*) FROM LKWStatus where statusgesetzt = 1 and ID = " + CanParameters.getLkwStatusIdFahren());
            if (i <= 0) {
                // The timestamp is in seconds, and the multiplication by the long 1000L avoids int
                // overflow when converting to milliseconds.
                Date date = new Date(AppUtils.getInstance().getTimestamp() * 1000L);
                // Returns the ID of another set status in the same group. A value above 0 means
                // one exists, and it is ended at the same time before Fahren is set.
                int nowActive = JobDatabase
                        .getIntFromSql("Select ID FROM LKWStatus where statusgesetzt = 1 and ID <> " + CanParameters.getLkwStatusIdFahren()
                                + " and gruppe='" + CanParameters.getLkwGruppe() + "'");
                if (nowActive > 0) {
                    // Falls ein anderer Status aktiv ist, diesen beenden
                    LKWStatus.setStatus("", nowActive, false, date, "");
                }
                LKWStatus.setStatus("", CanParameters.getLkwStatusIdFahren(), true, date, "");
            }

        }
        else {
            // Durch AIS1 verursachter Status
            int activeStatus = getActiveStatus();

            // Any other active status, for example one set by hand, ends up in the else branch and
            // discards the countdown.
            if (activeStatus == 0 || activeStatus == CanParameters.getLkwStatusIdFahren() || activeStatus == CanParameters.getLkwStatusIdStau()) {
                if (countdown == 0) {
                    // Countdown starten für einen Status
                    logger.logInfo("LKWStatusCheck: Countdown wird gestartet. Status " + activeStatus
                            + " aktiv.");
                    if (countdownStart == 0) {
                        // Startzeit nur dann neu setzen, wenn sie noch nicht gesetzt ist
                        countdownStart = AppUtils.getInstance().getTimestamp();
                    }
                    countdown++;
                }
                else {
                    countdown++;
                    // Traced: successive records give countdown 1, 2, 3, 4, so this runs on the
                    // fourth. With Stau active, the timer branch below runs at 3 instead.
                    if (countdown > 3) {
                        // Ab dem vierten Datensatz ohne Fahrt den Dialog öffnen
                        if (!stauTimerActive) {
                            // Abfahren oder Stau Status beenden
                            Date date = new Date(countdownStart * 1000L);
                            // Fahren is ended at the time the stopping began, but Stau is ended at
                            // the current time.
                            if (activeStatus == CanParameters.getLkwStatusIdFahren()) {
                        		LKWStatus.setStatus("", CanParameters.getLkwStatusIdFahren(), false, date, "");
                            }
                            else if (activeStatus == CanParameters.getLkwStatusIdStau()) {
                                date = new Date(AppUtils.getInstance().getTimestamp() * 1000L);
                        		LKWStatus.setStatus("", CanParameters.getLkwStatusIdStau(), false, date, "");
                            }
                            updateGroupStatus(date);
                            openDialog(countdownStart);
                            countdown = 0;
                            countdownStart = 0;
                        }
                    }
                    else if (countdown > 2 && activeStatus == CanParameters.getLkwStatusIdStau()) {
                        // Countdown für das Stauende setzen
                        final int endDate = Math.max(0, 3 * 60 - (AppUtils.getInstance().getTimestamp() - countdownStart));
                        stauTimerActive = true;
                        logger.logInfo("LKWStatusCheck: Timer für Stau wird mit " + endDate + " Sekunden gestartet.");
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                logger.logInfo("LKWStatusCheck: Timer für Stau erreicht.");
                                // The active status is read again when the timer fires, because it
                                // may have changed in the meantime. The status is ended and the
                                // dialog opened only if Stau is still active.
                                int activeStatus = getActiveStatus();
                                if (activeStatus == CanParameters.getLkwStatusIdStau()) {
                                    int fireDate = AppUtils.getInstance().getTimestamp();
                                    Date date = new Date(fireDate * 1000L);
                                    LKWStatus.setStatus("", CanParameters.getLkwStatusIdStau(), false, date, "");
                                    updateGroupStatus(date);
                                    openDialog(fireDate);
                                }
                                else {
                                    logger.logInfo("LKWStatusCheck: Status " + CanParameters.getLkwStatusIdStau() + " nicht mehr aktiv.");
                                }
                                // Clears the flag and the countdown whether or not Stau was ended.
                                stauTimerActive = false;
                                countdown = 0;
                                countdownStart = 0;
                            }
                        }, endDate * 1000L);
                    }
                }
            }
            else {
                if (countdown > 0) {
                    logger.logInfo("LKWStatusCheck: Countdown wird verworfen. Status " + activeStatus
                            + " aktiv.");
                }
                countdown = 0;
                countdownStart = 0;
            }
        }
    }

    /**
     * Übergeordneten Status in der Gruppe aktualisieren
     */
    private void updateGroupStatus(Date date)
    {
        // Reads the first type-6 row of the group and sets it only when it isn't already set. If
        // there is no such row, nothing happens.
        QueryResult result = JobDatabase.rawQuery2("select id, statusgesetzt from LKWStatus where typ = 6 and Gruppe = '"
                + CanParameters.getLkwGruppe() + "'");
        if (result.moveToFirst()) {
            int id = result.getIntAt(0);
            int gesetzt = result.getIntAt(1);
            if (gesetzt != 1) {
                LKWStatus.setStatus("", id, true, date, "");
            }
        }
        result.close();
    }

    /**
     * Den akuellen Status aus der Datenbank lesen
     */
    private int getActiveStatus()
    {
        int status = 0;
        // Type-6 rows are excluded, so the group status set by updateGroupStatus never counts as
        // the active status. The result is 0 when nothing is set.
        QueryResult result = JobDatabase.rawQuery2("select id, statusgesetzt from LKWStatus where statusgesetzt = 1 and Gruppe = '"
                + CanParameters.getLkwGruppe() + "' and typ < 6");
        if (result.moveToFirst()) {
            status = result.getIntAt(0);
        }
        result.close();
        return status;
    }

    private void openDialog(int fireDate)
    {
        // Closes any open status screen or earlier check dialog before the new one is shown.
        if (GlobalApp.isActivityActive(LKWStatus.class)) {
            GlobalApp.closeActivity(LKWStatus.class);
        }
        if (GlobalApp.isActivityActive(LKWStatusCheckJCL.class)) {
            GlobalApp.closeActivity(LKWStatusCheckJCL.class);
        }
        logger.logInfo("LKWStatusCheck: Dialog wird geöffnet.");
        AisListener.getInstance().onOrderTypeChanged(LKWStatus.class);
        // The intent is started from the application context, not an Activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK. The start time goes along in seconds.
        final Intent dialogIntent = new Intent(GlobalApp.appContext, LKWStatusCheckJCL.class);
        dialogIntent.putExtra("Gruppe", CanParameters.getLkwGruppe());
        dialogIntent.putExtra("Zeitstart", fireDate);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalApp.appContext.startActivity(dialogIntent);
        AppUtils.stopSound();
        AppUtils.playSound(R.raw.critical);
    }
	
	// Testmodus: erzeugt jede Minute einen simulierten AIS1-Datensatz
	public synchronized static void setTestMode(boolean start, boolean drive){
		testDrive = drive;
		if(start){
			if(instance == null){
				instance = new LkwStatusCheck();
			}
			// The thread keeps this captured reference even after the static field is cleared at
			// its end.
			final LkwStatusCheck instance2 = instance;
			if(testThread == null){
				testThread = new Thread(new Runnable(){
					public void run() {
						AppUtils.logEvent("StarteThread");
						do {
							// Builds a comma-separated $AIS1 line from the current UTC date and
							// time. The month is incremented by one because Calendar months start
							// at 0.
							final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("utc"));
							String dataString = "$AIS1"
					                          + ",0"
					                          + "," + cal.get(Calendar.YEAR)
					                          + "," + (cal.get(Calendar.MONTH)+1)
					                          + "," + cal.get(Calendar.DAY_OF_MONTH)
					                          + "," + cal.get(Calendar.HOUR_OF_DAY)
					                          + "," + cal.get(Calendar.MINUTE)
					                          + ",0";

							if(testDrive){
								dataString += ",3" + ",1" + ",3" + ",60" + ",1" + ",DF00029318503000" + ",0";
								logger.logInfo("LKWStatusCheck: TEST-AIS1 DRIVE " + dataString);
							}else{
								dataString += ",0" + ",1" + ",0" + ",0" + ",1" + ",DF00029318503000" + ",0";
								logger.logInfo("LKWStatusCheck: TEST-AIS1 STOP " + dataString);
							}
							
							// The limit of -1 keeps trailing empty fields, so the parser gets
							// every field position.
							AIS1 ais1 = FmsParser.parseAis1(dataString.split(",", -1), 0);

							// Fed in as stage 2, so the record goes through checkStatus exactly
							// like a live one.
							instance2.onRecord(2, ais1);
							try {
								Thread.sleep(60 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (testRunning);
						instance = null;
					}
				});
				
				testThread.setName("CANLKWTEST");
				testThread.start();
			}
		}else{
			testRunning = false;
		}
	}
	
}
