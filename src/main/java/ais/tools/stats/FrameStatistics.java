package ais.tools.stats;

import ais.can.CanStatus2;
import ais.tools.cantest.CanTestResult;
import ais.tools.cantest.CanTestValue;

/**
 * The CAN test as AutoCheck runs it over the frames after ignition: add() checks a frame,
 * summary() is the report for $CANTEST.
 */
public class FrameStatistics extends CanTestResult {
	int frames;

	public void add(CanStatus2 frame) {
		frames++;
		update(frame);
	}

	public String summary() {
		return getReport();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Frames:").append(frames);
		for (CanTestValue v : getTachoValues().values()) sb.append(';').append(v.getLabel()).append('=').append(v.getValue());
		for (CanTestValue v : getVehicleValues().values()) sb.append(';').append(v.getLabel()).append('=').append(v.getValue());
		return sb.toString();
	}
}
