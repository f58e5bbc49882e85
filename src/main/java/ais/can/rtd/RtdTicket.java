/*
 * Persists RTD tickets through FileObjectStore under fixed file names. The main ticket and its
 * last message live in two files, and driver and vehicle tickets each have a file of their own.
 * loadActiveTicket checks the main file first, then driver, then vehicle, and returns the first
 * ticket found. The delete methods remove files so that later loads fall through to the next kind
 * or return null.
 */
package ais.can.rtd;

import app2.ModuleManager;
import ais.can.FileObjectStore;
import app.tools.GlobalApp;

/**
 * The RtdTicket class holds the information about an active RTD Ticket Transaction.
 */
public class RtdTicket {
    public int ticketNo;
    public int startTime;
    /**
     * The default of -1 keeps an unset ticket from being resumed, because startIfIdle only acts on
     * state above 0. The service uses 1 for new, 5 for awaiting authorization and 7 for
     * downloading, and treats 20 or 99 as finished and deletes the files.
     */
    public int state = -1;
    /**
     * Set to -1 by the download state. startIfIdle accepts -1, or a value greater than startTime,
     * as a still-valid authorization.
     */
    public int duration;
    /**
     * Timestamp refreshed by the service callbacks and onData. The run loop gives up when the
     * current time is more than 120 past it.
     */
    public int lastUpdate;
    public String params;
    public int flags;
    public int version = 1;
    public boolean isForced;
    public boolean authorized;
    /**
     * Stored in its own file. loadTicket attaches it, and startIfIdle restores it as the service's
     * current message so a message sequence can continue.
     */
    public RtdMessage message;
    /**
     * Selects whether deleteTicketFiles removes the driver file or the vehicle file.
     */
    public boolean isDriver = false;
    public String driverId = "";

    @Override
    public String toString() {
        return String.format("Ticket{%d} Param{%s} TS{%d} ", ticketNo, params, startTime);
    }

    static RtdTicket loadTicket() {
        FileObjectStore<RtdMessage> msgStore = new FileObjectStore<>("rtd_msg.txt", RtdMessage.class);
        // The message is loaded before the ticket, but it is attached only when a ticket file
        // exists.
        RtdMessage msg = msgStore.load();
        FileObjectStore<RtdTicket> store = new FileObjectStore<>("rtd_ticket.txt", RtdTicket.class);
        RtdTicket ticket = store.load();
        if (ticket != null) {
            ticket.message = msg;
        }
        return ticket;
    }

    public static void saveTicket(RtdTicket ticket) {
        if (ticket != null) {
            // The message is written before the ticket. A null message leaves any earlier message
            // file untouched.
            if (ticket.message != null) {
                FileObjectStore<RtdMessage> msgStore = new FileObjectStore<>("rtd_msg.txt", RtdMessage.class);
                msgStore.save(ticket.message);
            }
            ModuleManager.getInstance().getDataStore().info("AMSCAN", String.format("RTDTICKET::%d State:%d", ticket.ticketNo, ticket.state));
            FileObjectStore<RtdTicket> store = new FileObjectStore<>("rtd_ticket.txt", RtdTicket.class);
            store.save(ticket);
        }
    }

    static RtdTicket loadDriverTicket() {
        FileObjectStore<RtdTicket> store = new FileObjectStore<>("rtd_driver.txt", RtdTicket.class);
        RtdTicket ticket = store.load();

        return ticket;
    }

    static RtdTicket loadVehicleTicket() {
        FileObjectStore<RtdTicket> store = new FileObjectStore<>("rtd_vehicle.txt", RtdTicket.class);
        RtdTicket ticket = store.load();

        return ticket;
    }

    public static void saveVehicleTicket(RtdTicket ticket) {
        if (ticket != null) {
            ModuleManager.getInstance().getDataStore().info("AMSCAN", String.format("", ticket.ticketNo, ticket.state));
            FileObjectStore<RtdTicket> store = new FileObjectStore<>("rtd_vehicle.txt", RtdTicket.class);
            store.save(ticket);
        }
    }

    public static void saveDriverTicket(RtdTicket ticket) {
        if (ticket != null) {
            ModuleManager.getInstance().getDataStore().info("AMSCAN", String.format("", ticket.ticketNo, ticket.state));
            FileObjectStore<RtdTicket> store = new FileObjectStore<>("rtd_driver.txt", RtdTicket.class);
            store.save(ticket);
        }
    }

    /**
     * The main ticket is checked first, so a ticket already in progress (saved by saveTicket) wins
     * over a newly parsed driver or vehicle ticket.
     */
    public static RtdTicket loadActiveTicket() {
        RtdTicket result = loadTicket();
        if (result == null) {
            result = loadDriverTicket();
            if (result == null) {
                result = loadVehicleTicket();
            }
        }
        return result;
    }


    /**
     * Always removes the main ticket file and the message file, but only the file of this ticket's
     * own kind. A stored ticket of the other kind stays available to the next loadActiveTicket.
     */
    public static void deleteTicketFiles(RtdTicket ticket) {
        if (ticket != null) {
            GlobalApp.appContext.deleteFile("rtd_ticket.txt");
            GlobalApp.appContext.deleteFile("rtd_msg.txt");
            if (ticket.isDriver) {
                GlobalApp.appContext.deleteFile("rtd_driver.txt");
            } else {
                GlobalApp.appContext.deleteFile("rtd_vehicle.txt");
            }
        }
    }

    /**
     * Removes all four files whatever the ticket kind, so loadActiveTicket returns null
     * afterwards.
     */
    public static void deleteAllTicketFiles() {
        GlobalApp.appContext.deleteFile("rtd_ticket.txt");
        GlobalApp.appContext.deleteFile("rtd_msg.txt");
        GlobalApp.appContext.deleteFile("rtd_driver.txt");
        GlobalApp.appContext.deleteFile("rtd_vehicle.txt");
    }
}
