/*
 * Shows its layout and at once returns RESULT_OK to the caller, with no photo data attached.
 */
package de.pridevex.android.AMSMobile;

import android.app.Activity;
import android.os.Bundle;

import de.AMSMobileDemo.R;

public class fakefotoactivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fakefoto);

		setResult(RESULT_OK);
		finish();
	}
}
