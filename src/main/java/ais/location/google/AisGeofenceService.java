/*
 * Handles geofence intents by matching each triggering geofence's request id against the names of
 * AppSettings.jobs. On an enter or exit that changes a job's inside flag, it queues a location
 * message and then persists the settings. An event reporting an error is logged with a German text
 * and nothing else happens. The JOB and TZEMODE extras are read only for the debug log.
 */
package ais.location.google;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import ais.log.Logger;
import ais.tools.geofence.Job;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;

public class AisGeofenceService extends IntentService {

    static Logger log = ModuleManager.getInstance().createLogger("AISGEO:");

    public AisGeofenceService() {
        super("AisGeofenceService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras returns here, before the geofencing event is ever read.
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String jobid = extras.getString("JOB");
        // Bundle.getInt yields 0 when the extra is absent.
        int tzemode = extras.getInt("TZEMODE");

        log.logDebug("TZEVAL:" + tzemode + " MSGNO:" + jobid);

        GeofencingEvent events = GeofencingEvent.fromIntent(intent);
        if (events != null) {
            if (events.hasError()) {

                int errorid = events.getErrorCode();
                String ename = errorText(errorid);
                log.logWarning("GeoError:" + ename);
                return;
            }
            int transition = events.getGeofenceTransition();
            log.logWarning("ACT:" + transitionText(transition));

            for (Geofence geo : events.getTriggeringGeofences()) {
                // Every job whose name equals the request id is checked, so jobs sharing a name
                // are each toggled.
                for (Job job : AppSettings.jobs) {
                    if (job.name.equals(geo.getRequestId())) {
                        // A message is sent only on a real state change. Entering while already
                        // inside, exiting while outside, and dwell transitions send nothing, so
                        // repeated deliveries do not repeat messages.
                        if (!job.inside && transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            job.inside = true;
                            sendTransitionMessage(job);
                        } else if (job.inside && transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            job.inside = false;
                            sendTransitionMessage(job);
                        }
                    }
                }

                // Saves once per triggering geofence, even when no job changed.
                AppSettings.getInstance().save();

            }
        }
    }


    /**
     * Reads job.inside for the state field, so it must run after the flag is updated. Entering job
     * "A" yields prefix + "$AISLSM#0000#POI#3#<time>#3#A#".
     */
    void sendTransitionMessage(Job job) {
        Date now = AppUtils.now();
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.getInstance().getMessagePrefix());
        sb.append("$AISLSM#");
        sb.append("0000");
        sb.append("#");
        String idn = "POI";
        sb.append(idn);
        sb.append("#");
        sb.append("3");
        sb.append("#");
        sb.append(AppUtils.DateFormatter2.format(now));
        sb.append("#");
        final String state = job.inside ? "3" : "4"; // 3=inside 4=outside
        sb.append(state);// State
        sb.append("#");
        sb.append(job.name);
        sb.append("#");

        DataMessage message = new DataMessage(sb.toString());
        MessageQueue.getInstance().enqueue(message);

    }





    /**
     * Unlisted codes keep their number, for example 1234 gives "unbekannt:1234".
     */
    String errorText(int errorid) {
        String ename = null;
        switch (errorid) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                ename = "nicht verfügbar";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                ename = "zuviele Anfragen";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                ename = "zuviele Intents";
                break;
            default:
                ename = "unbekannt:" + errorid;
                break;
        }
        return ename;
    }

    /**
     * Used only for the log line; any transition besides enter, exit or dwell gets the fallback
     * text.
     */
    String transitionText(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Rein";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Raus";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "Halt";
            default:
                return "hmm kein Plan";
        }
    }

}
