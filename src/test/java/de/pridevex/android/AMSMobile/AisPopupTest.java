package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ais.gps.GpsState;
import app2.AppUtils;
import app2.SettingsStore;
import de.AMSMobileDemo.R;

/** Jobs 46 and 41: the popup that asks for a GPS restart, and the one that says training mode still runs. */
@RunWith(RobolectricTestRunner.class)
public class AisPopupTest {

	@Before
	public void started() throws Exception {
		RunningApp.start();
	}

	@Test
	public void theDriverAgreesToRestartTheDeviceForItsGps() {
		// as AisListener starts it when no position came for too long
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AisPopup.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AisPopup popup = Robolectric.buildActivity(AisPopup.class, intent).setup().get();
		assertEquals(popup.getString(R.string.GpsRebootText), ((TextView) popup.findViewById(R.id.txtInfo)).getText().toString());

		popup.findViewById(R.id.buttonYes).performClick();

		assertTrue(RunningApp.queued("GPS-Neustart").startsWith("GPS-Neustart vom Fahrer#"));
		assertTrue(AppUtils.getInstance().getTimestamp() - GpsState.rebootTime < 5);
		java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("ais.workaround.SET_REBOOTREQUESTED", sent.get(sent.size() - 1).getAction());
		// the restart asks ais:center to reboot the device once the messages are out
		java.util.List<Thread> restarting = EinstellungenTest.restarts();
		assertEquals(1, restarting.size());
		restarting.get(0).interrupt();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void theTrainingReminderComesAgainAWeekLater() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AisPopup.class).putExtra("Schulungsmodus", true);
		AisPopup popup = Robolectric.buildActivity(AisPopup.class, intent).setup().get();
		assertEquals(popup.getString(R.string.SchulungsmodusNochAktiv), ((TextView) popup.findViewById(R.id.txtInfo)).getText().toString());
		long week = AppUtils.getInstance().getTimestamp() + 7 * 24 * 60 * 60;
		assertTrue(Math.abs(SettingsStore.getInstance().getLongValue("Schulungstart") - week) < 5);

		popup.findViewById(R.id.buttonYes).performClick();
		assertTrue(popup.isFinishing());
	}
}
