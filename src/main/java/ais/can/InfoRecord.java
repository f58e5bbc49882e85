package ais.can;

/**
 * The $FMS6 record of one CAN cycle (CanStatus2.getInfo); its flag in value5 tells whether the
 * distance control is active, value6 holds the performance mode.
 */
public class InfoRecord extends Fms6 {
}
