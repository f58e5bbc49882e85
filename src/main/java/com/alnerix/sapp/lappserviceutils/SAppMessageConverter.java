/*
 * Converts a message body to and from XML and JSON and names its WHAT kind.
 */
package com.alnerix.sapp.lappserviceutils;

import org.json.JSONException;
import org.json.JSONObject;

public interface SAppMessageConverter {
	public WHAT what();

	public void fromXml(String xml);

	public String toXml();

	public void fromJSON(JSONObject obj);

	public JSONObject toJSON() throws JSONException;
}
