/*
 * Tag2 record of trailer and version strings; HasTrailerId starts true and EmergencyBrake starts
 * at 4.
 */
package ais.can;

import ais.can.listener.Tag2;

public class FMSB implements Tag2 {
    public boolean HasTrailerId = true;
    public String Trailer;
    public String Version;
    public byte EmergencyBrake = 4;

    @Override
    public Class<?> GetType() {
        return this.getClass();
    }
}
