/*
 * Collects a one-off sample of CAN traffic and reports it as a text message. start creates the
 * FrameStatistics store and registers for frame and field callbacks, so it must run before any
 * frame arrives. onFrame then waits until settings report ignition, requests the tacho and version
 * lines once, and feeds every frame into the store. onFields keeps the replies in tachoInfo and
 * versionInfo. The frame that pushes messageCount past 200 triggers sendCheck, which enqueues a
 * $CANTEST message and calls stop.
 */
package ais.can;

import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.events.EventDispatcher;
import ais.can.listener.FieldsListener;
import ais.can.listener.FrameListener;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;
import ais.log.Logger;
import ais.tools.stats.FrameStatistics;

import android.util.Log;

@Deprecated
public class AutoCheck implements FieldsListener, FrameListener {
    boolean started = false;


    FrameStatistics store = null;
    int messageCount;
    boolean checkSent = false;
    final Logger log = ModuleManager.getInstance()
            .createLogger("AutoCheck::");
    String versionInfo;
    String tachoInfo;
    int frameCount;

    public void start() {
        this.messageCount = 0;
        this.store = new FrameStatistics();

        checkSent = false;


        EventDispatcher.registerFmsListener(this);
        EventDispatcher.registerStringListener(this);
        log.logDebug("Starte");
    }

    public void stop() {
        EventDispatcher.unregisterStringListener(this);
        EventDispatcher.unregisterFmsListener(this);

        if (started && !checkSent) {


            log.logDebug("CHK::" + this.store.summary());
            log.logDebug("CHK2:" + this.versionInfo + ";" + this.tachoInfo);
        }
        this.started = false;
        this.messageCount = 0;

        log.logDebug("Stoppe");
    }

    public void sendCheck() {
        if (this.started) {
            log.logDebug("CHK::" + this.store.toString());
            log.logDebug("CHK2:" + this.versionInfo + ";" + this.tachoInfo);


            int now = AppUtils.getInstance().getTimestamp();
            String cks = this.store.summary();

            String vi = this.versionInfo;

            String ti = this.tachoInfo;

            // frameCount holds the timestamp taken in onFrame when ignition was first seen, so the
            // message carries both start and send times.
            int freq = frameCount;

            // Layout is $CANTEST#summary#version;tacho;#now#start#, for example
            // $CANTEST#S#V;T;#2000#1500#; a reply that never arrived shows as null in its slot.
            String data = "$CANTEST#" + cks + "#" + vi + ";" + ti + ";#" + now + "#" + freq + "#";

            Message2 msg = MessageFactory.getInstance().buildMessage(data);
            MessageQueue.getInstance().enqueue(msg);

            // setze timestamp letzter Check
            CanPrefs.setIntChecked("lastautocheck", now);


            log.logDebug("Check versendet");
        } else {
            log.logDebug("kein Start!!");
        }
        // checkSent is set after stop() and on both branches, so isCheckSent turns true once
        // sendCheck has run, even if nothing was sent.
        stop();
        this.checkSent = true;

    }

    @Override
    public void onFrame(int pgn, CanStatus2 data) {
        if (!this.started) {
            if (SettingsStore.getInstance().isIgnition()) {
                started = true;
                log.logDebug("Ignon->Werte werden verarbeitet.");
                this.frameCount = AppUtils.getInstance().getTimestamp();
                CanBusThread.setPendingLine("TachoK,1\r\n$ExtendedVersion,1");
            }
        }
        // This also runs for the frame that just set started, so that frame is counted; the 201st
        // counted frame triggers sendCheck.
        if (this.started) {
            this.store.add(data);
            ++this.messageCount;

            if (this.messageCount > 200) {
                this.sendCheck();
            }
        }
    }

    @Override
    public void onFields(String[] fields) {
        // Lines of four or fewer fields are ignored, whatever their first field.
        if (fields.length > 4) {
            Log.w("AMSCAN", "RECEIVED:" + fields[0]);
            if ("TachoK".equals(fields[0])) {
                StringBuilder sb = new StringBuilder();

                for (String string : fields) {
                    sb.append(string);
                    sb.append(",");
                }
                this.tachoInfo = sb.toString();
                return;

            } else if ("$ExtendedVersion".equals(fields[0])) {
                if (fields == null || fields.length <= 6) {
                    return;
                }

                // The result is fields[2];fields[8]fields[3] with nine or more fields, else
                // fields[2];;fields[3]; for seven fields A to G this gives C;;D.
                StringBuilder sb = new StringBuilder();
                sb.append(fields[2]);
                sb.append(";");
                if (fields.length > 8) {
                    sb.append(fields[8]);
                } else {
                    sb.append(";");
                }
                sb.append(fields[3]);

                this.versionInfo = sb.toString();
                return;
            }

        }
    }

    public boolean isCheckSent() {
        return this.checkSent;
    }
}
