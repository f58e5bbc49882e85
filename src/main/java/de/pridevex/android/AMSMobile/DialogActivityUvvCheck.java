/*
 * Confirmation dialog for a container check that Back cannot close. The first button opens the uvv
 * screen for the container number passed in as "containernr", and the second starts uvv's
 * rejection dialog with that number; either button then closes this dialog.
 */
package de.pridevex.android.AMSMobile;

import app.tools.GlobalApp;

import android.content.Intent;
import android.view.View;

public class DialogActivityUvvCheck extends DialogActivity
{

	@Override
	public void onBackPressed()
	{
		return;
	}

	@Override
	public void OnButton1(View v)
	{
		String containernr = getIntent().getExtras().getString("containernr");

		Intent inspectionIntent = new Intent(GlobalApp.appContext, uvv.class);
		inspectionIntent.putExtra("Containernr", containernr);
		inspectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GlobalApp.appContext.startActivity(inspectionIntent);

		finish();

	}

	@Override
	public void OnButton2(View v)
	{
		String containernr = getIntent().getExtras().getString("containernr");

		uvv.startRejectionDialog(containernr, getParent());

		finish();
	}

}
