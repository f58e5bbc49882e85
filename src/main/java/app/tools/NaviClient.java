/*
 * Holds a static list of clients for installed navigation services and lets each client bind to
 * its service and exchange Messenger messages with it. getInstances builds the list once. It
 * creates the primary and secondary client, then connects and keeps only those whose service and
 * secondary packages are both installed. startAll and stopAll then connect or disconnect every
 * kept client. Subclasses supply packages, action, name and message argument through the
 * overridable getters, which return null or 0 here. connect and disconnect keep a count, so the
 * binding lasts until the last disconnect. The first connection arms an hourly broadcast alarm
 * unless a preference flag is set, and replies reach onResult through the reply handler.
 */
package app.tools;

import ais.log.Logger;

import ais.tools.navigation.NaviServiceClient;
import ais.tools.navigation.SecondaryNaviClient;

import app2.AppUtils;
import app2.ModuleManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NaviClient
{
	/**
	 * Built once by the first getInstances call and never reset here, so only services installed
	 * at that moment are in it; null means getInstances has not run yet.
	 */
	static List<NaviClient> instances = null;

	/**
	 * Clients are added only after isInstalled reports both packages, and are connected before
	 * being added; the primary client also runs updateCalcNaviFlag. Later calls ignore ctx and
	 * return the same list.
	 */
	public static List<NaviClient> getInstances(Context ctx)
	{
		if (instances == null)
		{
			instances = new ArrayList<NaviClient>();

			NaviServiceClient naviClient = new NaviServiceClient(ctx);
			if (naviClient.isInstalled())
			{
				naviClient.initReplyHandler();
				naviClient.connect();
				naviClient.updateCalcNaviFlag();
				instances.add(naviClient);
			}

			SecondaryNaviClient secondaryClient = new SecondaryNaviClient(ctx);
			if (secondaryClient.isInstalled())
			{
				secondaryClient.initReplyHandler();
				secondaryClient.connect();
				instances.add(secondaryClient);
			}
		}

		return instances;
	}
	/**
	 * Calls getInstances first so the list exists. isInstance also matches subclasses, so passing
	 * NaviClient.class is true whenever any client is in the list.
	 */
	public static boolean hasInstance(Class<?> instanceClass, Context ctx)
	{
		getInstances(ctx);

		for (NaviClient instance : instances)
		{
			if (instanceClass.isInstance(instance))
				return true;
		}

		return false;
	}
	/**
	 * Returns the first client assignable to instanceClass in list order, or null when no such
	 * client was installed.
	 */
	public static NaviClient getInstance(Class<?> instanceClass, Context ctx)
	{
		getInstances(ctx);

		for (NaviClient instance : instances)
		{
			if (instanceClass.isInstance(instance))
				return instance;
		}

		return null;
	}
	/**
	 * Does nothing before getInstances has run; a failing client is logged and the loop goes on
	 * with the next one.
	 */
	public static void startAll()
	{
		if (instances == null)
			return;

		for (NaviClient instance : instances)
			try
			{
				instance.connect();
			}
			catch (Exception ex)
			{
				ModuleManager.getInstance().createLogger("NaviService:Start::").logDebugException("Error", ex);
				Crashlytics.logException(ex);
			}
	}
	public static void stopAll()
	{
		if (instances == null)
			return;

		for (NaviClient instance : instances)
			try
			{
				instance.disconnect();
			}
			catch (Exception ex)
			{
				ModuleManager.getInstance().createLogger("NaviService:Stop::").logDebugException("Error", ex);
				Crashlytics.logException(ex);
			}
	}

	protected Logger log;
	/**
	 * getNaviName is a virtual call made during construction, so an override reading its own
	 * class's fields sees them before they are initialized; the logger name is fixed here.
	 */
	public NaviClient(Context ctx)
	{
		context = ctx;
		if (log == null)
			this.log = ModuleManager.getInstance().createLogger("NaviService:" + getNaviName() + "::");
	}

	Context context;


	protected String getServicePackage(){return null;}
	protected String getSecondaryPackage(){return null;}
	protected String getServiceAction(){return null;}
	protected int getMessageArg(){return 0;}

	public String getNaviName(){return null;}
	public String getLabel(){return null;}
	public String getAltLabel(){return null;}

	/**
	 * True only when both the service package and the secondary package are installed; any
	 * exception counts as not installed.
	 */
	public boolean isInstalled()
	{
		try
		{
			if (AppUtils.isPackageInstalled(getServicePackage()))
			{
				log.logDebug(getServicePackage() + " Found!");
				if (AppUtils.isPackageInstalled(getSecondaryPackage()))
				{
					log.logDebug(getSecondaryPackage() + " Found!");
					return true;
				}
				else
				{
					log.logDebug(getSecondaryPackage() + " NOT Found!");
				}
			}
			else
			{
				log.logDebug(getServicePackage() + " NOT Found!");
			}

			log.logDebug(getNaviName() + " Not used");
		}
		catch (Exception ex)
		{
			Crashlytics.logException(ex);
			log.logDebugException("Error", ex);
		}

		return false;
	}



	private Messenger serviceMessenger = null;

	private boolean bound = false;
	/**
	 * Net number of connect calls not yet matched by disconnect; the binding stays until it drops
	 * back to zero.
	 */
	private int startCount = 0;
	private AlarmManager alarmManager;

	protected void onResult(String data){};
	private Messenger replyMessenger;
	/**
	 * Must run before any request so replies have a target, since requests put replyMessenger in
	 * replyTo. The no-argument Handler ties itself to the Looper of the calling thread, so call
	 * this on a thread that has one.
	 */
	public void initReplyHandler()
	{
		replyMessenger = new Messenger(new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					Bundle data = msg.getData();
					int msgType = msg.arg1;
					String response = "";

					// what only selects the log text; every reply, whatever its type, goes on to
					// onResult.
					switch (msg.what)
					{
						case 1:
							log.logDebug("Route to point:");
							break;
						case 2:
							log.logDebug("Route to address:");
							break;
						case 3:
							log.logDebug("Add station");
							break;
						default:
							break;
					}

					// A missing MESSAGE becomes an empty string, so onResult never receives null.
					response = data.getString("MESSAGE");
					if (response == null)
						response = "";

					// arg1 == 0: erfolgreich
					if (msgType == 0)
						log.logDebug("Successful: " + response);
					else
						log.logWarning("Error: " + response);

					onResult(response);
					super.handleMessage(msg);
				}
				catch (Exception ex)
				{
					Crashlytics.logException(ex);
					log.logDebugException("Error", ex);
				}
			}
		});
	}

	//--- Lifecycle ---
	private ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			log.logDebug("onServiceConnected");
			// serviceMessenger and bound turn on together only here, so while bound is true the
			// messenger is usable.
			serviceMessenger = new Messenger(service);
			bound = true;

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);
			boolean hasCalcEvent = settings.getBoolean("CalcNaviInfos_" + getNaviName(), false);

			// The repeating alarm is set only when the per-navi preference flag is false or
			// absent; otherwise alarmManager stays null, which cancelCalcAlarm reports as a
			// warning.
			if (!hasCalcEvent)
			{
				Intent alarmIntent = new Intent("ais.tools.IntentReceiver.CALCNAVIINFO");
				alarmIntent.putExtra("NaviName", getNaviName());

				// Request code derived from the navi name, since extras do not take part in
				// PendingIntent matching; each navi gets its own PendingIntent for this action.
				PendingIntent intent = PendingIntent.getBroadcast(GlobalApp.appContext, ("CalcNaviInfos_" + getNaviName()).hashCode(), alarmIntent, 0);

				// nach 30 Sekunden, danach stündlich
				alarmManager = (AlarmManager) GlobalApp.appContext.getSystemService(Context.ALARM_SERVICE);
				// First broadcast 30000 ms from now, then every 3600000 ms (one hour); RTC alarms
				// do not wake the device. Re-running with the same PendingIntent replaces the
				// earlier schedule.
				alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 30000, 3600000L, intent);
			}
			else
				log.logDebug("CalcNaviInfos_" + getNaviName() + " gesetzt: " + hasCalcEvent);
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			log.logDebug("onServiceDisconnected");
			serviceMessenger = null;
			bound = false;
		}
	};



	/**
	 * The early return depends on bound, which is set asynchronously in onServiceConnected, not by
	 * bindService returning.
	 */
	public void connect()
	{
		log.logDebug("onStart");
		startCount++;

		try
		{
			if (bound)
				return;

			Intent intent = new Intent(getServiceAction());
			intent.setPackage(getServicePackage());

			boolean res = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			log.logInfo("Service verbunden: " + res);
		}
		catch (Exception ex)
		{
			Crashlytics.logException(ex);
			log.logDebugException("Error", ex);
		}
	}
	/**
	 * Example: connect twice then disconnect once leaves startCount at 1 and the binding in place;
	 * the second disconnect unbinds.
	 */
	public void disconnect()
	{
		log.logDebug("onStop");

		startCount--;
		if (bound && startCount == 0)
		{
			context.unbindService(connection);
			bound = false;
			log.logInfo("Service getrennt");
		}
	}
	/**
	 * Rebuilds the PendingIntent from the same action and name-based request code used when
	 * scheduling, so cancel matches the alarm set in onServiceConnected.
	 */
	public void cancelCalcAlarm()
	{
		if (alarmManager != null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);
			boolean hasCalcEvent = settings.getBoolean("CalcNaviInfos_" + getNaviName(), false);

			if (hasCalcEvent)
			{
				log.logDebug("CalcNaviInfos_" + getNaviName() + " gesetzt");

				Intent alarmIntent = new Intent("ais.tools.IntentReceiver.CALCNAVIINFO");
				alarmIntent.putExtra("NaviName", getNaviName());
				PendingIntent intent = PendingIntent.getBroadcast(GlobalApp.appContext, ("CalcNaviInfos_" + getNaviName()).hashCode(), alarmIntent, 0);
				alarmManager.cancel(intent);
			}
			else
			{
				log.logWarning("CalcNaviInfos_" + getNaviName() + " nicht gesetzt");
			}
		}
		else
			log.logWarning("AlarmManager ist null!");
	}


	//--- Komunikation ---
	public void routeToPoint(double lat, double lon)
	{
		try
		{
			log.logDebug("RouteToPoint: " + lat + "; " + lon);
			if (!bound)
			{
				// Only the reply handler is rebuilt. With no binding, serviceMessenger is null,
				// so nothing is sent.
				initReplyHandler();
				log.logWarning("RouteToPoint: not bound!");
				return;
			}
			// what = 1: Route zu Punkt
			Message msg = Message.obtain(null, 1, 0, 0);
			msg.replyTo = replyMessenger;
			// The arg1 of 0 given to obtain is overwritten with the subclass's getMessageArg
			// value.
			msg.arg1 = getMessageArg();

			Bundle data = new Bundle();
			data.putDouble("LAT", lat);
			data.putDouble("LONG", lon);

			msg.setData(data);

			serviceMessenger.send(msg);
		}
		catch (RemoteException ex)
		{
			log.logDebugException("RemoteException in RouteToPoint", ex);
			Crashlytics.logException(ex);
		}
	}
	/**
	 * filename is resolved against the external storage root, e.g. "route.dat" becomes
	 * <root>/route.dat. Only that absolute path is sent as FILEPATH; the file itself is neither
	 * checked nor read here.
	 */
	public void sendPrecomputedRoute(String filename)
	{
		try
		{
			log.logDebug("PrecomputedRoute: " + filename);
			if (!bound)
			{
				log.logWarning("PrecomputedRoute: not bound!");
				return;
			}

			File sdCard = Environment.getExternalStorageDirectory();
			File f = new File(sdCard, filename);

			// what = 3: Stationen hinzufügen
			Message msg = Message.obtain(null, 3, 0, 0);
			msg.replyTo = replyMessenger;
			msg.arg1 = getMessageArg();

			Bundle data = new Bundle();
			data.putString("FILEPATH", f.getAbsolutePath());

			msg.setData(data);

			serviceMessenger.send(msg);
		}
		catch (RemoteException ex)
		{
			log.logDebugException("RemoteException in PrecomputedRoute", ex);
			Crashlytics.logException(ex);
		}

	}
	/**
	 * Sends what 0 with no data bundle; the answer arrives asynchronously through the reply
	 * handler and onResult.
	 */
	public void requestInfos()
	{
		try
		{
			log.logDebug("GetInfos");
			if (!bound)
			{
				log.logWarning("GetInfos: not bound!");
				return;
			}

			// what = 0: Infos abfragen
			Message msg = Message.obtain(null, 0, 0, 0);
			msg.replyTo = replyMessenger;
			msg.arg1 = getMessageArg();

			serviceMessenger.send(msg);
		}
		catch (RemoteException ex)
		{
			Crashlytics.logException(ex);
			log.logDebugException("RemoteException in GetInfos", ex);
		}
	}
}
