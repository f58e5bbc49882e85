package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.JobDatabase;
import app2.AppSettings;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** Jobs 36 and 38: jobs and loadings requested or made from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobTest {

	MainFrame main;

	@Before
	public void started() throws Exception {
		RunningApp.start();
	}

	/** The screen that the menu entry opens. */
	private RequestJob open(int entry) {
		main = RunningApp.mainFrame();
		RunningApp.menu(main, main.getString(entry));
		return RunningApp.open(RequestJob.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static EditText field(RequestJob screen, int index) {
		java.util.List<EditText> fields = new java.util.ArrayList<EditText>();
		collect((ViewGroup) screen.findViewById(R.id.LinearLayoutEinstellungen), fields);
		return fields.get(index);
	}

	private static void collect(ViewGroup group, java.util.List<EditText> fields) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof EditText)
				fields.add((EditText) child);
			else if (child instanceof ViewGroup)
				collect((ViewGroup) child, fields);
		}
	}

	private static void press(RequestJob screen, int label) {
		AppUtils.findViewByDescription((ViewGroup) screen.findViewById(R.id.LinearLayoutEinstellungen), "btn_" + screen.getString(label)).performClick();
	}

	@Test
	public void aJobIsRequestedByItsNumber() {
		RunningApp.setting("requestjobenabled", "1");
		RequestJob screen = open(R.string.Requestjob);

		field(screen, 0).setText(" 4711 ");
		press(screen, R.string.Anfordern);

		assertEquals("$REQJOB#4711#", RunningApp.queued("$REQJOB#").replaceAll("[^\\x20-\\x7e].*", ""));
	}

	@Test
	public void aCreatedJobIsKeptAsARowUnderTheNumberItIsRequestedWith() {
		RunningApp.setting("createjobenabled", "1");
		RunningApp.setting("freetextentry", "1");
		RequestJob screen = open(R.string.Auftragerstellen);

		field(screen, 0).setText("Baustelle Nord");
		press(screen, R.string.Erstellen);

		Matcher sent = Pattern.compile("\\$CREJOB#Baustelle Nord#" + AppUtils.getInstance().getSessionId() + "###([-0-9a-f]{36})#").matcher(RunningApp.queued("$CREJOB#"));
		assertTrue(sent.lookingAt());
		assertEquals("Baustelle Nord", JobDatabase.queryString("select ANR from job where MessageNummer = '" + sent.group(1) + "'"));
	}

	@Test
	public void aRequiredPostcodeLeftEmptyIsMarkedAndNothingIsSent() {
		RunningApp.setting("createjobenabled", "1");
		RunningApp.setting("freetextentry", "1");
		RunningApp.setting("optionalfields", "PLZ_REQ");
		RequestJob screen = open(R.string.Auftragerstellen);

		field(screen, 0).setText("Baustelle Nord");
		press(screen, R.string.Erstellen);

		assertEquals(0, RunningApp.queued().size());
		TableRow row = (TableRow) field(screen, 1).getParent();
		assertEquals(Color.RED, ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
		assertEquals(0, JobDatabase.getIntFromSql("select count(*) from job"));
	}

	@Test
	public void aLoadingIsRequestedForAShipment() {
		RunningApp.setting("requestloadingmode", "1");
		RequestJob screen = open(R.string.RequestLoading);

		field(screen, 0).setText("SND-1");
		((RadioButton) AppUtils.findViewByDescription((ViewGroup) screen.findViewById(R.id.LinearLayoutEinstellungen), "rb_display_1")).setChecked(true);
		press(screen, R.string.Anfordern);

		assertEquals("$REQLOA#B#1#SND-1#", RunningApp.queued("$REQLOA#").replaceAll("[^\\x20-\\x7e].*", ""));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aJobTemplateOfTheMenuMakesTheJobFirstInTheList() {
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("insert into stammdaten (statusid, svText, language, typ) values (130600, 'UA', 'de', 5)");
		JobDatabase.execSql("insert into stammdaten (statusid, svText, language, typ) values (130600, 'Leergut abholen', 'de', 1)");
		JobDatabase.execSql("insert into stammdaten (statusid, svText, language, typ) values (130600, '30100', 'de', 3)");
		main = RunningApp.mainFrame();

		RunningApp.menu(main, "Leergut abholen");

		Matcher sent = Pattern.compile("\\$CREJO3#" + AppUtils.getInstance().getSessionId() + "#Leergut abholen######([-0-9a-f]{36})#")
				.matcher(RunningApp.queued("$CREJO3#"));
		assertTrue(sent.lookingAt());
		String where = " from job where MessageNummer = '" + sent.group(1) + "'";
		assertEquals("Leergut abholen", JobDatabase.queryString("select AName" + where));
		assertEquals("30100", JobDatabase.queryString("select a_vorstatus" + where));
		assertEquals(-1, JobDatabase.getIntFromSql("select pos" + where));
	}

	@Test
	public void aPickupIsMadeAtTheLastDeliveredAddress() {
		RunningApp.setting("createpickupmode", "3");
		AppSettings.getInstance().saveLastAddress("Baumarkt Sued", "Ringstrasse 40", "30159", "Hannover", "M7");
		RequestJob screen = open(R.string.Abholauftrag);

		press(screen, R.string.Erstellen);

		Matcher sent = Pattern.compile("\\$CREJO3#" + AppUtils.getInstance().getSessionId() + "#Baumarkt Sued#Ringstrasse 40#30159#Hannover###([-0-9a-f]{36})#")
				.matcher(RunningApp.queued("$CREJO3#"));
		assertTrue(sent.lookingAt());
		assertEquals("Hannover", JobDatabase.queryString("select AOrt from job where MessageNummer = '" + sent.group(1) + "'"));
	}
}
