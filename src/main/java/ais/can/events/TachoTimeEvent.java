/*
 * Turns the tachograph states TS1 and TS2 (1–6) into codes 65021–65026 and sends an event whenever
 * one differs from the stored value. The event carries the current code and the previous code;
 * when nothing is stored yet, the current code is used for both. TS1 events carry the current
 * timestamp, while TS2 events carry the frame offset. Each value is stored only while the other
 * one is below 7.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.listener.FrameListener;

public class TachoTimeEvent extends CanHandlerBase implements FrameListener {

	@Override
	public void onFrame(int type, CanStatus2 newStatus)
	{
    	final byte newTs1 = newStatus.getFms3().TS1;
    	final byte newTs2 = newStatus.getFms3().TS2;
    	final byte oldTs1 = CanPrefs.getTs1();        	
    	final byte oldTs2 = CanPrefs.getTs2();
    	
        // TS1 is accepted only when it and TS2 are both below 7.
        if (newTs1 > 0 && newTs1 < 7 && newTs2 < 7) {
			final int ts1Now = stateToCode(newTs1);
			// A stored value of 0 or below means no earlier state, so the current code is reported
			// as the previous one too.
			final int ts1Last = (oldTs1 > 0) ? stateToCode(oldTs1) : ts1Now;
        	        	
    		if (newTs1 != oldTs1)
    		{
    			CanState.sendEvent(ts1Now, ts1Last, AppUtils.getInstance().getTimestamp(), "TS1", "", false);
    			logger.logInfo("TachoTime1StateEvent Event verschickt");
       		}
        }
    	        
        if (newTs2 > 0 && newTs2 < 7) {
        
			final int ts2Now = stateToCode(newTs2);
			final int ts2Last = (oldTs2 > 0) ? stateToCode(oldTs2) : ts2Now;
        	        	
    		if (newTs2 != oldTs2)
    		{	
   				CanState.sendEvent(ts2Now, ts2Last, newStatus.getOffset(), "TS2", "", false);
    			logger.logInfo("TachoTime2StateEvent Event verschickt");
    		}
        }
        
        // TS1 is stored even when it is 0, provided TS2 is below 7. This lets a later return to a
        // valid state be reported as a change.
        if (newTs2 < 7)
        {            
        	CanPrefs.setTs1(newTs1);
        }
        if (newTs1 < 7)
        {
        	CanPrefs.setTs2(newTs2);
        }    
	}
	
	/**
	 * Maps 1–6 to 65021–65026, for example 3 to 65023. Any other value gives 0.
	 */
	public int stateToCode(final int s){
		switch(s){
			case 1:
				return 65021;
			case 2:
				return 65022;
			case 3:
				return 65023;
			case 4:
				return 65024;
			case 5:
				return 65025;
			case 6:
				return 65026;
		}
		
		return 0;
	}
	
}
