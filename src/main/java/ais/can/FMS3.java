/*
 * Plain record of wheel-state and related bytes, driver strings, card, driving, event and
 * overspeed flags and speed, exposing its runtime class through Tag2.
 */
package ais.can;

import ais.can.listener.Tag2;

public class FMS3 implements Tag2 {
    public byte WS1;
    public byte WS2;
    public String Driver1;
    public String Driver2;
    public byte TS1;
    public byte TS2;
    public boolean Card1;
    public boolean Driving;
    public boolean Event;
    public boolean Overspeed;
    public boolean Card2;
    public float Speed;

    @Override
    public Class<?> GetType() {
        return this.getClass();
    }
}
