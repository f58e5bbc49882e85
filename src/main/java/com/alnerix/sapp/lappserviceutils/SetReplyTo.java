/*
 * Message body holding one interface version string. SAppMessage serializes this kind through
 * toJSON, while toXml gives an XML form. A null or empty version is left out of both forms.
 */
package com.alnerix.sapp.lappserviceutils;

import org.json.JSONException;
import org.json.JSONObject;

public class SetReplyTo implements SAppMessageConverter {
	private String useInterfaceVersion = "";

	@Override
	public void fromJSON(JSONObject obj) {
		if (obj != null) {
			// A missing key gives "", which the serializers then treat as no version.
			useInterfaceVersion = obj.optString("useInterfaceVersion", "");
		}
	}

	// Nicht benutzt
	@Override
	public void fromXml(String xml) {
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();
		// With no version the result is an empty JSON object.
		if (useInterfaceVersion != null && !useInterfaceVersion.isEmpty()) {
			ret.put("useInterfaceVersion", useInterfaceVersion);
		}
		return ret;
	}

	@Override
	public String toXml() {
		String xml = "";
		if (useInterfaceVersion != null && !useInterfaceVersion.isEmpty()) {
			// For version "2" this gives
			// "<SetReplyTo>\n\t<useInterfaceVersion>2</useInterfaceVersion>\n</SetReplyTo>";
			// without one it gives "<SetReplyTo/>".
			xml = "<SetReplyTo>\n\t<useInterfaceVersion>" + useInterfaceVersion + "</useInterfaceVersion>\n</SetReplyTo>";
		} else {
			xml = "<SetReplyTo/>";
		}
		return xml;
	}

	@Override
	public WHAT what() {
		return WHAT.SetReplyTo;
	}

	public SetReplyTo() {
		super();
	}

	public SetReplyTo(String interfaceVersion) {
		super();
		this.useInterfaceVersion = interfaceVersion;
	}

	public String getUseInterfaceVersion() {
		return useInterfaceVersion;
	}

	public void setUseInterfaceVersion(String interfaceVersion) {
		this.useInterfaceVersion = interfaceVersion;
	}
}
