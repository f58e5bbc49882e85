/*
 * Shows a scan prompt whose message and single button depend on scanType, and keeps the current
 * dialog in the static instance field, set in onCreate and cleared on a button press and in
 * onDestroy. Callers set scanType and scanListener before showing it. Only scanType goes through
 * the saved bundle, so after recreation the listener is taken from the hosting activity if it
 * implements ValueListener.
 */
package de.pridevex.android.AMSMobile;

import app2.ModuleManager;
import ais.log.Logger;
import ais.log.ValueListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.AMSMobileDemo.R;

public class ScanDialog extends DialogFragment
{
	private Logger logger;
	/**
	 * Package-visible static reference to the most recently created dialog, null once that dialog
	 * is dismissed by its button or destroyed.
	 */
	static ScanDialog instance;

	public ScanType scanType = ScanType.Quittungsgeberscan;

	public ValueListener scanListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onDestroy logs through this logger, so it must be created here; the check keeps an
		// existing one.
		if (logger == null)
		{
			logger = ModuleManager.getInstance().createLogger("DialogScan::");
		}
		instance = this;
		// A dialog that the system recreates, e.g. on rotation, gets its scan type back, and the
		// hosting activity as its listener.
		if (savedInstanceState != null)
		{
			scanType = (ScanType) savedInstanceState.getSerializable("scanType");
			if (getActivity() instanceof ValueListener)
			{
				scanListener = (ValueListener) getActivity();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("scanType", scanType);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// For Quittungsgeberscan the only button dismisses the dialog. For Seriennummerscan it
		// first reports the value 0 to scanListener. Any other scanType, including a null one from
		// the bundle, returns null.
		if (scanType == ScanType.Quittungsgeberscan)
			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.QuittungsgeberScannen)
					.setPositiveButton(R.string.Abbrechen, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{

							// instance is cleared before dismissing; onDestroy clears it again.
							instance = null;
							ScanDialog.this.dismiss();
						}
					})
					.create();
		else if (scanType == ScanType.Seriennummerscan)
			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.SeriennummerScannen)
					.setPositiveButton(R.string.Handeingabe, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{

							instance = null;
							if (scanListener != null)
							{
								scanListener.onValue(0);
							}
							ScanDialog.this.dismiss();
						}
					})
					.create();

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		logger.logDebug("onDestroy");
		instance = null;
	}

	public enum ScanType
	{
		Quittungsgeberscan, Seriennummerscan
	}
}
