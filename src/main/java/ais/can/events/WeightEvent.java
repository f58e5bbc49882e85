/*
 * Detects loading and unloading from the FMS total weight and ignores frames with a weight of 0.
 * The first weight seeds the tracked minimum, maximum and last value. When idle, a spread above
 * the weight threshold while standing starts a load. While moving, the spread is instead narrowed
 * to 60 kg so that drift doesn't add up. Once the vehicle drives faster than 25 after a load
 * lasting over 300 offset units, BBE (start time and description) and BEN (final weight) are sent.
 * Shorter loads are dropped.
 */
package ais.can.events;

import ais.can.CanParameters;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.FMS1;
import ais.can.listener.FrameListener;

public class WeightEvent extends CanHandlerBase implements FrameListener {
	WeightState state = new WeightState();

	@Override
	public void onFrame(int type, CanStatus2 newStatus) 
	{	
        try
        {
			if (Math.abs(newStatus.getFms1().TotalWeight()) > 0)
			{
                FMS1 fms1 = newStatus.getFms1();
				final int fmsWeight = fms1.TotalWeight();
				if (!state.initialized) 
				{
					state.initialized = true;
					state.maxWeight = fmsWeight;
					state.minWeight = fmsWeight;
					state.lastWeight = fmsWeight;
					return;
				}
				if (state.loadState != 0)
				{
					if (fms1.Speed > 25.0)
					{
						// Traced: a start at 1000 and a current offset of 1400 give 400, which is
						// above 300, so both events are sent in this frame.
						final int loadTime = newStatus.getOffset() - state.loadStartTime;

						if (state.loadState == 1) {
							if (loadTime > 300){
								state.loadState = 2;					
								CanState.sendEvent(65500, 0, state.loadStartTime, "BBE", state.loadDescription, false);
								state.loadState = 2;
							} else {
                                state.loadState = 0;
								logger.logInfo("Be/Entladung zu kurz");
                            }
						}

						// This falls through right after state 2 is set above, so BBE and BEN go
						// out together and the state returns to 0.
						if (state.loadState == 2) {
							state.loadState = 0;
							final String text = "Beladeende : " + Integer.toString(fmsWeight) + " kg";
							logger.logInfo(text);
							CanState.sendEvent(65501, 0, newStatus.getOffset(), "BEN", text, false);
						}
					}
					// While a load is pending, both bounds follow the current weight, so tracking
					// starts fresh once the state returns to 0.
					state.maxWeight = fmsWeight;
					state.minWeight = fmsWeight;
				} else {
					if (fmsWeight > state.maxWeight)
						state.maxWeight = fmsWeight;
					else if (fmsWeight < state.minWeight)
						state.minWeight = fmsWeight;
					
					if (Math.abs(state.maxWeight - state.minWeight) > CanParameters.getWeightThres()) {
						if (fms1.Speed < 2) {
							state.loadState = 1;
							state.maxWeight = fmsWeight;
							state.loadStartTime = newStatus.getOffset();
							state.loadDescription = "Beladestart : " + Integer.toString(state.lastWeight) + " kg - " + Integer.toString(fmsWeight) + " kg";
						} else if (fmsWeight > state.lastWeight) {
							// Example: a minimum of 9800, a maximum of 10000 and a threshold of
							// 150 give a spread of 200. A rising weight of 10000 sets the minimum
							// to 9940, leaving a spread of 60.
							state.minWeight = fmsWeight - 60;
							
						} else {
							state.maxWeight = fmsWeight + 60;
						}
					}
				}
				state.lastWeight = fmsWeight;
				
				// Flächenlast Achse 0
				state.axle0 = fms1.Axle0;

				// Flächenlast Achse 1
				state.axle1 = fms1.Axle1;

				// Flächenlast Achse 2
				state.axle2 = fms1.Axle2;

				// Flächenlast Achse 3
				state.axle3 = fms1.Axle3;
			}
		} catch (Exception ex) {
			logger.logDebugException("Weight Ex", ex);
		}        	   
	}		

	/**
	 * Holds the tracking for one WeightEvent. loadState is 0 when idle and 1 while a load is
	 * pending. State 2 exists only during the frame that sends the events.
	 */
	protected class WeightState {		
		public boolean initialized;
		public int loadState;		
		public int lastWeight;
		public int maxWeight;
		public int minWeight;
		public int axle0;
		public int axle1;
		public int axle2;
		public int axle3;
		public int loadStartTime;
		public String loadDescription;
	}
}
