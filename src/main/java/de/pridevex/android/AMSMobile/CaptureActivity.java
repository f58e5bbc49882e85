/*
 * Scanner screen that reuses the ZXing CaptureActivity, switched to fullscreen with its own layout
 * and a half-transparent action bar background.
 */
package de.pridevex.android.AMSMobile;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;

import de.AMSMobileDemo.R;

public class CaptureActivity extends com.google.zxing.client.android.CaptureActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.capturemobile);
		
		Drawable d = getResources().getDrawable(R.drawable.ab_background);
		// Alpha runs from 0 to 255, so 100 leaves the background about 39% opaque.
		d.setAlpha(100);
		android.support.v7.app.ActionBar action = getSupportActionBar();
		if (action != null)
			action.setBackgroundDrawable(d);
	}

}
