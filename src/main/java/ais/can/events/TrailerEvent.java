/*
 * Reports trailer ID changes from the FMSB block. When the reported ID is non-null and differs
 * from the stored one, a switch between two IDs longer than one character sends two TID events.
 * The first, "0#old", detaches the old trailer, and the second, "new#0", attaches the new one. Any
 * other change sends a single "new#old" event, and the new ID is then stored.
 */
package ais.can.events;

import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.FMSB;
import ais.can.listener.FrameListener;

public class TrailerEvent extends CanHandlerBase implements FrameListener {

	@Override
	public void onFrame(int type, CanStatus2 newStatus) {

		try 
		{		
			FMSB fmsb = newStatus.getFmsB();
			if (fmsb != null && fmsb.HasTrailerId){
				String currentTrailerId = CanPrefs.getTrailerId();
				// For example, with "A12" stored and "B34" reported, the events are "0#A12" and
				// then "B34#0". With "" stored, only "B34#" is sent.
				if (!(fmsb.Trailer == null || currentTrailerId.equals(fmsb.Trailer))){
	                if(fmsb.Trailer.length() > 1 && currentTrailerId.length() > 1) {
				        // wechseln
		                CanState.sendEvent( 65660, 65660, newStatus.getOffset(), "TID", "0#" + currentTrailerId, true );
		                CanState.sendEvent( 65660, 65660, newStatus.getOffset(), "TID", fmsb.Trailer + "#0", true );
                    } else {
		                // anhaengen
		                CanState.sendEvent( 65660, 65660, newStatus.getOffset(), "TID", fmsb.Trailer + "#"
		                                        + currentTrailerId, true );
                    }
					CanPrefs.setTrailerId(fmsb.Trailer);
                }
			}		
		}
		catch (Exception ex) {
			logger.logDebugException("EXTrailer:", ex);
			return;
		}
	}	
}
