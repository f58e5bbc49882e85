/*
 * Holds one labelled value as text, with a flag telling whether setValue ever took a meaningful
 * new value. toString joins the label, value, type number and flag with semicolons.
 */
package ais.tools.fms;

public class MappedValue {

	public static final byte STRING = 1;
	public static final byte VOLATILE = 2;

	String displayName;
	String value = "";
	byte type;
	boolean changed = false;
	boolean initialized = false;

	public MappedValue(String displayName, byte type) {
		this.displayName = displayName;
		this.type = type;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getValue() {
		return value;
	}

	/**
	 * For a VOLATILE value, the first call only stores it and does not mark a change. For a STRING
	 * value, a change is marked only when the new text differs and is not one of the listed
	 * placeholder texts: going from "" to "0" stores "0" but leaves changed false, while "12" sets
	 * it. Nothing here clears the flag.
	 */
	public void setValue(String newValue) {

		if (this.type == VOLATILE) {
			if (initialized) {
				if (!newValue.equals(this.value)) {
					this.value = newValue;
					this.changed = true;
				}
			} else {
				this.initialized = true;
				this.value = newValue;
			}
		} else {
			if (!newValue.equals(this.value)) {
				this.value = newValue;
				if (!"".equals(newValue) && !"0".equals(newValue)
						&& !"0.0".equals(newValue) && !"false".equals(newValue)
						&& !"FFFFF".equals(newValue)) {
					this.changed = true;
				}
			}
		}

	}

	public boolean isChanged() {
		return this.changed;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(this.displayName);
		str.append(";");
		str.append(this.value);
		str.append(";");
		str.append(this.type);
		str.append(";");
		str.append(this.changed);
		return str.toString();
	}

}
