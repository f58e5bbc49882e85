package ais.can;

import ais.can.listener.Tag2;

/**
 * The 19 values of a "TachoTimes" reply, the answer to "ReqTachoTimes,1".
 */
public class TachoTimes implements Tag2 {
	public int value1;
	public int value2;
	public int value3;
	public int value4;
	public int value5;
	public int value6;
	public int value7;
	public int value8;
	public int value9;
	public int value10;
	public int value11;
	public int value12;
	public int value13;
	public int value14;
	public int value15;
	public int value16;
	public int value17;
	public int value18;
	public int value19;
}
