/*
 * Carries one inter-process message: a WHAT kind, two ints, a string payload and a token. It is
 * parcelled in a fixed order and sent inside a Bundle over an Android Messenger. A converter can
 * build the payload: SetReplyTo and QueryResults kinds become JSON text, and any other kind
 * becomes the converter's XML. The receiver rebuilds the object through CREATOR, and getData and
 * getToken return "" in place of null.
 */
package com.alnerix.sapp.lappserviceutils;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SAppMessage implements Parcelable {
	private WHAT what = WHAT.Unknown;
	private int arg1 = 0;
	private int arg2 = 0;
	private String data = "";
	private String token = "";

	public SAppMessage() {
	}

	private SAppMessage(Parcel source) {
		// WHAT comes back from its ordinal, so both sides need the same constant order in WHAT; an
		// out-of-range number becomes Unknown.
		this.what = WHAT.valueOf(source.readInt());
		this.arg1 = source.readInt();
		this.arg2 = source.readInt();
		this.data = source.readString();
		this.token = source.readString();
	}

	public SAppMessage(SAppMessage copy) {
		this(copy.getWhat(), copy.getArg1(), copy.getArg2(), copy.getData());
		this.token = copy.getToken();
	}

	public SAppMessage(WHAT what) {
		this.what = what;
	}

	public SAppMessage(WHAT what, int arg1, int arg2, Object obj) {
		this.what = what;
		this.arg1 = arg1;
		this.arg2 = arg2;
		// A null obj gives an empty payload rather than the text "null".
		this.data = (obj == null ? "" : obj.toString());
	}

	public SAppMessage(SAppMessageConverter converter, int arg1, int arg2, String token) {
		this(converter, token);
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	public SAppMessage(SAppMessageConverter converter, String token) {
		this(converter.what());
		switch (converter.what()) {
		case SetReplyTo:
		case QueryResults: {
			try {
				// If toJSON throws, the stack trace is printed and data keeps its empty default.
				this.data = converter.toJSON().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		default:
			this.data = converter.toXml();
			break;
		}
		this.token = token;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getArg1() {
		return arg1;
	}

	public int getArg2() {
		return arg2;
	}

	public String getData() {
		return (this.data != null ? this.data : "");
	}

	public WHAT getWhat() {
		return this.what;
	}

	public String getToken() {
		return this.token != null ? this.token : "";
	}

	public void send(Messenger pool, Messenger replyTo) throws RemoteException {
		// The Message's own what is always 0; the real kind travels inside the parcelled object
		// stored under key "obj".
		Message msg = Message.obtain(null, 0);
		Bundle bundle = new Bundle();
		if (BuildConfig.DEBUG) {
			Log.i("SMMSG", "Send SAppMessage: " + getWhat().name() + " (arg1=" + getArg1() + ", arg2=" + getArg2() + ")");
			Log.i("SMMSG", getData());
		}
		bundle.putParcelable("obj", this);
		msg.setData(bundle);
		msg.replyTo = replyTo;
		// Without a target messenger nothing is sent
		if (pool != null)
			pool.send(msg);
	}

	public void setArg1(int arg1) {
		this.arg1 = arg1;
	}

	public void setArg2(int arg2) {
		this.arg2 = arg2;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setWhat(WHAT what) {
		this.what = what;
	}

	public void setWhat(int what) {
		this.what = WHAT.valueOf(what);
	}

	/**
	 * With extract true only what and token are put in; otherwise both ints follow, and the
	 * payload goes under the key "xml".
	 */
	public JSONObject toJson(boolean extract) throws JSONException {
		JSONObject ret = new JSONObject();
		if (extract) {
			ret.put("what", this.what.name());
			ret.put("token", this.token);
		} else {
			ret.put("what", this.what.name());
			ret.put("arg1", this.arg1);
			ret.put("arg2", this.arg2);
			ret.put("xml", this.data);
			ret.put("token", this.token);
		}
		return ret;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The ordinal is written here and read back in the Parcel constructor, so these five
		// writes must keep the same order as those reads.
		dest.writeInt(this.what.ordinal());
		dest.writeInt(this.arg1);
		dest.writeInt(this.arg2);
		dest.writeString(this.data);
		dest.writeString(this.token);
	}

	@Deprecated
	public String getXml() {
		return data != null ? data : "";
	}

	@Deprecated
	public void setXml(String xml) {
		this.data = xml;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public static final Parcelable.Creator<SAppMessage> CREATOR = new Parcelable.Creator<SAppMessage>() {
		@Override
		public SAppMessage createFromParcel(Parcel source) {
			return new SAppMessage(source);
		}

		@Override
		public SAppMessage[] newArray(int size) {
			return new SAppMessage[size];
		}
	};
}
