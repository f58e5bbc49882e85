package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.JobDatabase;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** Swap bodies (Wechselbrueckenverwaltung, from the job list's menu). */
@RunWith(RobolectricTestRunner.class)
public class WechselbrueckenTest {

	/** A pickup of Spedition Muster and the swap body type 3, of which two may be loaded; the job menu opens the screen. */
	private static Wechselbrueckenverwaltung openForJob() {
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		Auftragsliste list = Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false));
		Jobs.tapLastJob(list);
		RunningApp.choose(list.getString(R.string.Wechselbruecke));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Wechselbrueckenverwaltung.class, intent).setup().get();
	}

	private static void enter(Wechselbrueckenverwaltung screen, String barcode) {
		((EditText) screen.findViewById(R.id.editTextWechselbrueckeID)).setText(barcode);
		screen.OnButtonOk(null);
	}

	/** The NfcV tag of a swap body, four bytes a block, "1234" and "5678"; taken away after the given number of blocks. */
	private static Intent tagScanned(int blocksBeforeLost) {
		android.nfc.INfcTag chip = (android.nfc.INfcTag) java.lang.reflect.Proxy.newProxyInstance(android.nfc.INfcTag.class.getClassLoader(),
				new Class<?>[] { android.nfc.INfcTag.class }, (proxy, method, args) -> {
					if (method.getName().equals("transceive")) {
						byte[] command = (byte[]) args[1];
						if (command[1] == 0x2b)
							return new android.nfc.TransceiveResult(android.nfc.TransceiveResult.RESULT_SUCCESS, new byte[] { 0, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3 });
						if (command[2] >= blocksBeforeLost)
							return new android.nfc.TransceiveResult(android.nfc.TransceiveResult.RESULT_TAGLOST, null);
						return new android.nfc.TransceiveResult(android.nfc.TransceiveResult.RESULT_SUCCESS, ("\0" + (command[2] == 0 ? "1234" : "5678")).getBytes());
					}
					return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
				});
		android.nfc.Tag tag = new android.nfc.Tag(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new int[] { android.nfc.tech.TagTechnology.NFC_V },
				new android.os.Bundle[] { new android.os.Bundle() }, 1, 0, chip);
		// Robolectric's connect() leaves the tag as it is; the platform's marks the technology connected
		tag.setConnectedTechnology(android.nfc.tech.TagTechnology.NFC_V);
		return new Intent(android.nfc.NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag);
	}

	@Test
	public void aSwapBodysNfcTagFillsTheBarcodeAndATagTakenAwayMidReadLeavesIt() {
		Jobs.fresh("wechselbrueckeenabled", "1", "nfcmode", "2", "blockstart", "0", "blockend", "1");
		JobDatabase.execSql("insert into wbtypen (ID, svText, maxanzahl) values (3, 'Wechselbrücke', 2)");
		Wechselbrueckenverwaltung screen = openForJob();
		EditText barcode = (EditText) screen.findViewById(R.id.editTextWechselbrueckeID);

		screen.onNewIntent(tagScanned(2));
		assertEquals("12345678", barcode.getText().toString());
		screen.onNewIntent(tagScanned(1));
		assertEquals("12345678", barcode.getText().toString());
	}

	@Test
	public void aSwapBodyIsTakenOnAndSetDownAgain() {
		Jobs.fresh("wechselbrueckeenabled", "1");
		JobDatabase.execSql("insert into wbtypen (ID, svText, maxanzahl) values (3, 'Wechselbrücke', 2)");
		Wechselbrueckenverwaltung screen = openForJob();
		assertEquals("Spedition Muster", ((TextView) screen.findViewById(R.id.TextViewName)).getText().toString());

		enter(screen, "WB-0815");
		assertTrue(screen.isFinishing());
		// barcode, taken on (0), time, job, type, unit, remark
		assertTrue(Jobs.sent().matches("(?s).*\\$AISWBV#WB-0815#0#\\d{14}#M1#3###.*"));
		assertEquals("3", JobDatabase.queryString("select wbtypid from Wechselbruecken where Barcode = 'WB-0815'"));

		// the loaded swap body is listed; choosing it sets it down ("stellen")
		screen = openForJob();
		android.view.View loaded = AppUtils.findViewByDescription((android.view.ViewGroup) screen.findViewById(R.id.radioGroupLadeeinheit), "rb_Barcode_WB-0815");
		loaded.performClick();
		assertEquals(screen.getString(R.string.stellen), ((Spinner) screen.findViewById(R.id.spinnerWBStatus)).getSelectedItem());
		screen.OnButtonOk(null);
		String sent = Jobs.sent();
		assertTrue(sent, sent.matches("(?s).*\\$AISWBV#WB-0815#1#\\d{14}#M1#3###.*"));
		assertEquals("0", JobDatabase.queryString("select count(*) from Wechselbruecken"));
	}

	@Test
	public void aLoadedSwapBodyAndOneOverTheTypesMaximumAreRefused() {
		Jobs.fresh("wechselbrueckeenabled", "1", "keepopenaftersave", "1");
		JobDatabase.execSql("insert into wbtypen (ID, svText, maxanzahl) values (3, 'Wechselbrücke', 2)");
		Wechselbrueckenverwaltung screen = openForJob();
		enter(screen, "WB-1");
		enter(screen, "WB-1");
		assertEquals(screen.getString(R.string.WechselbrueckeSchonBeladen), Jobs.shownMessage());
		enter(screen, "WB-2");
		enter(screen, "WB-3");
		assertEquals(screen.getString(R.string.WechselbrueckeMaxErreicht), Jobs.shownMessage());
		assertEquals("2", JobDatabase.queryString("select count(*) from Wechselbruecken"));
	}

	@Test
	public void aSwapBodySetDownIsNotSetDownAgain() {
		Jobs.fresh("wechselbrueckeenabled", "1", "keepopenaftersave", "1", "abziehenrequired", "1");
		JobDatabase.execSql("insert into wbtypen (ID, svText, maxanzahl) values (3, 'Wechselbrücke', 2)");
		Wechselbrueckenverwaltung screen = openForJob();
		enter(screen, "WB-1");
		AppUtils.findViewByDescription((android.view.ViewGroup) screen.findViewById(R.id.radioGroupLadeeinheit), "rb_Barcode_WB-1").performClick();
		screen.OnButtonOk(null);
		assertEquals("0", JobDatabase.queryString("select count(*) from Wechselbruecken"));

		((Spinner) screen.findViewById(R.id.spinnerWBStatus)).setSelection(1);
		enter(screen, "WB-1");
		assertEquals(screen.getString(R.string.WechselbrueckeNichtAbgezogen), Jobs.shownMessage());
	}
}
