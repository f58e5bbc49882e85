package app.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import app2.AppSettings;
import app2.ConnectionEnums.ConnectionState;
import app2.ModuleManager;

/**
 * Starts the program as Android does with its manifest, Robolectric being the host, and shows its main
 * screen. Not a test (its name does not end in Test): the README's start command runs it,
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Robolectric creates the manifest's Application, GlobalApp, whose onCreate starts the INIT thread. This
 * does the host's part: it puts the config file where the app reads it (as adb push would; the file given
 * by -Dconfig=FILE, else src/main/assets/ais-mobile-connection.xml), grants what the manifest asks for,
 * starts the manifest's launcher activity, waits for the INIT thread and for the server's login, then
 * prints the screen's visible texts and indicators and draws it into target/mainframe.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// as on a device, external storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File config = new File(Environment.getExternalStorageDirectory(), AppSettings.getInstance().getConfigFileName());
		config.getParentFile().mkdirs();
		Files.copy(Paths.get(System.getProperty("config", "src/main/assets/ais-mobile-connection.xml")), config.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		PackageManager pm = app.getPackageManager();
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

		launch = pm.getLaunchIntentForPackage(app.getPackageName());
		screen = launch(launch);
		for (int i = 0; i < 600 && !GlobalApp.isAppReady(); i++)
			idle(100);
		for (int i = 0; i < 100 && ModuleManager.getInstance().getEselState() != ConnectionState.LOGGED_IN; i++)
			idle(100);
		// what the server sends right after the login (a text message, say) reaches the screen
		idle(2000);

		System.out.println("=== " + app.getClass().getName() + " started " + screen.getClass().getSimpleName()
				+ "; INIT ready: " + GlobalApp.isAppReady() + "; server (" + AppSettings.getInstance().getServer() + ":"
				+ AppSettings.getInstance().getPort() + "): " + ModuleManager.getInstance().getEselState()
				+ "; CAN module: " + (ModuleManager.getInstance().getCanBus() != null ? "started" : "off"));
		System.out.println("Title: " + screen.getTitle());
		print(screen.getWindow().getDecorView());

		View root = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File("target/mainframe.png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
			System.out.println("The app also opened: " + started.getComponent().getShortClassName());
		System.out.println("Picture: " + png.getPath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private Intent launch;
	private Activity screen;

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Lets the app's threads run, then the main thread. A MainFrame that found the app not ready finishes and
	 * asks for a new one: the host starts it. */
	private void idle(long millis) throws Exception {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (screen.isFinishing() && next != null && launch.getComponent().equals(next.getComponent()))
			screen = launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Each shown text and image, in the order of the view tree: "id: text", or "id: drawable" for an image. */
	private static void print(View view) {
		if (!view.isShown())
			return;
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + id + ((TextView) view).getText());
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && id.length() > 0) {
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			System.out.println("  " + id + (res > 0 ? view.getResources().getResourceEntryName(res) : "image"));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
