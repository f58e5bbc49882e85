/*
 * Runs the background worker that keeps a Bluetooth serial link to a CAN/FMS box open, configures
 * it, reads its text lines and hands them to parsers, and carries out commands that arrive as
 * headed messages. run() waits for pairing, opens the channel and sends setup queries, then reads
 * line by line: first through checkFirstLine until the stream mode is settled, then through
 * processLine or the WSP exchange in handleWsp. send() runs on callers' threads and mostly hands
 * work to the loop through static volatile fields, which sendPendingData transmits on each pass.
 * Updates run on their own threads once the loop has parked on lock, and their callbacks onCode
 * and onText clear pauseRequested and notify lock so the loop resumes.
 */
package ais.can;

import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.events.CanEventDispatcher;
import ais.can.events.EventDispatcher;
import ais.can.events.HandlerChain;
import ais.can.events.LkwStatusCheck;
import ais.can.listener.Channel;
import ais.can.listener.Tag2;
import ais.can.listener.TextListener;
import ais.can.parser.CanLineParser;
import ais.can.parser.FmsTripTracker;
import ais.can.rtd.RtdTicketService;
import ais.can.update.BaudRateUpdateThread;
import ais.can.update.DcfUpdateThread;
import ais.can.update.FirmwareUpdater;
import ais.can.update.UploadThread;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;
import app2.ConnectionCallbacks.ConnectionHandler;
import ais.log.Logger;
import app.tools.BluetoothConnection;
import app.tools.GlobalApp;
import app.tools.SatelliteData;
import app.tools.StreamableFile;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import de.pridevex.android.AMSMobile.LKWStatus;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CanBusThread extends Thread implements TextListener, ConnectionHandler {
	/**
	 * One logger shared by all instances; the first constructor call creates it.
	 */
	private static Logger log = null;
	public static int statusCode;

	/**
	 * Version of the last FMSA or FMSB record seen in checkFirstLine; it helps pick the stream
	 * mode once the probe lines are used up.
	 */
	private static String fmsVersion = "ZZZZZZ";

	public static String lastInfo = "";
	public static String lastMessage = "";
	/**
	 * Latest line starting with "!" seen in mode 4; processLine sends it through squarellSender
	 * again when no such line came for more than 70 seconds.
	 */
	public static String squarellBuffer;
	/** URA for CAN support messages, from the "cansupportura" setting. */
	public static String ura;

	/**
	 * Timestamp in seconds of the last ReqTachoTimes request, compared against
	 * getTachoTimesInterval in run.
	 */
	static int lastTachoRequest;
	/**
	 * Set when the fifth field of a TachoK reply equals "2"; read through isTachoVersion2.
	 */
	static boolean isTacho2 = false;

	public static String logFilePrefix = "AISCAN99";

	public static volatile boolean running = true;

	/**
	 * Text line queued by send or setPendingLine from other threads; the loop thread sends and
	 * clears it in sendPendingData, and volatile makes the handoff visible across threads.
	 */
	static volatile String pendingLine = null;
	/**
	 * Raw bytes queued for one send; after sending they move to lastSentBytes with lastSentTime so
	 * one resend can follow when resendEnabled is set.
	 */
	static volatile byte[] pendingBytes = null;
	static volatile byte[] lastSentBytes = null;
	static int lastSentTime;
	static boolean resendEnabled;
	/**
	 * When true, sending pendingLine also sets blockLength to 10, so the next ten received lines
	 * are gathered into one outbound message.
	 */
	static boolean sendPending = true;
	/**
	 * True only while the loop thread waits on lock; the update starters use it to decide whether
	 * to start their thread at once.
	 */
	static boolean paused = false;
	/**
	 * False until checkFirstLine has settled the stream mode; cleared again on every reconnect and
	 * after an update stops.
	 */
	static boolean firstCheckDone;

	boolean connected;
	/**
	 * Condition of both loops in run; disconnect clears it to end the thread.
	 */
	volatile boolean active;
	/**
	 * Set by pauseCan or $CAN_PAUSE; cleared by $CAN_RESUME, by onCode with code 3 or 4, or by
	 * onText while state is 40.
	 */
	volatile boolean pauseRequested;

	CanRawLogger lineLogger;
	boolean hasSentLine;

	/**
	 * Counts consecutive empty reads in processLine (50 sets state 30, more than 80 forces a
	 * reconnect) and failed clock-correction reads in run.
	 */
	int errorCount;
	/**
	 * Monitor of the pause handshake: the loop waits on it, the resume paths call notifyAll, and
	 * the update starters synchronize on it to decide who starts the update thread.
	 */
	private Object lock = null;
	/**
	 * Status returned by getStatus; run assigns 20 after pairing, 21 while opening or after a
	 * failure, 30 with the port open, 40 while lines arrive and 4 when stopped, and onCode
	 * overwrites it with update codes.
	 */
	int state = 0;
	/**
	 * Number of received lines still to gather into one message; 0 turns gathering off. It is
	 * volatile because send sets it to 15 from another thread.
	 */
	volatile int blockLength = 0;
	/**
	 * WSP exchange step: -1 idle, 1 request due, 2 waiting for the reply.
	 */
	int wspState = -1;
	int wspStartTime = 0;

	StringBuffer lineBuffer = null;
	int lineCount = 0;
	boolean waitingAnswer = false;

	CanConnection device = null;

	/**
	 * Created on the first "!" line in mode 4 and reused for later lines and resends.
	 */
	AisSentenceParser squarellSender = null;
	/**
	 * Update thread prepared while the loop was not yet paused; the loop starts it inside its
	 * pause block, just before it waits.
	 */
	Thread updateThread = null;
	/**
	 * Number of probe lines counted by checkFirstLine; after 15 the mode is decided.
	 */
	int resetCount = 0;
	int lastSquarellTime = 0;
	/**
	 * Last tachograph version reported by TachoK, "-1" until the first reply; only a change is
	 * logged and persisted.
	 */
	String tachoVersion = "-1";

	/**
	 * Last logged update percentage, so onRange logs each value once.
	 */
	int updateProgress = 0;

	/**
	 * Returns the same snapshot as getStatusInfo.
	 */
	@Override
	public Object getData() {

		return getStatusInfo();
	}

	/**
	 * Creates the monitor used by the pause handshake; the shared logger is created only if none
	 * exists yet.
	 */
	public CanBusThread() {

		if (CanBusThread.log == null)
			CanBusThread.log = ModuleManager.getInstance().createLogger("AMSCAN", "CANbus::");
		this.lock = new Object();
	}

	@Override
	public void run() {
		// The outer try ends the thread on any exception that escapes the loops, including
		// InterruptedException from Thread.sleep or lock.wait, after storing and restoring values.
		try {
			active = true;
			log.logDebug("Start");
			// Gives this thread an Android Looper, which is quit once the loop ends normally.
			Looper.prepare();
			// Settings errors are only logged; the thread goes on with whatever the init calls
			// left behind.
			try {
				CanParameters.init();
				CanPrefs.init();
				CanPrefs.sendCollected();
				CanEventDispatcher.getInstance();
			} catch (Exception ee) {
				log.logDebugException("Beim Laden der Settings", ee);
			}

			device = new CanConnection();
			// Without pairing the thread ends here; the return skips the final state = 4, so state
			// keeps its start value.
			if (!device.ensurePaired()) {
				log.logDebug("Probleme mit der Paarung");
				return;
			}
			CanState.setState((byte) 3);
			int counter = 0;
			// Waits at most 120 times 100 ms, which is 12 seconds, while the pair state is 5, and
			// stops early when disconnect clears active.
			while (active && device.getPairState() == 5 && counter < 120) {
				counter++;
				Thread.sleep(100);
			}
			if (!active)
				return;
			log.logDebug("Device PairedState:" + device.getPairState());
			// Pair state 4 or 5 after the wait ends the thread.
			if (device.getPairState() == 4 || device.getPairState() == 5) {
				log.logDebug("BT-Paarung fehlerhaft!");
				return;
			}
			state = 20;
			// Listeners are registered once per thread according to the CanParameters flags and
			// receive parsed records through EventDispatcher.
			lineLogger = new CanRawLogger();
			if (CanParameters.isUseVehicleData())
				EventDispatcher.registerFmsListener(new FmsTripTracker());

			if (CanParameters.isUseTacho())
				EventDispatcher.registerAisListener(new ais.can.events.EventDispatcher2());

			if (CanParameters.isUseEvents())
				EventDispatcher.registerFmsListener(new HandlerChain());

			if (CanParameters.hasLkwStatusCheck())
				EventDispatcher.registerAisListener(new LkwStatusCheck());
			// Clock correction is tried only until the first loop pass gets past it; afterwards it
			// stays off for the rest of the thread.
			boolean gpsTimeCheck = true;
			while (active) {

				// A pause requested between connections: values are stored and restored, the loop
				// parks on lock, then waits 5 seconds before reconnecting.
				if (pauseRequested) {
					synchronized (lock) {
						EventDispatcher.storeValues((byte) 0xFF, 0);
						EventDispatcher.restoreValues((byte) 0xFF, 0);
						log.logDebug("PAUSE_WAIT");
						paused = true;
						if (updateThread != null)
							updateThread.start();
						// The guard re-checks pauseRequested after each wakeup, so a notify
						// without a cleared flag keeps the loop parked.
						while (pauseRequested)
							lock.wait();
						paused = false;
						log.logDebug("PAUSE_RESUME");

					}
					sleepQuietly(5000);
					log.logWarning("CAN Pause");
					continue;
				}
				try {

					// Each connection attempt starts with a 5 second delay and a device reset.
					sleepQuietly(5000);
					device.reset();

					Channel can = device.getCom();
					// No channel: wait, try pairing again and start the next attempt.
					if (can == null) {
						log.logDebug("");
						sleepQuietly(5000);
						device.ensurePaired();
						continue;
					}
					connected = true;
					sleepQuietly(10);
					log.logInfo("Create RFCOMM");
					state = 21;
					try {
						// With a stored trip and tacho preview enabled, the WSP request is armed;
						// handleWsp only runs once mode detection has finished.
						if (CanPrefs.getTrip(true) != null && CanParameters.isUseTachoPrev()) {
							wspState = 1;
							log.logDebug("");

						}
					} catch (Exception ee1) {
						log.logDebugException("EX IN ChangeSet", ee1);
					}

					if (can.isOpen()) {
						log.logDebug("BT-Port open");
						state = 30;
						errorCount = 0;
						// For this device type the setup commands go out either through sendAck
						// when CRC is enabled, or as raw writes with CRLF added by hand, each
						// spaced by 500 ms.
						if (CanConnection.isSquarell()) {
							if (CanParameters.isUseCrc()) {
								log.logDebug("");
								can.write("!CRCON\r\n".getBytes());
								Thread.sleep(500);
								can.sendAck("!DIRON".getBytes());
								Thread.sleep(500);
								can.sendAck("!BUFON".getBytes());
								Thread.sleep(500);
								can.sendAck(hexToBytes(""));
								Thread.sleep(500);
							} else {
								can.write(CanState.fromHex(""));
								log.logDebug("SENDDIRON");
								can.write("!DIRON\r\n".getBytes());
								Thread.sleep(500);
								can.write("!BUFON\r\n".getBytes());
								Thread.sleep(500);
							}

							Thread.sleep(200);
						}

						// Each new connection restarts mode detection and clears CanState before
						// the version, tacho, VERON and RTD queries, whose replies are consumed by
						// checkFirstLine.
						firstCheckDone = false;
						resetCount = 0;
						CanState.clearState();
						can.sendAck("$ExtendedVersion,1".getBytes());
						Thread.sleep(300);
						can.sendAck("TachoK,1".getBytes());
						Thread.sleep(300);
						can.sendAck("!VERON".getBytes());
						Thread.sleep(300);
						can.sendAck("$ReqRTDCAN,1".getBytes());

						// Time of the last alive check; starting at 0 makes the first pass qualify
						// at once.
						int lastTime = 0;
						while (active) {
							// A pause during a connection parks the loop, then breaks out so the
							// outer loop resets and reopens the channel; state is 3 after
							// resuming.
							if (pauseRequested) {
								synchronized (lock) {
									log.logDebug("PAUSE_WAIT");
									if (updateThread != null)
										updateThread.start();
									paused = true;
									while (pauseRequested)
										lock.wait();
									paused = false;
									log.logDebug("PAUSE_RESUME");
									state = 3;
								}
								break;
							}
							sleepQuietly(1);

							int currentTime = AppUtils.getInstance().getTimestamp();

							// device clock in a known invalid range: try to take the time from an FMS2 record
							if (gpsTimeCheck && "".equals(AppUtils.DeviceInfo.serialNumber) && 1140000000 > currentTime && currentTime > 1100000000) {
								log.logDebug("Zeitfehler GTP-1000");
								// Each failed read waits 100 ms; after more than 100 failures the
								// connection is dropped, and since errorCount is cleared when the
								// port opens, the next connection tries again.
								if (!setTimeFromFms(can)) {
									if (this.errorCount > 100) {
										log.logDebug("FMS2 GTP-1000 Time Break");
										break;
									} else {
										this.errorCount++;
										Thread.sleep(100);
										continue;
									}
								}

							}
							gpsTimeCheck = false;
							// A stored last timestamp later than now means the clock went
							// backwards; the loop logs the gap and waits 30 seconds per pass,
							// handling no lines until time passes it. Example: stored value 1000 s
							// ahead logs a span of 1000 s.
							int lastTime2 = CanPrefs.getLms();
							if (lastTime2 > 0 && currentTime < lastTime2) {
								Date lastTs = new Date(lastTime2 * 1000L);
								String diff = AppUtils.getInstance().formatDuration((int) (lastTime2 - currentTime));
								log.logWarning("ZeitFehler!!!:" + AppUtils.DateFormatter2.format(lastTs) + " Timespan:" + diff);
								sleepQuietly(30000);
								continue;
							}

							// Alive is sent at most every 600 seconds, and only when the setting
							// or the stored FMS version calls for it.
							if (CanConnection.isSquarell() && currentTime - lastTime > 600) {
								if (CanParameters.isSendAlive2Squarell()
										|| (CanState.sqField2 != null && (CanState.sqField2.indexOf("") > -1 || CanState.sqField2.indexOf("") > -1))) {
									can.sendAck("$ALIVE,1".getBytes());
									log.logDebug("CAN-Alive");
									sleepQuietly(100);
								}
								lastTime = currentTime;
							}
							// State is refreshed once the last stored CAN state is older than
							// 12*60*60 = 43200 seconds.
							if (currentTime - CanPrefs.getLastCanState() > (12 * 60 * 60))
								CanState.refresh();

							// Queued commands go out before each read, so everything send() queued
							// is written from this thread.
							sendPendingData(can);

							boolean lineOk;
							// Until mode detection ends, every line goes to checkFirstLine and
							// line content never ends the connection.
							if (!firstCheckDone) {
								checkFirstLine(can);
								lineOk = true;
							} else {
								// Tacho times are requested only with an interval of 300 s or
								// more. Example: interval 600 sends a request once more than 600 s
								// passed since the last one.
								if (CanParameters.getTachoTimesInterval() > 299 && currentTime - lastTachoRequest > CanParameters.getTachoTimesInterval()) {
									lastTachoRequest = currentTime;
									can.sendAck("ReqTachoTimes,1".getBytes());
									log.logDebug("TachoTimesRequested");

								}
								// While a WSP exchange runs, lines go to handleWsp instead and
								// never reach CanLineParser.
								if (wspState == -1) {
									lineOk = processLine(can);
								} else {
									handleWsp(can);
									lineOk = true;
								}
							}
							// The inner loop ends when isClosed() returns false or processLine
							// returned false; the channel is then reset and the outer loop
							// reconnects.
							if (!can.isClosed() || !lineOk) {
								log.logDebug("");
								break;
							}
							connected = true;

						}
						CanState.setState((byte) 3);
						log.logDebug("BT-Close");
						can.reset();
						System.gc();

					} else {
						log.logInfo("Konnte BTPort nicht oeffnen");
						sleepQuietly(15000);

					}
				} catch (Exception ei) {
					// A failure during a connection pass sets state 21 and waits 30 seconds before
					// the next attempt.
					state = 21;
					log.logDebugException("CAN disconnected :", ei);
					Thread.sleep(30000);
				}
				// Values are stored and restored after every connection pass, paused or not.
				EventDispatcher.storeValues((byte) 0xFF, 0);
				EventDispatcher.restoreValues((byte) 0xFF, 0);
			}
			// Reached only once active is false; the raw log is closed and the Looper quit.
			lineLogger.close();
			Looper.myLooper().quit();
		} catch (Exception ii) {
			log.logDebugException("", ii);
			EventDispatcher.storeValues((byte) 0xFF, 0);
			EventDispatcher.restoreValues((byte) 0xFF, 0);
		}
		state = 4;
		log.logDebug("CAN Beendet");
	}

	/**
	 * Makes the next line go through mode detection again, with the probe count cleared.
	 */
	public void resetFirstCheck() {
		firstCheckDone = false;
		resetCount = 0;

	}

	/**
	 * Handles lines during startup: replies to the version, TachoK, VERON and RTDCAN queries
	 * update CanState; other lines count as probes. Probes parsed as FMS2, FMSA or FMSB update the
	 * vehicle id, number plate or FMS version; after 15 probes the next non-reply line sets the
	 * mode in CanStatus.counter (1, 3 or 4) if none is set, and ends detection.
	 */
	private void checkFirstLine(Channel channel) {
		try {
			String line = channel.describe();

			if (line != null && line.length() > 2) {
				log.logInfo("CFLINE:" + line);
				if (line.startsWith("$ExtendedVersion,")) {
					CanState.parseVersion(line);
				} else if (line.startsWith("TachoK,")) {
					CanState.sqField6 = line;
					// A limit of -1 keeps trailing empty fields. Example: "TachoK,a,b,c," splits
					// into five parts with parts[4] empty, which the length check skips.
					String[] parts = line.split(",", -1);
					if (parts != null) {
						if (parts.length > 4 && parts[4].length() > 0) {
							if (!tachoVersion.equals(parts[4])) {
								log.logDebug("Tachograph von " + tachoVersion + "" + parts[4]);
								tachoVersion = parts[4];
								CanPrefs.setStringPref("tachoversion", parts[4]);
								isTacho2 = tachoVersion.equals("2");
							}
						}
					}
				}

				else if (line.startsWith("!VERON,") && line.length() > 7) {
					// Keeps the text after the seven-character "!VERON," prefix.
					CanState.sqField7 = line.substring(7);
				} else if (line.startsWith("$RTDCAN,")) {
					// Value after the eight-character "$RTDCAN," prefix.
					String rtdCorr = line.substring(8);
					if (rtdCorr.equals("0")) {
						CanState.sqField10 = "";
					} else if (rtdCorr.equals("1")) {
						CanState.sqField10 = "";
					} else {
						CanState.sqField10 = "";
					}
				} else {
					state = 40;
					if (resetCount < 15) {
						int index = line.indexOf("");
						if (index > -1) {
							resetCount++;
							Tag2 entry = FmsParser.parseLineNoListener(line.substring(index));
							if (entry instanceof FMS2) {
								FMS2 fms = (FMS2) entry;
								// The checked VIN is stored in CanState only when not empty, but
								// it is compared and persisted either way.
								String newVid = CanParser.getInstance().validVin(fms.VehicleId.trim());
								if (newVid.length() > 0)
									CanState.sqField8 = newVid;

								String lastVid = CanPrefs.getVid();

								String newNum = fms.VehicleNumPlate.trim();
								String lastNumPlate = CanPrefs.getStringPref("numplate");
								// A changed id sends event 0xFE24 with new|old#plate and is
								// persisted; a changed plate sends 0xFE25 with new|old. Example:
								// stored id "A", new id "B", plate "X" gives "B|A#X".
								if (!lastVid.equals(newVid)) {
									CanState.sendEvent(0xFE24, 0xFE24, AppUtils.getInstance().getTimestamp(), "", newVid + "|" + lastVid + "#" + newNum, false);
									CanPrefs.setVid(newVid);
								}
								if (!newNum.equals(lastNumPlate)) {
									CanState.sendEvent(0xFE25, 0xFE25, AppUtils.getInstance().getTimestamp(), "", newNum + "|" + lastNumPlate, false);
									CanPrefs.setStringPref("numplate", newNum);
								}

							} else if (entry instanceof FMSA) {
								FMSA fms = (FMSA) entry;
								CanBusThread.fmsVersion = fms.Version;
								CanState.sqField2 = fms.Version;

							} else if (entry instanceof FMSB) {
								FMSB fms = (FMSB) entry;
								CanBusThread.fmsVersion = fms.Version;
								CanState.sqField2 = fms.Version;

							}
						} else if (line.indexOf("") > -1) {
							// Counter 0 means no mode yet; the first such line picks 4 when it
							// starts with "!", otherwise 3.
							if (CanStatus.counter == 0) {
								if (line.startsWith("!")) {
									CanStatus.counter = 4;
									log.logDebug("SquarellPuffer Modus");
								} else {
									CanStatus.counter = 3;
									log.logDebug("$AIS1 Modus");
								}
							}
						}

					} else {
						// After 15 probes the mode is taken from the stored FMS version and the
						// configured CAN device name, unless one is already set.
						if (CanStatus.counter == 0) {
							if ("".indexOf(fmsVersion) > -1) {
								if (SettingsStore.getInstance().getCanName().indexOf("") > -1) {
									CanStatus.counter = 4;
									log.logDebug("SquarellPuffer Modus:" + fmsVersion);
								} else {
									CanStatus.counter = 3;
									log.logDebug("AIS1 Modus:" + fmsVersion);

								}
							} else {
								CanStatus.counter = 1;
								log.logDebug("FMS Modus:" + fmsVersion);
							}

						}

						firstCheckDone = true;
					}
				}
			}
		} catch (Exception e) {
			// Errors only drop the current line; detection goes on with the next one.
			log.logDebugException("Ex in FirstCheck", e);
		}

	}

	/**
	 * Reads one line and returns true once it parses as FMS2, whether or not it had a date, and
	 * also after an exception, so run stops retrying; false only for missing, short or other
	 * lines. With a date the device time is sent as milliseconds in a broadcast intent.
	 */
	private boolean setTimeFromFms(Channel channel) {
		try {
			String line = channel.describe();

			if (line != null && line.length() > 4) {

				Tag2 entry = FmsParser.parseLineNoListener(line);

				if (entry != null && entry instanceof FMS2) {
					FMS2 fms = (FMS2) entry;
					if (fms.DateTime != null) {

						Intent filter = new Intent("ais.workaround.SET_TIME");
						filter.putExtra("TIME", fms.DateTime.getTimeInMillis());
						GlobalApp.appContext.sendBroadcast(filter);
						log.logDebug("SetTime versendet");
						return true;
					} else {
						log.logDebug("Kein FMS2 Datum verfuegbar!");
						return true;
					}
				}

			}
		} catch (Exception e) {
			log.logDebugException("", e);
			return true;
		}
		return false;
	}

	public static boolean isTachoVersion2() {
		return isTacho2;
	}

	/**
	 * Reads one line; lines longer than two characters are logged, optionally written to the raw
	 * log, gathered into a block when blockLength is set, used to update CanState and handed on to
	 * the parsers. Returns false to make run reconnect.
	 */
	private synchronized boolean processLine(Channel channel) {
		try {
			String line = channel.describe();

			if (line != null && line.length() > 2) {
				log.logInfo("LINE:" + line);
				state = 40;

				if (CanParameters.isUseRawLogging())
					lineLogger.appendLine(line);
				// Each line is added with a CR; once blockLength lines are in, "#" is added, the
				// block is enqueued as one message and gathering stops. Example: blockLength 10
				// sends after the tenth line.
				if (blockLength > 0) {
					if (lineBuffer == null)
						lineBuffer = new StringBuffer();
					if (lineBuffer.length() < 1)
						lineBuffer.append("");

					lineBuffer.append(line);
					lineBuffer.append("\r");
					lineCount++;
					if (lineCount >= blockLength) {
						blockLength = 0;
						lineCount = 0;
						lineBuffer.append("#");
						Message2 msg = MessageFactory.getInstance().buildMessage(lineBuffer.toString());
						MessageQueue.getInstance().enqueue(msg);
						lineBuffer.setLength(0);
					}
				}
				if (line.startsWith("$ExtendedVersion,")) {
					CanState.parseVersion(line);
				} else if (line.startsWith("TachoK,")) {
					CanState.sqField6 = line;
				} else if (line.startsWith("!VERON")) {
					CanState.sqField7 = line.substring(7);
				} else if (line.startsWith("TachoTime")) {
					// TachoTime lines are forwarded with the timestamp and current driver only
					// when the interval is 300 s or more.
					if (CanParameters.getTachoTimesInterval() > 299) {
						log.logDebug("Tacho:" + line);
						String driver = CanPrefs.getRealDriver(true);
						MessageQueue.getInstance().enqueue(MessageFactory
								.getInstance().buildMessage("" + line + "#"
										+ AppUtils.getInstance().getTimestamp()
										+ "#" + driver + "#"));
					} else {
						log.logDebug("Ignored:" + line);
					}
				}

				// Any data line clears the empty-read count.
				errorCount = 0;
				try {

					// In mode 4 a line starting with "!" becomes the stored buffer and goes to
					// AisSentenceParser, and CanLineParser is skipped.
					if (line.startsWith("!")) {
						if (CanStatus.counter == 4) {
							squarellBuffer = line;
							lastSquarellTime = AppUtils.getInstance().getTimestamp();
							if (squarellSender == null)
								squarellSender = new AisSentenceParser();
							squarellSender.parseSentence(line, channel, false);
							return true;

						}
					} else if (CanStatus.counter == 4) {
						try {

							// Other lines in mode 4: unless drive time mode is 3, more than 70 s
							// without a "!" line resends the buffer with the resend flag and
							// restarts the 70 s clock; errors here are ignored.
							if (CanParameters.getDriveTimeMode() != 3 && lastSquarellTime > 0
									&& AppUtils.getInstance().elapsedSince(lastSquarellTime) > 70) {
								lastSquarellTime = AppUtils.getInstance().getTimestamp();
								if (squarellSender != null && squarellBuffer != null && squarellBuffer.length() > 0) {
									log.logDebug("SQBuf resend");
									squarellSender.parseSentence(squarellBuffer, channel, true);
								}
							}
						} catch (Exception eted) {

						}

					}
					// All remaining lines reach CanLineParser with -1.
					CanLineParser.parse(line, -1);

				} catch (Exception ey) {
					log.logDebugException("Ex in uebergabe", ey);
				}
				if (waitingAnswer && !line.startsWith("")) {
					log.logWarning("CAN Antwort:" + line);
					waitingAnswer = false;
				}
			} else {
				// An empty read waits 500 ms. Exactly 50 in a row (about 25 s) set state 30; more
				// than 80 (about 40 s) reset detection and return false. Example: the 81st empty
				// read forces a reopen.
				errorCount++;
				sleepQuietly(500);

				if (!channel.isClosed())
					return false;
				if (errorCount == 50) {
					state = 30;
					log.logDebug("Keine Daten");
					CanState.setState((byte) 3);
				} else if (errorCount > 80) {
					log.logDebug("Reopen CAN");
					state = 21;
					errorCount = 0;
					firstCheckDone = false;
					resetCount = 0;
					return false;
				}

			}
			return true;
		} catch (Exception ex) {
			log.logDebugException("Ex in checkData", ex);
			// Any error ends the connection through run.
			return false;
		}
	}

	/**
	 * Two-step WSP exchange: step 1 sends the request and moves to step 2 with a start time, or
	 * back to idle if sending fails. Step 2 reads lines, still updating CanState from version and
	 * TachoK replies, until one parses as WspMessage, which is stamped and handed to
	 * CanState.setListener. A missing line returns at once, so the 10 second timeout, which hands
	 * null to setListener, is checked only after a line arrives.
	 */
	private void handleWsp(Channel channel) {

		if (wspState == 1) {
			if (sendString(channel, "")) {
				log.logDebug("ReqWSP! Angefordert");
				wspState = 2;
				wspStartTime = AppUtils.getInstance().getTimestamp();
			} else {
				log.logDebug("ReqWSP! Angefordert False");
				wspState = -1;
				wspStartTime = 0;
			}
		} else if (wspState == 2) {
			String line = channel.describe();
			if (line == null)
				return;

			if (line.startsWith("$ExtendedVersion,")) {
				CanState.parseVersion(line);
			}
			if (line.startsWith("TachoK,")) {
				CanState.sqField6 = line;
			}
			if (line != null) {
				Tag2 entry = FmsParser.parseLineNoListener(line);
				if (entry instanceof WspMessage) {
					WspMessage wsp = (WspMessage) entry;
					wsp.timestamp = AppUtils.getInstance().getTimestamp();
					wspState = -1;
					log.logDebug("ReqWSP! Geparst: " + line);
					CanState.setListener(wsp);
					return;
				}
			}
			if (AppUtils.getInstance().getTimestamp() - wspStartTime > 10) {
				CanState.setListener((WspMessage) null);
				log.logDebug("ReqWSP Timeout");
				wspStartTime = 0;
				wspState = -1;
			}
		}

	}

	/**
	 * ISO-8859-1 maps each character to one byte; returns what sendAck reports, or false after an
	 * exception.
	 */
	private boolean sendString(Channel channel, String data) {
		try {
			log.logDebug("Sende Daten an CANbus:" + data);

			return channel.sendAck(data.getBytes("ISO-8859-1"));

		} catch (Exception ex) {
			log.logDebugException("EX in checkSend", ex);
		}
		return false;
	}

	/**
	 * The pending line is cleared even when sending throws, and it arms ten-line gathering when
	 * sendPending is set. Pending bytes are sent and kept for one resend after more than 10 s when
	 * resendEnabled is set; clearing lastSentBytes after the resend limits it to one.
	 */
	private void sendPendingData(Channel channel) {
		if (pendingLine != null) {
			log.logDebug("Sende Nachricht an CANbus:" + pendingLine);

			try {
				channel.sendAck(pendingLine.getBytes("ISO-8859-1"));
			} catch (Exception eee) {
			}
			pendingLine = null;
			if (sendPending) {
				hasSentLine = true;
				blockLength = 10;

			}
		}
		if (pendingBytes != null) {
			channel.sendAck(pendingBytes);

			lastSentTime = AppUtils.getInstance().getTimestamp();
			log.logDebug("" + CanState.toHex(pendingBytes));
			lastSentBytes = pendingBytes;
			pendingBytes = null;
		} else if (resendEnabled && lastSentTime > 0
				&& lastSentBytes != null && AppUtils.getInstance().getTimestamp() - lastSentTime > 10) {
			channel.sendAck(lastSentBytes);

			lastSentBytes = null;
			lastSentTime = AppUtils.getInstance().getTimestamp();
			log.logDebug("");
		}

	}

	/**
	 * Interrupts are logged and swallowed, so sleeps through this helper never end the thread.
	 */
	private void sleepQuietly(int wdelay) {
		try {
			Thread.sleep(wdelay);
		} catch (Exception e) {
			log.logDebugException("Ex in Waiting", e);
		}
	}

	@Override
	public void send(long MsgId, byte[] content, int count, String header) {
		CanBusThread.log.logDebug("HEAD:" + header);
		try {
			if ("$CANSETTINGS".equalsIgnoreCase(header)) {
				this.log.logInfo("HEAD:" + header);
				// Replies with "$CANSETTINGS#\r\n" followed by key:value for each parameter and a
				// closing "#", as one queued message.
				Map<String, ?> map = CanParameters.getAllParams();
				Set<?> allKeys = map.keySet();

				this.log.logInfo(Integer.toString(allKeys.size()));
				Iterator<?> iter = map.keySet().iterator();
				StringBuffer cb = new StringBuffer();
				cb.append("$CANSETTINGS#\r\n");
				while (iter.hasNext()) {
					String key = (String) iter.next();
					Object val = map.get(key);
					cb.append(key);
					cb.append(":");
					cb.append(val.toString());
					cb.append("");
					this.log.logWarning(key + "-" + val.toString());
				}
				cb.append("#");
				Message2 msg = MessageFactory.getInstance().buildMessage(cb.toString());
				MessageQueue.getInstance().enqueue(msg);

			} else if ("$CAN_LKWSTATUS_START_DRIVE".equalsIgnoreCase(header)) {
				LkwStatusCheck.setTestMode(true, true);

			} else if ("$CAN_LKWSTATUS_START_REST".equalsIgnoreCase(header)) {
				LkwStatusCheck.setTestMode(true, false);
			} else if ("$CAN_LKWSTATUS_STOP".equalsIgnoreCase(header)) {
				LkwStatusCheck.setTestMode(false, true);
			} else if ("$CANDELRTD".equalsIgnoreCase(header)) {
				RtdTicketService.clearTicket();
			} else if ("$CAN_CHECKRTD".equalsIgnoreCase(header)) {
				RtdTicketService.startIfIdle(true);
			} else if ("$CAN_STARTEVENT".equalsIgnoreCase(header)) {
				Intent eI = new Intent(GlobalApp.appContext,
						LKWStatus.class);

				eI.putExtra("CANEVENTSTART", 1436004610);
				eI.putExtra("CANEVENTDURATION", 200);
				eI.putExtra("CANEVENTID", 1);
				eI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				GlobalApp.appContext.startActivity(eI);
			} else if ("$CAN_RELOADSETTINGS".equalsIgnoreCase(header)) {
				CanParameters.reloadConfigs();
			} else if ("$CAN_PAUSE".equalsIgnoreCase(header)) {
				// Resume clears the flag before notifyAll under lock, so the woken loop sees it
				// cleared and leaves its wait.
				pauseRequested = true;
			} else if ("$CAN_RESUME".equalsIgnoreCase(header)) {
				pauseRequested = false;
				synchronized (lock) {
					lock.notifyAll();
				}
			}

			else if ("$CANLOGFILES".equalsIgnoreCase(header)) {
				// Lists each file as name|modified time|size in KB, the size in whole KB by
				// integer division. Example: a 3072-byte file shows 3.
				String dir = CanRawLogger.getLogDirectory();
				if (dir != null) {
					File dirF = new File(dir);
					File[] lists = dirF.listFiles();

					StringBuffer sb = new StringBuffer();
					sb.append("");
					sb.append(dirF.getAbsolutePath());
					sb.append("#");

					for (int s = 0; s < lists.length; s++) {
						sb.append(lists[s].getName());
						sb.append("|");
						GregorianCalendar dirDate = new GregorianCalendar();
						dirDate.setTimeInMillis(lists[s].lastModified());
						sb.append(AppUtils.TimeFormatter.format(dirDate.getTime()));
						sb.append("|");
						sb.append(lists[s].length() / 1024);

						sb.append("");

					}
					sb.append("#");
					Message2 listMsg = MessageFactory.getInstance().buildTextMessage(CanBusThread.logFilePrefix,
							sb.toString());
					MessageQueue.getInstance().enqueue(listMsg);
				}
			} else if ("$CANGETLOG".equalsIgnoreCase(header)) {
				// The requested file name is the fifth '#' field.
				String name = new String(content).split("#")[4];
				CanRawLogger.requestFile(name);
			} else if ("$CAN_STARTRTD".equalsIgnoreCase(header)) {
				RtdTicketService.parseTicketCommand(new String(content), false);
			} else if ("".equals(header)) {
				RtdTicketService.handleMessage(MsgId, new String(content));
			} else if ("$CANSTARTRTD".equalsIgnoreCase(header)) {
				if (!CanParameters.isRtdAvdTest())
					RtdTicketService.parseTicketCommand(new String(content), false);
			} else if ("$CANSTARTDRVRTD".equalsIgnoreCase(header)) {
				RtdTicketService.parseTicketCommand(new String(content), true);
			} else if ("$CAN_UPDATE".equalsIgnoreCase(header)) {
				String line = new String(content);
				String[] parts = line.split("#");
				// Fields: 4 file path, 5 device type, 6 optional id range selector, 7 optional
				// delay selector; the loop is asked to pause before the update is prepared.
				if (parts.length > 5) {
					try {
						int device = Integer.parseInt(parts[5]);
						int baudrateId = -1;
						int delayId = -1;
						if (parts.length > 6)
							baudrateId = AppUtils.getInstance().parseInt(parts[6]);
						if (parts.length > 7)
							delayId = AppUtils.getInstance().parseInt(parts[7]);
						pauseCan();
						startUpdate(parts[4], device, baudrateId, delayId);

					} catch (Exception ex) {
						this.log.logDebugException("CANUpdate", ex);
					}
				}
			} else if ("$CAN_BAUDRATE".equalsIgnoreCase(header)) {
				String line = new String(content);
				this.log.logDebug("aendere Baudrate");
				String[] parts = line.split("#");
				if (parts.length > 5) {
					try {
						// Field 4 "500" selects convert mode 1, anything else 2; the baud rate in
						// field 5 is narrowed to a byte, so 230 becomes -26.
						boolean isFms = parts[4].equals("500");
						int baudrate = Integer.parseInt(parts[5]);

						pauseCan();
						int convertMode = (isFms) ? 1 : 2;
						// Unlike the file updates, this thread starts at once without waiting for
						// the loop to park.
						BaudRateUpdateThread baudR = new BaudRateUpdateThread(device.getCom(), this,
								(byte) baudrate, (byte) convertMode, this.log);

						baudR.setName("Updatte6630Baudrate");
						baudR.start();
					} catch (Exception ex) {
						this.log.logDebugException("CAN Baudrate", ex);
					}
				}
			} else if ("$CAN_RESTART".equalsIgnoreCase(header)) {
				this.log.logDebug("Starte CANbus Geraet neu");

				try {
					pauseCan();
					BaudRateUpdateThread baudR = new BaudRateUpdateThread(device.getCom(), this,
							(byte) 0xE6, (byte) 3, this.log);

					baudR.setName("Updatte6630Baudrate");
					baudR.start();
				} catch (Exception ex) {
					this.log.logDebugException("CAN Neustart", ex);
				}

			} else if ("$CAN_DBG_COMLINE".equalsIgnoreCase(header)) {
				this.log.logDebug("CANBus Debug Info");
				// Gathers the next 15 received lines into one message.
				blockLength = 15;

			} else if ("".equalsIgnoreCase(header)) {
				this.log.logDebug("CANBus Send Line");
				String[] parts = new String(content).split("#");
				if (parts.length > 4) {
					try {
						parts[4] = parts[4].replace("", "");
						// With field 5 "1" the line goes out at once from the caller's thread when
						// a channel exists and isClosed() returns true; otherwise it is queued for
						// the loop.
						if (parts.length > 5 && "1".equals(parts[5])) {
							try {
								if (device.getCom() != null && device.getCom().isClosed()) {
									device.getCom().sendAck(parts[4].getBytes("ISO-8859-1"));
									sendPending = true;
									this.log.logDebug("CAN-SendLine OK:" + parts[4]);
								} else {
									this.log.logWarning("CAN-Sendline FAIL");
								}
							} catch (Exception em) {
								this.log.logWarning("Ex bei CAN-SendLineSync!:" + em.getMessage());
							}
						} else {
							pendingLine = parts[4];
							sendPending = true;
						}
					} catch (Exception ex) {
						this.log.logDebugException("CAN SendLine", ex);
					}
				}
			} else if ("".equalsIgnoreCase(header)) {
				String[] parts = new String(content).split("#");
				if (parts.length > 4) {
					byte[] inBytes = parts[4].getBytes();
					// The escaped payload plus checksum must fit the 1024-byte buffer; a larger
					// one throws BufferOverflowException, caught by the outer handler.
					ByteBuffer incoming = ByteBuffer.allocate(1024);
					int linecount = 0;
					// 0x7D, LF and CR are escaped as 0x7D followed by the byte XOR 0x20
					for (byte curByte : inBytes) {

						// Example: 0x0A is written as 0x7D followed by 0x2A.
						if (curByte == 0x7d || curByte == 0x0a || curByte == 0x0d) {
							incoming.put((byte) 0x7d);
							incoming.put((byte) (curByte ^ 0x20));
							this.log.logWarning("Escape:" + curByte + ""
									+ (byte) (curByte ^ 0x20) + "" + linecount);
						} else
							incoming.put(curByte);
						linecount++;

					}
					// The checksum is taken over the unescaped input; its two bytes are escaped
					// the same way as the payload.
					byte[] checkSum = AppUtils.computeCrc(inBytes, inBytes.length);
					if (checkSum.length == 2) {
						byte bx = checkSum[0];
						byte by = checkSum[1];
						if (bx == 0x7d || bx == 0x0a || bx == 0x0d) {
							incoming.put((byte) 0x7d);
							incoming.put((byte) (bx ^ 0x20));
						} else
							incoming.put(checkSum[0]);
						if (by == 0x7d || by == 0x0a || by == 0x0d) {
							incoming.put((byte) 0x7d);
							incoming.put((byte) (by ^ 0x20));
						} else
							incoming.put(checkSum[1]);
					}
					// Copies only the bytes written so far, not the whole 1024-byte buffer.
					byte[] escapedByte = new byte[incoming.position()];
					System.arraycopy(incoming.array(), 0, escapedByte, 0,
							incoming.position());
					String minifiedLine = AppUtils.encodeBytes(escapedByte);
					MessageQueue.getInstance().enqueue(
							MessageFactory.getInstance().buildMessage(
									"" + minifiedLine + "#"));

				}
			} else if ("".equalsIgnoreCase(header)) {
				this.log.logDebug("CANBus Send Byte Line");
				String[] parts = new String(content).split("#");
				if (parts.length > 4) {
					try {

						// Same as the text variant, but the hex field is converted with hexToBytes
						// and, when queued, goes out through setPendingBytes without resend.
						if (parts.length > 5 && "1".equals(parts[5])) {
							try {
								if (device.getCom() != null && device.getCom().isClosed()) {
									device.getCom().sendAck(hexToBytes(parts[4]));
									sendPending = true;
									this.log.logDebug("CAN-SendLine OK:" + parts[4]);
								} else {
									this.log.logWarning("CAN-Sendline FAIL");
								}
							} catch (Exception em) {
								this.log.logWarning("Ex bei CAN-SendLineSync!:" + em.getMessage());
							}
						} else {
							String data = parts[4];
							CanBusThread.setPendingBytes(hexToBytes(data), false);
							this.log.logDebug("MSG Send:" + data);
						}
					} catch (Exception ex) {
						this.log.logDebugException("", ex);
					}
				}
			} else if ("$CAN_SETLASTTIME".equalsIgnoreCase(header)) {
				this.log.logDebug("SetLastMessageTS");
				CanPrefs.saveLastMs();
			} else if ("$CANDUP".equalsIgnoreCase(header)) {
				String line = new String(content);
				String[] parts = line.split("#");
				// Fields: 4 file path, 5 device id, 6 delay (200 when missing or not a number), 7
				// CRC override where "1" forces no CRC, "0" forces CRC, and anything else keeps
				// the isDupAckCode result for the stored FMS version.
				if (parts.length > 5) {
					try {
						int device = Integer.parseInt(parts[5]);
						int delayId = 200;
						if (parts.length > 6) {
							try {
								delayId = Integer.parseInt(parts[6]);
							} catch (Exception oo) {
								delayId = 200;
							}

						}

						pauseCan();
						boolean noCRC = false;
						if (CanState.sqField2 != null)
							noCRC = CanParameters.isDupAckCode(CanState.sqField2);
						if (parts.length > 7) {
							if ("1".equals(parts[7]))
								noCRC = true;
							else if ("0".equals(parts[7]))
								noCRC = false;
						}

						startDupUpdate(parts[4], device, delayId, noCRC);
					} catch (Exception ex) {
						this.log.logDebugException("CANUpdate", ex);
					}
				}
			} else if ("$CAN_AUTOCHECK".equalsIgnoreCase(header)) {
				this.log.logDebug("Trigger CANAutoCheck");
				// Clearing lastautocheck to 0 is what triggers the next auto check.
				CanPrefs.setIntChecked("lastautocheck", 0);
			} else {
				this.log.logDebug("Nachricht unbekannt:" + header);
			}
		} catch (Exception ex) {
			this.log.logDebugException("NewMessage EX", ex);
		}
	}

	/**
	 * The path is resolved against external storage and used only when it stays inside it and
	 * exists. Both this method and the loop's pause block hold lock, so the thread is either
	 * started here because the loop already parked, or kept in updateThread for the loop to start.
	 */
	private void startDupUpdate(String filedata, int deviceId, int delayId, boolean useNoCrc) {

		try {
			updateProgress = 0;

			BluetoothConnection can = device.getCom();
			File baseDir = Environment.getExternalStorageDirectory();
			StreamableFile send2DUP = new StreamableFile(baseDir, filedata);
			if (isInsideDirectory(baseDir, filedata) && send2DUP.exists()) {
				UploadThread dup = new UploadThread(can, this, deviceId, this.log, send2DUP, delayId, useNoCrc);
				dup.setName("UpdateDUP");
				synchronized (lock) {
					if (paused)
						dup.start();
					else
						updateThread = dup;
				}

			}
		} catch (Exception ex) {
			this.log.logDebugException("UpdateCAN Exception", ex);
		}

	}

	/**
	 * Type 0xF0 starts FirmwareUpdater with an id range picked by baudrateId and a delay set
	 * picked by delayId; type 0xE6 starts DcfUpdateThread; other types start nothing. A missing or
	 * outside file only logs a warning. Start or hand-off to the loop follows the same lock rule
	 * as startDupUpdate.
	 */
	private void startUpdate(String filedata, int type, int baudrateId, int delayId) {

		try {
			updateProgress = 0;

			BluetoothConnection can = device.getCom();
			File baseDir = Environment.getExternalStorageDirectory();
			StreamableFile upData = new StreamableFile(baseDir, filedata);
			if (isInsideDirectory(baseDir, filedata) && upData.exists()) {

				if (type == 0xF0) {
					byte[] idRange = null;
					// Selectors outside 1 to 6, such as -1 when the field was absent, fall back to
					// the same value as 6.
					switch (baudrateId) {
					case 1:
						idRange = FirmwareUpdater.nullBytes;
						break;
					case 2:
						idRange = FirmwareUpdater.speedCodeA;
						break;
					case 3:
						idRange = FirmwareUpdater.speedCodeB;
						break;
					case 4:
						idRange = FirmwareUpdater.speedCodeC;
						break;
					case 5:
						idRange = FirmwareUpdater.idMaskAll;
						break;
					case 6:
						idRange = FirmwareUpdater.speed230400Code;
						break;
					default:
						idRange = FirmwareUpdater.speed230400Code;
						break;
					}
					int[] delaySet = null;
					// Delay selectors outside 1 to 6 fall back to the same set as 1.
					switch (delayId) {
					case 1:
						delaySet = FirmwareUpdater.emptyInts;
						break;
					case 2:
						delaySet = FirmwareUpdater.slowDelays;
						break;
					case 3:
						delaySet = FirmwareUpdater.mediumDelays;
						break;
					case 4:
						delaySet = FirmwareUpdater.fastDelays;
						break;
					case 5:
						delaySet = FirmwareUpdater.quickDelays;
						break;
					case 6:
						delaySet = FirmwareUpdater.shortDelays;
						break;
					default:
						delaySet = FirmwareUpdater.emptyInts;
						break;
					}
					int updateMode = (filedata.endsWith("")) ? 1 : 2;
					FirmwareUpdater ub = new FirmwareUpdater(can, this, (byte) 0xF0, idRange,
							updateMode, log, upData, delaySet);

					ub.setName("UpdateCore");
					synchronized (lock) {
						if (paused)
							ub.start();
						else
							updateThread = ub;
					}
				} else if (type == 0xE6) {

					DcfUpdateThread bup = new DcfUpdateThread(can, this, (byte) type, log, upData);
					bup.setName("Update6630");
					synchronized (lock) {
						if (paused)
							bup.start();
						else
							updateThread = bup;
					}
				}
			} else {
				log.logWarning("NoFileFound!");
			}
		} catch (Exception ex) {
			this.log.logDebugException("UpdateCAN Exception", ex);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the base gets a trailing separator so a
	 * sibling such as "/data2" never matches "/data". Example: name "../x" resolves outside the
	 * base and fails. IOException gives false.
	 */
	private static boolean isInsideDirectory(File baseDir, String name) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = new File(baseDir, name).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only requests the pause; the loop parks the next time it checks the flag.
	 */
	private void pauseCan() {
		CanState.setState((byte) 8);
		AppUtils.showToast("CAN wird pausiert");
		pauseRequested = true;

	}

	@Override
	public void open() {

	}

	@Override
	public void close() {
		AppUtils.showToast("CAN Neustart");
		disconnect();
		ModuleManager.getInstance().startCan();

	}

	@Override
	public int getStatus() {

		return state;
	}

	@Override
	public boolean isConnected() {

		return connected;
	}

	/**
	 * Only clears the flag; the loop sets it true again on its next pass with an open channel.
	 */
	public void resetConnected() {
		connected = false;
	}

	public SatelliteData getStatusInfo() {

		return CanLineParser.getInfo();
	}

	@Override
	public Object getValue(int valueId) {

		switch (valueId) {
			case 1:
				return CanParameters.getAllParams();

			default:
				break;
		}
		return null;

	}

	@Override
	public void disconnect() {
		state = 4;
		if (active) {
			CanBusThread.log.logDebug("Stop CANbus");
			active = false;
			sleepQuietly(10);
		}
	}

	@Override
	public void onCode(int code) {
		state = code;
		log.logWarning("UPDATESTATE:" + code);
		if (code == 3 || code == 4) {
			AppUtils.showToast("CAN wird fortgesetzt");
			pauseRequested = false;
			updateThread = null;
			if (lock != null)
				synchronized (lock) {
					lock.notifyAll();
				}
		}
	}

	@Override
	public void onRange(int min, int max) {
		int percentage = max * 100 / min;
		if (percentage != updateProgress) {
			log.logDebug("CANUpdate:" + percentage + "%");
			updateProgress = percentage;
		}
	}

	@Override
	public void onText(String text) {
		log.logDebug("UpdateStopped::" + text);
		updateThread = null;
		resetFirstCheck();
		if (state == 40) {
			AppUtils.showToast("CAN wird fortgesetzt");

			pauseRequested = false;
			if (lock != null) {

				synchronized (lock) {
					lock.notifyAll();
				}
			}

		}

	}

	/**
	 * Also arms ten-line gathering for the replies to this line.
	 */
	public static void setPendingLine(String lineContent) {
		pendingLine = lineContent;
		sendPending = true;
	}

	/**
	 * With retry set, sendPendingData sends the bytes once more after more than 10 seconds.
	 */
	public static void setPendingBytes(byte[] lineContent, boolean retry) {
		resendEnabled = retry;
		pendingBytes = lineContent;
	}

	/**
	 * Converts two hex digits per byte, high digit first. Example: "1A" gives 0x1A, which is 26;
	 * an odd length makes the final charAt(i + 1) throw.
	 */
	public static synchronized byte[] hexToBytes(String hex) {

		hex = hex.replaceAll("", "");
		int len = hex.length();
		byte data[] = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(
					hex.charAt(i + 1),
					16));
		}
		return data;
	}

}
