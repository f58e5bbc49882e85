/*
 * Composite frame listener that builds its list of handlers once in the constructor and forwards
 * every frame to them in the order they were added. StandardEvent and the shared
 * CanEventDispatcher instance are always first. The other handlers are added only when their
 * CanParameters flag is set at construction time, so a flag changed later has no effect on an
 * existing chain.
 */
package ais.can.events;

import ais.can.CanStatus2;
import ais.can.CanParameters;
import ais.can.listener.FrameListener;

import java.util.ArrayList;

public class HandlerChain extends CanHandlerBase implements FrameListener {

	ArrayList<FrameListener> handlers = new ArrayList<FrameListener>();

	public HandlerChain() {
		handlers.add(new StandardEvent());
		// Uses the shared dispatcher instance instead of creating a new one.
		handlers.add(CanEventDispatcher.getInstance());
		if (CanParameters.isUseTrailer())
			handlers.add(new TrailerEvent());

		if (CanParameters.isUsePto()) {
			handlers.add(new PtoEvent());
		}

		if (CanParameters.isUseEngHourEvent()) {
			handlers.add(new EngineHourHandler());
		}

		if (CanParameters.isUseService()) {
			handlers.add(new ServiceTimeEvent());
		}

		if (CanParameters.isUseFuel()) {
			handlers.add(new FuelLevelHandler());
		}

		if (CanParameters.isUseWeight()) {
			handlers.add(new WeightEvent());
		}
		
		if(CanParameters.isSendTachoTimeState())
		{
			handlers.add(new TachoTimeEvent());
		}
		
		if(CanParameters.isSendPerformanceMode()) {
			handlers.add(new PerformanceModeEvent());
		}

	}

	@Override
	public void onFrame(int event, CanStatus2 msg) {
		// Just dispatch to all handler
		for (FrameListener handler : handlers) {
			// Has no try/catch, so an exception from a handler skips the later handlers and
			// reaches the caller. The handlers shown here catch their own exceptions.
			handler.onFrame(event, msg);
		}

	}

}
