/*
 * Permission dialog built on DialogActivity that takes the permissions to request from the
 * "Denied" string array extra. Button 1 acts twice. The first press requests the permissions, and
 * the result callback updates the text and records whether all of them were granted. The second
 * press either calls initStorage or sets skip-auth, then closes. With no denied permissions,
 * initStorage runs at creation. Back is ignored.
 */
package de.pridevex.android.AMSMobile;

import app.tools.GlobalApp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class DialogActivityPermissions extends DialogActivity {
	
	String[] deniedPermissions = new String[0];
	boolean permissionsGranted = false;
	boolean permissionRequested = false;
	
	/* (non-Javadoc)
	 * @see de.pridevex.android.AMSMobile.DialogActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Bundle bundle = getIntent().getExtras();
		deniedPermissions = bundle.getStringArray("Denied");

		if (deniedPermissions == null || deniedPermissions.length <= 0) {
			GlobalApp.initStorage();
		}
	}

	/* (non-Javadoc)
	 * @see de.pridevex.android.AMSMobile.DialogActivity#OnButton1(android.view.View)
	 */
	@Override
	public void OnButton1(View v) {
		if (!permissionRequested)
		{
			// Request code 99 is the one onRequestPermissionsResult checks; it ignores other
			// codes.
			ActivityCompat.requestPermissions(this, deniedPermissions, 99);
			permissionRequested = true;
		} 
		else {
			// A second press before the result arrives finds permissionsGranted still false and
			// continues with skip-auth.
			if (!permissionsGranted)
				GlobalApp.setSkipAuth();	// continue without the permissions
			else
				GlobalApp.initStorage();
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 99) {
			boolean ok = true;
			// Every entry must be granted; an empty results array leaves ok true.
			for (int res: grantResults) {
				if (res != PackageManager.PERMISSION_GRANTED)
				{
					ok = false;
					break;
				}
			}
			
			if (!ok) {
				TextView textViewDialogText = (TextView) findViewById(R.id.TextViewDialogText);
				textViewDialogText.setText(getString(R.string.PermissionsInfoFail));
			}
			else {
				TextView textViewDialogText = (TextView) findViewById(R.id.TextViewDialogText);
				textViewDialogText.setText(getString(R.string.PermissionInfoOk));
				permissionsGranted = true;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back-Button deaktiviert
	}

}
