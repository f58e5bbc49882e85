package ais.can;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ais.can.events.EventDispatcher;
import ais.can.events.EventDispatcher2;
import ais.can.listener.AisRecordListener;
import ais.can.listener.Channel;
import ais.outbound.MessageQueue;
import app.database.JobDatabase;
import app2.AppUtils;

/** A Squarell box's buffered $AIS1 sentences, as CanBusThread hands them on in buffer mode, to the records that the event handlers get. */
@RunWith(RobolectricTestRunner.class)
public class AisSentenceParserTest {

	static final String[] RECORDED = {
			// the first sentence is only the reference
			"!2FDFFDA7,01A0,$AIS1,2101.7,2025,6,14,9,30,15,3,0,3,60,0,DF00029318503000 ,0",
			"!2FDFFDC5,01A1,$AIS1,2101.9,2025,6,14,9,30,45,3,0,3,60,0,DF00029318503000 ,0",
			"!2FDFFDD9,01A2,$AIS1,2102.1,2025,6,14,9,31,5,2,0,3,40,0,DF00029318503000 ,0",
			// the box repeats a sentence that it has no ack for yet
			"!2FDFFDD9,01A2,$AIS1,2102.1,2025,6,14,9,31,5,2,0,3,40,0,DF00029318503000 ,0",
			// a year going back
			"!2FDFFDF7,01A3,$AIS1,2102.3,2024,6,14,9,31,35,2,0,2,0,0,DF00029318503000 ,0" };

	/** The box's side of the link, which keeps the acks that the parser sends it. */
	private static Channel box(final List<String> acks) {
		return new Channel() {
			public boolean sendAck(byte[] data) {
				acks.add(new String(data));
				return true;
			}
			public void close() {}
			public String describe() { return null; }
			public boolean isClosed() { return true; }
			public boolean isOpen() { return true; }
			public byte[] read(int count) { return new byte[0]; }
			public byte[] readAll() { return new byte[0]; }
			public void reset() {}
			public int size() { return 0; }
			public boolean write(byte[] data) { return true; }
		};
	}

	@Test
	public void eachNewSentenceIsAcknowledgedAndANewMinuteReachesTheHandlersAsType2() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JobDatabase.database = null;
		CanParameters.init();
		final List<String> acks = new ArrayList<String>();
		Channel box = box(acks);
		final List<String> records = new ArrayList<String>();
		EventDispatcher.registerAisListener(new AisRecordListener() {
			public void onRecord(int type, AIS1 ais) {
				records.add(type + " " + ais.NewMinute + " " + Long.toHexString(ais.Id) + " " + (ais.TSSQ - 1749893400) + " "
						+ (ais.TSMinute - 1749893400) + " " + ais.WS1 + " " + ais.WS1LastMinute + " " + ais.WS1DriveTime + " "
						+ ais.Driver1 + "|" + ais.Driver2 + " " + ais.Odometer);
			}
		});

		AisSentenceParser parser = new AisSentenceParser();
		for (String sentence : RECORDED)
			parser.parseSentence(sentence, box, false);

		assertEquals(Arrays.asList(
				"1 false 1a1 45 1 3 3 60 DF00029318503000| 2101.9",
				"2 true 1a2 65 61 2 3 40 DF00029318503000| 2102.1"), records);
		assertEquals(Arrays.asList("!ACK,01A0", "!ACK,01A1", "!ACK,01A2", "!ACK,01A3"), acks);
	}

	@Test
	public void whenTheSentencesStopTheEndOfDrivingIsDatedAtTheMinuteItWasSeen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JobDatabase.database = null;
		File config = new File(Environment.getExternalStorageDirectory(), "ais-mobile-can.xml");
		config.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(config);
		out.write("<settings><drivetimemode>3</drivetimemode></settings>".getBytes("UTF-8"));
		out.close();
		CanParameters.init();
		CanParameters.reloadConfigs();
		CanPrefs.init();
		MessageQueue.getInstance().clearAll();
		// the drive time handlers as CanBusThread registers them, in the extended minute rule mode
		EventDispatcher.registerAisListener(new EventDispatcher2());
		Channel box = box(new ArrayList<String>());

		// driving up to 09:31, the minute up to 09:32 at rest, then the box sends no more sentences
		AisSentenceParser parser = new AisSentenceParser();
		parser.parseSentence("!2FDFFD7A,01B0,$AIS1,2101.7,2025,6,14,9,29,30,3,0,3,60,0,DF00029318503000 ,0", box, false);
		parser.parseSentence("!2FDFFD98,01B1,$AIS1,2102.7,2025,6,14,9,30,0,3,0,3,60,0,DF00029318503000 ,0", box, false);
		parser.parseSentence("!2FDFFDD4,01B2,$AIS1,2103.7,2025,6,14,9,31,0,3,0,3,60,0,DF00029318503000 ,0", box, false);
		parser.parseSentence("!2FDFFE10,01B3,$AIS1,2103.7,2025,6,14,9,32,0,0,0,0,0,0,DF00029318503000 ,0", box, false);
		// the frames go on: the first one more than 120 s after the last sentence has the rule go on a minute
		Thread.sleep(122000);
		CanStatus2 frame = new CanStatus2();
		frame.reset(AppUtils.getInstance().getTimestamp());
		EventDispatcher.dispatchFms(frame, 1);

		StringBuilder queued = new StringBuilder();
		for (File f : new File(MessageQueue.getInstance().getStoragePath()).listFiles())
			queued.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
		// from driving (3) to rest (0) at 09:32, as a sentence for 09:33 would have dated it
		assertTrue(queued.toString(), queued.toString().contains("$FMSEVT#WS1#65003#65000#1749893520#"));
		assertTrue(queued.toString(), !queued.toString().contains("#1749893580#"));
	}
}
