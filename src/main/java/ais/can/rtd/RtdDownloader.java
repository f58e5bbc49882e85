/*
 * Drives a staged download from a device for one RtdTicket and turns the results into queued
 * outbound messages. The constructor finds where to resume from files saved earlier. It then
 * builds the request with buildRequest, which also fills the queue of card types, and either sends
 * it or starts a Transfer at once. onMessage moves through states 3, 2 and 4; in state 4 each
 * response goes to the active Transfer, which joins numbered blocks into a buffer. When a transfer
 * ends, the overview (type 1) is parsed for dates and names, data is written under rtdDir, and the
 * next queued type starts; after the last type, concatenateRtd sends each card file on its own and
 * merges the ticket's .rtd files into one message. fileName, rtdDir, startDate and date are
 * static, so every instance shares them.
 */
package ais.can.rtd;

import app2.AppSettings;
import app2.AppUtils;
import app2.AppUtils.DateFormatter;
import ais.can.CanParameters;
import ais.can.CanState;
import ais.can.rtd.DownloadCallbacks.BytesListener;
import ais.can.rtd.DownloadCallbacks.CardListener;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import app.tools.GlobalApp;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class RtdDownloader extends RtdState {
    /**
     * Both formatters build file names: dateTimeFormat for the merged file, and dateFormat for day
     * files, card files and the resume scan.
     */
    public static final DateFormatter dateTimeFormat = AppUtils.getInstance().new DateFormatter("yyyyMMdd_HHmm");
    public static final DateFormatter dateFormat = AppUtils.getInstance().new DateFormatter("yyyyMMdd");
    /**
     * Name of the merged output file; it keeps this placeholder until updateFileName runs after an
     * overview completes.
     */
    static String fileName = "xxx.ddd";
    /**
     * Folder for day, card and merged files; because it is static, a switch to external storage in
     * the constructor stays in force for later instances.
     */
    static File rtdDir = new File(GlobalApp.appContext.getFilesDir(), "RTD");
    /**
     * Start of the requested range in seconds; taken from ticket.flags in the constructor and
     * raised to the overview's minimum date.
     */
    static int startDate = 0;
    static Date date;
    /**
     * Card types still to fetch, queued by buildRequest in ascending order (2 to 7) and taken from
     * the front as each transfer ends.
     */
    final Vector<Byte> cardTypes = new Vector<Byte>();
    /**
     * Transfer now running; in state 4 every response is handed to it.
     */
    Transfer activeTransfer;
    int cardCount = 0;
    /**
     * Big-endian copies of the minimum and maximum dates read from the overview.
     */
    byte[] minDateBytes = new byte[4];
    byte[] maxDateBytes = new byte[4];
    /**
     * For types other than 1, a finished transfer is saved only when its type equals this value.
     */
    byte currentCard = 0;
    public String cardId;

    public RtdDownloader(BytesListener output, CardListener channel, String xbits, boolean direct, RtdTicket ticket,
            String cardId) {
        super(output, channel);
        if (CanParameters.isUseRtdLocal()) {
            rtdDir = new File(Environment.getExternalStorageDirectory(), "RTD");
        }
        // Assigned before buildRequest, which reads cardId when neither bit 4 nor bit 5 of xbits
        // is set.
        this.cardId = cardId;
        int lastType = 0;
        // starte bestimme letztes Datum

        if (rtdDir != null && rtdDir.isDirectory()) {
            // Matches only files ending in "_<ticketNo>.rtd", so earlier downloads of other tickets
            // do not change the resume point.
            final String fs = "_" + Integer.toString(ticket.ticketNo) + ".rtd";
            File[] files = rtdDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(fs);
                }
            });
            // After sorting by name, the last file has the highest type hex and, among type 02 day
            // files, the latest date, since yyyyMMdd sorts in time order.
            Arrays.sort(files);
            int fcount = files.length;
            if (fcount > 0) {
                // Names are RTD_<typeHex>_<yyyyMMdd>_<ticket>.rtd for day files and
                // RTD_<typeHex>_<ticket>.rtd otherwise, so parts[1] is the type and, for day
                // files, parts[2] is the date.
                String[] parts = files[fcount - 1].getName().split("_");
                if (parts.length > 2) {
                    String x = parts[1];
                    // buildRequest later uses lastType to skip types up to the one already saved.
                    lastType = AppUtils.getInstance().parseInt(x);
                    // Falls letzter Download Bewegungsdaten waren pruefen auf
                    // Start Wunschdatum
                    if (("02").equals(x)) {
                        String xx = parts[2];
                        try {
                            int dat = (int) (dateFormat.parse(xx).getTime() / 1000);
                            // Moves the start forward to the last saved day, so day downloads
                            // resume there instead of at the older requested start; that day is
                            // fetched again.
                            if (dat > ticket.flags) {
                                LOG.logInfo("DL wird weitergef\u00fchrt:" + xx);

                                ticket.flags = dat;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }

        }

        // startDate is static; onMessage raises it later with the overview's minimum date.
        startDate = ticket.flags;
        String st = buildRequest(xbits, lastType, startDate);
        // direct skips the request and its reply and starts a transfer at once; buildRequest above
        // has still filled cardTypes.
        if (direct) {
            // When the only queued type is a card type (6 or 7), that card is fetched alone with
            // no overview; it is removed from the queue so the completion check on currentCard
            // matches it.
            if (cardTypes.size() == 1 && (cardTypes.contains((byte) 6) || cardTypes.contains((byte) 7))) {

                state = 4;
                currentCard = cardTypes.remove(0);
                activeTransfer = new Transfer(this, currentCard, ticket.flags, 0, ticket.ticketNo);
            } else {
                // Otherwise the overview (type 1) comes first, because its dates and names feed
                // the later transfers and the merged file name.
                state = 4;
                activeTransfer = new Transfer(this, (byte) 1, ticket.flags, 0, ticket.ticketNo);
            }

        } else {
            output.onBytes(hexToBytes(st));
            // State 3 waits for the reply to this request.
            state = 3;
        }
    }

    @Override
    public RtdState onStart(RtdTicket ticket) {
        // Acts only in state 0; passing lastType -1 queues every type whose bit is set, because -1
        // is below every threshold in buildRequest.
        if (state == 0) {
            String st = buildRequest(ticket.params, -1, ticket.flags);
            output.onBytes(hexToBytes(st));
            state = 3;
        }

        return this;
    }

    @Override
    public RtdState onMessage(RtdTicket ticket, byte[] pMessage, boolean success) {
        // A failed message leaves the state as it is.
        if (success) {
            String as = bytesToHex(pMessage);
            if (state == 3) {
                // In state 3, any reply without this prefix ends the download.
                if (as.startsWith("24532C7101018008")) {
                    state = 2;
                    // State 2 then waits for the reply to this fixed message.
                    byte[] initMessage = hexToBytes("24542C35004400000000FFFFFFFF");
                    output.onBytes(initMessage);
                } else {
                    return new EndStep(output, channel);
                }
            } else if (state == 2) {
                // This reply starts the transfers, chosen the same way as in the constructor; a
                // reply matching neither prefix is ignored and the state stays 2.
                if (as.startsWith("24532C7510FF")) {
                    if (cardTypes.size() == 1 && (cardTypes.contains((byte) 6) || cardTypes.contains((byte) 7))) {
                        state = 4;
                        currentCard = cardTypes.remove(0);
                        activeTransfer = new Transfer(this, currentCard, ticket.flags, 0, ticket.ticketNo);
                    } else {
                        state = 4;
                        activeTransfer = new Transfer(this, (byte) 1, ticket.flags, 0, ticket.ticketNo);
                    }
                } else if (as.startsWith("24532C7F")) {
                    LOG.logInfo("ERR Bei Start DL");

                    return new EndStep(output, channel);
                }

            } else if (state == 4) {
                // 1 means keep going, 2 means the transfer has finished, and 3 means a card
                // download was refused.
                int res = activeTransfer.handleResponse(as, pMessage);
                if (res == 1)
                    return this;
                else if (res == 3) {
                    LOG.logInfo("Card Force Auth");
                    // A refused card download is stored on the ticket as authorized and forced
                    // before the download ends.
                    ticket.authorized = true;
                    ticket.isForced = true;
                    RtdTicket.saveTicket(ticket);
                    return new EndStep(output, channel);
                }

                else if (res == 2) {

                    LOG.logDebug("Fertig, speichere in Datei");
                    try {
                        byte[] result = activeTransfer.getData();
                        // The overview buffer begins with the 2-byte header written by Transfer,
                        // and the fixed offsets below include it; the length check keeps offset
                        // 434 in range.
                        if (activeTransfer.getType() == 1) {
                            if (result.length > 435) {

                                System.arraycopy(result, 426, minDateBytes, 0, 4);
                                System.arraycopy(result, 430, maxDateBytes, 0, 4);

                                // The serial is decoded with the platform default charset; the
                                // name below is decoded as ISO-8859-1.
                                String serial = new String(result, 390, 17).trim();

                                String carddName = new String(result, 408, 14, "ISO-8859-1");
                                if (AppSettings.getInstance().isUtf8Conversion()) {
                                    try {
                                        String zzz = new String(carddName.getBytes("UTF-8"), "UTF-8");
                                        carddName = zzz;

                                    } catch (UnsupportedEncodingException e) {

                                    }
                                }
                                // cardCount is used only in the log line below.
                                cardCount = result[434];
                                byte[] time = new byte[4];
                                System.arraycopy(result, 422, time, 0, 4);
                                // Seconds since the epoch as a signed big-endian int;
                                // updateFileName turns them into the merged file's time stamp.
                                int tim = new BigInteger(time).intValue();
                                updateFileName(tim, carddName, serial);
                                if (!rtdDir.exists()) {
                                    rtdDir.mkdirs();
                                }
                                // For type 1 this writes RTD_01_<ticket>.rtd, which sorts first
                                // when concatenateRtd merges the ticket's .rtd files.
                                activeTransfer.saveCardFile();

                                int minDate = 0;
                                int maxDate = 0;

                                minDate = new BigInteger(minDateBytes).intValue();
                                // Days before the oldest data the device reports are not
                                // requested; for example, startDate 0 with minDate 1000 gives
                                // startDate 1000.
                                if (minDate > startDate) {
                                    startDate = minDate;// Start mit Wunschdatum
                                }
                                maxDate = new BigInteger(maxDateBytes).intValue();
                                int modrest = maxDate % 86400;
                                // Moves maxDate to the middle of its day: 10*86400+3600 has
                                // remainder 3600 and gains 39600, giving 10*86400+43200; a time
                                // after midday gains a negative amount and lands on the same
                                // midday.
                                maxDate = maxDate + (86400 / 2 - modrest);
                                LOG.logDebug("MinDate:" + minDate + " MaxDate:" + maxDate + " CARDS:" + cardCount);
                                // Progress marker after the overview; each later type sets
                                // currentCard + 9, and sending sets 20.
                                ticket.state = 10;
                                RtdTicket.saveTicket(ticket);
                                // buildRequest queues types in ascending order, so a queued type 2
                                // comes first and is started here with the date range; Transfer
                                // uses startDate and maxDate only for type 2.
                                if (cardTypes.size() > 0) {
                                    currentCard = cardTypes.remove(0);
                                    if (currentCard > 0) {
                                        LOG.logDebug("RTD:Starte " + currentCard);
                                        activeTransfer = new Transfer(this, currentCard, startDate, maxDate,
                                                ticket.ticketNo);
                                    } else {
                                        return new RtdEndState(output, channel);
                                    }

                                } else
                                    return new RtdEndState(output, channel);
                            } else
                                return new EndStep(output, channel);
                        } else if (activeTransfer.getType() == currentCard) {
                            // For type 2 this writes nothing, because saveRtdFile has already
                            // saved each day.
                            activeTransfer.saveCardFile();
                            // Merken direkt abgespeichert
                            ticket.state = currentCard + 9;
                            // ticket.state was just set to currentCard + 9, for example 11 for
                            // type 2 and 16 for type 7.
                            RtdTicket.saveTicket(ticket);

                            if (cardTypes.size() > 0) {

                                currentCard = cardTypes.remove(0);

                                // Types started here get no date range, which only type 2 would
                                // use.
                                if (currentCard > 1) {
                                    LOG.logDebug("RTD:Starte " + currentCard);
                                    activeTransfer = new Transfer(this, currentCard, 0, 0, ticket.ticketNo);
                                } else {
                                    // concatenateRtd runs only after the last queued type, so the
                                    // merged file contains every type's output.
                                    concatenateRtd(rtdDir, fileName, ticket);
                                    return new RtdEndState(output, channel);
                                }
                            } else {
                                concatenateRtd(rtdDir, fileName, ticket);
                                return new RtdEndState(output, channel);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or saving is only printed, and the state
                        // stays 4.
                        e.printStackTrace();
                    }

                }
            }
        }
        return this;

    }

    /**
     * First sends each non-empty card file of the ticket as its own message, then appends all of
     * the ticket's .rtd files in name order into fs under dir and sends that as one message; sent
     * files are deleted and ticket.state becomes 20. Any exception is logged and ends the method.
     */
    public void concatenateRtd(File dir, String fs, RtdTicket ticket) {
        try {
            final String fs1 = "_" + Integer.toString(ticket.ticketNo) + ".rtd";

            if (dir.isDirectory()) {
                // Matches the names written by saveCardFile: C_...ddd.<ticket>.card ends with
                // .<ticket>.card, and CARD<hex>_<ticket>.card ends with _<ticket>.card.
                final String cn = Integer.toString(ticket.ticketNo) + ".card";
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith("." + cn) || name.endsWith("_" + cn);
                    }
                });
                int count = files.length;
                boolean isSend = false;
                for (int ii = 0; ii < count; ii++) {
                    File datei = files[ii];

                    long s = datei.length();

                    if (s > 0) {
                        // Each message is a text header holding the file name and ticket number
                        // between # signs, followed directly by the file bytes.
                        String first = "$CAN_FILECARD#" + datei.getName() + "#" + ticket.ticketNo + "#";
                        byte[] mess = first.getBytes();

                        int msize = mess.length;

                        // Sized as header plus file length, so the file bytes fit after the
                        // header.
                        byte[] msg = new byte[msize + (int) s];
                        System.arraycopy(mess, 0, msg, 0, msize);

                        AppUtils.getInstance().readFile(datei, msg, msize);
                        DataMessage m = new DataMessage(msg);
                        MessageQueue.getInstance().enqueue(m);
                        isSend = true;
                        // The card file is deleted once queued, so a later call does not send it
                        // again.
                        datei.delete();
                    }

                }

                if (isSend) {
                    ticket.state = 20;
                    RtdTicket.saveTicket(ticket);
                }

            } else
                return;

            // Reached only when dir is a directory, because the else branch above returns.
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(fs1);
                }
            });

            if (files != null && files.length > 0) {
                File outFile = new File(dir, fs);
                FileOutputStream out = new FileOutputStream(outFile);
                FileInputStream ins = null;

                // Name order puts RTD_01 (overview) first, then the RTD_02 days by date, then
                // types 03 to 05.
                Arrays.sort(files);

                byte[] buffer = new byte[1024];
                for (File f : files) {
                    try {
                        ins = new FileInputStream(f);
                        int len;

                        // Copies each source in 1024-byte chunks; a file that fails to read is
                        // logged and skipped, and the rest are still appended.
                        while ((len = ins.read(buffer)) > 0) {

                            out.write(buffer, 0, len);

                        }
                        LOG.logInfo("ADD FILERTD:" + f.getName());
                    } catch (Exception e) {
                        LOG.logInfoException("Ex in Add File", e);

                    } finally {
                        if (ins != null) {
                            try {
                                ins.close();
                            } catch (Exception e) {

                            }
                        }

                    }

                }

                // The sources are deleted before the merged file is closed and sent.
                for (File f : files)
                    f.delete();

                out.close();
                String first = "$CAN_FILERTD#" + outFile.getName() + "#" + ticket.ticketNo + "#";
                byte[] mess = first.getBytes();

                int msize = mess.length;
                // outFile was closed above, so its length covers everything written.
                byte[] msg = new byte[msize + (int) outFile.length()];
                System.arraycopy(mess, 0, msg, 0, msize);

                AppUtils.getInstance().readFile(outFile, msg, msize);
                DataMessage m = new DataMessage(msg);
                MessageQueue.getInstance().enqueue(m);
                ticket.state = 20;
                RtdTicket.saveTicket(ticket);
                // The merged file is removed after being queued.
                outFile.delete();
            }

        } catch (Exception e) {
            LOG.logInfoException("Ex in ConcateRTD", e);

        }

    }

    /**
     * Builds the merged file name M_<yyyyMMdd_HHmm>_<name>_<serial>.ddd from the overview's time
     * and fields; spaces are removed from the name and path characters are replaced.
     */
    private void updateFileName(int tim, String carddName, String serial) {
        // The multiplication is done in long, because seconds above about 2.1 million would
        // overflow int once turned into milliseconds.
        long t = tim * 1000L;

        date = new Date(t);
        String cn = carddName.replace(" ", "");
        fileName = String.format("M_%s_%s_%s.ddd", dateTimeFormat.format(date), fileNamePart(cn.trim()),
                fileNamePart(serial.trim()));
    }

    /**
     * Replaces '/', '\\' and NUL with '_' so card text cannot add path levels or cut the name
     * short; null is returned unchanged.
     */
    private static String fileNamePart(String s) {
        if (s == null) {
            return null;
        }
        return s.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    /**
     * Builds the hex request for the range from date to now and, as a side effect, queues card
     * types in cardTypes from the xbits characters: a '1' at index 0 to 5 selects type 2 to 7.
     */
    private String buildRequest(String xbits, int lastType, int date) {
        String buld;

        buld = "24542C3101018007010002";
        buld += "0A02";
        // Start and end are 4-byte big-endian seconds from toBytes.
        buld += CanState.toHex(toBytes(date));// Anfangsdatum

        buld += "03";
        buld += CanState.toHex(toBytes(AppUtils.getInstance().getTimestamp()));// Endedatum

        buld += "03000400";

        buld += "0500";

        char[] values = xbits.toCharArray();
        int vusend = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == '1') {

                // Types already covered by lastType are skipped: with lastType 4, only bits 3 to 5
                // can still queue types 5, 6 and 7, while lastType 2 keeps type 2 so day downloads
                // resume from the moved start.
                switch (i) {
                    case 0:

                        if (lastType < 3) {
                            cardTypes.add((byte) 2);
                        }
                        break;
                    case 1:
                        if (lastType < 3) {
                            cardTypes.add((byte) 3);
                        }
                        break;
                    case 2:
                        if (lastType < 4) {
                            cardTypes.add((byte) 4);
                        }
                        break;
                    case 3:
                        if (lastType < 5) {
                            cardTypes.add((byte) 5);
                        }
                        break;
                    case 4:
                        cardTypes.add((byte) 6);
                        vusend = 1;
                        break;
                    // Bit 4 adds its suffix after the loop and bit 5 adds its suffix at once; with
                    // both bits set, vusend ends at 2, so only 060102 is appended.
                    case 5:
                        buld += "060102";
                        cardTypes.add((byte) 7);
                        vusend = 2;
                        break;
                }
            }
        }

        if (vusend == 1) {
            buld += "060101";
        }

        // Karte
        if (vusend == 0 && cardId.length() > 10) {
            // When neither bit 4 nor bit 5 is set, the same suffix as for bit 4 is added if cardId
            // is longer than 10 characters.
            buld += "060101";
        }

        LOG.logDebug("RDDR:" + buld);
        return buld;
    }

    /**
     * Big-endian split: 0x12345678 gives 12 34 56 78; using >>> still yields the two's-complement
     * bytes of a negative value.
     */
    protected static byte[] toBytes(int i) {
        byte[] result = new byte[4];

        result[0] = (byte) (i >>> 24);
        result[1] = (byte) (i >>> 16);
        result[2] = (byte) (i >>> 8);
        result[3] = (byte) (i);

        return result;
    }

    /**
     * Fetches one data type by requesting numbered blocks one after another and appending their
     * payloads to buffer; type 2 steps day by day between startDate and endDate and saves each day
     * as its own file.
     */
    class Transfer {
        /**
         * Prefix {0x76, type} written before the data; header[1] is set to the type in the
         * constructor.
         */
        final byte[] header = { 0x76, 0x00 };// Daten
        ByteArrayOutputStream buffer;
        /**
         * Block number sent in bytes 4 and 5 of lastRequest, low byte first; it starts at 1.
         */
        int sequence = 0x01;
        byte type = 0;
        byte[] lastRequest;
        /**
         * Day being requested, in seconds; for type 2 it advances by 86400 after each day.
         */
        int activeDate;
        int startDateSec;
        int endDate;
        /**
         * Two-digit hex of type, used in requests and file names.
         */
        String typeHex;
        RtdDownloader owner;
        /**
         * Receives the ticket number and ends every file name this transfer writes.
         */
        int cardNumber;

        public Transfer(RtdDownloader downloader, byte type, int startDate, int endDate, int ticketNumber) {
            this.cardNumber = ticketNumber;
            owner = downloader;
            this.type = type;
            buffer = new ByteArrayOutputStream();
            header[1] = type;
            // Types 1, 3, 4 and 5 get the header once at the start; type 2 gets it at each day's
            // first block, and types 6 and 7 never get it.
            if (type != 6 && type != 7 && type != 2) {
                buffer.write(header, 0, header.length);
            }

            typeHex = bytesToHex(new byte[] { type });
            // After hexToBytes, index 4 (01) and index 5 (00) of this request hold the block
            // number, which handleResponse later overwrites.
            String toSend = "24542C3601" + "00" + typeHex;
            // Only type 2 sends a date; types 6 and 7 add a fixed selector byte, and other types
            // send the base request.
            if (2 == type) {
                activeDate = startDate;
                startDateSec = startDate;
                this.endDate = endDate;
                String sddd = bytesToHex(toBytes(startDate));
                LOG.logDebug("ACTDATE:" + AppUtils.TimeFormatter.format(new Date((long) activeDate * 1000)));
                toSend += sddd;

            } else if (6 == type) {
                toSend += "01";

            } else if (7 == type) {
                toSend += "02";
            }
            lastRequest = hexToBytes(toSend);
            LOG.logDebug("DS:Start:" + toSend);
            // Constructing a Transfer sends its first request right away.
            output.onBytes(lastRequest);
        }

        public byte getType() {
            return type;
        }

        public byte[] getData() {
            return buffer.toByteArray();
        }

        /**
         * Requests the day in activeDate from block 1; resetting sequence also makes
         * handleResponse write the header again at the new day's first block.
         */
        private void restartDownload() {
            String toSend = "24542C3601" + "00" + typeHex;

            LOG.logDebug("ACTDATE:" + AppUtils.TimeFormatter.format(new Date((long) activeDate * 1000)));

            toSend += CanState.toHex(toBytes(activeDate));
            lastRequest = hexToBytes(toSend);
            LOG.logDebug("DS:Start:" + toSend);
            sequence = 0x01;
            output.onBytes(lastRequest);
        }

        /**
         * Writes the current day's buffer to RTD_<typeHex>_<yyyyMMdd>_<ticket>.rtd and replaces
         * any file of that name; the constructor's resume scan and concatenateRtd look for this
         * pattern.
         */
        private String saveRtdFile() {
            final String fs1 = "RTD_" + typeHex + "_" + dateFormat.format(new Date(activeDate * 1000L)) + "_"
                    + cardNumber + ".rtd";
            File f = new File(rtdDir, fs1);
            if (f.exists())
                f.delete();
            try {
                f.createNewFile();

                LOG.logDebug("FILE:" + fs1);

                FileOutputStream out = new FileOutputStream(f);
                out.write(getData());
                out.close();

            } catch (Exception e) {
                LOG.logInfoException("EX in Save", e);
            }

            return f.getAbsolutePath();
        }

        /**
         * 
         * Write a byte string to a new file.
         */
        public String saveCardFile() {
            // Type 2 returns an empty path and writes nothing; types 1, 3, 4 and 5 use
            // RTD_<typeHex>_<ticket>.rtd, and types 6 and 7 get a .card name built from the card's
            // contents, or CARD<hex>_<ticket>.card when the data is 334 bytes or shorter.
            String fs1 = null;
            if (type != 2) {
                fs1 = "RTD_" + typeHex + "_" + cardNumber + ".rtd";
            } else
                return "";
            byte[] data = getData();
            if (type == 6 || type == 7) {
                // When CanParameters.getRtdCardName() is above 0, the record list is walked to
                // find the record holding the serial and names.
                if (data != null && data.length > 334 && CanParameters.getRtdCardName() > 0) {
                    int i = 0;
                    boolean read = false;
                    String name = null;
                    String sname = null;
                    String seriennr = null;
                    int nr = 0;
                    do {

                        // The walk stops once 5 or fewer bytes remain.
                        if (data.length > i + 5) {
                            byte t = data[i++];
                            byte t2 = data[i++];
                            byte s = data[i++];
                            byte l = data[i++];
                            byte l2 = data[i++];
                            // Each record starts with 5 bytes: two tag bytes, one more byte and a
                            // big-endian length; for example, tags 01 02 with length bytes 00 0A
                            // give nr 10, so the next record starts 15 bytes later.
                            nr = (l & 0xff) * 256 + (l2 & 0xff);
                            LOG.logDebug("TZE " + t + "." + t2 + " S:" + s + " L1:" + l + " L2:" + l2 + " N:" + nr);

                            // Tag 05 20 ends the walk, even when the record is too short to hold
                            // the fields.
                            if (t == 5 && t2 == 0x20) {
                                read = true;
                                if (data.length > i + 137) {
                                    // The fields sit at fixed offsets after the record header:
                                    // serial at 1 (16 bytes), and sname at 65 and name at 101 (36
                                    // bytes each).
                                    seriennr = new String(data, i + 1, 16);
                                    sname = new String(data, i + 65, 36).trim();
                                    name = new String(data, i + 101, 36).trim();
                                    LOG.logDebug("TZE CARD:" + seriennr + " " + name + " " + sname);
                                } else
                                    LOG.logDebug("TZE CARD ERROR TO SHORT");

                            } else {
                                LOG.logDebug("TZE BYTE NEXT!");
                                i = i + nr;
                            }
                        } else {
                            LOG.logDebug("TZE BYTE Ende! " + i);
                            read = true;
                        }
                    } while (read == false);
                    // When no record supplied a name, the data's fixed offsets 261 and 297 are
                    // used instead.
                    if (name == null) {

                        try {
                            name = new String(data, 261, 36, "ISO-8859-1").trim();

                            sname = new String(data, 297, 36, "ISO-8859-1").trim();

                        } catch (UnsupportedEncodingException e) {

                        }
                        if (AppSettings.getInstance().isUtf8Conversion()) {
                            try {
                                String zzz = new String(name.getBytes("UTF-8"), "UTF-8");
                                name = zzz;
                                zzz = new String(sname.getBytes("UTF-8"), "UTF-8");
                                sname = zzz;

                            } catch (Exception e) {

                            }
                        }
                    }
                    // Name shape is C_<today>_<serial>_<sname>_<name>.ddd.<ticket>.card, which
                    // concatenateRtd sends as a card file.
                    fs1 = "C_" + dateFormat.format(new Date()) + "_" + fileNamePart(seriennr) + "_"
                            + fileNamePart(sname) + "_" + fileNamePart(name) + ".ddd." + cardNumber + ".card";
                } else if (data != null && data.length > 334) {

                    // Without the record walk, serial, name and sname come from the fixed offsets
                    // 197, 261 and 297.
                    String seriennr = new String(data, 197, 16);

                    String name = new String(data, 261, 36);
                    name = name.trim();
                    String sname = new String(data, 297, 36);
                    sname = sname.trim();

                    try {
                        // The default-charset values above are replaced by ISO-8859-1 decodes
                        // unless that charset is unavailable.
                        name = new String(data, 261, 36, "ISO-8859-1").trim();

                        sname = new String(data, 297, 36, "ISO-8859-1").trim();

                    } catch (UnsupportedEncodingException e) {

                    }
                    if (AppSettings.getInstance().isUtf8Conversion()) {
                        try {
                            String zzz = new String(name.getBytes("UTF-8"), "UTF-8");
                            name = zzz;
                            zzz = new String(sname.getBytes("UTF-8"), "UTF-8");
                            sname = zzz;

                        } catch (UnsupportedEncodingException e) {

                        }
                    }
                    fs1 = "C_" + dateFormat.format(new Date()) + "_" + fileNamePart(seriennr) + "_"
                            + fileNamePart(sname) + "_" + fileNamePart(name) + ".ddd." + cardNumber + ".card";
                } else
                    fs1 = "CARD" + typeHex + "_" + cardNumber + ".card";

            }
            if (!rtdDir.exists())
                rtdDir.mkdirs();

            File f = new File(rtdDir, fs1);
            // An existing file of the same name is replaced.
            if (f.exists()) {
                f.delete();
            }

            try {
                f.createNewFile();

                LOG.logDebug("FILE:" + fs1);

                FileOutputStream out = new FileOutputStream(f);
                out.write(data);
                out.close();

            } catch (Exception e) {
                LOG.logInfoException("EX in Save", e);
            }

            return f.getAbsolutePath();
        }

        /**
         * Returns 1 to keep going, 2 when this transfer is complete, and 3 when a card type (6 or
         * 7) is refused; a response matching neither prefix is ignored and 1 is returned.
         */
        public int handleResponse(String response, byte[] bytes) {
            if (response.startsWith("24532C7F36")) {
                // ERROR Response
                LOG.logDebug("DS_FAIL:" + response);
                if (6 == type || 7 == type) {

                    LOG.logInfo("Kartendownload Fehler :(");
                    return 3;
                } else if (2 == header[1]) {

                    activeDate += 86400;

                    // For example, with endDate E, activeDate E-43200 gives 43200 and ends the
                    // transfer, while E-129600 requests the next day.
                    if (Math.abs(endDate - activeDate) < 43201) {
                        return 2;
                    }

                    restartDownload();
                    return 1;
                }

            } else if (response.startsWith("24532C76")) {

                // Store
                // For type 2 the header is written before the first block of each day
                if (type == 2 && sequence == 1) {
                    buffer.write(header, 0, header.length);
                }
                // The first 7 bytes of each response are dropped; only the rest is stored.
                buffer.write(bytes, 7, bytes.length - 7);
                // A full block is 0x102 (258) bytes, or 251 after the 7 dropped; any other length
                // marks the last block of this type or day.
                if (bytes.length != 0x102) {

                    LOG.logDebug("DS:" + typeHex + ": FERTIG!!!");

                    if (2 == header[1]) {
                        // Each finished day goes to its own file, and the buffer starts empty for
                        // the next day.
                        saveRtdFile();

                        buffer = new ByteArrayOutputStream();
                        // Datum neu berechnen
                        activeDate += 86400;

                        // After a successful day the transfer stops within 86401 seconds of
                        // endDate, a wider window than the 43201 used after a refused day; for
                        // example, activeDate E-43200 or E-86400 ends here.
                        if (Math.abs(endDate - activeDate) < 86401) {
                            return 2;
                        }

                        restartDownload();
                        return 1;
                    }

                    return 2;
                } else {
                    sequence++;
                    lastRequest[4] = (byte) (sequence);
                    // Asks for the next block by rewriting the counter in the saved request, low
                    // byte at index 4 and high byte at index 5: sequence 2 gives 02 00, and 256
                    // gives 00 01.
                    lastRequest[5] = (byte) (sequence >>> 8);
                    LOG.logDebug("DS:Work:" + CanState.toHex(lastRequest));
                    output.onBytes(lastRequest);
                }
            }
            return 1;

        }
    }

}
