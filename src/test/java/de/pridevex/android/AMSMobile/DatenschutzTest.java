package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.AMSMobileDemo.R;

/** Job 5: the privacy notice from MainFrame's menu, in German, left with back; and road, the same screen that nothing starts. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app starts in the first
public class DatenschutzTest {

	@Test
	public void aThePrivacyNoticeShowsFromTheMenuAndBackLeavesIt() throws Exception {
		ShiftStart.config("");
		MainFrame frame = ShiftStart.mainFrame();
		shadowOf(frame).clickMenuItem(R.id.itemDatenschutz);
		Intent started = shadowOf(frame).getNextStartedActivity();
		assertEquals(datenschutz.class.getName(), started.getComponent().getClassName());
		datenschutz screen = Robolectric.buildActivity(datenschutz.class, started).setup().get();

		String page = shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertEquals("file:///android_asset/de_data_protection.html", page);
		screen.getAssets().open("de_data_protection.html").close();
		assertEquals("deutsch", ((Spinner) screen.findViewById(R.id.spinnerSprache)).getSelectedItem().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.buttonAccept).getVisibility());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void roadOpensInTheAppsLanguageAndIsLeftByAccepting() {
		road screen = Robolectric.buildActivity(road.class).setup().get();
		assertEquals("file:///android_asset/de_road.html", shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
		screen.onBackPressed();
		assertTrue(!screen.isFinishing());
		ShiftStart.press(screen, screen.getString(R.string.Akzeptieren));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
