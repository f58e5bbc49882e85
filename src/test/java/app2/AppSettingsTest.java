package app2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Xml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import de.AMSMobileDemo.R;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	private File configFile;

	@Before
	public void setUp() {
		configFile = new File(Environment.getExternalStorageDirectory(), AppSettings.getInstance().getConfigFileName());
		configFile.getParentFile().mkdirs();
		configFile.delete();
		RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().clear().commit();
		AppSettings.initLocalState();
	}

	private void writeConfig(byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(configFile);
		out.write(data);
		out.close();
		AppSettings.loadDefaults();
	}

	@Test
	public void theShippedConfigFilePointsTheDispatchServerAtThisMachineAndAbsentValuesTakeTheirDefaults() throws Exception {
		writeConfig(Files.readAllBytes(Paths.get("src/main/assets/ais-mobile-connection.xml")));
		AppSettings settings = AppSettings.getInstance();

		assertEquals("127.0.0.1", settings.getServer());
		assertEquals(4700, settings.getPort());
		assertFalse(settings.isSslEnabled());
		assertEquals("AMS1", settings.getDeviceId());
		assertEquals("ams1", settings.getClientName());
		assertEquals("de", settings.getLanguage());
		// absent from the file
		assertEquals(1, settings.getLocationMode());
		assertEquals(60, settings.getKeepAliveInterval());
		assertEquals("1", settings.getReportScale());
		assertEquals(-1, settings.getSignatureLines());
		assertEquals(1, settings.getQuittungMode(false, 10));
		assertEquals(null, settings.getPickupAction());
		assertEquals(0, settings.getStartPackage().length);
	}

	@Test
	public void readsValuesListsAndLabelsAndAnEncryptedFile() throws Exception {
		String xml = "<root><SslEnabled>true</SslEnabled><sslport>443</sslport><reappearable>3, 17</reappearable>"
				+ "<barcodetypids>4,x,9</barcodetypids><colli>Packstück</colli><pickupreceiptenabled>0</pickupreceiptenabled></root>";
		byte[] key = MessageDigest.getInstance("SHA-256").digest("PLACEHOLDER_PASSPHRASE".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		writeConfig(cipher.doFinal(xml.getBytes("UTF-8")));
		AppSettings settings = AppSettings.getInstance();

		assertTrue(settings.isSslEnabled());
		assertEquals(443, settings.getConnectionPort());
		assertTrue(settings.isReappearable(17));
		assertFalse(settings.isReappearable(1));
		assertEquals(2, settings.getBarcodeTypIds().size());
		assertEquals("Packstück", settings.getText(R.string.app_name, "Colli"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), settings.getText(R.string.app_name, "unbekannt"));
		assertEquals(0, settings.getQuittungMode(false, 30));
		assertEquals(1, settings.getQuittungMode(true, 30));
	}

	@Test
	public void valuesSetWhileRunningAreKeptAcrossARestartAndWinOverTheFile() throws Exception {
		writeConfig("<root><language>de</language><carrierid>3</carrierid></root>".getBytes("UTF-8"));
		AppSettings settings = AppSettings.getInstance();
		settings.setLanguage("en");
		settings.setCarrierId(7);
		settings.setHostAddress("10.1.2.3");
		settings.saveLastAddress("Muster GmbH", "Hauptstr. 1", "12345", "Berlin", "M42");

		AppSettings.loadDefaults();
		AppSettings.initLocalState();

		assertEquals("en", settings.getLanguage());
		assertEquals(7, settings.getCarrierId());
		assertTrue(settings.isVehicleLoggedIn());
		assertEquals("10.1.2.3", settings.getFallbackIp());
		assertArrayEquals(new String[]{"Muster GmbH", "Hauptstr. 1", "12345", "Berlin", "M42"}, settings.getJobFields());
		settings.setVehicleLoggedIn(false);
		assertFalse(settings.isVehicleLoggedIn());
	}

	@Test
	public void thePoisOfTheConfigKeepWhetherTheVehicleIsInside() throws Exception {
		writeConfig("<root><pois>Depot Bremen|53.0793|8.8017;Rastplatz|52.0|x;Hafen|53.1|8.7</pois></root>".getBytes("UTF-8"));
		AppSettings.getInstance().refreshSettings();
		assertEquals(2, AppSettings.jobs.size());
		assertEquals("Depot Bremen", AppSettings.jobs.get(0).name);
		assertEquals(8.8017, AppSettings.jobs.get(0).longitude, 1e-9);

		AppSettings.jobs.get(1).inside = true;
		AppSettings.getInstance().save();
		AppSettings.loadDefaults();
		AppSettings.initLocalState();
		AppSettings.getInstance().refreshSettings();
		assertFalse(AppSettings.jobs.get(0).inside);
		assertTrue(AppSettings.jobs.get(1).inside);
	}

	@Test
	public void aPhoneNumberIsFoundOnlyAmongTheAllowedNumbers() {
		assertEquals("", AppSettings.checkPhoneNumber("01711234567"));

		File path = RuntimeEnvironment.getApplication().getDatabasePath("AMSMobile.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		// the app made its database when it started, if an earlier test had not
		db.execSQL("CREATE TABLE IF NOT EXISTS allowedtelnr (ID INTEGER PRIMARY KEY AUTOINCREMENT, tel varchar(30))");
		db.execSQL("insert into allowedtelnr (tel) values ('0171 123-4567')");
		db.close();

		assertEquals("0171 123-4567", AppSettings.checkPhoneNumber("0171/1234567"));
		assertEquals("", AppSettings.checkPhoneNumber("0171 7654321"));
		assertEquals("", AppSettings.checkPhoneNumber(" "));
	}

	@Test
	public void configParsingStepsFromStartTagToStartTagAndRejectsAnotherRoot() throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader("<root><status id=\"1\"><km>5</km></status></root>"));
		AppSettings.expectStartTag(parser, "root");
		AppSettings.nextElement(parser);
		assertEquals("status", parser.getName());
		AppSettings.nextElement(parser);
		assertEquals("5", parser.nextText());
		AppSettings.nextElement(parser);
		assertEquals(null, parser.getName());

		parser.setInput(new StringReader("<config/>"));
		try {
			AppSettings.expectStartTag(parser, "root");
			throw new AssertionError("another root was taken");
		} catch (XmlPullParserException expected) {
		}
	}
}
