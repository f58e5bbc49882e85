/*
 * Pairs a value with a label. toString returns the label, so anything printing the object shows
 * it.
 */
package ais.workflow;

public class TaggedValue {
	protected String label;
	protected String value;

	public TaggedValue(String label, String value){
		this.label = label;
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
