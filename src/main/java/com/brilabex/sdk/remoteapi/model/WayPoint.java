/*
 * Pairs a Position with an address and packs both into a Bundle for navigation calls.
 */
package com.brilabex.sdk.remoteapi.model;

import android.os.Bundle;

public class WayPoint {

	private Position location;
	private String address;
	
	/**
	 * The address stays null here, so toBundle stores a null "address".
	 */
	public WayPoint() {
		location = new Position(0, 0);
	}
	
	public WayPoint(String address, int x, int y) {
		location = new Position(x, y);
		this.address = address;
	}
	
	/**
	 * A null waypoint gives null rather than an empty Bundle; the "location" entry is the [x, y]
	 * array from Position.toIntArray.
	 */
	public static Bundle toBundle(WayPoint waypoint) {
		if (null == waypoint) {
			return null;
		}
		Bundle res = new Bundle();
		res.putIntArray("location", waypoint.getLocation().toIntArray());
		res.putString("address", waypoint.getAddress());
		
		return res;
	}
	
	/**
	 * @return the location
	 */
	public Position getLocation() {
		return location;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}
	
	@Override
	public String toString() {
		return "WayPoint [Location=" + location + ", Address=" + address
				+ "]";
	}

}
