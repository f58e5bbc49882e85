package app2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ais.can.rtd.RtdMessage;
import app.tools.EncodedBytes;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	private final AppUtils utils = AppUtils.getInstance();

	/**
	 * The bytes of a frame as app.message.Message2.serialize writes them, built here byte by byte:
	 * length, 0xFF, hex message number, 0xFF, time, 0xFF,
	 * "01", 0xFF, type, 0xFF, command, 0xFF, payload, 0xFF.
	 */
	private static byte[] frame(long msgNo, Date time, String type, String command, byte[] payload) {
		StringBuilder sb = new StringBuilder();
		String no = Long.toHexString(msgNo);
		while (no.length() < 6)
			no = "0" + no;
		sb.append((char) 255).append(no).append((char) 255).append(AppUtils.DateFormatter2.format(time)).append((char) 255)
				.append("01").append((char) 255).append(type).append((char) 255).append(command).append((char) 255);
		int mt = sb.length() + payload.length + 1;
		int total = mt + 4;
		if (total >= 10000) {
			total = mt + 5;
			sb.insert(0, Integer.toString(total));
		} else {
			String len = Integer.toString(total);
			while (len.length() < 4)
				len = "0" + len;
			sb.insert(0, len);
		}
		byte[] head = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		byte[] out = new byte[total];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(payload, 0, out, head.length, payload.length);
		out[total - 1] = (byte) 0xFF;
		return out;
	}

	/** A data message's payload as DataMessage writes it: destination, 0xFF, text. */
	private static byte[] data(String destination, String text) {
		return (destination + (char) 255 + text).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String text(EncodedBytes field) {
		return new String(field.bytes, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void theReaderCutsFramesAtTheLengthTheyStartWith() {
		for (int size : new int[] {10, 1200, 12000}) {
			byte[] f = frame(7, new Date(), "51", "00", data("4711", new String(new char[size]).replace('\0', 'x')));
			// ReaderThread looks for the first 0xFF in its first 20 bytes and accepts 4 < pos < 10.
			int pos = utils.findFrameEnd(f, 0, 20, -1);
			assertEquals(size < 9000 ? 5 : 6, pos);
			// It reads the length from those bytes, separator included, in the default charset.
			assertEquals(f.length, utils.parseIntRange(new String(f, 0, pos), 0, Integer.MAX_VALUE, 0));
		}
		assertEquals(-1, utils.findFrameEnd(new byte[] {'0', '0', '1', '2'}, 0, 4, -1));
	}

	@Test
	public void splitsADataFrameIntoTheFieldsMessage2Parses() throws Exception {
		Date time = AppUtils.DateFormatter2.parse("20240229235958");
		EncodedBytes[] fields = utils.split(frame(0x1a2b, time, "51", "00", data("4711", "$PING#")));

		// Message2.parse takes a data message from exactly eight fields.
		assertEquals(8, fields.length);
		assertEquals(0x1a2b, utils.parseLong(text(fields[1]), 0));
		assertEquals(time, AppUtils.DateFormatter2.parse(text(fields[2])));
		assertEquals("51", text(fields[4]));
		assertEquals("4711", text(fields[6]));
		assertEquals("$PING#", text(fields[7]));
	}

	@Test
	public void theLoginPayloadKeepsItsEmptyField() {
		char sep = (char) 255;
		String payload = utils.join(new String[] {"user" + sep, "pw" + sep, "client" + sep, "120" + sep + sep, "token"});
		EncodedBytes[] fields = utils.split(frame(0, new Date(), "60", "02", payload.getBytes(StandardCharsets.ISO_8859_1)));

		assertEquals(12, fields.length);
		assertEquals("000000", text(fields[1]));
		assertEquals("120", text(fields[9]));
		assertEquals("", text(fields[10]));
		assertEquals("token", text(fields[11]));
	}

	@Test
	public void numbersParseWithTheirDefaults() {
		assertEquals(42, utils.parseIntRange(" 42abc", 0, 100, 7));
		assertEquals(7, utils.parseIntRange("abc", 0, 100, 7));
		assertEquals(7, utils.parseIntRange("300", 8, 256, 7));
		assertEquals(-5, utils.parseInt("-5"));
		assertEquals(12, utils.parseInt("12.5"));
		assertEquals(0, utils.parseInt(""));
		assertEquals(0, utils.parseLong("zz", 0));
		assertEquals(42, utils.getLongSetting("42", 1));
		assertEquals(1, utils.getLongSetting("x", 1));
		assertEquals(12.5, utils.parseNumber("12,5"), 0.0001);
		assertEquals(0, utils.parseNumber(null), 0.0001);
		assertTrue(AppUtils.isNumeric("0815"));
		assertFalse(AppUtils.isNumeric("08a"));
	}

	@Test
	public void anRtdMessageReadsItsNumbers() {
		RtdMessage msg = RtdMessage.parse("$CAN_RTD#1#2#3#1700000000#12#10000#0A0B#5#L#x");

		assertEquals(1700000000, msg.timestamp);
		assertEquals(12, msg.ticketId);
		// the status must lie in 0..9999
		assertEquals(0, msg.status);
		assertArrayEquals(new byte[] {0x0A, 0x0B}, msg.data);
		assertEquals(0, msg.extra);
	}

	@Test
	public void datesKeepTheLengthsTheCallersCut() throws Exception {
		Date d = AppUtils.DateFormatter2.parse("20240102153007");
		String stamp = AppUtils.DateFormatter2.format(d);

		// MessageFactory splits it into yyyyMMdd and HHmmss.
		assertEquals(14, stamp.length());
		assertEquals("20240102153007", stamp);
		// Time windows come with 12 characters; AuftragItem appends "00" for DateFormatter2.
		assertEquals(AppUtils.DateFormatter2.parse("202401021530" + "00"), AppUtils.dateParser.parse("202401021530"));
		// Zustellstatus keeps arrival times of length 5.
		assertEquals("15:30", AppUtils.TimeFormatter.format(d));
		assertEquals("02.01.2024 15:30", AppUtils.dateTimeFormat.format(d));
		assertEquals("15:30", AppUtils.toDisplayTime("202401021530"));
		assertEquals("", AppUtils.toDisplayTime("2024"));
		assertEquals("08:00 - 15:30", AppUtils.joinRange("20240102080000", stamp));
		assertEquals("01:02:05", utils.formatDuration(3725));
		assertEquals("-00:01:05", utils.formatDuration(-65));
		assertEquals(1709251200000L, AppUtils.buildCalendar(2024, 3, 1, 0, 0, 0).getTimeInMillis());
	}

	@Test
	public void theCanBoxCrcChecksAsBluetoothConnectionReadsIt() {
		byte[] line = "123456789".getBytes(StandardCharsets.ISO_8859_1);
		byte[] crc = AppUtils.computeCrc(line, line.length);

		// CRC-16/X.25 check value 0x906E, low byte first
		assertArrayEquals(new byte[] {0x6E, (byte) 0x90}, crc);
		ByteBuffer received = ByteBuffer.allocate(32);
		received.put(line).put(crc);
		assertArrayEquals(crc, AppUtils.computeCrc(received, 2));
	}

	@Test
	public void aVinHoldsNoIOrQ() {
		assertTrue(utils.isValidString("WDB9634031L123456"));
		assertFalse(utils.isValidString("WDB9634O31L123456"));
		assertFalse(utils.isValidChar('q'));
	}

	@Test
	public void aFixBecomesAnRmcSentenceWithItsChecksum() {
		Location fix = new Location("gps");
		fix.setLatitude(52.5);
		fix.setLongitude(-13.25);
		fix.setTime(1709251200000L);
		String rmc = utils.formatGpsFix(fix);

		assertTrue(rmc, rmc.startsWith("$GPRMC,000000.00,A,5230.0000,N,01315.0000,W,0.0,0.0,010324,,,A*"));
		int sum = 0;
		for (char c : rmc.substring(1, rmc.indexOf('*')).toCharArray())
			sum ^= c;
		assertEquals(String.format("%02X", sum), rmc.substring(rmc.indexOf('*') + 1));
	}

	@Test
	public void statusNoticesKeepTheLastTwoForTheMainScreen() {
		AppUtils.initialize();
		AppUtils.showStatus("Anmeldung versendet");
		AppUtils.showStatus("Angemeldet");

		assertArrayEquals(new String[] {"Angemeldet", "Anmeldung versendet"}, AppUtils.getLogInfoTexts());
	}

	@Test
	public void aMessageIsShownInADialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog dialog = AppUtils.showMessage("Bitte Namen eingeben.", activity);

		assertTrue(dialog.isShowing());
		assertEquals("Bitte Namen eingeben.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theBluetoothFileIsReadWhereItIsWritten() throws Exception {
		// SettingsStore writes "<prefix>_bt.ais", CanConnection reads it from the external storage.
		AppUtils.writeFile("4711_bt.ais", "AIS-CAN|00:11:22:33:44:55");
		File file = new File(Environment.getExternalStorageDirectory() + "/" + "4711_bt.ais");
		assertEquals("AIS-CAN|00:11:22:33:44:55", utils.readFile(file));

		File zip = new File(file.getParent(), "log.zip");
		AppUtils.zipFile(file, zip);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			assertEquals("4711_bt.ais", in.getNextEntry().getName());
		}
		AppUtils.deleteFile("4711_bt.ais");
		assertFalse(file.exists());
		assertEquals(null, utils.readFile(file));
	}

	@Test
	public void statusNamesWithTheFieldSeparatorAreRefused() {
		assertTrue(AppUtils.isForbiddenStatusName("Zugestellt#1"));
		assertTrue(AppUtils.isForbiddenStatusName(" "));
		assertFalse(AppUtils.isForbiddenStatusName("Zugestellt"));
	}
}
