/*
 * Final download state: a start or any message returns null, sends nothing and leaves no next
 * state.
 */
package ais.can.rtd;

import ais.can.rtd.DownloadCallbacks.BytesListener;
import ais.can.rtd.DownloadCallbacks.CardListener;

public class EndStep extends RtdState {

    public EndStep(BytesListener output, CardListener channel) {
        super(output, channel);

    }

    @Override
    public RtdState onStart(RtdTicket ticket) {

        return null;
    }

    @Override
    public RtdState onMessage(RtdTicket ticket, byte[] msg, boolean success) {
        return null;
    }

}
