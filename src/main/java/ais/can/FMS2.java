/*
 * Plain record of date and time parts, an optional calendar and vehicle identifiers, with two
 * helpers that derive a packed time and epoch seconds.
 */
package ais.can;

import ais.can.listener.Tag2;

import java.util.GregorianCalendar;

public class FMS2 implements Tag2 {
    public byte LminOff;
    public byte LhourOff;
    public int Day;
    public int Month;
    public int Year;

    public GregorianCalendar DateTime = null;

    /**
     * Packs the time as decimal HHMMSS: 13:05:09 gives 130509.
     */
    public int GetShortTime() {
        return this.Hours * 10000 + this.Minutes * 100 + this.Sec;
    }


    /**
     * Returns seconds since the epoch from DateTime, or 0 while it is null.
     */
    public int GetTS() {
        if (this.DateTime != null) {
            return (int) (this.DateTime.getTimeInMillis() / 1000);
        }
        return 0;
    }

    public int Hours;
    public int Minutes;
    public int Sec;
    public String VehicleNumPlate;
    public String VehicleId;

    @Override
    public Class<?> GetType() {
        return this.getClass();
    }
}
