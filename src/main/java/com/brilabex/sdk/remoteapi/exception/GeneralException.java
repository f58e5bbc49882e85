/*
 * Exception with an integer code, built directly, from a Bundle's nested "exception" bundle
 * ("code", "desc"), or from a RemoteException, which gets code -1 and is kept as the cause.
 */
package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;
import android.os.RemoteException;

public class GeneralException extends Exception {
	
	private int code;

	public GeneralException(int code, String desc) {
		super(desc);
		this.code = code;
	}
	
	public GeneralException(Bundle b) {
		this(
				b.getBundle("exception").getInt("code"),
				b.getBundle("exception").getString("desc"));
	}
	
	public GeneralException(RemoteException e) {
		super("Remote Exception", e);
		this.code = -1;
	}
	
	public int getCode() {
		return code;
	}

}
