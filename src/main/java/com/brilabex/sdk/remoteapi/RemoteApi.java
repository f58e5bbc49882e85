/*
 * Owns the binding to the remote service and exposes it through a process-wide singleton. init2
 * builds the instance with an explicit-component Intent, and bind starts the connection. The
 * ServiceConnection then stores the RemoteService proxy and notifies the ServiceListener. Every
 * query, and the other API classes, reach the service through getInstance().getService(), which
 * throws until a connection exists. A Stub callback object is registered with the service and
 * passes its notifications on to the flag, string and event listeners.
 */
package com.brilabex.sdk.remoteapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brilabex.sdk.callback.RemoteService;
import com.brilabex.sdk.callback.RemoteServiceCallback;
import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.ApiVersion;
import com.brilabex.sdk.remoteapi.model.ApplicationVersion;

public class RemoteApi {
	private static final String TAG = RemoteApi.class.getCanonicalName();

	private static String buildNumber = "BA-1456";

	/**
	 * Guards instance so that init2 and getInstance see a consistent singleton.
	 */
	private static final Object LOCK = new Object();
	private static RemoteApi instance;
	private final Context context;
	private final Intent bindIntent;

	private ServiceConnection connection;
	private RemoteService service = null;
	private ServiceListener listener;
	private boolean unbound = false;

	private FlagListener flagListener;
	private StringListener stringListener;

	/**
	 * Passed to the service by registerCallback; each incoming notification is dropped when the
	 * matching listener is null.
	 */
	private RemoteServiceCallback callback = new  RemoteServiceCallback.Stub() {

		@Override
		public void onFlag(boolean flag) {
			if (flagListener != null) flagListener.onFlag(flag);
		}

		@Override
		public void onEvent(int event, String message) {
			if (null != listener) {
				listener.onEvent(event, message);
			}
		}

		@Override
		public void onString(String message) {
			if (stringListener != null) stringListener.onString(message);
		}
	};


	private RemoteApi(Context context, String serviceAppHash, String className, ServiceListener listener) {
		this.connection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, "The service is now connected!");
				RemoteApi.this.service = RemoteService.RemoteServiceStub.asInterface(service);
				if (null != RemoteApi.this.service && null != RemoteApi.this.listener) {
					RemoteApi.this.listener.onConnected();
				}

				// Clears the unbound marker so a later unbind call unbinds this new connection.
				unbound = false;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "The connection to the service got disconnected unexpectedly!");
				if (null != RemoteApi.this.listener) {
					RemoteApi.this.listener.onDisconnected();
				}
				// From here on, getService throws until onServiceConnected runs again.
				RemoteApi.this.service = null;
			}
		};


		this.context = context;
		this.bindIntent = new Intent("com.brilabex.intent.action.BIND_REMOTE");
		// Targets an explicit package and class, so the bind resolves to that one component.
		bindIntent.setClassName(serviceAppHash, className);
		this.listener = listener;
	}


	/**
	 * Each call replaces the singleton with a fresh instance that has no connection; call bind on
	 * the returned object and wait for onConnected before any query.
	 */
	public static RemoteApi init2(Context context, String serviceAppHash, String className, ServiceListener listener) {
		synchronized(LOCK) {
			instance = new RemoteApi(context, serviceAppHash, className, listener);
			return instance;
		}
	}

	public static RemoteApi getInstance() {
		synchronized(LOCK) {
			if (null == instance) {
				throw new IllegalStateException("Api class was not instanciated, call init(..) first");
			}
			return instance;
		}
	}

	RemoteService getService() {
		if (null == this.service) {
			throw new IllegalStateException("You are not connected to service, call connect() first.");
		}
		return this.service;
	}

	public void bind() {
		// BIND_AUTO_CREATE starts the service if needed; the proxy becomes available only later,
		// in onServiceConnected, not when this call returns.
		context.bindService(this.bindIntent, connection, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		// Skips the unbind when no service proxy is held or when it already ran, so repeated calls
		// unbind at most once per connection.
		if (null != this.service && !unbound) {
			context.unbindService(connection);
			unbound = true;
		}
	}

	public void setFlag(boolean flag) throws RemoteException {
		getInstance().getService().setFlag(flag);
	}

	public void setFlagListener(FlagListener flagListener) {
		this.flagListener = flagListener;
	}

	public void setStringListener(StringListener stringListener) {
		this.stringListener = stringListener;
	}

	/**
	 * Needs a live connection. The flag and string listeners can still be changed after
	 * registration, because the stub reads those fields on each notification.
	 */
	public void registerCallback() throws RemoteException {
		getInstance().getService().registerCallback(this.callback);
	}

	public void unregisterCallback() throws RemoteException {
		getInstance().getService().unregisterCallback(this.callback);
	}

	public static boolean queryBoolean(int ServiceFunction) throws GeneralException {
		Bundle res = new Bundle();
		try {
			res = getInstance().getService().queryBoolean(ServiceFunction);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		if (res.containsKey("exception")) {
			throw new GeneralException(res);
		}

		// A missing "value" entry yields false, Bundle's default.
		return res.getBoolean("value");
	}

	public static String queryString(String value, int ServiceFunction) throws GeneralException {
		Bundle res = new Bundle();
		try {
			res = getInstance().getService().queryString(value, ServiceFunction);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		if (res.containsKey("exception")) {
			throw new GeneralException(res);
		}

		// Returns null when the Bundle has no "value" string.
		return res.getString("value");

	}

	public static ApplicationVersion getApplicationVersion(int packageFlags) throws GeneralException {
		Bundle res = new Bundle();
		try {
			res = getInstance().getService().getApplicationVersion(packageFlags);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		if (res.containsKey("exception")) {
			throw new GeneralException(res);
		}

		String[] versions;
		versions =  res.getStringArray("value");
		// The service's array must hold at least two entries: index 0 is the build and index 1 the
		// version, so {"b1","2.0"} gives Build=b1, Version=2.0.
		return new ApplicationVersion(versions[0], versions[1]);
	}

	/**
	 * Returns API version (build number and version).
	 */
	public static ApiVersion getApiVersion() {
		// Built locally from constants, without contacting the service.
		return new ApiVersion(buildNumber, "4.2.3");
	}
}
