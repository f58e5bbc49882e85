package app.tools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import app2.AppUtils;

/**
 * Stand-in for the vehicle box, the CAN/FMS/tachograph adapter that the app reaches over Bluetooth
 * RFCOMM (a device: not rebuilt, only what lets the app's code run). It is a device of the phone's
 * Bluetooth adapter under its name and address, bonded or in reach for discovery and pairing with
 * the PIN 1997. The RFCOMM socket that BluetoothHelper.createSocket opens to it is Robolectric's
 * ShadowBluetoothSocket, whose streams this box feeds and reads: once connected it sends its vehicle
 * state (with the driver cards) every period as $FMS1, $FMS2, $FMS3 and $FMS4 lines, and the lines that
 * send() is given, and answers the app's commands ($ExtendedVersion,1, TachoK,1, !VERON,
 * $ReqRTDCAN,1, ReqFG,1, SETFG, SqBTVersion,1, ReqTachoTimes,1, !CRCON and the RTD frames $T,).
 * After !CRCON it speaks the CRC framing of BluetoothConnection.
 */
public class CanBox implements Runnable {

	public final String name;
	public final String address;
	public final BluetoothDevice device;
	private final BluetoothAdapter adapter;

	/** The vehicle: km, litres, hours, km/h, 1/min, %, work states (0 rest, 1 ready, 2 work, 3 drive), card ids. */
	public volatile double odometer = 123456.7, totalFuel = 80210.5, engineHours = 5120.2;
	public volatile int speed = 0, rpm = 0, fuelLevel = 60, ws1 = 0, ws2 = 0;
	public volatile String driver1 = "", driver2 = "";
	public volatile String vin = "WDB9634031L123456", plate = "HB-AM 1234";
	/** The box itself, as $ExtendedVersion, TachoK and !VERON tell it. */
	public volatile String serial = "SQ10452", dcf = "DCF-3.1", firmware = "FW2.14", license = "FLEX_RTD_SQ", tachoVersion = "1";
	/** Milliseconds between two cycles of $FMS lines. */
	public volatile int period = 150;

	private volatile String baudCode = "302";
	private final List<String> received = new CopyOnWriteArrayList<String>();
	private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<byte[]>();
	private volatile boolean crc, running;
	private Thread thread;

	public CanBox(String name, String address, boolean bonded) {
		this.name = name;
		this.address = address;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Robolectric gives each test a new adapter and application, while BluetoothHelper keeps those
		// of the first test: it gets this test's, as a newly started app would.
		BluetoothHelper.adapter = adapter;
		BluetoothHelper.mode = BluetoothHelper.BTX_INITFIRST;
		try {
			Field instance = BluetoothHelper.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
		if (bonded)
			setBondState(BluetoothDevice.BOND_BONDED);
	}

	private void setBondState(int state) {
		shadowOf(device).setBondState(state);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		if (state == BluetoothDevice.BOND_BONDED)
			bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	private static void broadcast(Intent intent) {
		GlobalApp.appContext.sendBroadcast(intent);
	}

	public synchronized void start() {
		running = true;
		thread = new Thread(this, "CanBox");
		thread.start();
	}

	public void stop() throws InterruptedException {
		running = false;
		if (thread != null)
			thread.join(5000);
	}

	/** A line for the app, sent at once. */
	public void send(String line) {
		outgoing.add(line.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The first line from the app that starts with prefix (binary frames as ISO-8859-1 text), waiting for it. */
	public String awaitReceived(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			for (String line : received)
				if (line.startsWith(prefix))
					return line;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	@Override
	public void run() {
		try {
			if (device.getBondState() != BluetoothDevice.BOND_BONDED && !awaitPairing())
				return;
			// The app's socket: the platform hands out one RFCOMM socket for the device.
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothHelper.SPP_UUID);
			while (running && !socket.isConnected())
				Thread.sleep(20);
			InputStream fromApp = shadowOf(socket).getOutputStreamSink();
			final OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
			// the box sends on a thread of its own: while the app reads nothing, it still hears the app
			Thread sender = new Thread(() -> sendTo(toApp), "CanBoxSend");
			sender.setDaemon(true);
			sender.start();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			while (running) {
				while (fromApp.available() > 0) {
					int b = fromApp.read();
					byte[] sofar = line.toByteArray();
					if (b == '\n' && sofar.length > 0 && sofar[sofar.length - 1] == '\r') {
						onLine(sofar, sofar.length - 1);
						line.reset();
					} else
						line.write(b);
				}
				Thread.sleep(5);
			}
		} catch (Exception closed) {
			// the app closed the connection
		}
	}

	/** Every period the vehicle state, and the answers and lines given to send() at once. */
	private void sendTo(OutputStream toApp) {
		try {
			long next = 0;
			while (running) {
				if (System.currentTimeMillis() >= next) {
					next = System.currentTimeMillis() + period;
					for (String l : cycle())
						write(toApp, l.getBytes(StandardCharsets.ISO_8859_1));
				}
				byte[] extra;
				while ((extra = outgoing.poll()) != null)
					write(toApp, extra);
				Thread.sleep(5);
			}
		} catch (Exception closed) {
			// the app closed the connection
		}
	}

	/**
	 * The radio: each discovery finds the box and ends, and the box starts bonding; the bond comes
	 * about once the app has set the PIN 1997, and fails with another one.
	 */
	private boolean awaitPairing() throws InterruptedException {
		while (running && shadowOf(device).getPin() == null) {
			if (adapter.isDiscovering()) {
				broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
				adapter.cancelDiscovery();
				broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
				broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			}
			Thread.sleep(20);
		}
		boolean pinOk = running && "1997".equals(new String(shadowOf(device).getPin(), StandardCharsets.US_ASCII));
		setBondState(pinOk ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		return pinOk;
	}

	private List<String> cycle() {
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		List<String> lines = new ArrayList<String>();
		lines.add(String.format(Locale.ROOT, "$FMS1,%.1f,%.1f,%.1f,%d.0,%d,%d,0,%d.0,0,0,0,0,%d.0,88,1.2,7200,6900,5400,5300,45000",
				odometer, totalFuel, engineHours, speed, rpm, rpm > 0 ? 35 : 0, speed > 0 ? 30 : 0, fuelLevel));
		lines.add(String.format(Locale.ROOT, "$FMS2,%s,%s,%d,%d,%d.00,%d,%d,%d,0,0", vin, plate,
				now.get(Calendar.YEAR) - 1985, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
		lines.add(String.format(Locale.ROOT, "$FMS3,%d,%d,%d,0,%d,%d,%d,%d,0,0,0,0,%d.0,%s,%s", speed > 0 ? 1 : 0, ws1, ws2,
				driver1.length() > 0 ? 1 : 0, driver2.length() > 0 ? 1 : 0, ws1, ws2, speed, card(driver1), card(driver2)));
		lines.add("$FMS4,0,3600,1800,12,0,0.0,0,0,0,0,600,0,0,0,240");
		return lines;
	}

	/** A slot without a card reads as zeros. */
	private static String card(String id) {
		return id.length() > 0 ? id : "0000000000000000";
	}

	private void onLine(byte[] data, int length) {
		if (crc) {
			// unescape, then drop the two CRC bytes
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			for (int i = 0; i < length; i++)
				plain.write(data[i] == 0x7D && i + 1 < length ? data[++i] ^ 0x20 : data[i]);
			byte[] p = plain.toByteArray();
			length = Math.max(0, p.length - 2);
			data = p;
		}
		String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
		if (text.startsWith("$T,")) {
			received.add(text);
			answerRtd(data, length);
			return;
		}
		for (String cmd : text.split("\r\n")) {
			received.add(cmd);
			String[] f = cmd.split(",", -1);
			if (cmd.equals("!CRCON"))
				crc = true;
			else if (cmd.startsWith("$ExtendedVersion,"))
				send("$ExtendedVersion,1," + serial + "," + dcf + ",0,0,0,0," + firmware + "," + license);
			else if (cmd.startsWith("TachoK,"))
				send("TachoK,1,8,0," + tachoVersion + ",512");
			else if (cmd.equals("!VERON"))
				send("!VERON," + firmware);
			else if (cmd.startsWith("$ReqRTDCAN,"))
				send("$RTDCAN,1");
			else if (cmd.startsWith("SETFG,") && f.length > 4)
				baudCode = f[4];
			else if (cmd.startsWith("ReqFG,"))
				send("$FG,1,0,0," + baudCode + ",512");
			else if (cmd.startsWith("SqBTVersion,"))
				send("$BTVersion,1,BT1.07,0,0,1997");
			else if (cmd.startsWith("ReqTachoTimes,"))
				send("TachoTimes,1,270,45,540,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
		}
	}

	/** A tachograph request "$T,<service>..." gets the positive answer "$S,<service+0x40>..."; one without a service a refusal. */
	private void answerRtd(byte[] data, int length) {
		byte[] answer;
		if (length > 3) {
			answer = new byte[length];
			System.arraycopy(data, 0, answer, 0, length);
			answer[3] += 0x40;
		} else
			answer = new byte[] { '$', 'S', ',', 0x7F, 0x00, 0x13 };
		answer[1] = 'S';
		outgoing.add(answer);
	}

	private void write(OutputStream out, byte[] payload) throws java.io.IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		if (crc) {
			byte[] sum = AppUtils.computeCrc(payload, payload.length);
			byte[] all = new byte[payload.length + 2];
			System.arraycopy(payload, 0, all, 0, payload.length);
			System.arraycopy(sum, 0, all, payload.length, 2);
			for (byte b : all) {
				if (b == 0x7D || b == '\r' || b == '\n') {
					frame.write(0x7D);
					frame.write(b ^ 0x20);
				} else
					frame.write(b);
			}
		} else
			frame.write(payload);
		frame.write('\r');
		frame.write('\n');
		out.write(frame.toByteArray());
		out.flush();
	}
}
