package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app2.SettingsStore;
import de.AMSMobileDemo.R;

/** Job 43: the log viewer, the help videos and the browser with the sites of web.bin. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	MainFrame main;

	@Before
	public void started() throws Exception {
		RunningApp.start();
	}

	@Test
	public void theLogViewerOffersTheLogSourcesAsChosenBefore() {
		SettingsStore.getInstance().setLogAmsGps(false);
		main = RunningApp.mainFrame();
		RunningApp.menu(main, "Protokoll");
		LogViewer log = RunningApp.open(LogViewer.class, shadowOf(main).getNextStartedActivity());

		RunningApp.menu(log, "Optionen");
		assertEquals(View.VISIBLE, log.findViewById(R.id.ll_log_options).getVisibility());
		assertEquals(View.VISIBLE, log.findViewById(R.id.b_logviewer_ok).getVisibility());
		assertFalse(((CheckBox) log.findViewById(R.id.cb_log_amsgps)).isChecked());
		assertTrue(((CheckBox) log.findViewById(R.id.cb_log_ams)).isChecked());
	}

	@Test
	public void aHelpVideoOnTheDeviceIsPlayed() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "aisvideos/Einweisung.mp4");
		video.getParentFile().mkdirs();
		new FileOutputStream(video).close();
		main = RunningApp.mainFrame();

		main.findViewById(R.id.ImageButtonHelp).performClick();
		RunningApp.choose("Einweisung.mp4");
		VideoFrame player = RunningApp.open(VideoFrame.class, shadowOf(main).getNextStartedActivity());

		assertEquals(video.getAbsolutePath(), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
	}

	@Test
	public void theBrowserOpensTheSitesOfWebBinAndBlocksOthers() throws Exception {
		String sites = "<root><site text=\"Tourplan\" default=\"1\">https://tour.example/plan</site>"
				+ "<site text=\"Wetter\">https://wetter.example/heute</site><allow>maps.example</allow></root>";
		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("PLACEHOLDER_PASSPHRASE".getBytes("UTF-8")), "AES"));
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "web.bin"));
		out.write(aes.doFinal(sites.getBytes("UTF-8")));
		out.close();
		RunningApp.setting("browserallowed", "1");
		main = RunningApp.mainFrame();

		RunningApp.menu(main, "Browser");
		WebFrame browser = RunningApp.open(WebFrame.class, shadowOf(main).getNextStartedActivity());
		WebView page = (WebView) browser.findViewById(R.id.webView);
		assertEquals("https://tour.example/plan", shadowOf(page).getLastLoadedUrl());

		RunningApp.menu(browser, "Wetter");
		assertEquals("https://wetter.example/heute", shadowOf(page).getLastLoadedUrl());
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://maps.example/route"));
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://other.example/"));
	}
}
