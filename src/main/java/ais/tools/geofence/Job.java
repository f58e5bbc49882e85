/*
 * Mutable record of one job, address or POI location with its trigger state, plus the callback
 * PoiListener fires when the place is reached or left.
 */
package ais.tools.geofence;

import ais.gps.GpsFix;

public class Job {
    public double latitude;
    public double longitude;
    public String name;
    public int priority;
    public String msgNo;
    public int type = 0;
    public boolean inside = false;
    public boolean pickedUp = false;
    public int state = 1;
    public JobListener listener = null;

    private String note = "";

    public interface JobListener {
        void onTrigger(Job job, GpsFix location, int event, int distance);
    }
}
