/*
 * Plain record of public fields for identifiers, wheel-state bytes, date and time parts, driver
 * strings, odometer and engine hours, exposing its runtime class through Tag2's GetType.
 */
package ais.can;

import ais.can.listener.Tag2;

import java.util.GregorianCalendar;

public class AIS1 implements Tag2 {
    public boolean HasCalendar;
    public long Id;
    public int StateAisWorkFlow;
    public byte WS1;
    public byte WS1DriveTime;
    public byte WS1LastMinute;
    public byte WS1LastState;
    public int TSMsg;
    public int TS;
    public int Day;
    public int Month;
    public int Year;
    public GregorianCalendar Calendar;
    public int Hours;
    public int Minutes;
    public int Sec;
    public String MsgId;
    public byte WS2;
    public byte WS2LastMinute;
    public String Driver1;
    public String Driver2;
    public int TSMinute;
    public int TSSQ;
    public boolean NewMinute;
    public double Odometer;
    public double EngineHour;

    /**
     * Id and StateAisWorkFlow start at -1 instead of 0; every other field keeps Java's default.
     */
    public AIS1(){
        this.Id = -1;
        this.StateAisWorkFlow = -1;
    }

    @Override
    public Class<?> GetType() {
        return this.getClass();
    }
}
