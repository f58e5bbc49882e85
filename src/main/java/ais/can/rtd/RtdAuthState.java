/*
 * Runs the authentication exchange between the vehicle unit on output and the card side on channel
 * as a step machine kept in the inherited state field. onStart sends a fixed frame and a
 * plate-info message, then moves to step 2. Each onMessage advances the step and returns this to
 * stay active, or returns a new state object to switch to. On success the ticket is saved at state
 * 6 and handed to RtdDownloader, while a frame containing "7F3110" ends the exchange early.
 */
package ais.can.rtd;

import app2.AppUtils;
import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.outbound.MessageFactory;

public class RtdAuthState extends RtdState {
    /**
     * Reset when step 4 is entered and raised when step 4 gets its expected frame.
     */
    int authAttempts = 0;

    public RtdAuthState(DownloadCallbacks.BytesListener output, DownloadCallbacks.CardListener channel) {
        super(output, channel);
    }

    @Override
    public RtdState onStart(RtdTicket ticket) {
        // Only the first call acts; after state becomes 2, later calls just return this.
        if (state == 0) {
            LOG.logDebug("CloseAuth");
            output.onBytes(hexToBytes("24542C3101018009")); // Close
            sendPlateInfo();
            state = 2;
        }

        return this;

    }

    private void sendPlateInfo() {
        RtdTicket ticket = RtdTicketService.getTicket();
        // Takes the ticket from RtdTicketService, not the one given to onStart; for ticket 42 the
        // message starts "$CAN_RTD#0#42#1##".
        sendMessage(AppUtils.getInstance().join("$CAN_RTD#0#",Integer.toString(ticket.ticketNo),"#1##", Integer.toString(AppUtils.getInstance().getTimestamp()),"#",  CanPrefs.getStringPref("numplate"),"#",  Integer.toString(CanParameters.getRtdTachoType()),"#"));
    }

    @Override
    public RtdState onMessage(RtdTicket ticket, byte[] byteArray, boolean read) {
        String str = bytesToHex(byteArray);
        LOG.logDebug("VU:" + read + " Data:" + str);
        // The first frame after start only moves to step 3; its content is ignored.
        if (state == 2) {
            state = 3;
        } else if (state == 3) {
            if (!read) {
                // Swaps the first three bytes (six hex digits) for a fixed prefix, e.g.
                // "AABBCC0102" becomes "24542C0102"; frames shorter than three bytes make
                // substring throw.
                String str1 = "24542C" + str.substring(6);
                authAttempts = 0;
                output.onBytes(hexToBytes(str1));
                state = 4;

            }
        } else if (state == 4) {
            if ("24532C7101018002".equalsIgnoreCase(str)) {
                byte[] bytes = hexToBytes("24542C3101018003");
                output.onBytes(bytes);


                state = 5;
                authAttempts++;
            } else if (str != null && str.contains("7F3110")) {
                if (authAttempts < 1) {
                    ticket.state = 99;
                    RtdTicket.saveTicket(ticket);
                    return new EndStep(output, channel);
                } else {
                    return new RtdEndState(output, channel);
                }
            }
        } else if (state == 5) {
            // Frames with read set go to the card channel unless they are the completion frame;
            // all others go back to output unchanged.
            if (read) {
                if ("24532C7101018006".equalsIgnoreCase(str)) {
                    LOG.logWarning("AuthDone");
                    output.onBytes(hexToBytes("24542C3101018009"));
                    channel.onResult(MessageFactory.getInstance().buildMessage("$CAN_STARTRTD#" + ticket.ticketNo + "#AUTH#" + AppUtils.getInstance().getTimestamp() + "#"));
                    channel.onResult(MessageFactory.getInstance().buildRawTextMessage(CanParameters.getRtdUra(), "$CAN_RTD#999#" + ticket.ticketNo + "#3#" + str + "#" + AppUtils.getInstance().getTimestamp() + "#"));
                    // Duration is set to the time of the authentication.
                    ticket.duration=AppUtils.getInstance().getTimestamp();
                    ticket.state = 6;
                    RtdTicket.saveTicket(ticket);
                    String driverId = ticket.driverId;
                    return new RtdDownloader(output, channel, ticket.params, false, ticket, driverId);
                } else {
                    LOG.logDebug("Sende to Card:" + str);
                    String msg = buildRtdMessage(ticket, str.substring(6));
                    channel.onResult(MessageFactory.getInstance().buildRawTextMessage(CanParameters.getRtdUra(), msg));
                }
            } else {
                LOG.logDebug("Sende to VU:" + str);
                output.onBytes(hexToBytes(str));
            }
        } else {
            str.startsWith("24532C7F");
        }

        return this;
    }
}
