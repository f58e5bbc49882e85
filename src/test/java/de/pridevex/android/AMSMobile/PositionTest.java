package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ais.location.TripTracker;
import ais.location.google.FusedLocationProvider;
import app2.ModuleManager;

/** The vehicle's position: with the fused provider of the config, a fix of the device reaches the trip tracker. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

	@Test
	public void aFixOfTheDeviceReachesTheTripTrackerThroughTheFusedProvider() throws Exception {
		ShiftStart.config("<locationmode>3</locationmode>");
		ShiftStart.mainFrame();
		assertTrue(ModuleManager.getInstance().getLocationSource() instanceof FusedLocationProvider);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.0793);
		fix.setLongitude(8.8017);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		ShiftStart.until(() -> TripTracker.getLastFix() != null);

		assertNotNull(TripTracker.getLastFix());
		assertEquals(53.0793, TripTracker.getLastFix().getLatitude(), 1e-6);
		assertEquals(8.8017, TripTracker.getLastFix().getLongitude(), 1e-6);

		// the modules suspended (GlobalApp.exitApp) and resumed (MainFrame.onResume): fixes come again
		ModuleManager.getInstance().suspend();
		RunningApp.mainFrame();
		Location next = new Location(fix);
		next.setLatitude(53.1);
		next.setTime(fix.getTime() + 10000);
		shadowOf(manager).simulateLocation(next);
		ShiftStart.until(() -> TripTracker.getLastFix().getLatitude() == 53.1);
		assertEquals(53.1, TripTracker.getLastFix().getLatitude(), 1e-6);
	}
}
