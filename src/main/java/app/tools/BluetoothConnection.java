/*
 * Implements Channel over a Bluetooth socket. isOpen() runs the blocking connect on a
 * ConnectThread, polls that thread's volatile result code and then opens the streams, while
 * reset() tears everything down. Incoming data is read as CR LF terminated lines by
 * readLineBytes(); in CRC mode it unescapes bytes and checks a two-byte trailer before describe()
 * decodes the line or routes certain prefixed lines to RtdTicketService. sendAck() writes the
 * matching format: escaped payload, escaped CRC, then CRLF. The remaining read methods poll or
 * drain raw bytes.
 */
package app.tools;

import app2.AppUtils;
import app2.ModuleManager;
import ais.can.CanParameters;
import ais.can.CanState;
import ais.can.listener.Channel;
import ais.can.rtd.RtdTicketService;
import ais.log.Logger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import de.pridevex.android.AMSMobile.MainFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BluetoothConnection implements Channel {

	/**
	 * Line terminator appended unescaped by sendAck() after the payload and CRC; readLineBytes()
	 * splits incoming lines on the same pair.
	 */
	private static final byte[] CRLF = new byte[] { '\r', '\n' };
	/**
	 * Byte.valueOf caches every byte value, so the autoboxed trailer bytes in checkCrc() can be
	 * compared to this with ==.
	 */
	final static Byte MINUS_ONE = Byte.valueOf((byte)-1);
	/**
	 * Static and shared by all instances; the first constructor call creates it.
	 */
	static Logger log;

	/**
	 * CRC and escaping mode, refreshed from CanParameters.isUseCrc() at each connect attempt; it
	 * drives both sendAck() and readLineBytes().
	 */
	private boolean escaped = false;
	/**
	 * Holds one escaped outgoing frame; each payload or CRC byte may take two slots.
	 */
	private ByteBuffer escapeBuffer = ByteBuffer.allocate(1024);

	InputStream inputStream;
	OutputStream outputStream;
	BufferedReader reader;
	private volatile BluetoothSocket socket;
	/**
	 * Written by ConnectThread and polled by isOpen(): 0 pending, 1 connected, 2 generic failure,
	 * 3 refused, 4 "Bad file" error.
	 */
	private volatile int connectResult;
	private volatile boolean connected;
	Thread connectThread = null;
	/**
	 * Cleared by isOpen() before starting ConnectThread and set again only in that thread's
	 * finally block, so while a connect is still blocked, later isOpen() calls start nothing and
	 * return false.
	 */
	boolean readyToConnect = true;

	BluetoothDevice device = null;

	/**
	 * Holds one line being assembled by readLineBytes(), which stops at 1024 bytes read from the
	 * stream.
	 */
	ByteBuffer readBuffer = ByteBuffer.allocate(1024);
	byte[] readChunk = new byte[1024];
	byte[] chunk = new byte[512];
	byte[] spare = new byte[512];

	private class ConnectThread extends Thread {
		@Override
		public void run() {
			// Taken once per connect attempt, so a changed CRC setting applies only from the next
			// connection on.
			escaped = CanParameters.isUseCrc();
			try {
				log.logInfo("Starte Connect");
				if (socket == null) {
					if (device == null) {
						// Leaves connectResult at 0, so isOpen() keeps polling until its timeout
						// branch.
						return;
					}
					socket = BluetoothHelper.createSocket(device);
				}
				if (socket != null) {
					// Blocks until the link is up or fails; it runs here so isOpen() can enforce
					// its own timeout.
					socket.connect();
					connectResult = 1;
				}
			} catch (IOException ex) {
				try {
					String msg = ex.getMessage();
					if (msg == null) {
						connectResult = 2;
						log.logInfo("T:Socket Connect:" + ex.getMessage());
						return;
					} else if (msg.indexOf("refused") > -1) {
						log.logDebug(msg);
						connectResult = 3;
						return;
					} else if (msg.indexOf("Bad file") > -1) {
						log.logDebug(msg);
						connectResult = 4;
						return;
					} else {
						log.logDebug(msg);
						connectResult = 2;
						return;
					}
				} catch (Exception x) {
					log.logDebug(x.toString());
				}
				// Reached only if one of the branches above throws before returning.
				connectResult = 2;
				log.logInfo("T:Socket Connect:" + ex.getMessage());
			} finally {
				readyToConnect = true;
			}
		}
	}

	/**
	 * @param device
	 *            - Gerät
	 */
	public BluetoothConnection(final BluetoothDevice device) {
		this.device = device;
		// Creates the socket up front; ConnectThread builds a new one from device only if reset()
		// has cleared it.
		socket = BluetoothHelper.createSocket(device);
		connected = false;
		if (log == null) {
			log = ModuleManager.getInstance().createLogger("AMSCAN", "BTCOM::");
		}
	}

	/**
	 * Verbindet mit Zeitueberschreitung--> Falls es nicht klappt, wird das Feature
	 * hart zurueckgesetzt!
	 */
	@Override
	public synchronized boolean isOpen() {
		try {
			connectResult = 0;
			if (readyToConnect) {
				// Drops any earlier socket and streams first, so ConnectThread creates a fresh
				// socket from device.
				reset();
				// Starte die Verbindung in einem anderen Thread, um Time
				// Out nutzen zu koennen
				log.logDebug("Starte VerbindungsThread");
				connectThread = new ConnectThread();
				connectThread.setName("BTSockConnector");
				int tick = AppUtils.getInstance().getTimestamp();
				BluetoothHelper.enable();
				readyToConnect = false;
				connectThread.start();
				// Polls about every 900 ms; only ConnectThread changes connectResult.
				while (connectResult == 0) {
					try {
						Thread.sleep(900);
					} catch (Exception ex) {
						log.logDebugException("ThreadSleepEx", ex);
					}
					log.logInfo("Thread State:" + connectThread.getState());
					// Timeout path: interrupts the connect thread, tries the native destroy method
					// on the socket via reflection, restarts the adapter for some adapter states,
					// and returns false.
					if (AppUtils.getInstance().getTimestamp() - tick > 15) {
						try {
							Thread.sleep(1000);
							connectThread.interrupt();
						} catch (Exception ex) {
							log.logDebugException("CloseError", ex);
						}
						try {
							final int connectionState = BluetoothHelper.getInstance().getState();
							Method methodToClose = BluetoothHelper.getDestroyNativeMethod();

							// Es wurde ein Aufbauwille bekundet, aber es fehlt ein
							// funktionierendes Socket
							// Deshalb kann man das Feature als "falsch" ansehen
							if ((connectionState == 2) && (socket != null) && (methodToClose != null)) {
								synchronized (socket) {
									methodToClose.invoke(socket);
									Thread.sleep(500);
									log.logDebug("DestroyNative OK");
								}
							}
							// Wenn das Bluetooth hängt, resette den Stack
							if (connectionState == 1
									|| connectionState == 2
									|| connectionState == 11
									|| connectionState == 10) {
								BluetoothHelper.restartAdapter();
							}
							if (device != null) {
								return false;
							}
						} catch (Exception ex) {
							log.logDebugException("Ex in Destroy Native", ex);
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
							// Ignore
						}
						log.logInfo("Leave");
						return false;
					}
					log.logInfo("Connect Round");
				}
				// Streams are opened here, on the calling thread, only after a successful connect.
				if (connectResult == 1) {
					// Starte die Verbindung im Hauptthread
					outputStream = socket.getOutputStream();
					inputStream = socket.getInputStream();
					reader = new BufferedReader(new InputStreamReader(inputStream));
					log.logInfo("Open");
					connected = true;
					return true;
				} else if (connectResult == 2) {
					// Aber so ganz hart zurueck
					waitMillis(10000);
					log.logDebug("No Socket connection");
					return false;
				} else if (connectResult == 3) {
					try {
						log.logDebug("Connection refused");
						int connectionState = BluetoothHelper.getInstance().getState();
						if (connectionState == 1
								|| connectionState == 2
								|| connectionState == 11
								|| connectionState == 10) {
							// Wenn das Bluetooth haengt, resette den Stack
							BluetoothHelper.restartAdapter();
						}
						waitMillis(10000);
					} catch (Exception ex) {
						log.logDebugException("CloseError", ex);
					}
					return false;
				} else if (connectResult == 4) {
					try {
						log.logDebug("BadFile");
						int connectionState = BluetoothHelper.getInstance().getState();
						if (connectionState == 1
								|| connectionState == 2
								|| connectionState == 11
								|| connectionState == 10) {
							// Wenn das Bluetooth haengt, resette den Stack
							BluetoothHelper.restartAdapter();
						}
						waitMillis(5000);
					} catch (Exception ex) {
						log.logDebugException("CloseError", ex);
					}
					return false;
				}
			}
		} catch (IOException ex) {
			log.logDebugException("IOEx:", ex);
		} catch (Exception ex) {
			log.logDebugException("EX:", ex);
		}
		return false;
	}

	@Override
	public void reset() {
		if (socket == null) {
			reader = null;
			connected = false;
			socket = null;
			inputStream = null;
			outputStream = null;
		} else {
			synchronized (socket) {
				try {
					// When not connected, the streams and socket are not closed; the finally block
					// below only clears the fields.
					if (connected) {
						if (reader != null) {
							try {
								// Closes the reader first, then the raw streams, then the socket,
								// each in its own try so a failure in one does not stop the rest.
								reader.close();
								reader = null;
							} catch (Exception ex) {
								log.logDebugException("CloseEx BIn", ex);
							}
						}
						if (inputStream != null) {
							try {
								inputStream.close();
								inputStream = null;
							} catch (Exception ex) {
								log.logDebugException("CloseEx In", ex);
							}
						}
						if (outputStream != null) {
							try {
								outputStream.close();
								outputStream = null;
							} catch (Exception ex) {
								log.logDebugException("CloseEx Out", ex);
							}
						}
						if (socket != null) {
							try {
								socket.close();
								socket = null;
							} catch (Exception ex) {
								log.logDebugException("CloseEx Sock", ex);
							}
						}
						log.logInfo("Close");
					} else {
						log.logInfo("Verbindung war noch nicht offen");
					}
				} catch (Exception ex) {
					log.logDebugException("Ex beim Schliessen:", ex);
				} finally {
					reader = null;
					connected = false;
					socket = null;
					outputStream = null;
					inputStream = null;
				}
			}
		}
	}

	@Override
	public boolean isClosed() {
		// Returns the connected flag itself; sendAck() writes only when this is true.
		return connected;
	}

	/**
	 * Read one line
	 */
	@Override
	public String describe() {
		String response = null;
		try {
			// Returns null when there is no stream or no data waiting; returns "" when a line was
			// handed to RtdTicketService or failed the CRC check, because readLineBytes() then
			// gives an empty array.
			if (inputStream == null) {
				connected = false;
			} else if (inputStream.available() > 0) {
				byte[] data = readLineBytes();
				// In CRC mode, lines starting with "$S," or "$P," go to RtdTicketService with
				// modes 0 and 1 and are not returned as text.
				if (escaped && data.length > 2) {
					if (data[0] == '$' && data[1] == 'S' && data[2] == ',') {
						RtdTicketService.onData(data, 0);
						return "";
					} else if (data[0] == '$' && data[1] == 'P' && data[2] == ',') {
						RtdTicketService.onData(data, 1);
						return "";
					}
				}
				if (CanParameters.isUseUtf8()) {
					String code = "UTF-8";
					response = new String(data, code);
				} else {
					response = new String(data);
				}
			}
		} catch (Exception ex) {
			log.logDebugException("ReadLine", ex);
			connected = false;
		}
		return response;
	}

	@Override
	public boolean write(final byte[] command) {
		try {
			outputStream.write(command);
			// Waits 10 ms between write and flush; there is no connected check, so a null stream
			// fails and returns false.
			Thread.sleep(10);
			outputStream.flush();
			return true;
		} catch (Exception ex) {
			log.logDebugException("WriteByte", ex);
		}
		return false;
	}

	/**
	 * Write a sequence
	 */
	@Override
	public synchronized boolean sendAck(final byte[] sequence) {
		try {
			// Frames with escaping when CRC mode is on: for example {0x41, 0x0A} becomes 0x41,
			// 125, 0x2A, then the CRC bytes escaped the same way, then CR LF.
			if (isClosed()) {
				if (escaped) {
					((Buffer) escapeBuffer).clear();
					int pos = 0;
					for (byte item : sequence) {
						// Bytes 10, 13 and 125 are sent as 125 followed by the byte XOR 0x20, so
						// the payload never holds a bare CR or LF that would end the line early.
						if (escaped && (item == '\n' || item == '\r' || item == 125)) {
							escapeBuffer.put((byte) 125);
							escapeBuffer.put((byte) (item ^ 0b00100000));
							log.logWarning("Escape:" + item + " TO:" + (item ^ 0b00100000) + " AT:" + pos);
						} else {
							escapeBuffer.put(item);
						}
						pos++;
					}
					// The CRC is computed over the unescaped sequence; only its two output bytes
					// are escaped.
					byte[] crc = AppUtils.computeCrc(sequence, sequence.length);
					if (crc.length == 2) {
						byte v1 = crc[0];
						byte v2 = crc[1];
						// v1
						if (escaped && (v1 == '\n' || v1 == '\r' || v1 == 125)) {
							escapeBuffer.put((byte) 125);
							escapeBuffer.put((byte) (v1 ^ 0b00100000));
						} else {
							escapeBuffer.put(crc[0]);
						}
						// v2
						if (escaped && (v2 == '\n' || v2 == '\r' || v2 == 125)) {
							escapeBuffer.put((byte) 125);
							escapeBuffer.put((byte) (v2 ^ 0b00100000));
						} else {
							escapeBuffer.put(crc[1]);
						}
					}
					byte[] escapedBuffer = new byte[escapeBuffer.position()];
					System.arraycopy(escapeBuffer.array(), 0, escapedBuffer, 0, escapeBuffer.position());
					outputStream.write(escapedBuffer);
				} else {
					outputStream.write(sequence);
				}
				outputStream.write(CRLF);
				outputStream.flush();
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			log.logDebugException("Ex in WriteLine!", ex);
			// Any write failure drops the whole connection.
			reset();
		}
		return false;
	}

	/**
	 * Wait (works in chunks of 1s)
	 * 
	 * @param millis
	 *            - milli seconds
	 */
	private void waitMillis(int millis) {
		try {
			// Sleeps in whole seconds and drops any remainder, so 10000 gives up to ten one-second
			// sleeps; it returns after the first second unless MainFrame.trainingMode is set.
			if (millis > 1000) {
				int ms = millis / 1000;
				for (int i = 0; i < ms; i++) {
					Thread.sleep(1000);
					if (!MainFrame.trainingMode) {
						return;
					}
				}
			} else {
				Thread.sleep(millis);
			}
		} catch (Exception ex) {
			log.logDebugException("EX-Wait", ex);
		}
	}

	/**
	 * Read and discard the available bytes
	 * 
	 * @return number of bytes read
	 */
	@Override
	public int size() {
		try {
			// Drains input already waiting, 1024 bytes per read, and continues only while a read
			// fills readChunk completely.
			Thread.sleep(10);
			if (inputStream.available() > 0) {
				int i, read = 0;
				do {
					i = inputStream.read(readChunk);
					read += i;
				} while (i >= readChunk.length);
				return read;
			}
		} catch (IOException ex) {
			log.logDebugException("ReadClear IO ", ex);
		} catch (Exception ex) {
			log.logDebugException("ReadClear ", ex);
		}
		return 0;
	}

	/**
	 * Just read until one check Characters EOT (0x0D, 0x0A)
	 */
	public synchronized byte[] readLineBytes() {
		((Buffer) readBuffer).clear();
		int len = 0;
		try {
			for (;;) {
				int r = inputStream.read();
				if (r == -1) {
					break;
				}
				len++;
				// A line ends only on CR immediately followed by LF; a CR followed by anything
				// else is stored together with that byte.
				if (r == 13) {
					int z = inputStream.read();
					if (z == 10) {
						if (escaped) {
							if (checkCrc(readBuffer)) {
								// After a passing CRC check the two trailing CRC bytes are
								// stripped from the returned line.
								byte[] d = new byte[readBuffer.position() - 2];
								System.arraycopy(readBuffer.array(), 0, d, 0, readBuffer.position() - 2);
								return d;
							}
							log.logDebug("CRC Fail:" + CanState.toHex(readBuffer.array(), readBuffer.position()));
							return new byte[0];
						}
						byte[] d = new byte[readBuffer.position()];
						System.arraycopy(readBuffer.array(), 0, d, 0, readBuffer.position());
						return d;
					} else {
						readBuffer.put((byte) 13);
						readBuffer.put((byte) z);
					}
				} else {
					// Unescape
					if (escaped) {
						// Escape-Zeichen
						byte b = (byte) r;
						// Reverses the sendAck() escape: byte 125 is dropped and the next byte is
						// XORed with 0x20, so 125, 0x2A gives back 0x0A.
						if (b == 125) {
							int escaped = inputStream.read() ^ 0b00100000;
							readBuffer.put((byte) escaped);
						} else {
							readBuffer.put(b);
						}
					} else {
						readBuffer.put((byte) r);
					}
				}
				// The limit counts bytes taken from the stream, not bytes stored; when reached,
				// the whole 1024-byte backing array is returned.
				if (len >= 1024) {
					return readBuffer.array();
				}
			}
		} catch (Exception ex) {
			// Bei zerstoerten Bluetooth Verbindungen wieder losspringen
			log.logDebug("EXRD:" + ex.getMessage());
			// A read failure resets the connection, and the caller gets an empty array.
			reset();
		}
		return new byte[0];
	}

	private boolean checkCrc(ByteBuffer buffer) {
		int pos = buffer.position();
		if (pos < 2) {
			return false;
		}
		// The last two stored bytes are the received CRC; a trailer of two 0xFF bytes is also
		// accepted.
		Byte one = buffer.get(pos - 2);
		Byte two = buffer.get(pos - 1);
		byte[] crc = AppUtils.computeCrc(buffer, 2);
		return (one.equals(crc[0]) && two.equals(crc[1])) || ((one == MINUS_ONE && two == MINUS_ONE));
	}

	/**
	 * Read n Bytes found or empty
	 * 
	 * @param n
	 *            - max size
	 * @return the bytes read, or an empty array
	 */
	@Override
	public byte[] read(int n) {
		byte[] re = new byte[0];
		try {
			int i, ttl, cnt = 0;
			ttl = inputStream.available();
			// Waits up to 21 polls of 10 ms for n bytes to become available, then reads whatever
			// is there; read may still block until at least one byte arrives.
			while (ttl < n && cnt <= 20) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ttl = inputStream.available();
				cnt++;
			}
			// n must not exceed chunk's 512 bytes; a larger value makes read throw
			// IndexOutOfBoundsException, which the IOException handler below does not catch.
			i = inputStream.read(chunk, 0, n);
			if (i > -1) {
				re = new byte[i];
				System.arraycopy(chunk, 0, re, 0, i);
			} else {
				log.logInfo("<-:X");
			}
		} catch (IOException e1) {
		}
		return re;
	}

	@Override
	public byte[] readAll() {
		byte cnt = 0;
		try {
			// Polls in 10 ms steps about a dozen times, then returns at most 512 bytes, or an
			// empty array if nothing arrived.
			while (inputStream.available() < 1) {
				Thread.sleep(10);
				if (inputStream.available() > 0 || cnt > 10) {
					break;
				} else {
					cnt++;
				}
			}
			if (inputStream.available() > 0) {
				byte[] re = new byte[512];
				int i = inputStream.read(re);
				if (i > 0) {
					byte[] re_re = new byte[i];
					System.arraycopy(re, 0, re_re, 0, i);
					return re_re;
				}
			}
		} catch (IOException ex) {
			log.logDebugException("Read", ex);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return new byte[0];
	}

	@Override
	public void close() {
		// Only drains pending input; the socket and streams stay open until reset() runs.
		size();
	}

}
