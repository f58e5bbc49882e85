/*
 * A final state: both callbacks send nothing and return null, so no next state follows.
 */
package ais.can.rtd;

public class RtdEndState extends RtdState {

    public RtdEndState(DownloadCallbacks.BytesListener output, DownloadCallbacks.CardListener channel) {
        super(output, channel);
    }

    @Override
    public RtdState onStart(RtdTicket ticket) {


        return null;
    }

    @Override
    public RtdState onMessage(RtdTicket ticket, byte[] byteArray, boolean read) {

        return null;
    }
}
