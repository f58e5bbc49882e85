/*
 * Holds outgoing messages in two tiers. CODE_01_STATUS messages are kept only in memory as
 * priority messages. All others are saved one file each through MessageStorage and tracked here by
 * file name. A sender calls nextMessage, then markSent. A CODE_51 message with a positive number
 * becomes the locked message and blocks nextMessage until acknowledge with its number, or unlock,
 * clears it. The singleton reloads stored file names when it is created, so unsent messages
 * survive a process restart.
 */
package ais.outbound;

import app2.AppUtils;
import app2.ConnectionEnums;
import app2.ModuleManager;
import app.message.Message2;
import ais.log.Logger;

import java.io.File;
import java.util.Vector;

/**
 * Warteschlange für die zu sendenden Nachrichten.
 */
public class MessageQueue {
    private static MessageQueue instance;
    private static Logger log;

    MessageStorage storage;

    /**
     * File names of stored messages. They are listed in storage order at load, then appended in
     * enqueue order, and the first entry is the next one sent.
     */
    Vector<String> pendingIds = new Vector<String>();
    /**
     * Kept in memory only: lost when the process ends and emptied by unlock.
     */
    Vector<Message2> priorityMessages = new Vector<Message2>();

    /**
     * Cap on pending stored messages, checked in enqueue. It is static, so setMaxQueueSize changes
     * it for the whole process.
     */
    private static int maxQueueSize = 5000;

    boolean paused = false;
    boolean initialized = false;

    /**
     * The sent message awaiting acknowledgement; while it is set, nextMessage returns null.
     */
    Message2 lockedMessage = null;
    /**
     * AppUtils timestamp of the last locking or priority send, or 0 when idle.
     */
    int lockedAt = 0;
    /**
     * Only written by updateSnapshot and read by getSnapshot; the queue logic itself does not use
     * it.
     */
    int snapshot = 0;

    public synchronized static MessageQueue getInstance() {
        if (instance == null) {
            instance = new MessageQueue();
            // Loading right after construction restores names saved before a restart.
            instance.loadStoredMessages();
        }

        return instance;
    }

    public void setMaxQueueSize(int size) {
        // Logs the previous limit, before the assignment.
        log.logDebug("ChangeMAXMESS:" + maxQueueSize);
        maxQueueSize = size;
    }

    private MessageQueue() {
        if (log == null)
            log = ModuleManager.getInstance().createLogger("MsgQueue::");
        this.storage = new MessageStorage();
    }

    public synchronized void clearAll() {
        this.storage.deleteAll();
        // Resetting through reload rescans the now-empty directory and clears pendingIds; priority
        // messages are left untouched.
        reload();
    }

    public synchronized boolean loadStoredMessages() {
        // Repeated calls do nothing; false is returned only in that case.
        if (initialized)
            return false;

        initialized = true;
        log.logDebug("Init");

        File[] msgFiles = this.storage.listMessageFiles();
        // null means the directory did not exist and was just created, so there is nothing to
        // load.
        if (msgFiles == null)
            return true;
        log.logDebug("Files Found:" + msgFiles.length);

        for (int i = 0; i < msgFiles.length; i++) {
            String msgName = msgFiles[i].getName();
            log.logInfo(msgName);
            // Expected names look like x#123.msg, which yields 123. Names with no '#' after the
            // first character, no '.' after it, or a non-numeric part between them are deleted
            // rather than queued.
            int position = msgName.lastIndexOf('/');
            if (position > -1) {
                msgName = msgName.substring(position + 1);
            }
            int endposition;
            position = msgName.indexOf('#');
            if (position < 1) {
                msgFiles[i].delete();
                continue;
            } else {
                position++;
                endposition = msgName.indexOf('.', position);
                if (endposition < 1) {
                    msgFiles[i].delete();
                    continue;
                }
            }
            String msgTime = msgName.substring(position, endposition);
            try {
                // Each stored number goes to Message2.advanceCounter before the name is queued. A
                // parse failure deletes the file instead.
                Message2.advanceCounter(Integer.parseInt(msgTime));
                this.pendingIds.add(msgFiles[i].getName());
            } catch (Exception ex) {
                msgFiles[i].delete();
            }
        }

        return true;

    }

    public synchronized void reload() {

        initialized = false;
        pendingIds.clear();
        loadStoredMessages();
    }

    public synchronized boolean hasLockedMessage() {
        return lockedMessage != null;
    }

    public synchronized Message2 nextMessage() {
        // Nachricht wird noch versandt und auf Ack gewartet. -> Noch keine weiter übergeben
        if (lockedMessage != null)
            return null;

        if (priorityMessages != null && !priorityMessages.isEmpty()) {
            // The priority message is returned but not removed, so repeated calls give the same
            // one until markSent removes it.
            return this.priorityMessages.firstElement();
        }

        if (pendingIds.isEmpty())
            return null;

        String msgKey = pendingIds.firstElement();

        // A file that cannot be loaded is dropped from the list and null is returned. The
        // following call moves on to the next entry.
        Message2 msg = this.storage.loadMessage(msgKey);
        if (msg == null) {
            pendingIds.remove(msgKey);
        }
        return msg;
    }

    public synchronized Message2 peekPriority() {
        if (priorityMessages != null && !priorityMessages.isEmpty()) {
            return this.priorityMessages.firstElement();
        }

        return null;
    }

    public synchronized int getMessageCount() {
        return ((priorityMessages != null && !priorityMessages.isEmpty()) ? this.priorityMessages.size() : 0) + this.pendingIds.size();
    }

    public synchronized void markSent(Message2 msg) {
        // Nachricht mit Ack-Anforderung
        if (msg.getType() == ConnectionEnums.StatusCode.CODE_51 && msg.getMsgNo() > 0) {
            this.lockedMessage = msg;

            this.lockedAt = AppUtils.getInstance().getTimestamp();

            log.logDebug("Nachricht versandt:" + Long.toString(msg.getMsgNo()));
            AppUtils.showStatus("Nachricht gesendet");
            return;
        }

        // Prioritätsnachrichten
        if (priorityMessages != null && priorityMessages.remove(msg)) {
            // lockedAt is stamped but lockedMessage stays null, so a priority send does not block
            // later sends.
            this.lockedAt = AppUtils.getInstance().getTimestamp();
            return;
        }

        // Ansonsten alles weg
        this.storage.deleteMessage(msg.getFileName());
        // Messages that need no acknowledgement are removed from disk and from the list as soon as
        // they are sent.
        this.pendingIds.remove(msg.getFileName());

    }

    public boolean enqueue(Message2 msg) {
        // Synchronizes on the pendingIds vector rather than on the queue object.
        synchronized (this.pendingIds) {
            if (msg.getType() == ConnectionEnums.StatusCode.CODE_01_STATUS) {
                this.priorityMessages.add(msg);
                return true;
            }

            // At the cap nothing is stored and false is returned. With the default of 5000, the
            // 5001st pending message is refused.
            if (this.pendingIds.size() < maxQueueSize) {
                this.pendingIds.add(msg.getFileName());
                return this.storage.saveMessage(msg);
            } else {
                log.logDebug("Message Maximum erreicht!" + Integer.toString(maxQueueSize));
            }
            return false;
        }
    }

    public synchronized boolean acknowledge(long msgNo) {
        // Keine Nachricht wird verwaltet
        if (lockedMessage == null)
            return false;
        // Die richtige Nachricht muss bestätigt werden
        if (msgNo != lockedMessage.getMsgNo()) {
            // An acknowledgement for any other number leaves the lock in place.
            return false;
        }

        log.logInfo("ReceiveACK:" + Long.toString(msgNo));

        // Ack für gesendete Msg

        this.storage.deleteMessage(lockedMessage.getFileName());
        pendingIds.remove(lockedMessage.getFileName());
        lockedMessage = null;
        lockedAt = 0;

        return true;
    }

    public synchronized int getLockedAt() {
        return lockedAt;
    }

    public synchronized void unlock() {
        // Wenn noch Prioritätsnachrichten gesendet werden sollen-> Einfach löschen
        if (priorityMessages != null && !priorityMessages.isEmpty()) {
            // Discards every waiting priority message as well as the lock. Stored messages stay
            // queued and the head of pendingIds is offered again.
            priorityMessages.removeAllElements();
            log.logInfo("Ack!");
        }
        lockedAt = 0;

        log.logDebug("ResetLock " + ((lockedMessage == null) ? "unlocked" : "locked"));
        lockedMessage = null;
    }

    public synchronized Message2 getLockedMessage() {
        return lockedMessage;
    }

    public String getStoragePath() {
        if (this.storage != null)
            return this.storage.getDirectory();
        return "";
    }

    public void updateSnapshot() {
        snapshot = AppUtils.getInstance().getTimestamp();
    }
    public int getSnapshot() {
        return snapshot;
    }

}
