/*
 * Shows the load totals from JobDatabase.getLoadSums() as a read-only form with one section for
 * unloaded and one for loaded stops. Each section has an address-point count and a weight row. An
 * OK button closes the screen. Rows are added one by one through a FormBuilder attached to the
 * layout's settings container.
 */
package de.pridevex.android.AMSMobile;

import app.database.JobDatabase;
import app.tools.FormBuilder;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class BeladeInfo extends android.support.v7.app.AppCompatActivity {

	LinearLayout settingsLayout;
	FormBuilder tableHelper = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vieweinstellung);

		// Indexes 0 and 1 feed the unloaded section and 2 and 3 the loaded one, so the array needs
		// at least four entries.
		int i[] = JobDatabase.getLoadSums();

		TextView textViewSendungsbearbeitung = (TextView) findViewById(R.id.TextViewSendungsbearbeitung);
		// The shared layout's header text is blanked on this screen.
		textViewSendungsbearbeitung.setText("");

		settingsLayout = (LinearLayout) findViewById(R.id.LinearLayoutEinstellungen);
		if (tableHelper == null) {
			tableHelper = new FormBuilder(this, settingsLayout);
		}

		// unbeladen
		TableLayout tableEntlastung = tableHelper.addTableSection(getString(R.string.Unbeladen));

		TextView tv = tableHelper.addLabelValueRow(tableEntlastung, getString(R.string.AdrPunkte),
				Integer.toString(i[0]));
		tv.setContentDescription("");

		tv = tableHelper.addLabelValueRow(tableEntlastung, getString(R.string.Gewicht),
				Integer.toString(i[1]));
		// Only this row gets a non-empty content description; the others are set to empty strings.
		tv.setContentDescription("tv_gewicht_soll");

		// beladen
		TableLayout tableBeladung = tableHelper.addTableSection(getString(R.string.Beladen));

		tv = tableHelper.addLabelValueRow(tableBeladung, getString(R.string.AdrPunkte),
				Integer.toString(i[2]));
		tv.setContentDescription("");

		tv = tableHelper.addLabelValueRow(tableBeladung, getString(R.string.Gewicht),
				Integer.toString(i[3]));
		tv.setContentDescription("");

		// button OK
		TableLayout tableOK = tableHelper.addTableSection("");

		Button bOK = tableHelper.addButton(tableOK, getString(R.string.OK));
		bOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
