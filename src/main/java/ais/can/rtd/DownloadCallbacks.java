package ais.can.rtd;

import app.message.Message2;

/**
 * Callbacks the download states use to send bytes and report results.
 */
public interface DownloadCallbacks {
    /** Receives the request bytes to transmit. */
    interface BytesListener {
        void onBytes(byte[] pData);
    }

    /** Receives result messages. */
    interface CardListener {
        void onResult(Message2 pMsg2);
    }
}
