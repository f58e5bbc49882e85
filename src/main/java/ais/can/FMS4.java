/*
 * Plain record of integer durations and counts, fuel figures and idle values, with no logic beyond
 * returning its runtime class through Tag2.
 */
package ais.can;

import ais.can.listener.Tag2;

public class FMS4 implements Tag2 {

    public int DurRPM17000;
    public int DurTorque90;
    public int DurSpeed90;
    public int DurRetarder;
    public int DurAcc;
    public int NumBrake;
    public int NumClutch;
    public int DurationCruise;
    public int DurationDriving;
    public int Idling;
    public double FuelPTO;
    public int FuelIdle;
    public int DurationPTO;
    public int Idle1Min;
    public int NumHarshBrake;

    @Override
    public Class<?> GetType() {
        return this.getClass();
    }
}
