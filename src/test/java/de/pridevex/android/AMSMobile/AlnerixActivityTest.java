package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alnerix.sapp.lappserviceutils.EndOfTourResult;
import com.alnerix.sapp.lappserviceutils.PackagePayResult;
import com.alnerix.sapp.lappserviceutils.SAppMessage;
import com.alnerix.sapp.lappserviceutils.WHAT;

import app.database.JobDatabase;
import de.AMSMobileDemo.R;

/**
 * Job 39: card payment and end of tour through the payment app, which is another program: the test
 * stands at its service's end, takes what the screen sends and answers as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class AlnerixActivityTest {

	final List<SAppMessage> received = new ArrayList<SAppMessage>();
	Messenger screen;

	@Before
	public void thePaymentAppIsInstalled() throws Exception {
		RunningApp.start();
		PackageInfo app = new PackageInfo();
		app.packageName = "com.alnerix.sapp.sapp";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				data.setClassLoader(SAppMessage.class.getClassLoader());
				received.add((SAppMessage) data.getParcelable("obj"));
				screen = msg.replyTo;
			}
		});
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.alnerix.sapp.sapp", "com.alnerix.sapp.sapp.LAppService"), service.getBinder());
	}

	private SAppMessage last() {
		shadowOf(Looper.getMainLooper()).idle();
		return received.get(received.size() - 1);
	}

	private void answer(WHAT what, int arg1, int arg2, String data) throws RemoteException {
		SAppMessage answer = new SAppMessage(what, arg1, arg2, data);
		answer.setToken("T-1");
		answer.send(screen, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlnerixActivity open(Intent intent) throws RemoteException {
		AlnerixActivity payment = Robolectric.buildActivity(AlnerixActivity.class, intent).setup().get();
		assertEquals(WHAT.SetReplyTo, last().getWhat());
		answer(WHAT.Ack, WHAT.SetReplyTo.ordinal(), 1, "");
		return payment;
	}

	@Test
	public void aCardPaymentOfTheJobIsReportedOnceThePaymentAppAnswers() throws Exception {
		AuftraegeTest.job("M1", 20, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("update job set alnerix_amount = '50,00', alnerix_customertype = 'Forwarder' where MessageNummer = 'M1'");
		// as the delivery status screen opens it
		AlnerixActivity payment = open(new Intent(RuntimeEnvironment.getApplication(), AlnerixActivity.class).putExtra("AuftragsId", "M1"));
		assertEquals(WHAT.QueryResults, last().getWhat());
		EditText amount = (EditText) payment.findViewById(R.id.editText_payment_amountCard);
		assertEquals("50.00", amount.getText().toString());

		// more than is owed is refused
		amount.setText("60.00");
		payment.OnClickOK(null);
		assertEquals(WHAT.QueryResults, last().getWhat());

		amount.setText("50.00");
		payment.OnClickOK(null);
		assertEquals(WHAT.NewPayment, last().getWhat());
		String id = JobDatabase.queryString("select messageID from alnerixPayments where jobId = 'M1'");
		assertEquals("Unknown", JobDatabase.queryString("select paymentResult from alnerixPayments where jobId = 'M1'"));

		PackagePayResult result = new PackagePayResult();
		result.messageId = id;
		result.trackingNumber = "AM1";
		result.paymentResult = PackagePayResult.RESULT.Success;
		result.amount = new BigDecimal("50.00");
		answer(WHAT.Result, 0, 0, result.toJSON().toString());
		assertEquals(WHAT.GotResult, last().getWhat());
		answer(WHAT.Ack, WHAT.GotResult.ordinal(), WHAT.Result.ordinal(), result.toJSON().toString());

		assertEquals("Success", JobDatabase.queryString("select paymentResult from alnerixPayments where jobId = 'M1'"));
		List<String> sent = RunningApp.queued();
		assertTrue(sent.toString(), sent.get(0).contains("$AISSOJ#0000#M1##30242#50.00|Unknown|Unknown||" + id + "||#"));
		// and the job is paid in full
		assertTrue(sent.get(1).contains("$AISSOJ#0000#M1##30246##"));
	}

	@Test
	public void theEndOfTourGoesToThePaymentAppAndItsClosingToTheServer() throws Exception {
		// as home closing opens it
		AlnerixActivity payment = open(new Intent(RuntimeEnvironment.getApplication(), AlnerixActivity.class).putExtra("EndOfTour", true));
		assertEquals(WHAT.EndOfTour, last().getWhat());

		EndOfTourResult closing = new EndOfTourResult();
		closing.result = EndOfTourResult.RESULT.Success;
		closing.terminalId = "T77";
		closing.closeOutSum = new BigDecimal("120.50");
		answer(WHAT.Ack, WHAT.GotResult.ordinal(), WHAT.EndOfTourResult.ordinal(), closing.toJSON().toString());

		String sent = RunningApp.queued("$AISLAVHOME#");
		assertTrue(sent, sent.startsWith("$AISLAVHOME#0000#{"));
		assertTrue(sent.contains("\"terminalId\":\"T77\"") && sent.contains("\"closeOutSum\":\"120.50\""));
		assertTrue(payment.isFinishing());
	}
}
