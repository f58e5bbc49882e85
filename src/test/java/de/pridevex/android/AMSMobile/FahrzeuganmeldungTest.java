package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import ais.tools.apdapter.FilterSpinner;
import app.database.JobDatabase;
import app2.AppSettings;
import de.AMSMobileDemo.R;

/** Job 9: the driver signs on to a vehicle chosen from the carrier list, changes it, and signs off. */
@RunWith(RobolectricTestRunner.class)
public class FahrzeuganmeldungTest {

	static ShadowActivity.IntentForResult started;

	/** Opens the sign-on from MainFrame's vehicle icon. */
	static Fahrzeuganmeldung open(MainFrame frame) {
		frame.findViewById(R.id.imageViewFahrzeuganmaldung).performClick();
		started = shadowOf(frame).getNextStartedActivityForResult();
		assertEquals(Fahrzeuganmeldung.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(300, started.requestCode);
		return Robolectric.buildActivity(Fahrzeuganmeldung.class, started.intent).setup().get();
	}

	/** Taps the plate, filters the carrier list by the text and picks the only vehicle left. */
	static void choose(Fahrzeuganmeldung screen, String filter) throws Exception {
		Spinner plate = (Spinner) screen.findViewById(R.id.spinnerKennzeichen);
		plate.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		FilterSpinner list = Robolectric.buildActivity(FilterSpinner.class, started.intent).setup().get();
		ListView view = (ListView) list.findViewById(R.id.listView_filter_spinner);
		((EditText) list.findViewById(R.id.editTxt_filter_spinner)).setText(filter);
		ShiftStart.until(() -> view.getAdapter().getCount() == 1);
		shadowOf(view).populateItems();
		shadowOf(view).performItemClick(0);
		shadowOf(screen).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	@Test
	public void aVehicleIsChosenFromTheListChangedAndSignedOff() throws Exception {
		ShiftStart.config("<vehicleloginenabled>1</vehicleloginenabled>");
		MainFrame frame = ShiftStart.mainFrame();
		JobDatabase.execSql("insert into carriers (ID, kennzeichen) values (7, 'HB-AM 123'), (8, 'HB-AM 456'), (9, 'OL-X 1')");

		Fahrzeuganmeldung screen = open(frame);
		ShiftStart.press(screen, screen.getString(R.string.OK));
		assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.TextViewKennzeichen).getBackground()).getColor());
		choose(screen, "am 4");
		assertEquals("HB-AM 456", ((Spinner) screen.findViewById(R.id.spinnerKennzeichen)).getSelectedItem());
		((CheckBox) screen.findViewById(R.id.checkBoxBeifahrer)).setChecked(true);
		ShiftStart.press(screen, screen.getString(R.string.OK));
		assertTrue(screen.isFinishing());
		assertEquals(8, AppSettings.getInstance().getCarrierId());
		assertTrue(ShiftStart.sent("$AISCARRIER#").matches("\\$AISCARRIER#8#HB-AM 456#\\d{14}#\\d\\d:\\d\\d(:\\d\\d)?#Beiahrer#"));
		shadowOf(frame).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		ImageView icon = (ImageView) frame.findViewById(R.id.imageViewFahrzeuganmaldung);
		assertEquals(R.drawable.fahrzeuganmeldung, shadowOf(icon.getDrawable()).getCreatedFromResId());

		screen = open(frame);
		assertEquals("HB-AM 456", ((Spinner) screen.findViewById(R.id.spinnerKennzeichen)).getSelectedItem());
		choose(screen, "OL");
		((CheckBox) screen.findViewById(R.id.checkBoxBeifahrer)).setChecked(false);
		ShiftStart.press(screen, screen.getString(R.string.OK));
		List<String> sent = ShiftStart.queued();
		assertTrue(sent.get(sent.size() - 2).contains("$AISCARRIER#0##"));
		assertTrue(sent.get(sent.size() - 2).contains("#Beiahrer#"));
		assertTrue(sent.get(sent.size() - 1).contains("$AISCARRIER#9#OL-X 1#"));
		assertEquals(9, AppSettings.getInstance().getCarrierId());
		assertTrue(!AppSettings.getInstance().isCoDriver());

		screen = open(frame);
		ShiftStart.press(screen, "Fahrzeug abmelden");
		assertEquals(0, AppSettings.getInstance().getCarrierId());
		assertTrue(ShiftStart.queued().get(ShiftStart.queued().size() - 1).contains("$AISCARRIER#0##"));
	}
}
