/*
 * Message body with no fields for the UnsetReplyTo kind; its XML form is one empty element, and
 * its JSON form is an empty object.
 */
package com.alnerix.sapp.lappserviceutils;

import org.json.JSONObject;

public class UnsetReplyTo implements SAppMessageConverter {

	public UnsetReplyTo() {
		super();
	}

	@Override
	public void fromJSON(JSONObject obj) {
	}

	@Override
	// Nicht benutzt
	public void fromXml(String xml) {
	}

	@Override
	public JSONObject toJSON() {
		return new JSONObject();
	}

	@Override
	public String toXml() {
		return "<UnsetReplyTo/>";
	}

	@Override
	public WHAT what() {
		return WHAT.UnsetReplyTo;
	}
}
