/*
 * Drives the download phase of the RTD state machine. onStart sends one opening request and moves
 * the inherited state from 0 to 1. onMessage routes each reply in one of three ways: back to
 * authorization, on to an RtdDownloader, or into a fresh EndStep while this object stays the
 * active state.
 */
package ais.can.rtd;

import app2.AppUtils;

public class RtdDownloadState extends RtdState {

    final int type = 1;

    public RtdDownloadState(DownloadCallbacks.BytesListener output, DownloadCallbacks.CardListener channel) {
        super(output, channel);
    }

    @Override
    public RtdState onStart(RtdTicket ticket) {

        int time = AppUtils.getInstance().getTimestamp();
        // 0: download not started yet
        if (state == 0) {
            LOG.logWarning("RTD:DowWorkStart");
            byte[] b = hexToBytes("");
            state = 1;
            counter = time;
            output.onBytes(b);
        }
        return this;
    }

    @Override

    public RtdState onMessage(RtdTicket ticket, byte[] input, boolean fromCan) {

        String inHex = RtdState.bytesToHex(input);
        if (inHex.startsWith("")) {
            // substring(6) drops the first three bytes of the reply's hex text before logging the
            // rest.
            LOG.logDebug("Fehler, starte Auth:" + inHex.substring(3 * 2));
            // State 5 is saved before returning RtdAuthState, so the stored ticket matches the
            // phase the service switches to.
            ticket.state = 5;
            RtdTicket.saveTicket(ticket);
            return new RtdAuthState(output, channel);

        } else if ("".equalsIgnoreCase(inHex)) {
            // A duration of -1 makes startIfIdle treat the authorization as still valid regardless
            // of startTime. State 7 is saved before the ticket's params and driverId are handed to
            // the downloader.
            ticket.duration = -1;
            ticket.state = 7;
            RtdTicket.saveTicket(ticket);
            String gaugeId = ticket.driverId;
            return new RtdDownloader(output, channel, ticket.params, true, ticket, gaugeId);
        } else {
            // EndStep gets the service's current ticket rather than the one passed in, and its
            // result is discarded, so this state stays active.
            EndStep endStep = new EndStep(output, channel);
            endStep.onMessage(RtdTicketService.getTicket(), input, fromCan);
            return this;
        }
    }
}
