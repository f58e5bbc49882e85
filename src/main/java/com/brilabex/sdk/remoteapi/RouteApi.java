/*
 * Sends route, destination and option changes to the connected service through the RemoteApi
 * singleton. Transport failures and returned Bundles that carry an "exception" key are both
 * reported as checked exceptions.
 */
package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.exception.NavigationException;
import com.brilabex.sdk.remoteapi.model.RoutePoint;

import java.util.ArrayList;

public class RouteApi {

	 public static void setRoute(ArrayList<RoutePoint> path, String retid, int flags) throws GeneralException {
		Bundle res = new Bundle();

		// A null path returns without contacting the service, while an empty list still sends a
		// zero-length array.
		if (path == null) {
			return;
		}

		Bundle[] routePointBundles = new Bundle[path.size()];

		int i = 0;
		// Converts each point in list order, so an array index matches the point's position in
		// path; three points fill indexes 0, 1 and 2.
		for (RoutePoint rpoint : path) {
			routePointBundles[i] = RoutePoint.toBundle(rpoint);
			i++;
		}

		try {
			res = RemoteApi.getInstance().getService().setRoute(routePointBundles, retid, flags);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		if (res.containsKey("exception")) {
			throw new GeneralException(res);
		}

	 }

	static public void navigateTo(String address, int x, int y) throws NavigationException {
		Bundle res = new Bundle();
		try {
			res = RemoteApi.getInstance().getService().navigateTo(address, x, y);
		} catch (RemoteException e) {
			throw new NavigationException(e);
		}

		if (res.containsKey("exception")) {
			throw new NavigationException(res);
		}
	}

	public static void applyOption(String key, int value) throws GeneralException {
		Bundle res = new Bundle();
		try {
			res = RemoteApi.getInstance().getService().applyOption(key, value);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		if (res.containsKey("exception")) {
			throw new GeneralException(res);
		}
	}
}
