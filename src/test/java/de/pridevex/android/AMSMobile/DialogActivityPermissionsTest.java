package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

import app.tools.GlobalApp;
import app2.ConnectionEnums.ConnectionState;
import app2.ModuleManager;
import de.AMSMobileDemo.R;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityPermissionsTest {

	@Test
	public void aMissingPermissionOpensTheDialogFromMainFrameAndAllowingItContinuesTheStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// two are there, granted at install; the others are missing
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		MainFrame main = Robolectric.buildActivity(MainFrame.class).setup().get();

		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogActivityPermissions.class.getName(), started.getComponent().getClassName());
		String[] denied = started.getStringArrayExtra("Denied");
		assertTrue(Arrays.asList(denied).contains(Manifest.permission.CAMERA));
		assertFalse(Arrays.asList(denied).contains(Manifest.permission.INTERNET));
		assertFalse("the start waits for the permissions", GlobalApp.isAppReady());

		DialogActivityPermissions dialog = Robolectric.buildActivity(DialogActivityPermissions.class, started).setup().get();
		dialog.findViewById(R.id.ButtonDialog01).performClick();
		PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
		assertEquals(99, request.requestCode);
		assertArrayEquals(denied, request.requestedPermissions);
		// the person allows them
		shadowOf(app).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		dialog.onRequestPermissionsResult(99, request.requestedPermissions, granted);
		assertEquals(dialog.getString(R.string.PermissionInfoOk), ((TextView) dialog.findViewById(R.id.TextViewDialogText)).getText().toString());
		dialog.findViewById(R.id.ButtonDialog01).performClick();
		assertTrue(dialog.isFinishing());

		for (int i = 0; i < 100 && !GlobalApp.isAppReady(); i++)
			Thread.sleep(100);
		assertTrue(GlobalApp.isAppReady());
		for (int i = 0; i < 50 && ModuleManager.getInstance().getEselState() == ConnectionState.NONE; i++)
			Thread.sleep(100);
		assertNotEquals("the server link is started", ConnectionState.NONE, ModuleManager.getInstance().getEselState());
		// MainFrame, built before the app was ready, makes way for a new one
		for (int i = 0; i < 30 && !main.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(main.isFinishing());
		assertEquals(MainFrame.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
