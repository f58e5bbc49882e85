package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.database.JobDatabase;
import app2.AppSettings;
import app2.ConnectionEnums.ConnectionState;
import app2.ModuleManager;
import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.MainFrame;

/** The program's start as Android does it from the manifest; the dispatch stand-in comes up on this machine after it. */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void withThePermissionsGrantedTheAppGetsReadyAndMainFrameShowsItsDashboardAndTheServerOnceItIsUp() throws Exception {
		int port = freePort();
		String config = new String(Files.readAllBytes(Paths.get("src/main/assets/ais-mobile-connection.xml")), "UTF-8");
		File file = new File(Environment.getExternalStorageDirectory(), AppSettings.getInstance().getConfigFileName());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(config.replace("<port>4700</port>", "<port>" + port + "</port><canbus>1</canbus>").getBytes("UTF-8"));
		out.close();
		ContentValues job = new ContentValues();
		job.put("MessageNummer", "M1");
		job.put("viewed", 0);
		job.put("TourAuftrag", 0);
		JobDatabase.insertRow("job", job);

		Application app = RuntimeEnvironment.getApplication();
		assertEquals(GlobalApp.class, app.getClass());
		PackageManager pm = app.getPackageManager();
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainFrame.class.getName(), launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(MainFrame.class, launch).setup().get();

		waitFor(300, ConnectionState.FAIL);
		assertTrue(GlobalApp.isAppReady());
		// the modules are started: the server link, which finds no server, and the CAN module
		assertEquals(ConnectionState.FAIL, ModuleManager.getInstance().getEselState());
		assertNotNull(ModuleManager.getInstance().getCanBus());
		assertEquals(R.drawable.server_connection_off, drawable(screen, R.id.imageViewEsel));
		assertEquals(R.drawable.gps_off, drawable(screen, R.id.imageViewGPS));
		TextView jobs = (TextView) screen.findViewById(R.id.TextViewAuftraegeAnz);
		assertEquals(View.VISIBLE, jobs.getVisibility());
		assertEquals("1", jobs.getText().toString());
		assertEquals("- km/h", ((TextView) screen.findViewById(R.id.TextViewSpeed)).getText().toString());

		// the dispatch server comes up: the app, which keeps trying, logs in
		System.setIn(new ByteArrayInputStream(new byte[0]));
		standin.DispatchServer.main(new String[] { "--port", String.valueOf(port), "--http-port", String.valueOf(freePort()) });
		waitFor(900, ConnectionState.LOGGED_IN);
		assertEquals(ConnectionState.LOGGED_IN, ModuleManager.getInstance().getEselState());
		assertEquals(R.drawable.server_connection_on, drawable(screen, R.id.imageViewEsel));
	}

	private static void waitFor(int tenths, ConnectionState state) throws InterruptedException {
		for (int i = 0; i < tenths && ModuleManager.getInstance().getEselState() != state; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int drawable(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
