/*
 * Reports PTO periods through a state kept in CanPrefs. When PTO starts while the state is below
 * 4, it sends PT1 with duration and fuel, stores FuelPTO×10 as a baseline and sets state 5. When
 * PTO is off in state 5, it sends PT2 with the fuel used in tenths and returns to state 1. For
 * example, a start at 12.3 stores 123, and an end at 14.0 reports 140-123 = 17.
 */
package ais.can.events;

import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.listener.FrameListener;

public class PtoEvent extends CanHandlerBase implements FrameListener {

	@Override
	public void onFrame(int type, CanStatus2 newStatus) {

		try 
		{		
			final byte saveState = CanPrefs.getPtoState();
			int saveFuel = CanPrefs.getPtoFlag();

			// On the first frame after enabled is false, a PTO period left open (state above 1) is
			// only closed. No new period can start in this same frame.
			if (!enabled)
			{
				if(saveState > 1 && !newStatus.getFms1().PTO) {
					int fuelUsed = ((int)(newStatus.getFms4().FuelPTO * 10.0)) - saveFuel;
					CanState.sendEvent(65600, 65600, newStatus.getOffset(), "PT2", Integer.toString(fuelUsed), true);	
					CanPrefs.setPtoState((byte)1);
				}
				enabled = true;
				return;
			}

			if (saveState < 4 && newStatus.getFms1().PTO)
			{
				final String text = "PT:" + Integer.toString(newStatus.getFms4().DurationPTO) + " PF:" + Integer.toString((int)(newStatus.getFms4().FuelPTO));	
				CanState.sendEvent(65600, 65600, newStatus.getOffset(), "PT1", text, true);

				CanPrefs.setPto((int)(newStatus.getFms4().FuelPTO * 10.0), (byte) 5);
			}
			else if (saveState == 5 && !newStatus.getFms1().PTO) {

				int fuelUsed = ((int)(newStatus.getFms4().FuelPTO * 10.0)) - saveFuel;
				CanState.sendEvent(65600, 65600, newStatus.getOffset(), "PT2", Integer.toString(fuelUsed), true);	
				CanPrefs.setPtoState((byte)1);
			}
		}
		catch (Exception ex) {
			logger.logDebugException("PTO EX", ex);
		}
	}	
}
