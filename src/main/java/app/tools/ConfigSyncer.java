package app.tools;

import app2.AppSettings;

/**
 * Reads the configuration file again and applies it: at start (GlobalApp) and when ais:center
 * reports new configuration checksums (IntentReceiver).
 */
public class ConfigSyncer
{
	public void load()
	{
		AppSettings.loadDefaults();
	}

	public void apply()
	{
		AppSettings.getInstance().refreshSettings();
	}

	public void syncConfig()
	{
		load();
		apply();
	}
}
