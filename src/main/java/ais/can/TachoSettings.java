package ais.can;

/**
 * Tacho setting forced by the CAN configuration ("autotachoset", 1 to 4); 0 leaves it automatic.
 */
public class TachoSettings {
	public static int autoTachoSetting;
}
