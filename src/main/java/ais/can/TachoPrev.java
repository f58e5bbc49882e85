package ais.can;

/**
 * A $TACHO-PREV line: the previous work state the box reports, the reply that CanBusThread waits
 * for after its work state request.
 */
public class TachoPrev extends WspMessage {
	public int value1;
	public int value2;
	public int value3;
	public int value4;
	public String value5;
	public int value6;
	public int value7;
	public int value8;
	public int value9;
	public String value10;
}
