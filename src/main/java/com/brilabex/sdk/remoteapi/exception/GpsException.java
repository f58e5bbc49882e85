/*
 * Coded exception whose protected constructor sets code 0 and no message.
 */
package com.brilabex.sdk.remoteapi.exception;

public class GpsException extends GeneralException {
	
	@Override
	public int getCode() {
		return super.getCode();
	}

	protected GpsException() {
		super(0, null);
	}

}
