package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.AutoCompleteTextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import app.database.JobDatabase;
import de.AMSMobileDemo.R;

/** The signature screen (Unterschrift) and its store (SignatureStore). */
@RunWith(RobolectricTestRunner.class)
public class UnterschriftTest {

	@Test
	public void aSignatureDrawnForTheJobIsStoredWithItsCroppedCopy() throws InterruptedException {
		Jobs.fresh();
		// as the status screen opens it for its job's signature
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Unterschrift.class).putExtra("name", "M1");
		Unterschrift screen = Robolectric.buildActivity(Unterschrift.class, intent).setup().get();
		// the window's surface comes up, and the panel's drawing starts on it
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(screen.drawingPanel).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : surface.getCallbacks())
			callback.surfaceCreated(surface);
		Thread.sleep(300);

		long t = SystemClock.uptimeMillis();
		screen.drawingPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
		screen.drawingPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
		screen.drawingPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 40, 0));
		screen.findViewById(R.id.ButtonUnterschriftOk).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("M1", shadowOf(screen).getResultIntent().getStringExtra("name"));
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(new File(files, "SIG_M1.png").exists());
		assertTrue(new File(files, "CRSIG_M1.png").exists());
		assertEquals(screen.drawingPanel.getWidth(), new SignatureStore("M1").getSignature().getWidth());
	}

	@Test
	public void aRequiredReceiverAndSignatureMustBeGiven() {
		Jobs.fresh();
		// as the status workflow opens it when the receiver's name and signature are required
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Unterschrift.class).putExtra("name", "M1")
				.putExtra("quittungsgeber", true).putExtra("quittungsgeberneeded", true).putExtra("unterschriftneeded", true);
		Unterschrift screen = Robolectric.buildActivity(Unterschrift.class, intent).setup().get();

		screen.findViewById(R.id.ButtonUnterschriftOk).performClick();
		assertEquals(screen.getString(R.string.QuittungsgebernameErforderlich), Jobs.shownMessage());

		((AutoCompleteTextView) screen.findViewById(R.id.autoCompleteTextView1)).setText("Erika Muster");
		screen.findViewById(R.id.ButtonUnterschriftOk).performClick();
		assertEquals(screen.getString(R.string.UnterschriftErforderlich), Jobs.shownMessage());
		assertFalse(screen.isFinishing());
		// the name is kept as a suggestion for the next receipt
		assertEquals("Erika Muster", JobDatabase.queryString("select name from personen"));
	}
}
