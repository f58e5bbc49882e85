package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app2.AppSettings;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** Job 42: the settings overview and the driver's choice of language. */
@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest {

	@Before
	public void started() throws Exception {
		RunningApp.start();
	}

	/** Threads of the app that run a RestartTask, waited for up to a second, as a thread just started may not have entered it yet. */
	static java.util.List<Thread> restarts() {
		java.util.List<Thread> found = new java.util.ArrayList<Thread>();
		for (long until = System.currentTimeMillis() + 1000; found.isEmpty() && System.currentTimeMillis() < until; )
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().equals("ais.outbound.RestartTask"))
					found.add(thread.getKey());
		return found;
	}

	@Test
	public void theSettingsShowTheServerAndAnotherLanguageRestartsTheAppInIt() throws Exception {
		MainFrame main = RunningApp.mainFrame();
		main.OnClickEinstellungen(null);
		Einstellungen settings = RunningApp.open(Einstellungen.class, shadowOf(main).getNextStartedActivity());
		ViewGroup rows = (ViewGroup) settings.findViewById(R.id.LinearLayoutEinstellungen);
		TextView server = (TextView) AppUtils.findViewByDescription(rows, "tv2_" + settings.getString(R.string.Server));
		assertEquals(AppSettings.getInstance().getServer(), server.getText().toString());

		AppUtils.findViewByDescription(rows, "IV_FLAGGE_").performClick();
		Flaggen flags = RunningApp.open(Flaggen.class, shadowOf(settings).getNextStartedActivity());
		AppUtils.findViewByDescription((ViewGroup) flags.findViewById(R.id.TableLayoutFlaggen), "IV_FLAGGE_en").performClick();

		assertEquals("en", AppSettings.getInstance().getLanguage());
		assertEquals(Locale.ENGLISH, flags.getResources().getConfiguration().locale);
		assertTrue(flags.isFinishing());
		// the app restarts itself; here its process lives on for the next test
		java.util.List<Thread> restarting = restarts();
		assertEquals(1, restarting.size());
		restarting.get(0).interrupt();
	}
}
