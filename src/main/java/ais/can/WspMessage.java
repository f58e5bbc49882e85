package ais.can;

import ais.can.listener.Tag2;

/**
 * Reply to the previous-work-state request; CanBusThread stamps it with the time it arrived and
 * hands it to CanState.
 */
public class WspMessage implements Tag2, CanStateListener {
	public int timestamp;
}
