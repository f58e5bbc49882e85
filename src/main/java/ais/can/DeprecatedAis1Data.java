/*
 * Plain holder for a timestamp, a sequence number, and a state, wheel state and driver id for each
 * of two drivers; it can be passed as a Tag2.
 */
package ais.can;

import ais.can.listener.Tag2;

@Deprecated
public class DeprecatedAis1Data implements Tag2 {

    public int timestamp;
    public int sequence;
    public byte state1;
    public byte ws1;
    public String driver1;
    public byte state2;
    public byte ws2;
    public String driver2;
}
