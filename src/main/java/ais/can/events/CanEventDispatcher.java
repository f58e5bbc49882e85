/*
 * Singleton that passes CAN frames, and AisListener events of types 18 and 20, on to registered
 * CanEventListeners. Building it logs, loads handlers from the canevents table and then registers
 * for those types, so getInstance must run before anything is forwarded. replaceEvent keeps at
 * most one handler, so with several table rows the last one loaded wins.
 */
package ais.can.events;

import app2.ModuleManager;
import ais.can.CanStatus2;
import ais.can.listener.FrameListener;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.AisListener;

import java.util.ArrayList;
import java.util.List;

/**
 * CAN Related Events are dispatched for this Dispatcher
 */
public class CanEventDispatcher implements FrameListener, AisListener.EventCallback {

    /**
     * Static and shared; replaceEvent clears and refills it, so it holds zero or one handler.
     */
    final static List<CanEventListener> eventHandlers = new ArrayList<>();
    static CanEventDispatcher instance = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized CanEventDispatcher getInstance() {
        if (instance == null) {
            instance = new CanEventDispatcher();
        }
        return instance;
    }

    private CanEventDispatcher() {
	String header="AMS";
        ModuleManager.getInstance().getDataStore().info(header, "NEW CANEvent");
        loadEvents();
        // Registers after loadEvents, so events that arrive afterwards find the handler already in
        // place.
        AisListener.getInstance().addListeners(this, new Integer[] { 18, 20 });
    }

    // Read Events from Database
    protected static void loadEvents() {
        // TroubleHandler

        QueryResult cursor = JobDatabase.rawQuery2("Select * from canevents");
        // An empty table leaves the handler list untouched. Each row builds a TroubleStateHandler
        // from columns 1, 2, 4, 3, 5 and 0, in that argument order.
        if (cursor.moveToFirst()) {
            do {
        	String header="AMS";
                ModuleManager.getInstance().getDataStore().info(header, "NEW JobTroubleState");
                replaceEvent(new TroubleStateHandler(cursor.getIntAt(1), cursor.getIntAt(2), cursor.getStringAt(4), cursor.getIntAt(3), cursor.getIntAt(5), cursor.getIntAt(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    // Only one Event allowed
    protected static void replaceEvent(CanEventListener newListener) {
        eventHandlers.clear();
        eventHandlers.add(newListener);
    }

    @Override
    public void onFrame(int time, CanStatus2 newMsg) {
        for (CanEventListener listener : eventHandlers) {
            listener.onCanData(newMsg);
        }
    }

    // Dispatcher for Ais Events
    @Override
    public void onEvent(Integer type, Object e) {
        for (CanEventListener listener : eventHandlers) {
            listener.onEvent(type, e);
        }
    }
}
