/*
 * Enqueues at most one $FMSEVT#SER message per calendar day, carrying the FMS1 service value and
 * the frame offset. The day and month of the last send are stored in CanPrefs and compared with
 * the current date on each frame.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.CanPrefs;
import ais.can.CanStatus2;
import ais.can.listener.FrameListener;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;

import java.util.Date;

public class ServiceTimeEvent extends CanHandlerBase implements FrameListener {

	@Override
	public void onFrame(int type, CanStatus2 newStatus) {

		try
		{
			final int oldDay = CanPrefs.getSerd();
			final int oldMonth = CanPrefs.getSerm();

			// Date.getMonth runs from 0 to 11 and getDate from 1 to 31, so the stored pair fits
			// these bounds. If a stored value falls outside them, nothing is sent or stored.
			if (-1 < oldDay && oldDay < 32 &&
					-1 < oldMonth && oldMonth < 13) 
			{
				final Date cDate = AppUtils.now();
				boolean doSend = (cDate.getMonth() != oldMonth || cDate.getDate() != oldDay);

				if (doSend) 
				{
					CanPrefs.setSer(cDate.getDate(), cDate.getMonth());
					Message2 m = MessageFactory.getInstance().buildMessage("$FMSEVT#SER#" + Integer.toString(newStatus.getFms1().Service)  + "#" + Integer.toString(newStatus.getOffset() ) + "#");
					MessageQueue.getInstance().enqueue(m);
				}
			}
		}
		catch (Exception ex)
		{
			logger.logDebugException("ServiceTime Ex", ex);
		}
	}
}
