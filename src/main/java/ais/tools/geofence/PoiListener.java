/*
 * Watches location fixes against three sets of places and reports changes. For the current job, a
 * state field steps from 1 to 2 on arrival inside arriveRadius, and from 2 to 3 when inside
 * departRadius with the ignition off, calling the job's listener each time. An address farther
 * than removeRadius that no open job row still needs is reported, unlinked in the database and
 * dropped from the list. POIs from AppSettings.jobs toggle an inside flag at 750 m and enqueue a
 * message on each crossing. In passive mode it subscribes to nothing and registers OS geofences
 * instead.
 */
package ais.tools.geofence;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import app.database.JobDatabase;
import ais.gps.GpsFix;
import ais.log.Logger;
import app.tools.AisListener;

import android.app.PendingIntent;
import android.location.Location;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

class PoiListener implements AisListener.EventCallback {
    static Logger log = ModuleManager.getInstance().createLogger("POI::");
    /**
     * Shared by every instance and counts fixes; it throttles the POI distance log and is reset
     * once it passes 600.
     */
    static int actCount = 0;

    int arriveRadius;
    int departRadius;
    int removeRadius;


    boolean passive=false;

    PendingIntent jobIntent = null;
    PendingIntent addressIntent = null;

    ArrayList<Job> addresses = null;
    Job currentJob = null;

    boolean active = false;

    /**
     * Only an active listener subscribes for event 1, which onEvent turns into onLocation calls.
     */
    public PoiListener(boolean passive) {

        this.passive = passive;

        if (!passive) {
            AisListener.getInstance().addListener(this, 1);
        }

    }

    /**
     * Call before setJob and setAddresses in passive mode, since they read the radii when
     * registering geofences. Any positive radius turns on the current-job checks, and all three at
     * zero turn them off. Address and POI checks run regardless.
     */
    public void setRadii(int arriveRadius, int departRadius, int radius) {
        this.arriveRadius = arriveRadius;
        this.departRadius = departRadius;
        this.removeRadius = radius;

        active = arriveRadius > 0 || departRadius > 0 || radius > 0;

    }

    /**
     * A null job is ignored and the previous job stays. In passive mode the old job geofence is
     * removed first. A new one is then added with ENTER (1) at arriveRadius, or at departRadius
     * when the job has already arrived (state 2).
     */
    public synchronized void setJob(Job job) {
        if (job==null) return;

        if (passive) {
            //Receives geofence events
            GeofenceManager.removeGeofences2(jobIntent);
            int event=arriveRadius;
            if (job.state==2) event=departRadius;
            jobIntent = GeofenceManager.addJob(job, 1, event);
        }

        this.currentJob = job;

    }

    public void onLocation(GpsFix location) {
        actCount++;
        try {
            if (!active || currentJob == null) {

            } else {
                // Locks the job object while reading and advancing its state.
                synchronized (currentJob) {
                    float[] results = new float[2];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), currentJob.latitude, currentJob.longitude, results);
                    // Distance in metres, truncated, so 749.9 m counts as 749.
                    int distance = (int) results[0];

                    log.logInfo("DISTANCE:" + distance);

                    switch (currentJob.state) {
                        case 1:
                            // With arriveRadius 0, arrival is skipped and the state moves to 2 on
                            // the next fix without a callback. The arrival callback passes -1 as
                            // the event.
                            if (arriveRadius > 0) {
                                if (distance < arriveRadius) {
                                    currentJob.state = 2;
                                    if (this.currentJob.listener != null)
                                        this.currentJob.listener.onTrigger(currentJob, location, -1, distance);
                                }
                            } else {
                                currentJob.state = 2;
                            }
                            break;
                        case 2:
                            // Departure fires only within departRadius while the ignition is off,
                            // and passes the ignition timestamp as the event. With departRadius 0
                            // the state moves straight to 3 without a callback. State 3 and any
                            // other state are left untouched.
                            if (departRadius > 0) {
                                if (distance < departRadius && !SettingsStore.getInstance().isIgnition()) {
                                    currentJob.state = 3;
                                    if (this.currentJob.listener != null)
                                        this.currentJob.listener.onTrigger(currentJob, location, SettingsStore.getInstance().getIgnitionTs(), distance);
                                }
                            } else {
                                currentJob.state = 3;
                            }
                            break;

                    }
                }
            }

            if (addresses != null) {
                // Holds the list's monitor during the scan; removing through the iterator keeps
                // the loop valid after a deletion.
                synchronized (addresses) {
                    if (addresses.size() > 0) {
                        ListIterator<Job> it = addresses.listIterator();

                        while (it.hasNext()) {
                            Job add = it.next();
                            float[] results = new float[2];
                            Location.distanceBetween(location.getLatitude(), location.getLongitude(), add.latitude, add.longitude, results);
                            int distance = (int) results[0];

                            // Only addresses beyond removeRadius are checked; with removeRadius 0,
                            // every address not at the exact spot qualifies.
                            if (distance > removeRadius) {
                                String cond = "";

                                //Pickup with not picked up
                                if (add.type == 30) {
                                    // For type 30 not yet picked up, the query also requires
                                    // abgeholt not equal to 1.
                                    if (!add.pickedUp) cond = " and abgeholt <> 1";
                                }

                                // Quotes doubled so the message number stays inside the SQL string literal
                                String msgNo = String.valueOf(add.msgNo).replace("'", "''");

                                String sql = "Select MessageNummer from job where MessageNummer = '" + msgNo + "' and addrerreicht < 1 and entladung is null and typ =" + Integer.toString(add.type) + cond;

                                // If there is no job that may still need the address, then remove this
                                if (!JobDatabase.hasRows(sql)) {
                                    if (add.listener != null)
                                        add.listener.onTrigger(add, location, -1, distance);

                                    String sql2 = "Delete from adresse2job where Msgno = '" + msgNo + "' and atyp = " + Integer.toString(add.type);
                                    JobDatabase.execSql(sql2);

                                    // Removed last, after the callback and the database delete.
                                    it.remove();
                                }

                            }

                        }

                    }

                }
            }

            if (AppSettings.getInstance().getPoiMode() < 2) {
                for (Job job : AppSettings.jobs) {
                    // Each POI has its own try, so one failing entry does not stop the rest.
                    try {

                        float[] results = new float[2];
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), job.latitude, job.longitude, results);

                        // The counter resets only after passing 600, so this logs at count 600 and
                        // the cycle is 601 fixes long: 600 logs, then 601 resets to 0.
                        if (actCount%600==0) {
                            ModuleManager.getInstance().getDataStore().info("POIListener", "Distance: " + job.name + " / " + results[0] + "m");
                        }

                        // The inside flag changes only on a crossing, so later fixes on the same
                        // side send nothing. Entering writes 3 in the field after the time, and
                        // leaving writes 4.
                        if (results[0] < 750) {
                            if (!job.inside) {
                                job.inside = true;

                                AppSettings.getInstance().save();


                                String key = "POI";
                                Date time = AppUtils.now();

                                String msg = AppUtils.getInstance().getMessagePrefix() + "$AISLSM#0000#";
                                msg += key + "#";
                                msg += "3" + "#";
                                msg += AppUtils.DateFormatter2.format(time) + "#";
                                msg += "3" + "#";
                                msg += job.name + "#";

                                DataMessage wmsg = new DataMessage(msg);

                                MessageQueue.getInstance().enqueue(wmsg);

                            }
                        } else {
                            if (job.inside) {
                                job.inside = false;

                                AppSettings.getInstance().save();

                                String key = "POI";
                                Date time = AppUtils.now();

                                String msg = AppUtils.getInstance().getMessagePrefix() + "$AISLSM#0000#";
                                msg += key + "#";
                                msg += "3" + "#";
                                msg += AppUtils.DateFormatter2.format(time) + "#";
                                msg += "4" + "#";
                                msg += job.name + "#";

                                DataMessage wmsg = new DataMessage(msg);

                                MessageQueue.getInstance().enqueue(wmsg);
                            }
                        }


                    } catch (Exception ex) {
                        log.logDebugException("EX in POI", ex);
                        Crashlytics.logException(ex);
                    }
                }
            }
        } catch (Exception ex) {
            log.logDebugException("EX2", ex);
            Crashlytics.logException(ex);
        }

        if (actCount>600) actCount=0;
    }

    /**
     * In passive mode the previous leave geofences are replaced by exit geofences at removeRadius,
     * so the list must not be null there. The list itself is kept and scanned in place by
     * onLocation, which removes entries from it.
     */
    public void setAddresses(ArrayList<Job> list) {
        if (passive) {
            GeofenceManager.removeGeofences2(addressIntent);
            addressIntent = GeofenceManager.addLeaveJobs(list, removeRadius);
        }
        this.addresses = list;
    }

    @Override
    public void onEvent(Integer event, Object arg) {
        // Only event 1 is handled, with its argument taken as a GpsFix; other events are ignored.
        if (event == 1) {
            this.onLocation((GpsFix) arg);
        }
    }
}
