package app.tools;

import app2.ModuleManager;

/**
 * Runs when the app exits, before the process may be killed: writes out the log.
 */
public class AppCleanup
{
	public static void cleanup()
	{
		ModuleManager.getInstance().getDataStore().flush();
	}
}
