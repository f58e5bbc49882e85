package app.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A change of doze mode is raised as AisListener event 22, on which ModuleManager closes or reopens the connection. */
@RunWith(RobolectricTestRunner.class)
public class PowerStateTest {

	@Test
	public void dozeBeginAndEndAreReportedOnce() {
		List<Object> events = new ArrayList<>();
		AisListener.getInstance().addListener((type, value) -> events.add(value), 22);
		PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		PowerState.getInstance().start();

		shadowOf(pm).setIsDeviceIdleMode(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(pm).setIsDeviceIdleMode(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		PowerState.getInstance().release();

		assertEquals(List.of(true, false), events);
	}
}
