/*
 * Shared base for location providers: it holds the listener list, the last dispatched fix and the
 * time-correction settings, while subclasses supply start, restart, suspend and resume. The
 * LocationManager and Handler are static, so every instance shares them. The constructor reassigns
 * the manager on each construction but creates the handler only once.
 */
package ais.location;

import app2.AppSettings;
import app2.ModuleManager;
import ais.gps.GpsFix;
import ais.log.Logger;
import app.tools.AisListener;
import app.tools.GlobalApp;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Basis der LocationProvider.
 */
public abstract class BaseLocationProvider implements AisListener.EventCallback {
	protected Logger log;
	protected static LocationManager locationManager = null;
	/**
	 * Created once on the constructing thread's Looper; handleMessage only defers to super, so the
	 * handler serves only to post Runnables.
	 */
	protected static Handler handler = null;
	protected boolean needsTimeCorrection = false;
	protected long gpsOverflowMs;
	protected Location lastLocation;
	
	protected Vector<PositionListener> listeners = null;
	
	protected static boolean gpsActive = true;
	protected static int suspendCount = 0;
	
	public BaseLocationProvider() {
		this.listeners = new Vector<PositionListener>();
		locationManager = (LocationManager) GlobalApp.appContext.getSystemService(Context.LOCATION_SERVICE);
		if (handler == null) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			};
		}
		// The field has no initializer, so log is always null here and each provider gets its own
		// logger.
		if (log == null)
			log = ModuleManager.getInstance().createLogger("LOC::");
		this.gpsOverflowMs = AppSettings.getInstance().getGpsOverflowMs();
		// A non-zero overflow is later added to fix times on the flagged devices, so it is logged
		// as a warning.
		if (this.gpsOverflowMs != 0)
			log.logWarning("GPS-Overflow Addiere : " + this.gpsOverflowMs + " ms");
		// Time correction is switched on only for two specific device model strings.
		if ("SM-T211".equals(android.os.Build.MODEL) || "GT-P3100".equals(android.os.Build.MODEL))
			this.needsTimeCorrection = true;
	}
	
	public void addListener(PositionListener listener) {
		// Duplicate registrations are ignored, so a listener is called once per fix.
		if (this.listeners != null && this.listeners.contains(listener) == false) {
			this.listeners.add(listener);
		}
	}
	
	public void clearListeners() {
		if (this.listeners != null)
			this.listeners.clear();
	}
	
	public int getFixQuality() {
		// Returns the satellite count only when the last dispatched fix is a GpsFix from the GPS
		// provider; network, passive or missing fixes give the fixed value 3.
		if (this.lastLocation != null) {
			if (this.lastLocation instanceof GpsFix && LocationManager.GPS_PROVIDER.equals(this.lastLocation.getProvider())) {
				return ((GpsFix) this.lastLocation).getSatellites();
			}
		}
	
		// Falls kein GPS-Fix vorliegt:
		return 3;
	}
	
	public abstract void start2();
	
	public abstract void restart();
	
	public abstract void suspend();
	
	public abstract void resume();
}
