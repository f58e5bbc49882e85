/*
 * Coded exception subtype; its protected constructor sets code 0 and a null message.
 */
package com.brilabex.sdk.remoteapi.exception;

public class InvalidLocationException extends GeneralException {
	
	@Override
	public int getCode() {
		return super.getCode();
	}

	protected InvalidLocationException() {
		super(0, null);
	}

}
