package app.tools;

import app2.AppSettings;
import app2.AppUtils;
import ais.log.Logger;
import app2.ModuleManager;

/**
 * Reads the configuration again and applies it: at start (GlobalApp) and when ais:center reports
 * new configuration checksums (IntentReceiver).
 */
public class ConfigSyncer
{
	static final Logger log = ModuleManager.getInstance().createLogger("ConfigSync::");

	public void load()
	{
		try
		{
			AppUtils.readConfig();
		}
		catch (Exception e)
		{
			log.logDebugException("READCONFIG", e);
		}
	}

	public void apply()
	{
		AppSettings.getInstance().refreshSettings();
		AppSettings.resetCache();
	}

	public void syncConfig()
	{
		load();
		apply();
	}
}
