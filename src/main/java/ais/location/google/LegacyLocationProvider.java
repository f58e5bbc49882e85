package ais.location.google;

import ais.gps.GpsFix;
import ais.location.BaseLocationProvider;
import ais.location.PositionListener;
import app.tools.GlobalApp;
import app.tools.PermissionChecker;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Same filtering as FusedLocationProvider, built on the GoogleApiClient connection flow.
 */
@Deprecated
public class LegacyLocationProvider extends BaseLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    GoogleApiClient apiClient;

    private LocationRequest locationRequest;

    /**
     * This constant is used to determine how often the application requests location updates from
     * Google Play services. For more information, see the description of the locationRequest field.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10 * 1000;

    public LegacyLocationProvider() {
        log.logDebug("POSGOOGLE Create start");
        // Connecting is deferred to start2(); updates start only from onConnected.
        apiClient = new GoogleApiClient.Builder(GlobalApp.appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        log.logDebug("POSGOOGLE Create end");
    }

    @Override
    public void onEvent(Integer typeFlags, Object data) {

    }


    @SuppressLint("MissingPermission")
    @Override
    public void start2() {
        log.logDebug("POSGOOGLE Init");
        if (apiClient == null) return;
        // Avoids a second connect while a connection exists or is pending.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
            log.logDebug("POSGOOGLE Init Done");
        }


    }

    @SuppressLint("MissingPermission")
    void startUpdates() {
        log.logDebug("Start Updates");
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setFastestInterval(UPDATE_INTERVAL_IN_MILLISECONDS / 5);
        // Without location permission no updates are requested and no error is raised.
        if (PermissionChecker.hasLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }

    }

    @Override
    public void suspend() {
        log.logDebug("POSGOOGLE Suspend");
        // Updates are only removed while the client is connected.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    apiClient, this);
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void resume() {
        log.logDebug("POSGOOGLE Resume");
        start2();
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        log.logDebug("POSGOOGLE Connected" );

        if (PermissionChecker.hasLocationPermission()) {
            // The returned last location is not used; no position comes from this call.
            LocationServices.FusedLocationApi.getLastLocation(apiClient);

        }


        // Called on every (re)connect, so resume after suspend re-registers updates.
        startUpdates();

    }

    @Override
    public void onConnectionSuspended(int i) {
        if (i == CAUSE_SERVICE_DISCONNECTED) {
            log.logDebug("POSGOOGLE:DISCONNECTED");
        } else if (i == CAUSE_NETWORK_LOST) {
            log.logDebug("POSGOOGLE:NETWORKLOST");

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log.logDebug("POSGOOGLE ConnFailed");
        if (connectionResult != null) {
            log.logDebug("POSGOOGLE ERR:" + connectionResult.getErrorMessage());
        }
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
        if (location==null)return;
        // The fix must pass the filter before it replaces lastLocation3.
        if (!isBetterLocation(location,lastLocation3))return;
        lastLocation3 = location;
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

    Location lastLocation3;
    /**
     * Identical rules to FusedLocationProvider.isBetterLocation; keep both in step.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        // Nicht verhandelbar
        if (location==null)return false;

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
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = providersEqual(location.getProvider(),currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isFromSameProvider && timeDelta<6) {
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
    /** Checks whether two providers are the same */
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
