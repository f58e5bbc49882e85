/*
 * Watches the performance mode in value6 of a frame's info block. When a mode from 0 to 4 differs
 * from the stored one, it sends a PER event with the text "old|new", for example "1|3". The new
 * mode is then stored.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.listener.FrameListener;

public class PerformanceModeEvent extends CanHandlerBase implements FrameListener {

	@Override
	public void onFrame(int type, CanStatus2 newStatus) {

		try 
		{
			if (newStatus.getInfo() == null)
			{
				return;
			}

			final int newMode = newStatus.getInfo().value6;
			final int oldMode = CanPrefs.getPerformanceMode();

			if (newMode > -1 && newMode < 5 && newMode != oldMode)
			{
				CanState.sendEvent(65680, 65680, AppUtils.getInstance().getTimestamp(), "PER", oldMode + "|" + newMode, false);
				logger.logInfo("PerformanceModeEvent Event verschickt");
			}	

			// Negative modes pass this check and are stored without an event, while 5 and above
			// are neither sent nor stored.
			if (newMode < 5)
			{	
				CanPrefs.setPerformanceMode(newMode);
			}	
		}
		catch (Exception ex) {
			logger.logDebugException("EXPerformanceMode:", ex);
		}
	}	

}
