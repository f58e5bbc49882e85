/*
 * Coded exception subtype that hands a result Bundle or a RemoteException straight to the parent
 * constructors and adds no state.
 */
package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;
import android.os.RemoteException;

public class NavigationException extends GeneralException {

	public NavigationException(Bundle b) {
		super(b);
	}

	public NavigationException(RemoteException e) {
		super(e);
	}
	
	@Override
	public int getCode() {
		return super.getCode();
	}
	
}
