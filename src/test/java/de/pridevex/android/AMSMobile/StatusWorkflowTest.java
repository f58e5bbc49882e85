package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.JobDatabase;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** The job's status workflow (StatusHandler) and the prompts it opens. */
@RunWith(RobolectricTestRunner.class)
public class StatusWorkflowTest {

	/** A text of the server's master data for the status (type 1 its name, 4 its prompt). */
	private static void text(int statusId, int type, String text) {
		JobDatabase.execSqlWithArgs("insert into stammdaten (statusid, typ, svText, language) values (?, ?, ?, 'de')", new Object[] { statusId, type, text });
	}

	private static String firstMenuEntry(Auftragsliste list) {
		Jobs.tapLastJob(list);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString();
	}

	@Test
	public void theJobMenuOffersTheNextWorkflowStatusAndItsPromptOpensTheForm() {
		Jobs.fresh();
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("update job set a_vorstatus = '1001' where MessageNummer = 'M1'");
		text(101001, 1, "Angekommen");
		// the prompt names the form's line in the workflow file at its sixth character
		text(101001, 4, "Form 0");
		Auftragsliste list = Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false));

		assertEquals("Angekommen", firstMenuEntry(list));
		RunningApp.choose("Angekommen");
		ShadowActivity.IntentForResult form = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(WorkFlowDialog.class.getName(), form.intent.getComponent().getClassName());
		assertEquals(5000, form.requestCode);
		assertEquals(0, form.intent.getIntExtra("position", -1));
		assertEquals(101001, form.intent.getIntExtra("nextStateMachineStatusid", 0));
		WorkFlowDialog dialog = Robolectric.buildActivity(WorkFlowDialog.class, form.intent).setup().get();
		assertEquals("Zusatzerfassung", ((TextView) dialog.findViewById(R.id.TextViewTitle)).getText().toString());
		((EditText) AppUtils.findViewByDescription(dialog.findViewById(R.id.LinearLayoutWorkflow), "e_Bemerkung")).setText("Rampe 4");
		dialog.findViewById(R.id.ButtonstatusOK).performClick();
		// the form's text for the job, and the status
		String sent = Jobs.sent();
		assertTrue(sent, sent.matches("(?s).*Auftrag M1, \\d{14}: Rampe 4#.*\\$AISSOJ#0000#M1##101001#Angekommen#.*"));
	}

	@Test
	public void eachStatusIsSentAndTheLastOneOfADeliveryFinishesTheJob() {
		Jobs.fresh();
		AuftraegeTest.job("M1", 20, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("update job set e_vorstatus = '2001,2002' where MessageNummer = 'M1'");
		text(102001, 1, "Angekommen");
		text(102002, 1, "Entladen");
		Auftragsliste list = Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false));
		assertEquals("Angekommen", firstMenuEntry(list));

		assertFalse(StatusHandler.updateStatemachineStatus(102001, "Angekommen", "M1", "Angekommen", 0, 0, 0));
		assertTrue(Jobs.sent().contains("$AISSOJ#0000#M1##102001#Angekommen#"));
		assertEquals("Entladen", firstMenuEntry(list));

		assertTrue(StatusHandler.updateStatemachineStatus(102002, "Entladen", "M1", "Entladen", 0, 0, 0));
		assertTrue(Jobs.sent().contains("$AISSOJ#0000#M1##102002#Entladen#"));
		assertEquals("0", JobDatabase.queryString("select count(*) from job"));
	}

	@Test
	public void theCustomFormKeepsItsValuesForTheStatusAndWantsItsRequiredText() {
		Jobs.fresh();
		// as StatusHandler opens it for a status whose prompt is a form definition
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), customdialog.class).putExtra("dialog", "1#TR|,2#I|")
				.putExtra("MessageNummer", "M1").putExtra("NextStatus", "");
		customdialog form = Robolectric.buildActivity(customdialog.class, intent).setup().get();
		EditText text = (EditText) AppUtils.findViewByDescription(form.container, "SI1_EditText");
		EditText count = (EditText) AppUtils.findViewByDescription(form.container, "SI2_Integer");

		form.onBtnOK(null);
		assertEquals(form.getString(R.string.TextEingeben), Jobs.shownMessage());
		assertFalse(form.isFinishing());

		text.setText("Rampe 4");
		count.setText("3");
		form.onBtnOK(null);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("|1~T~Rampe 4|2~I~3", customdialog.readSavedValues(form));
	}

	@Test
	public void aSignatureThatWantsTheSignersNameIsNotTakenWithoutIt() {
		Jobs.fresh();
		// a form whose signature field wants the signer's name ("r")
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), customdialog.class).putExtra("dialog", "1#Sr|")
				.putExtra("MessageNummer", "M1").putExtra("NextStatus", "");
		customdialog form = Robolectric.buildActivity(customdialog.class, intent).setup().get();
		// the receiver signed, and the signature screen gave no name
		new SignatureStore("cds_1").setSignature(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));

		form.onBtnOK(null);
		assertEquals(form.getString(R.string.QuittungsgebernameErforderlich), Jobs.shownMessage());
		assertFalse(form.isFinishing());
	}
}
