package ais.tools.cantest;

/**
 * One checked CAN value: its label, the last value seen and whether a valid value came at all.
 */
public class CanTestValue {
	final String label;
	String value = "";
	boolean ok;

	CanTestValue(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public boolean isOk() {
		return ok;
	}
}
