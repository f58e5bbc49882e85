/*
 * Labelled value that also carries start and end strings, all set at construction.
 */
package ais.workflow;

public class RangeValue extends TaggedValue {
	private String start;
	private String end;

	public RangeValue(String label, String value, String start, String end) {
		super(label, value);
		this.start = start;
		this.end = end;
	}
	
	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

}
