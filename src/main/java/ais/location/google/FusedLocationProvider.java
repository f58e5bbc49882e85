package ais.location.google;

import app2.AppSettings;
import ais.gps.GpsFix;
import ais.location.BaseLocationProvider;
import ais.location.PositionListener;
import app.tools.GlobalApp;
import app.tools.PermissionChecker;
import ais.tools.geofence.GeofenceManager;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/*
    Die Fused Location API(Lat Long)
    Die Activity Recognition API (Walking, In Vehicle ...)
    Die Geofences API
 */

public class FusedLocationProvider extends BaseLocationProvider implements LocationListener {

    /**
     * Clients stay null until used; suspend() nulls them so a later start2() builds fresh ones.
     */
    FusedLocationProviderClient fusedClient = null;
    ActivityRecognitionClient activityClient = null;
    GeofencingClient geofencingClient = null;
    /*
        Geofence und AktivityIntent
     */
    PendingIntent geofenceIntent = null;
    PendingIntent activityIntent = null;


    public FusedLocationProvider() {
        // fusedClient is created here and again in start2() after suspend() has set it to null;
        // requestLastLocation() returns early while it is null.
        fusedClient = LocationServices.getFusedLocationProviderClient(GlobalApp.appContext);
    }

    @Override
    public void onEvent(Integer typeFlags, Object data) {

    }

    Location lastLocation2;
    /**
     * Forwards only the newest location of each batch; earlier ones in a batched result are
     * dropped.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    public void requestLastLocation() {
        if (fusedClient == null)return;
        // Die Last bekanntes Location wird nur angefordert
        // falls auch wirklich Rechte bestehen
        if (!PermissionChecker.hasLocationPermission()) return;
        // A null last location (none known yet) is skipped in handleLocation.
        Task<Location> lastpos = fusedClient.getLastLocation();
        lastpos.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                handleLocation(location);
            }

            public void handleLocation(Location location) {
                if (location != null) {
                    log.logDebug("DOZE-POS::"+location.getTime()+" :: "+location.getLatitude() + " LNG:"+location.getLongitude());
                    onLocationChanged(location);
                }
            }
        });
    }

    @Override
    @SuppressLint("MissingPermission")
    public void start2() {
        if (fusedClient == null) {
            fusedClient = LocationServices.getFusedLocationProviderClient(GlobalApp.appContext);
        }
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates every 10 s, never faster than 5 s, and may be batched for up to 30 s.
        request.setFastestInterval(5 * 1000);
        request.setInterval(10 * 1000);
        request.setMaxWaitTime(30 * 1000);


        // Callbacks run on the calling thread's looper, so start2() has to be called from a thread
        // with a prepared Looper.
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
        // Odd location modes enable activity recognition, every 300000 ms (5 minutes).
        if (AppSettings.getInstance().getLocationMode() % 2 == 1) {
            activityClient = ActivityRecognition.getClient(GlobalApp.appContext);
            Intent intent =  new Intent(GlobalApp.appContext, AisActivityRecorder.class);
            // FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent across
            // restarts.
            activityIntent = PendingIntent.getService(GlobalApp.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Task<Void> task = activityClient.requestActivityUpdates(300000L, activityIntent);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void o) {
                    log.logWarning("OnSuccess:" + o);
                }
            });
            task.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    log.logWarning("OnCanceled:");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    log.logWarning("OnCFailured:" + e);
                }
            });
        }

        // Modes above 1 also register the job geofences.
        if (AppSettings.getInstance().getLocationMode() > 1) {
            geofenceIntent = GeofenceManager.addJobs(AppSettings.jobs);
        }


    }


    @Override
    public void suspend() {
        log.logDebug("POSGOOGLE Suspend");
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
            fusedClient = null;
        }
        if (geofenceIntent != null) {
            GeofenceManager.removeGeofences2(geofenceIntent);
            geofenceIntent = null;
        }
        // Both must be set to unregister; activity updates keep the same PendingIntent as
        // registration.
        if (activityClient != null && activityIntent != null) {
            activityClient.removeActivityUpdates(activityIntent);
            activityClient = null;
            activityIntent = null;
        }

    }

    @Override
    public void resume() {
        log.logDebug("POSGOOGLE Resume");
        start2();
    }


    /**
     * Called when the location has changed.
     * <p>
     * <p> There are no restrictions on the use of the supplied Location object.
     *
     * @param location The new location, as a Location object.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        // Filtering happens before lastLocation2 is updated, so rejected fixes never become the
        // reference.
        if (!isBetterLocation(location, lastLocation2)) return;
        lastLocation2 = location;
        GpsFix data = new GpsFix(location);
        log.logInfo("POSGOOGLE:NEW POS PROV:" + location.getProvider()
                + " ACC:" + location.getAccuracy()
                + " ALT:" + location.getAltitude()
                + " BEA:" + location.getBearing()
                + " SAT:" + data.getSatellites()
                + " SP:" + location.getSpeed()
        );
        /*
           Falls wir keinen Satteliten feind, aber gute Geschwindigkeit und Höhe
           gehen wir von einem nicht korrekten FIX aus und simulieren 3 Sats
         */
        if (location.hasSpeed() && location.hasAltitude() && data.getSatellites() < 3) {
            data.setSatellites(3);
        }
        if (listeners == null || listeners.isEmpty()) return;
        for (PositionListener l : listeners) {
            l.onStateChanged(data);
        }

    }

    /**
     * Accepts the first fix, any fix over 2 minutes newer, rejects over 2 minutes older; otherwise
     * weighs accuracy and provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        // Nicht verhandelbar
        if (location == null) return false;

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000; // Gilt die über 2 Minuten?
        boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;
        boolean isNewer = timeDelta > 0;

        // Definitive Position ?
        if (isSignificantlyNewer) return true;

        if (isSignificantlyOlder) return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isAccuracyLower = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Worse by more than 200 m, e.g. 250 m against 30 m gives 220.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = providersEqual(location.getProvider(),currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isFromSameProvider && timeDelta < 6) {
            // Vom gleichen Provider mit weniger als 6 ms Zeitdifferenz
            return false;
        } else if (isMoreAccurate) {
            // Genauer als die bisherige Position
            return true;
        } else if (isNewer && !isAccuracyLower) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean providersEqual(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void restart() {


    }
}
