package ais.can;

import ais.can.listener.Tag2;

/**
 * The values of a $FMS6 line as FmsParser reads them: value5 is field 5 as a flag, value6 the same
 * field as a number.
 */
public class Fms6 implements Tag2 {
	public int value1;
	public int value2;
	public int value3;
	public int value4;
	public boolean value5;
	public int value6;
	public int value7;
	public int value8;
	public int value9;
	public int value10;
	public int value11;
	public int value12;
	public int value13;
}
