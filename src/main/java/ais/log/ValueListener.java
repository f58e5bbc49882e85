package ais.log;

/**
 * Listener receiving an integer value.
 */
public interface ValueListener {
	/**
	 * Callback for a single int; its meaning is set by whoever calls it.
	 */
	void onValue(int i);
}
