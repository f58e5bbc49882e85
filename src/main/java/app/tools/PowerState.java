package app.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Watches doze (device idle) mode and reports each change as AisListener event 22 (true = doze
 * began), on which ModuleManager closes or reopens the server connection.
 */
public class PowerState extends BroadcastReceiver
{
	private static PowerState instance;
	private boolean registered = false;
	private boolean lastDoze = false;

	public static synchronized PowerState getInstance()
	{
		if (instance == null)
			instance = new PowerState();
		return instance;
	}

	private PowerManager powerManager()
	{
		return (PowerManager) GlobalApp.appContext.getSystemService(Context.POWER_SERVICE);
	}

	/** Takes the current doze state as the one that later changes are compared with. */
	public void init()
	{
		lastDoze = isDozeMode();
	}

	public synchronized void start()
	{
		if (registered)
			return;
		init();
		GlobalApp.appContext.registerReceiver(this, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		registered = true;
	}

	public synchronized void release()
	{
		if (!registered)
			return;
		GlobalApp.appContext.unregisterReceiver(this);
		registered = false;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean doze = isDozeMode();
		if (doze != lastDoze)
		{
			lastDoze = doze;
			AisListener.getInstance().notifyEvent(22, Boolean.valueOf(doze));
		}
	}

	public boolean isDozeMode()
	{
		return powerManager().isDeviceIdleMode();
	}

	public boolean isPowerSaveMode()
	{
		return powerManager().isPowerSaveMode();
	}

	public boolean isInteractive()
	{
		return powerManager().isInteractive();
	}
}
