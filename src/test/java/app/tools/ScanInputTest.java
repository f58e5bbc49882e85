package app.tools;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Scanned and typed codes reach the activity in front through AisListener.connectionHelper. */
@RunWith(RobolectricTestRunner.class)
public class ScanInputTest {

	final List<String> received = new ArrayList<>();

	@Before
	public void setUp() {
		AisListener.getInstance().connectionHelper = received::add;
	}

	@After
	public void tearDown() {
		AisListener.getInstance().connectionHelper = null;
	}

	@Test
	public void aScannerBroadcastHandsItsCodeToTheActivityInFront() {
		Intent honeywell = new Intent("com.honeywell.intent.action.SCAN_RESULT").putExtra("data", "00340434161094042557");
		new IntentReceiver().onReceive(RuntimeEnvironment.getApplication(), honeywell);
		Intent bluebird = new Intent("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")
				.putExtra("EXTRA_BARCODE_DECODING_DATA", "JJD0123".getBytes());
		new IntentReceiver().onReceive(RuntimeEnvironment.getApplication(), bluebird);
		new IntentReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("ais.aismobile.SCAN"));

		assertEquals(List.of("00340434161094042557", "JJD0123"), received);
	}

	@Test
	public void aKeyboardScannerIsReadUpToEnter() {
		for (int key : new int[] { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_SHIFT_LEFT })
			BarcodeUtil.handleKey(key);
		assertEquals(0, received.size());
		BarcodeUtil.handleKey(KeyEvent.KEYCODE_ENTER);
		BarcodeUtil.handleKey(KeyEvent.KEYCODE_ENTER);

		assertEquals(List.of("A1-2"), received);
	}

	@Test
	public void fedexBarcodesGiveTheirTrackingNumber() {
		assertEquals("794612345678", BarcodeUtil.convertFedexBarcode("1002297100000000001200794612345678"));
		assertEquals("123456789012345", BarcodeUtil.convertFedexBarcode("9612019123456789012345"));
		assertEquals("JJD0123", BarcodeUtil.convertFedexBarcode("JJD0123"));
		assertEquals("JJD0123", BarcodeUtil.cleanBarcode("\u001dJJD 01-23\r"));
	}
}
