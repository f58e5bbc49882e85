/*
 * Runs a background thread that drives one RTD ticket through a chain of RtdState objects.
 * parseTicketCommand creates and stores a driver or vehicle ticket and starts the thread, and
 * startIfIdle resumes a stored ticket. run waits until the CAN state and login allow it, picks an
 * authorization or download state, then calls onStart once a second. Card messages arrive through
 * handleMessage and CAN bytes through onData, both advancing the same static state. Outgoing bytes
 * go to CanBusThread and card replies go to MessageQueue through the two callbacks, which also
 * refresh ticket.lastUpdate for the timeout.
 */
package ais.can.rtd;

import app2.AppUtils;
import app2.ConnectionEnums;
import app2.ModuleManager;
import ais.can.CanBusThread;
import ais.can.CanParameters;
import ais.can.CanParser;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.listener.MessageListener;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;
import ais.log.Logger;

public class RtdTicketService extends Thread {
    static Logger log = ModuleManager.getInstance().createLogger("AMSCAN", "");
    /**
     * Set before a thread is started and cleared in run's finally block. Both start paths launch a
     * new thread only while it is false.
     */
    static boolean running;
    static RtdTicketService thread;
    static volatile RtdTicket ticket = null;
    /**
     * Set when run stops for lack of a ticket or on timeout. startIfIdle skips non-reboot calls
     * within 200 of this time.
     */
    static volatile int lastStopTime = 0;
    /**
     * The current step. It is replaced by the return value of every onStart and onMessage call,
     * and a null value ends run's main loop.
     */
    static volatile RtdState state = null;
    public static MessageListener listener = null;

    /**
     * Bytes produced by a state go to the CAN bus. The lastUpdate refresh keeps run's 120-second
     * timeout from firing while traffic flows.
     */
    static DownloadCallbacks.BytesListener dataCallback = new DownloadCallbacks.BytesListener() {
        @Override
        public void onBytes(byte[] data) {
            log.logDebug("");
            if (ticket != null) {
                ticket.lastUpdate = AppUtils.getInstance().getTimestamp();
            }
            CanBusThread.setPendingBytes(data, false);
        }
    };
    static DownloadCallbacks.CardListener cardCallback = new DownloadCallbacks.CardListener() {
        @Override
        public void onResult(Message2 msg) {
            log.logDebug("ToCard");
            if (ticket != null) {
                ticket.lastUpdate = AppUtils.getInstance().getTimestamp();
            }
            MessageQueue.getInstance().enqueue(msg);
        }
    };


    /**
     * The message sequence in progress. Null means the next parsed message opens a new sequence,
     * and a message with status 3 closes it.
     */
    static volatile RtdMessage currentMessage;

    public static void handleMessage(long id, String input) {
        RtdMessage msg = RtdMessage.parse(input);
        if (msg == null) return;
        // Messages that arrive while no ticket is active are dropped.
        if (ticket == null) return;
        int expectedTicket = ticket.ticketNo;
        // By default a message must carry the active ticket's number. With this parameter set, it
        // must carry the ticket id of the current sequence instead.
        if (CanParameters.isUseRtdMsgTicketId()) {
            if (currentMessage != null) {
                expectedTicket = currentMessage.ticketId;
            }
        }
        // The first message opens a sequence. Only a status-1 message passes its data to the
        // state; other statuses are just remembered.
        if (currentMessage == null) {
            currentMessage = msg;
            if (currentMessage.status == 1) {
                log.logDebug("NEW:" + currentMessage.toString());
                // Erste State
                state = state.onMessage(ticket, msg.data, false);
            }
        } else {
            if (msg.ticketId == expectedTicket) {
                int myTime = msg.timestamp;
                int itsTime = currentMessage.timestamp;
                log.logDebug("GotMsg:" + myTime + " | " + itsTime);

                // The previous message is kept on the ticket so the next saveTicket persists it
                // for a later resume.
                ticket.message = currentMessage;
                currentMessage = msg;
                log.logDebug("CARD:" + RtdState.bytesToHex(msg.data));
                state = state.onMessage(ticket, msg.data, false);
                currentMessage = msg;
            } else {
                // A message with another ticket id replaces the sequence only when it marks a new
                // session, and its data is not forwarded. Otherwise it is ignored and the status
                // check below is skipped.
                if (msg.newSession) {
                    log.logDebug("CLOSE:" + currentMessage.toString());
                    currentMessage = msg;
                    log.logDebug("FR NEW:" + currentMessage.toString());
                } else {
                    log.logDebug("IGNORE:" + msg.toString());
                    return;
                }
            }
        }

        // Statuses 1 and 2 keep the sequence open. Status 3 closes it so the next message opens a
        // new one.
        if (currentMessage.status == 1) {
        } else if (currentMessage.status == 2) {

        } else if (currentMessage.status == 3) {
            log.logWarning("END:" + currentMessage.toString());
            currentMessage = null;
        }
    }

    @Override
    public void run() {
        // Reset here so that a clearTicket from an earlier run does not stop this one.
        keepLooping = true;
        try {
            if (ticket == null) {
                log.logDebug("STOP:No Ticket avail");
                lastStopTime = AppUtils.getInstance().getTimestamp();
                return;
            }
            log.logDebug("Starte Prüfung");
            int lastSec = -1;
            boolean goodState = false;

            // Pre-test loop, checked every 5 seconds. It waits while the CAN state is not 1, and
            // fails the ticket if the RTD setting or local use is off. Once logged in, the loop
            // ends when RPM is positive, or when the Fms2 seconds value changes while RPM is not
            // positive. For example, a first sample of Sec 12 is stored and a later Sec 17 passes.
            do {
                sleep(5000);
                if (CanState.getState() != 1) {
                } else if (CanState.sqField3 != null && CanParameters.containsRtd(CanState.sqField3) && CanParameters.isUseRtdLocal()) {
                    ConnectionEnums.ConnectionState eselState = ModuleManager.getInstance().getEselState();
                    if (eselState == ConnectionEnums.ConnectionState.LOGGED_IN) {
                        CanStatus2 st = CanParser.getInstance().previous();

                        if (st != null) {
                            if (!(st.getFms1().RPM > 0.0F)) {
                                if (lastSec == -1) {
                                    lastSec = st.getFms2().Sec;
                                } else {
                                    if (lastSec != st.getFms2().Sec) {
                                        goodState = true;
                                    }
                                }
                            } else {
                                goodState = true;
                            }
                        }
                    }
                } else {
                    // The ticket is marked 99, saved and reported as FAIL to the card before the
                    // thread ends.
                    if (ticket != null) {
                        ticket.state = 99;
                        RtdTicket.saveTicket(ticket);
                        log.logWarning("Ticket:" + ticket.toString() + " wird beendet, falsche Einstellungen");
                        cardCallback.onResult(MessageFactory.getInstance().buildMessage(String.format("$CAN_" + "STARTRTD#%d#" + "FAIL#%d", ticket.ticketNo, AppUtils.getInstance().getTimestamp())));
                        ticket = null;
                    }
                    return;
                }
                // When the pre-test is skipped, the loop still sleeps once and then exits on its
                // first check, unless the failure branch already returned.
                if (CanParameters.isRtdSkipPreTest()) {
                    goodState = true;
                }

            } while (!goodState);


            // state:
            // 1: ticket neu// starte download
            // 5: ticket wartet auf auth
            if (ticket != null) {
                // A new ticket goes to authorization if forced, otherwise straight to download.
                // Any other state continues only for an authorized ticket and is re-saved as 5
                // when forced.
                if (1 == ticket.state) {
                    if (ticket.isForced) {
                        ticket.state = 5;
                        RtdTicket.saveTicket(ticket);
                        state = new RtdAuthState(dataCallback, cardCallback);
                    } else {
                        state = new RtdDownloadState(dataCallback, cardCallback);
                    }
                } else {
                    if (!ticket.authorized) {
                        log.logDebug("Stop:NODEVSTATE");
                        return;
                    }
                    if (ticket.isForced) {
                        log.logDebug("Ticket " + ticket.ticketNo + " continue FORCEAUTH");
                        ticket.state = 5;
                        RtdTicket.saveTicket(ticket);
                        state = new RtdAuthState(dataCallback, cardCallback);
                    } else {
                        log.logDebug("Ticket " + ticket.ticketNo + " continue");
                        state = new RtdDownloadState(dataCallback, cardCallback);
                    }
                }
            }
            // The first onStart runs before the loop, so the opening request does not wait the
            // extra second.
            if (state != null) {
                state = state.onStart(ticket);
            }

            while (state != null) {
                RtdTicketService.sleep(1000);
                state = state.onStart(ticket);
                int now = AppUtils.getInstance().getTimestamp();
                // Timeout in timestamp units. With lastUpdate 1000 and now 1121, the gap of 121
                // exceeds 120, so the download stops and lastStopTime holds off startIfIdle.
                if (now - ticket.lastUpdate > 120) {
                    log.logDebug("Breche DL ab");
                    if (ticket != null) {
                        ticket = null;
                    }
                    lastStopTime = AppUtils.getInstance().getTimestamp();
                    return;
                }
                // States 99 and 20 end the ticket, and its files are deleted so nothing resumes
                // it.
                if (ticket.state == 99 || ticket.state == 20) { // Remove Ticket
                    RtdTicket.deleteTicketFiles(ticket);
                    ticket = null;
                    return;
                }
                if (!keepLooping) return;
            }
        } catch (Exception e) {
            log.logDebugException("EX in Run", e);
        } finally {
            // Also runs after every early return, so either start path can launch a new thread
            // afterwards.
            ticket = null;
            running = false;
        }
    }

    static boolean keepLooping = true;

    /**
     * Does nothing while a ticket is active, and outside a reboot it waits 200 after the last
     * stop. A stored ticket in state 20 or 99 only has its files deleted. Any other positive state
     * is resumed and marked authorized in both branches. Only a still-valid authorization keeps
     * the saved message as the current sequence.
     */
    public static void startIfIdle(boolean isReboot) {
        if (ticket != null) return;
        int now = AppUtils.getInstance().getTimestamp();
        if (!isReboot) {
            if (now - lastStopTime < 200) return; // Kurz nachdem das Ticket beendet wurde keinen neuen starten
        }
        RtdTicket tt = RtdTicket.loadActiveTicket();
        if (tt == null) return;
        if (tt.state > 0) {
            log.logDebug("Ticket vorhanden");


            if (tt.state != 20 && tt.state != 99) {
                if (AppUtils.getInstance().elapsedSince(tt.startTime) < 200000 && (tt.duration == -1 || tt.duration > tt.startTime)) {
                    log.logDebug("Auth noch gültig:" + tt.ticketNo);
                    tt.authorized = true;
                    ticket = tt;
                    if (ticket != null) {
                        currentMessage = ticket.message;
                    }
                } else {
                    log.logDebug("Auth nicht mehr gültig:" + tt.ticketNo);
                    tt.authorized = true;
                    ticket = tt;
                    currentMessage = null;
                }
                if (!running) {
                    running = true;

                    thread = new RtdTicketService();
                    thread.setName("");
                    thread.start();
                }
            } else {
                RtdTicket.deleteTicketFiles(tt);
            }
        }
    }

    public static RtdTicket getTicket() {
        return ticket;
    }

    public static void parseTicketCommand(String payload, boolean driver) {
        // The limit of -1 keeps trailing empty fields, so the length checks count them. Driver
        // commands need more than 7 fields and vehicle commands more than 8.
        String[] input = payload.split("#", -1);
        RtdTicket tt = null;

        if (driver) {

            if (input.length > 7) {
                int ticketID = AppUtils.getInstance().parseInt(input[4]);
                int timeStamp = AppUtils.getInstance().parseInt(input[5]);
                String driverId = input[6];
                boolean forced = "1".equals(input[7]);

                boolean skipInfo = CanParameters.isRtdSkipPreTest();
                int loginTime = AppUtils.getInstance().getTimestamp();
                // Ticket id -77 is replaced by -78, dated now and exempted from the driver check.
                if (ticketID == -77) {
                    timeStamp = loginTime;
                    skipInfo = true;
                    ticketID = -78;
                }

                // Commands older than 86400 (one day of seconds) are dropped without saving. For
                // example, now 200000 and stamp 100000 give 100000, which is over the limit.
                int offset = loginTime - timeStamp;
                if (offset > 60 * 60 * 24) {
                    log.logWarning("Ticket AutoDrop:" + ticketID);
                } else {
                    // Unless the check is skipped, the truncated driver id must prefix
                    // CanBusThread.lastInfo. Otherwise a DRIVER reply carrying lastInfo is sent
                    // and no ticket is created.
                    if (!skipInfo) {
                        String sIdSort = CanState.truncateId(driverId);
                        if (!CanBusThread.lastInfo.startsWith(sIdSort)) {

                            MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage(String.format("$CAN_" + "STARTRTD#%d#" + "DRIVER#%d#%s", ticketID, AppUtils.getInstance().getTimestamp(), CanBusThread.lastInfo)));
                            return;
                        }
                    }

                    // Driver tickets always get the params "00001" and flags 0, and are saved to
                    // the driver file before IN is reported.
                    tt = new RtdTicket();
                    tt.startTime = loginTime;
                    tt.ticketNo = ticketID;
                    tt.state = 1;
                    tt.params = "00001";
                    tt.flags = 0;
                    tt.isForced = forced;
                    tt.driverId = driverId;
                    tt.isDriver = true;
                    RtdTicket.saveDriverTicket(tt);

                    MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage(String.format("$CAN_" + "STARTRTD#%d#" + "IN#%d", ticketID, AppUtils.getInstance().getTimestamp())));
                }
            }

        } else {
            if (input.length > 8) {
                int ticketID = AppUtils.getInstance().parseInt(input[4]);
                int timeStamp = AppUtils.getInstance().parseInt(input[5]);
                String rtdParams = input[6];
                int flags = AppUtils.getInstance().parseInt(input[7]);
                boolean forced = "1".equals(input[8]);

                int now = AppUtils.getInstance().getTimestamp();
                if (ticketID == -77) {
                    timeStamp = now;
                }
                int offset = now - timeStamp;
                if (offset > 60 * 60 * 24) {
                    log.logWarning("Ticket AutoDrop");
                } else {
                    // An active vehicle ticket blocks a new vehicle ticket, even one with a
                    // different number, which only raises warnings. An active driver ticket does
                    // not block.
                    if (ticket != null && !ticket.isDriver) {
                        if (ticket.ticketNo != ticketID) {
                            log.logWarning("RTD: Ticket mit anderer Num: Neu:" + ticketID + "" + ticket.ticketNo);
                        }
                        log.logWarning("RTD: Ticket aktiv:" + ticketID);
                    } else {
                        tt = new RtdTicket();
                        tt.startTime = now;
                        tt.ticketNo = ticketID;
                        tt.state = 1;
                        tt.params = rtdParams;
                        tt.flags = flags;
                        tt.isForced = forced;

                        log.logDebug("Ticket:" + tt.toString());
                        RtdTicket.saveVehicleTicket(tt);
                        MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage(String.format("$CAN_" + "STARTRTD#%d#" + "IN#%d", ticketID, AppUtils.getInstance().getTimestamp())));
                    }
                }
            }
        }
        // The thread is started only for a newly saved ticket when none is running. Because it
        // loads through loadActiveTicket, a stored main ticket takes precedence over the one just
        // saved. If a thread is already running, the new ticket waits for startIfIdle.
        if (tt != null) {
            if (!running) {
                ticket = RtdTicket.loadActiveTicket();
                if (ticket != null) {
                    log.logDebug("Starte Thread");
                    running = true;
                    thread = new RtdTicketService();
                    thread.setName("");
                    thread.start();
                }
            }
        }
    }

    /**
     * CAN bytes reach the state only while both a state and a ticket exist. The listener receives
     * the hex text in every case.
     */
    public static void onData(byte[] data, int len) {
        String inHex = RtdState.bytesToHex(data);
        log.logDebug("" + inHex);
        if (state != null && ticket != null) {
            state = state.onMessage(ticket, data, true);
            ticket.lastUpdate = AppUtils.getInstance().getTimestamp();
        }
        if ("".equals(inHex)) {
            CanState.sqField9 = "RTDOK";
        }
        if (listener != null) {
            listener.onMessage(inHex);
        }
    }

    /**
     * Clearing keepLooping lets run return at the end of its current iteration, while the ticket
     * and all stored files are removed immediately.
     */
    public static void clearTicket() {
        log.logDebug("RTD Ticket gelöscht");
        keepLooping = false;
        ticket = null;
        RtdTicket.deleteAllTicketFiles();
    }


}
