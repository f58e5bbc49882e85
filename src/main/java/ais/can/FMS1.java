/*
 * Plain record of engine, speed, pedal, distance, fuel, switch and axle readings, exposing its
 * runtime class through Tag2.
 */
package ais.can;

import ais.can.listener.Tag2;

public class FMS1 implements Tag2 {
    public float RPM;
    public float Speed;
    public float Fuellevel;
    public int EngineTemp;
    public float Turbo;
    public float PedalPosition;
    public double Odometer;
    public double TotalFuel;
    public double EngineHours;
    public int Service;
    public boolean Kickdown;
    public boolean Clutch;
    public boolean Brake;
    public boolean PTO;
    public boolean Cruise;
    public int Axle0;
    public int Axle1;
    public int Axle2;
    public int Axle3;
    public int Torque;

    /**
     * Sums the four axle values as int; unset axles add 0.
     */
    public int TotalWeight() {
        return this.Axle0 + this.Axle1 + this.Axle2 + this.Axle3;
    }

    @Override
    public Class<? extends Object> GetType() {
        return this.getClass();
    }
}
