package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app2.AppUtils;

/** Job 45: what ais:center hands the app by broadcast goes on to the server. */
@RunWith(RobolectricTestRunner.class)
public class AisCenterTest {

	@Test
	public void aisCenterTextsAndItsEndReachTheServer() throws Exception {
		RunningApp.start();
		String prefix = AppUtils.getInstance().getMessagePrefix();
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("de.AMSMobileDemo.permission.AIS_CENTER"); // ais:center, signed as the app, holds it
		app.sendBroadcast(new Intent("ais.tools.IntentReceiver.Send").putExtra("Text", "Tour 7 geladen"));
		app.sendBroadcast(new Intent("ais.tools.IntentReceiver.Send").putExtra("Text", "Karte 3").putExtra("Mapcopy", true));
		app.sendBroadcast(new Intent("ais.tools.IntentReceiver.Exit"));
		shadowOf(Looper.getMainLooper()).idle();

		String sent = String.join("\n", RunningApp.queued());
		assertTrue(sent, sent.contains("$AISCENTER#Tour 7 geladen#" + prefix + "#"));
		assertTrue(sent, sent.contains("$AISMAPCOPY#Karte 3#" + prefix + "#"));
		assertTrue(sent, sent.contains("$AISCENTEREXIT#" + prefix + "#"));
	}
}
