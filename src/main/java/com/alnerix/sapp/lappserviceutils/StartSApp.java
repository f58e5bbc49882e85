/*
 * Message body with no content: both conversions give empty output, both parsers ignore their
 * input, and the kind is StartSApp.
 */
package com.alnerix.sapp.lappserviceutils;

import org.json.JSONObject;

public class StartSApp implements SAppMessageConverter {

	public StartSApp() {
		super();
	}

	@Override
	public void fromJSON(JSONObject obj) {
	}

	@Override
	public void fromXml(String xml) {
	}

	@Override
	public JSONObject toJSON() {
		return new JSONObject();
	}

	@Override
	public String toXml() {
		return "";
	}

	@Override
	public WHAT what() {
		return WHAT.StartSApp;
	}
}
