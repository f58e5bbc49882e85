/*
 * Forwards navigation and vehicle settings to the bound service through the RemoteApi singleton
 * and turns failures into checked exceptions. A transport failure is rethrown with the
 * RemoteException as its cause. Otherwise the service returns a Bundle, and an "exception" key in
 * it marks a service-side error, which is thrown as an exception built from that Bundle.
 */
package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.exception.NavigationException;
import com.brilabex.sdk.remoteapi.model.WayPoint;

public class NavigationApi {

	/**
	 * Requires RemoteApi to be initialised and connected first; otherwise getInstance or
	 * getService throws IllegalStateException. The waypoint is sent as the Bundle built by
	 * WayPoint.toBundle.
	 */
	static public void navigateToWayPoint(WayPoint wayPoint, int messageId, boolean simulation, int speedMultiplier) throws NavigationException {
		Bundle res = new Bundle();
		try {
			res = RemoteApi.getInstance().getService().navigateToWayPoint(WayPoint.toBundle(wayPoint), messageId, simulation, speedMultiplier);
		} catch (RemoteException e) {
			throw new NavigationException(e);
		}

		if (res.containsKey("exception")) {
			throw new NavigationException(res);
		}
	}

	public static void setVehicleType(int vehicleType) throws GeneralException {
		Bundle res = new Bundle();
		try {
			res = RemoteApi.getInstance().getService().setVehicleType(vehicleType);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		if (res.containsKey("exception")) {
			throw new GeneralException(res);
		}
	}

	static public void setLocation(String name, int latitude, int longitude) throws GeneralException {
		Bundle res = new Bundle();
		try {
			res = RemoteApi.getInstance().getService().setLocation(name, latitude, longitude);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		if (res.containsKey("exception")) {
			throw new GeneralException(res);
		}
	}
}
