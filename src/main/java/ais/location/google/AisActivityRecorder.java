/*
 * Receives activity-recognition results delivered by intent and takes the type of the most
 * probable detected activity. Only when that type differs from the last one seen does it log the
 * change, queue an outbound message and show the German label as the app status. The last type
 * lives in a static field, so it is shared by every instance of the service.
 */
package ais.location.google;

import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.log.Logger;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class AisActivityRecorder extends IntentService {

    /**
     * Static so it outlasts each service instance; -1 matches no case in activityName, so the
     * first result always counts as a change.
     */
    static int lastActivity = -1; // nix
    Logger log;


    public AisActivityRecorder() {
        super("AisActivityRecorder");
        this.log = ModuleManager.getInstance().createLogger("ACTIREC:");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            // Get the type. Type should be the highest probable activity.
            int ackt = mostProbableActivity.getType();
            // Logged before the comparison, so repeated identical results still appear in the log.
            log.logWarning("ACTLAST:" + activityName(lastActivity) + " TY:" + lastActivity + " NV:" + ackt);
            if (ackt!=lastActivity){
                lastActivity = ackt;
                log.logWarning("ACT:" + activityName(lastActivity));

                // For a walking result this queues "$ACT#7#Gehen#", the numeric type followed by
                // its label.
                MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildPtmMessage("$ACT#" + lastActivity+"#"+activityName(lastActivity) + "#"));
                AppUtils.showStatus(activityName(lastActivity));
            }
        }
    }

    /**
     * Any type not listed falls through to "nichts", including the initial -1.
     */
    private String activityName(int ackt) {
        switch (ackt) {
            case DetectedActivity.IN_VEHICLE:
                return "Fahrzeug";
            case DetectedActivity.ON_BICYCLE:
                return "Fahrrad";
            case DetectedActivity.ON_FOOT:
                return "Zu Fuß";
            case DetectedActivity.STILL:
                return "Stehen";
            case DetectedActivity.RUNNING:
                return "Rennen";
            case DetectedActivity.WALKING:
                return "Gehen";
            case DetectedActivity.TILTING:
                return "Wackeln";
            case DetectedActivity.UNKNOWN:
                return "Unbekannt";
        }
        return "nichts";
    }
}
