package ais.can.parser;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ais.can.AIS1;
import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.can.CanStatus;
import ais.can.CanStatus2;
import ais.can.events.EventDispatcher;
import ais.can.listener.AisRecordListener;
import ais.can.listener.FrameListener;
import app.database.JobDatabase;
import app2.SettingsStore;

/** A recorded sequence of box lines, as CanBusThread hands them on, to the frames and records that the event handlers get. */
@RunWith(RobolectricTestRunner.class)
public class CanLineParserTest {

	static final String[] RECORDED = {
			// t+0 closes what an earlier start left; this frame stands still on FMS1, its tachograph says 12.5 km/h
			"0|$FMS1,2101.7,15970.8,2411.8,0.0,650,5,0,0.0,0,0,0,0,61.0,85,0.0,7000,0,0,0,42000",
			"1|$FMS2,WDB9634031L123456,HB-AM 1234,40,6,14.25,9,30,15,0,0",
			"1|$FMS3,1,3,0,0,1,0,3,0,0,0,0,0,12.5,DF00029318503000 ,0000000000000000",
			"2|$FMS4,0,3600,1800,12,0,0.0,0,0,0,0,600,0,0,0,240",
			// closes the complete frame; the next one lacks its $FMS4
			"5|$FMS1,2102.1,15971.0,2411.9,52.0,1300,35,0,30.0,0,0,0,0,60.0,86,1.2,7200,0,0,0,42000",
			"6|$FMS2,WDB9634031L123456,HB-AM 1234,40,6,14.25,12,30,20,0,0",
			"6|$FMS3,1,3,0,0,1,0,3,0,0,0,0,0,52.0,DF00029318503000,0000000000000000",
			"10|$FMS1,2102.5,15971.1,2411.9,54.0,1320,36,0,31.0,0,0,0,0,59.0,86,1.2,7200,0,0,0,42000",
			"11|$FMS2,WDB9634031L123456,HB-AM 1234,40,6,14.25,12,30,25,0,0",
			"11|$FMS3,1,3,0,0,1,0,3,0,0,0,0,0,54.0,DF00029318503000,0000000000000000",
			"12|$FMS4,0,3605,1800,12,0,0.0,0,0,0,0,600,0,0,0,240",
			// complete; in the next frame the $FMS4 comes 10 s after its $FMS1 and pushes it away
			"15|$FMS1,2102.6,15971.3,2412.0,55.0,1330,36,0,31.0,0,0,0,0,58.0,86,1.2,7200,0,0,0,42000",
			"16|$FMS2,WDB9634031L123456,HB-AM 1234,40,6,14.25,12,30,30,0,0",
			"16|$FMS3,1,2,0,0,1,0,2,0,0,0,0,0,55.0,DF00029318503000,0000000000000000",
			"25|$FMS4,0,3610,1800,12,0,0.0,0,0,0,0,600,0,0,0,240",
			"26|$FMS1,2102.9,15971.5,2412.0,56.0,1340,36,0,31.0,0,0,0,0,57.0,86,1.2,7200,0,0,0,42000" };

	@Test
	public void theHandlersGetEachCompleteFrameAtTheNextFms1AndAMinuteRecordOfIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JobDatabase.database = null;
		CanParameters.init();
		CanPrefs.init();
		// FMS mode, as CanBusThread's first check sets it for a box that sends neither $FMSA nor $FMSB
		CanStatus.counter = 1;
		final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		final List<String> frames = new ArrayList<String>();
		final List<String> records = new ArrayList<String>();
		int start = 1700000000;
		CanLineParser.parse(RECORDED[0].split("\\|")[1], start);
		EventDispatcher.registerFmsListener(new FrameListener() {
			public void onFrame(int ts, CanStatus2 can) {
				frames.add(String.format(Locale.ROOT, "%d %.1f %.1f %s %s %s %d %s|%s %d", can.getOffset() - 1700000000,
						can.getFms1().Odometer, can.getFms1().Speed, can.getFms2().VehicleNumPlate,
						utc.format(can.getFms2().DateTime.getTime()), can.getFms3().WS1, can.getFms4().DurationCruise,
						can.getFms3().Driver1, can.getFms3().Driver2, can.getFms4().DurRetarder));
			}
		});
		EventDispatcher.registerAisListener(new AisRecordListener() {
			public void onRecord(int type, AIS1 ais) {
				if (type == 1)
					records.add(ais.WS1 + " " + ais.Driver1 + " " + (int) ais.Odometer);
			}
		});

		for (int i = 1; i < RECORDED.length; i++) {
			String[] line = RECORDED[i].split("\\|");
			CanLineParser.parse(line[1], start + Integer.parseInt(line[0]));
		}

		assertEquals(Arrays.asList(
				// standstill on FMS1 takes the tachograph's speed; a day's fraction counts as the next day before 11 o'clock only
				"0 2101.7 12.5 HB-AM 1234 2025-06-15 09:30:15 3 3600 DF00029318503000| 240",
				"10 2102.5 54.0 HB-AM 1234 2025-06-14 12:30:25 3 3605 DF00029318503000| 240"), frames);
		assertEquals(Arrays.asList("3 DF00029318503000 2101", "3 DF00029318503000 2102"), records);
		assertEquals(2102500, SettingsStore.getInstance().getKm());
		assertEquals(59, SettingsStore.getInstance().getIntValue("fuellevel"));
	}
}
