package com.brilabex.sdk.remoteapi.model;

import android.os.Bundle;

/**
 * One point of a route for RouteApi.setRoute: integer coordinates and an optional address, sent
 * like a WayPoint.
 */
public class RoutePoint {

	private Position location;
	private String address;

	public RoutePoint(String address, int x, int y) {
		location = new Position(x, y);
		this.address = address;
	}

	/**
	 * A null point gives a null bundle; otherwise "location" holds {x, y} and "address" the address.
	 */
	public static Bundle toBundle(RoutePoint point) {
		if (null == point) {
			return null;
		}
		Bundle res = new Bundle();
		res.putIntArray("location", point.location.toIntArray());
		res.putString("address", point.address);

		return res;
	}
}
