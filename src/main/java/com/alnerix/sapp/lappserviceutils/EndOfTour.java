package com.alnerix.sapp.lappserviceutils;

import org.json.JSONObject;

/**
 * Asks the SApp for the end of tour (the terminal's close-out). Carries no payload, like StartSApp:
 * toXml gives "" and toJSON gives {}; the answer is an EndOfTourResult.
 */
public class EndOfTour implements SAppMessageConverter {

	public EndOfTour() {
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
		return WHAT.EndOfTour;
	}
}
