package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app2.AppSettings;
import de.AMSMobileDemo.R;

@RunWith(RobolectricTestRunner.class)
public class RequestJoblistTest {

	private static final String ORDERS = "<GetOpenOrdersBySourcetypResponse><GetOpenOrdersBySourcetypResult><DocumentElement>"
			+ "<OpenOrders><anr>100234</anr><auftragstypid>10</auftragstypid><a_adressname>Spedition Muster GmbH</a_adressname>"
			+ "<a_strasse>Hafenstrasse 12</a_strasse><a_postleitzahl>28217</a_postleitzahl><a_ort>Bremen</a_ort>"
			+ "<e_adressname>Lager Nord</e_adressname><hinweistext>Rampe 4</hinweistext><ggvs>false</ggvs><id>1</id></OpenOrders>"
			+ "<OpenOrders><anr>100235</anr><auftragstypid>20</auftragstypid><a_adressname>Lager Nord</a_adressname>"
			+ "<e_adressname>Baumarkt Sued</e_adressname><e_strasse>Ringstrasse 40</e_strasse><e_postleitzahl>30159</e_postleitzahl>"
			+ "<e_ort>Hannover</e_ort><ggvs>false</ggvs><id>2</id></OpenOrders>"
			+ "</DocumentElement></GetOpenOrdersBySourcetypResult></GetOpenOrdersBySourcetypResponse>";

	@Test
	public void showsTheOpenOrdersOfTheXmlList() throws Exception {
		// in UI test mode the list comes from this file instead of the web service
		File file = new File(Environment.getExternalStorageDirectory(), "UITest_Configs/Mobile/Test_039.Auftragsliste.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ORDERS.getBytes(StandardCharsets.UTF_8));
		RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0).edit().putString("uitestmode", "1").commit();
		AppSettings.initLocalState();

		RequestJoblist screen = Robolectric.buildActivity(RequestJoblist.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) screen.findViewById(R.id.ListViewAuftragsliste);
		assertEquals(2, list.getAdapter().getCount());
		AuftragItem pickup = (AuftragItem) list.getAdapter().getItem(0);
		assertEquals("100234", pickup.zone);
		assertEquals("Spedition Muster GmbH", pickup.location);
		AuftragItem delivery = (AuftragItem) list.getAdapter().getItem(1);
		assertEquals("Baumarkt Sued", delivery.location);
		assertTrue(delivery.isUrgent);

		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("Auftrag 100235", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Baumarkt Sued\nRingstrasse 40\n30159 Hannover", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void aSmallScreenShowsTheListToo() throws Exception {
		org.robolectric.util.ReflectionHelpers.setStaticField(app.tools.GlobalApp.class, "smallScreen", true);
		try {
			showsTheOpenOrdersOfTheXmlList();
		} finally {
			org.robolectric.util.ReflectionHelpers.setStaticField(app.tools.GlobalApp.class, "smallScreen", false);
		}
	}
}
