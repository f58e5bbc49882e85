/*
 * Raises a popup when the vehicle has stood still (speed below 1) for longer than value seconds,
 * JobDatabase.hasStatusIn(text) is false, and countPendingJobs is above 0. param holds the start
 * of the standstill in seconds, with 0 meaning none, and active marks that the check has fired.
 * Trouble ends when speed exceeds speedThreshold, when event 20 arrives with Set false, or when a
 * later check finds a status in text. clearTrouble then records the status twice if a start is
 * stored and resets the canevents row.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.CanStatus2;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.AisListener;
import app.tools.GlobalApp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import de.pridevex.android.AMSMobile.LKWStatus;
import de.pridevex.android.AMSMobile.MainFrame;

import java.util.Date;

public class TroubleStateHandler extends CanEventListener {
	/**
	 * A speed above 10 ends active trouble. From 1 to 10 it neither ends it nor resets the start.
	 */
	int speedThreshold = 10;
	int jobStatusId = 0;

	/**
	 * A positive start means the trigger is restored already fired: active is set at once, and the
	 * status screen is reopened when hasCanEventStatus is true.
	 */
	public TroubleStateHandler(int typ, int duration, String spauftrag, int start, int end, int lsaveid) {
		this.eventId = typ;
		this.value = duration;
		this.text = spauftrag;
		this.param = start;
		if (param > 0) {
			this.active = true;
			log.logInfo("IsAlreadyTriggered");
			if (JobDatabase.hasCanEventStatus(this.eventId, lsaveid)) {
				log.logInfo("Fahrzeug steht, Zeit abgelaufen, Kein Auftrag in Status, zeige Popup!");
			
				Intent i = new Intent(GlobalApp.appContext, LKWStatus.class);
				i.putExtra("CANEVENTSTART", this.param);
				i.putExtra("CANEVENTTYP", this.eventId);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				GlobalApp.appContext.startActivity(i);
			}

		}
		log.logInfo("JobTroubleSTate INIT");
		this.jobStatusId = lsaveid;
	}

	@Override
	public void onCanData(CanStatus2 msg) {
	
		if (msg.getFms1().Speed < 1) {
			if (!this.active) {
				if (this.param > 0) {
					
					int secs = AppUtils.getInstance().getTimestamp();
					// Example: start 1000, duration 600 and now 1700 give 700 > 600, so the status
					// check runs.
					if ((secs - this.param) > this.value) {
						
							if (!(JobDatabase.hasStatusIn(this.text)) && JobDatabase.countPendingJobs() > 0) {
								// Nichts in status
								log.logInfo("Fahrzeug steht, Zeit abgelaufen, Kein Auftrag in Status, zeige Popup!");
								JobDatabase.execSql("Update canevents set start = " + this.param + " where typ = " + this.eventId);
								Intent i = new Intent(GlobalApp.appContext, LKWStatus.class);
								i.putExtra("CANEVENTSTART", this.param);
								i.putExtra("CANEVENTTYP", this.eventId);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								GlobalApp.appContext.startActivity(i);
							} else {
								log.logInfo("Fahrzeug steht, Zeit abgelaufen, Auftrag in Status alles OK");

							}
						
						
						// Set whatever the check found, so the check runs only once per
						// standstill.
						this.active = true;

					}

				} else {
					log.logInfo("Fahrzeug steht, setzte Start");
					this.param = AppUtils.getInstance().getTimestamp();
				}
			}
		} else {
			if (this.active) {
				if (msg.getFms1().Speed > this.speedThreshold) {
					log.logInfo("Beende TroubleState, Fahrzeug f\u00e4hrt wieder");
					clearTrouble();
				}
			} else if (this.param > 0) {
				log.logInfo("Fahrzeug f\u00e4hrt, setzte Start auf 0");
				this.param = 0;
			}
		}
	}

 
	/**
	 * Resets the trouble state. If canevents holds a start above 1, it records status statusId
	 * twice: once at param and once now. It then clears the status flag, refreshes the status
	 * count and listeners, and resets the row to the constructor's status id.
	 */
	private void clearTrouble() {
		this.active = false;
		QueryResult res = JobDatabase.rawQuery2("Select start,ende, statusid from canevents where typ = " + this.eventId);
		int statusId = 0;
		if (res.moveToFirst()) {
			int ts = res.getIntAt(0);
			statusId = res.getIntAt(2);
		
			if (ts > 1) {
				active = true;
				log.logInfo("Verschicke St\u00f6rstatus");
				LKWStatus.recordStatus("", statusId, 0, new Date(this.param*1000L));
				LKWStatus.recordStatus("", statusId, 1, AppUtils.now());
				
			} else {
				log.logInfo("St\u00f6rstatus wird nicht verschickt");
			}
		}
		// The result is closed before the updates below; statusId stays 0 when no row was found.
		res.close();
		JobDatabase.execSql("update LKWStatus set statusgesetzt = null where id = "+String.valueOf(statusId));
		MainFrame.lkwStatusCount = JobDatabase.countStatusSetRows((Activity)null);
		AisListener.getInstance().notifyEvent(14, null);
		AisListener.getInstance().onOrderTypeChanged(LKWStatus.class);
		JobDatabase.execSql("Update canevents set ende = 0, start = 0, statusid = "+String.valueOf(jobStatusId)+" where typ = " + this.eventId);
		this.param = 0;
	}

	@Override
	public void onEvent(int typ, Object stat) {

		// Event 20 carries ContentValues with Set, StatusId and Statusdatum. Set true marks
		// trouble as active and keeps the first start; Set false clears it.
		if (20 == typ) {
			if (stat != null) {
				this.active = true;
				// Auftrag gesetzt, Daten verarbeiten
				ContentValues vals = (ContentValues) stat;
				boolean set = vals.getAsBoolean("Set");
				int statusid = vals.getAsInteger("StatusId");
				int date = vals.getAsInteger("Statusdatum");
				log.logInfo("Set " + set + " : Status " + statusid + " : Datum " + date);
				if (set) {
					if (this.param < 1) {
						this.param = date; // Start nur bei 0
					}
					JobDatabase
							.execSql("Update canevents set start = " + this.param + ", statusid =" + String.valueOf(statusid) + " where typ = " + this.eventId);

				} else {
					clearTrouble();

				}

			}
		} else {

			// Every other event type rechecks whether a status in text now ends the active
			// trouble.
			log.logInfo("JobTroubleSTate CHECK");
			if (this.active) {

				if (JobDatabase.hasStatusIn(this.text)) {
					log.logInfo("Beende TroubleState, Auftragstatus ok");
					clearTrouble();

				}
			}
		}
	}

}
