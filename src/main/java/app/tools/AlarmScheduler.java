/*
 * Schedules a single RTC broadcast alarm for the given action. The alarm fires delaySeconds plus
 * 10 seconds after each schedule() call. The first call takes a new request code from a counter
 * shared by all instances, builds the Intent with an APPTYPE extra and keeps its PendingIntent.
 * Every later call re-arms that same PendingIntent, which replaces the pending alarm. cancel2
 * cancels through the stored PendingIntent and does nothing before the first schedule. Exceptions
 * in both methods are logged, not thrown.
 */
package app.tools;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app2.AppSettings;

public class AlarmScheduler
{
	Context context;
	int delaySeconds;
	String action;
	int flags;

	PendingIntent pendingIntent = null;
	Intent intent = null;
	boolean scheduled = false;
	
	/**
	 * Distinct request codes keep the PendingIntents of different instances from matching, so one
	 * instance's alarm never replaces another's.
	 */
	static int nextRequestCode = 0;
	int requestCode = 0;

	public AlarmScheduler(Context ctx, int delaySecs, String action, int flags)
	{
		this.context = ctx;
		this.delaySeconds = delaySecs;
		this.action = action;
		this.flags = flags;
	}

	@SuppressLint("NewApi")
	public synchronized void schedule()
	{
		try
		{
			// Falls schon gestellt, wird der alte Alarm mit demselben PendingIntent ersetzt
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// 10 Sekunden zusätzliche Verzögerung
			long nextWake = System.currentTimeMillis() + (delaySeconds + 10) * 1000;

			// Example: delaySeconds 20 gives a wake time of now plus 30000 ms.
			if (!scheduled)
			{
				requestCode = nextRequestCode++;
				// tpMode wins over testMode; "AIS" is used only when both are off.
				String appType = AppSettings.tpMode ? "TP" : AppSettings.testMode ? "TEST" : "AIS";
				
				intent = new Intent(action);
				intent.putExtra("APPTYPE", appType);

				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					mgr.set(AlarmManager.RTC, nextWake, pendingIntent);
				}
				else
				{
					mgr.setExact(AlarmManager.RTC, nextWake, pendingIntent);
				}

				scheduled = true;
			}
			else
			{
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					mgr.set(AlarmManager.RTC, nextWake, pendingIntent);
				}
				else
				{
					mgr.setExact(AlarmManager.RTC, nextWake, pendingIntent);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("AISWA", "EX in SetIntent!:", ex);
		}
	}

	public void cancel2()
	{
		try
		{
			if (pendingIntent != null)
			{
				AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pendingIntent);
				Log.i("AISWA", "CANCEL PENDINGINTENT");
			}
		}
		catch (Exception ex)
		{
			Log.e("AISWA", "EX in SetIntent!:", ex);
		}
	}
}
