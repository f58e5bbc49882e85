package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.JobDatabase;

import de.AMSMobileDemo.R;

/** Job 28: a photo for a job or the truck, taken by the camera app and sent to the server with its remark. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	@Before
	public void started() throws Exception {
		RunningApp.start();
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
	}

	/** The camera app takes the picture into the file it was handed and answers OK. */
	static void takePicture(Activity screen) throws Exception {
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(target);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void aPhotoOfTheJobGoesOutWithTheRemark() throws Exception {
		RunningApp.setting("photomode", "1");
		Auftragsliste list = Robolectric.buildActivity(Auftragsliste.class,
				new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false)).setup().get();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.ListViewAuftragsliste);
		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
		RunningApp.choose(list.getString(R.string.Foto));
		LkwFoto screen = RunningApp.open(LkwFoto.class, shadowOf(list).getNextStartedActivity());

		screen.OnClickFoto(null);
		takePicture(screen);
		((EditText) screen.findViewById(R.id.editTextBemerkungLKWPhoto)).setText("Kratzer an der Tuer");
		screen.OnButtonOk(null);

		String sent = RunningApp.queued("$AISPIC#");
		assertTrue(sent, sent.matches("(?s)\\$AISPIC#M1\\|\\d{14}\\|\\|Kratzer an der Tuer#\u00ff\u00d8.*"));
		assertTrue(screen.isFinishing());
	}

	static void photoStatus(int id, String type, String name) {
		JobDatabase.execSql("insert into stammdaten (statusid, svText, language, typ) values (" + id + ", '" + type + "', 'de', 5)");
		JobDatabase.execSql("insert into stammdaten (statusid, svText, language, typ) values (" + id + ", '" + name + "', 'de', 1)");
	}

	@Test
	public void aPictureOfTheTruckIsSentAsATruckStatus() throws Exception {
		RunningApp.setting("photodialogenabled", "1");
		photoStatus(130501, "F1", "Tankquittung");
		photoStatus(130502, "S1", "Schaden");
		LKWStatus truck = Robolectric.buildActivity(LKWStatus.class).setup().get();
		LinearLayout buttons = (LinearLayout) truck.findViewById(R.id.LinearLayoutLKWStatus);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (truck.getString(R.string.Foto).equals(((TextView) buttons.getChildAt(i)).getText().toString()))
				buttons.getChildAt(i).performClick();
		// without a job only the truck's photos are offered
		assertEquals(1, ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter().getCount());
		RunningApp.choose("Tankquittung");
		LkwFoto screen = RunningApp.open(LkwFoto.class, shadowOf(truck).getNextStartedActivity());

		screen.OnClickFoto(null);
		takePicture(screen);
		((EditText) screen.findViewById(R.id.editTextBemerkungLKWPhoto)).setText("Beleg 42");
		screen.OnButtonOk(null);

		String sent = RunningApp.queued("$AISLSM#");
		assertTrue(sent, sent.matches("(?s)\\$AISLSM#0000#Tankquittung#130501#\\d{14}#2#Beleg 42###\u00ff\u00d8.*"));
	}

	@Test
	public void aDamagePhotoAtTheEndStatusGoesOutAsPi2AndMarksTheJob() throws Exception {
		RunningApp.setting("pi2enabled", "1");
		// as PhotoDialogs starts it for the delivery status's "Schaden" photo
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LkwFoto.class).putExtra("statusid", "130502")
				.putExtra("statusname", "Schaden").putExtra("statustyp", "S").putExtra("endstatusfoto", true).putExtra("messagenummer", "M1");
		LkwFoto screen = Robolectric.buildActivity(LkwFoto.class, intent).setup().get();

		screen.OnClickFoto(null);
		takePicture(screen);
		screen.OnButtonOk(null);

		assertTrue(RunningApp.queued("$AISPI2").matches("(?s)\\$AISPI2\\|130502#M1\\|\\d{14}\\|\\|#\u00ff\u00d8.*"));
		assertEquals(1, JobDatabase.getIntFromSql("select hasSchadensfoto from job where MessageNummer = 'M1'"));
	}

	@Test
	public void aPhotoShownFirstCanAskTheServerForThePhotosData() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "foto.jpg");
		OutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// as AppUtils.sendPicture starts it in FotoActivity mode for a photo of type 1
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FotoActivity.class).putExtra("ImageUri", Uri.fromFile(picture))
				.putExtra("MessageNumber", "M1").putExtra("EndstatusPhoto", false).putExtra("PhotoType", 1);
		FotoActivity screen = Robolectric.buildActivity(FotoActivity.class, intent).setup().get();

		screen.OnButtonOk(null);

		assertTrue(RunningApp.queued("$AISQPI#").matches("(?s)\\$AISQPI#M1\\|\\d{14}#\u00ff\u00d8.*"));
		assertEquals(2, JobDatabase.getIntFromSql("select fotostatus from job where MessageNummer = 'M1'"));
		assertEquals(2, shadowOf(screen).getResultCode());
	}
	@Test
	public void aPhotoShownFirstWhoseFileIsGoneIsNeitherRecordedNorSent() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "fehlt.jpg");
		picture.delete();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FotoActivity.class).putExtra("ImageUri", Uri.fromFile(picture))
				.putExtra("MessageNumber", "M1").putExtra("EndstatusPhoto", false).putExtra("PhotoType", 0);
		FotoActivity screen = Robolectric.buildActivity(FotoActivity.class, intent).setup().get();

		screen.OnButtonOk(screen.findViewById(R.id.imageViewFoto));

		assertEquals(0, JobDatabase.getIntFromSql("select ifnull(fotostatus, 0) from job where MessageNummer = 'M1'"));
		java.util.List<String> sent = RunningApp.queued();
		assertTrue(sent.toString(), sent.isEmpty());
		assertTrue(!screen.isFinishing());
	}
}
