/*
 * Registers circular geofences for jobs with the Google Play Services geofencing client and routes
 * their transitions to AisGeofenceService through a PendingIntent. Each add method builds one
 * Geofence per job, wraps them in a GeofencingRequest and returns the PendingIntent. Callers keep
 * that PendingIntent and later pass it to removeGeofences2 to unregister everything added with it.
 * One lazily created client is shared by all calls. Fixed request codes (1 for addJobs, 2 for
 * addJob, 3 for addLeaveJobs) keep the three kinds of registration on separate PendingIntents.
 */
package ais.tools.geofence;

import app2.ModuleManager;
import ais.location.google.AisGeofenceService;
import ais.log.Logger;
import app.tools.GlobalApp;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager {
    /**
     * Created on first use by getClient and reused for every later registration and removal.
     */
    static GeofencingClient client;
    static Logger log=ModuleManager.getInstance().createLogger("Geofence::");

    /**
     * Static synchronized so two threads calling at once cannot both see null and create two
     * clients.
     */
    static synchronized GeofencingClient getClient() {
        if (client == null) {
            client = LocationServices.getGeofencingClient(GlobalApp.appContext);
        }

        return client;
    }

    /**
     * With FLAG_UPDATE_CURRENT, asking again with the same request code for the same service
     * returns the existing PendingIntent with its extras replaced, so repeated registrations share
     * one handle.
     */
    static synchronized PendingIntent createServiceIntent(int requestCode) {
        Intent intent = new Intent(GlobalApp.appContext, AisGeofenceService.class);
        return PendingIntent.getService(GlobalApp.appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Skips logging when the logger was not created, so callers need no null check.
     */
    static void log(String log) {
         if (GeofenceManager.log!=null) GeofenceManager.log.logDebug(log);
    }

    /**
     * Registers one geofence for a job with the caller's transition types and radius in metres,
     * and returns its PendingIntent without waiting for or checking the result. The request id is
     * "job_" plus the message number, so a second call for the same job replaces its geofence.
     * PoiListener passes 1, the value of GEOFENCE_TRANSITION_ENTER.
     */
    @SuppressLint("MissingPermission")
    public static PendingIntent addJob(Job job, int types, int radius) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId("job_" + job.msgNo);

        log("AddJob:"+job.name);

        builder.setCircularRegion(job.latitude, job.longitude, radius);
        // -1 is Geofence.NEVER_EXPIRE, so the geofence stays until removed.
        builder.setExpirationDuration(-1);
        // 5 * 60000 ms is five minutes; the delay matters only when the transition types include
        // DWELL.
        builder.setLoiteringDelay(5 * 60000);

        builder.setTransitionTypes(types);

        Intent intent2 = new Intent(GlobalApp.appContext, AisGeofenceService.class);
        // The extras identify the job for the service. Request code 2 keeps this PendingIntent
        // apart from the others, and FLAG_UPDATE_CURRENT makes the latest job's extras replace
        // older ones.
        intent2.putExtra("JOB", job.msgNo);
        intent2.putExtra("TZEMODE", 99);
        PendingIntent intent3 = PendingIntent.getService(GlobalApp.appContext, 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        GeofencingRequest.Builder gfrBuilder = new GeofencingRequest.Builder();
        // Asks for an immediate ENTER event if the device is already inside when the geofence is
        // added.
        gfrBuilder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);
        gfrBuilder.addGeofence(builder.build());

        GeofenceManager.getClient().addGeofences(gfrBuilder.build(), intent3);

        return intent3;
    }

    /**
     * Registers exit-only geofences for a list of addresses, all with the same radius. The list
     * must not be null. An empty list registers nothing and returns null, which removeGeofences2
     * accepts.
     */
    @SuppressLint("MissingPermission")
    public static PendingIntent addLeaveJobs(ArrayList<Job> jobs, int radius) {
        List<Geofence> geoList = new ArrayList<>();
        for (Job job : jobs) {
            Geofence.Builder builder = new Geofence.Builder();
            builder.setRequestId("job_" + job.msgNo);

            log("AddLeave:"+job.msgNo);

            builder.setCircularRegion(job.latitude, job.longitude, radius);
            builder.setExpirationDuration(-1);
            builder.setLoiteringDelay(5 * 60000);

            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);

            geoList.add(builder.build());
        }

        if (geoList.size() > 0) {
            GeofencingRequest.Builder gfrBuilder = new GeofencingRequest.Builder();
            gfrBuilder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);
            gfrBuilder.addGeofences(geoList);

            Intent intent2 = new Intent(GlobalApp.appContext, AisGeofenceService.class);
            // LEAVE carries the number of geofences registered, for example 3 for three addresses.
            intent2.putExtra("LEAVE", geoList.size());
            PendingIntent intent3 = PendingIntent.getService(GlobalApp.appContext, 3, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

            Task<Void> task = GeofenceManager.getClient().addGeofences(gfrBuilder.build(), intent3);

            // The listeners only log the outcome; a failed or cancelled registration still returns
            // the PendingIntent below.
            task.addOnSuccessListener(new OnSuccessListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    log.logWarning("GeoOnSuccess:"+o);
                }
            });

            task.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    log.logWarning("GeoOnCanceled:");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    log.logWarning("GeoOnCFailured:"+e);
                }
            });

            return intent3;
        }

        return null;

    }

    /**
     * A null intent, as returned for an empty list, is a no-op. Otherwise every geofence
     * registered with this PendingIntent is removed.
     */
    public static void removeGeofences2(PendingIntent intent) {


        if (intent!=null) {
            GeofenceManager.getClient().removeGeofences(intent);
        }

    }

    /**
     * Registers each job under its name with a fixed 750 m radius and ENTER, EXIT and DWELL
     * transitions, the same 750 m PoiListener uses for its POI checks. Jobs sharing a name replace
     * each other's geofence.
     */
    @SuppressLint("MissingPermission")
    public static PendingIntent addJobs(ArrayList<Job> jobs) {
        List<Geofence> geoList = new ArrayList<>();
        for (Job job : jobs) {
            Geofence.Builder builder = new Geofence.Builder();
            builder.setRequestId(job.name);

            log("Add:"+job.name);

            builder.setCircularRegion(job.latitude, job.longitude, 750);
            builder.setExpirationDuration(-1);
            builder.setLoiteringDelay(5 * 60000);

            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL);

            geoList.add(builder.build());
        }

        if (geoList.size() > 0) {
            GeofencingRequest.Builder gfrBuilder = new GeofencingRequest.Builder();
            gfrBuilder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);
            gfrBuilder.addGeofences(geoList);

            // Request code 1 carries no extras, unlike the job and address intents.
            PendingIntent intent = createServiceIntent(1);

            Task<Void> task = GeofenceManager.getClient().addGeofences(gfrBuilder.build(), intent);

            task.addOnSuccessListener(new OnSuccessListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    log.logWarning("GeoOnSuccess:"+o);
                }
            });

            task.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    log.logWarning("GeoOnCanceled:");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    log.logWarning("GeoOnCFailured:"+e);
                }
            });

            return intent;
        }

        return null;
    }
}
