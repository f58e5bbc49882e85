/*
 * Shows a signature image row and a name row. A tap on either opens the Unterschrift activity with
 * extras chosen by the flags in params[0]. The result comes back through onActivityResult, matched
 * by a request code from nextId(), and sets the signer name and redraws the image from a
 * SignatureStore keyed by the field index. Only the name goes into the saved Bundle, and the image
 * is read again from the store. getValue joins the name and the encoded bitmap, and onDestroy
 * clears the store and shows its placeholder.
 */
package ais.workflow;

import app2.AppUtils;
import app2.ModuleManager;
import app.database.JobDatabase;
import ais.log.Logger;
import app.tools.FormBuilder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.SignatureStore;
import de.pridevex.android.AMSMobile.Unterschrift;
import de.pridevex.android.AMSMobile.Zustellstatus;

public class SignatureField extends FormField implements View.OnClickListener {

	public static Logger logger = ModuleManager.getInstance().createLogger(
			"customdialogsignature::");

	String[] params;
	LinearLayout container;
	TableLayout rowLayout;
	ImageView signatureView;

	SignatureStore signatureStore;
	/**
	 * Request code from nextId(), compared in onActivityResult so this field takes only results
	 * for its own launch.
	 */
	int resultCode = -1;
	String errorMessage = "";
	private String signerName = "";
	TextView nameView;
	String signatureKey;

	protected SignatureField(LinearLayout c, int index, String[] params) {
		super(c, index, params);
		container = c;
		resultCode = nextId();
		this.params = params;
		FormBuilder builder = new FormBuilder((Activity) c.getContext(), c);
		rowLayout = builder.addTableSection(JobDatabase
				.getStatusText(index, 1));
		signatureView = builder.addImageRow(rowLayout);
		signatureView.setOnClickListener(this);
		String contentdescription = getKeyPrefix() + "Unterschrift";
		signatureView.setContentDescription(contentdescription);
		nameView = builder.addLabelValueRow(rowLayout, c.getResources()
				.getString(R.string.Name), signerName);
		signatureView.setOnClickListener(this);
		rowLayout.setOnClickListener(this);
		int maxheightpx = Zustellstatus.getSignatureHeight(); // get height for signature view
		// The same key is passed to Unterschrift as the "name" extra in launchSignature and is
		// used by the store that reads the signature back.
		signatureKey = "cds_" + String.valueOf(index);
		signatureStore = new SignatureStore(signatureKey);

		// set view behaviour
		signatureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (Build.VERSION.SDK_INT >= 16) {
			signatureView.setCropToPadding(false);
		}
		// Minimum and maximum are both this height, so the view keeps a fixed height and
		// FIT_CENTER scales the bitmap inside it.
		signatureView.setMinimumHeight(maxheightpx);
		signatureView.setMaxHeight(maxheightpx);
		signatureView.setAdjustViewBounds(true);
		// Shows a signature already in the store, or whatever the store shows when it has none.
		signatureStore.showSignature(signatureView);
	}

	private void launchSignature() {

		// Flag letters: "r" requires a signer name, "R" requires a signature and "P" asks for a
		// password field, so "rR" sets both required extras.
		String flags = params[0];

		Intent intent = new Intent(container.getContext(), Unterschrift.class);
		intent.putExtra("quittungsgeber", true);

		intent.putExtra("name", signatureKey);
		if (flags.contains("r"))
			intent.putExtra("quittungsgeberneeded", true);
		if (flags.contains("R"))
			intent.putExtra("unterschriftneeded", true);
		if (flags.contains("P"))
			intent.putExtra("quittungsgeberpasswordfield", true);

		((Activity) container.getContext()).startActivityForResult(intent,
				resultCode);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (this.resultCode == requestCode && data != null) {
			logger.logDebug("onActivityResult");

			// A cancelled activity may return no Intent; such results are skipped by the check
			// above.
			Bundle b = data.getExtras();
			// The signer name comes from the result extras, and the image is reloaded from the
			// store instead of from the Intent.
			signerName = b.getString("quittungsgeber");
			nameView.setText(signerName);
			signatureStore.showSignature(signatureView);
		}
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		signerName = savedInstanceState.getString(getKeyPrefix());
		nameView.setText(signerName);

	}

	@Override
	public void saveState(Bundle savedInstanceState) {
		savedInstanceState.putString(getKeyPrefix(), signerName);

	}

	@Override
	public String getValue() {
		Bitmap bmp = signatureStore.getSignature();
		// For example, signer "A" gives "A^" followed by the encoded store bitmap, and an empty
		// name gives a value starting with "^".
		return signerName + "^" + Zustellstatus.encodeBitmap(bmp);
	}

	@Override
	public boolean isValid() {
		// "R" is checked before "r", so when both are set the signature message wins. The "R"
		// check tests for a stored signature, the "r" check for the signer name.
		if (params[0].contains("R") && signatureStore.getSignature() == null) {
			// Sets the message on the name row, signals the error and scrolls the parent
			// ScrollView so the row is visible; the cast requires the container to sit directly in
			// a ScrollView.
			errorMessage = container.getResources().getString(
					R.string.UnterschriftErforderlich);
			nameView.setError(errorMessage);
			AppUtils.signalError((Activity) container.getContext());
			((ScrollView) container.getParent()).scrollTo(0,
					rowLayout.getTop());
			return false;
		}
		if (params[0].contains("r") && (signerName == null || signerName.length() == 0)) {
			errorMessage = container.getResources().getString(
					R.string.QuittungsgebernameErforderlich);
			nameView.setError(errorMessage);
			AppUtils.signalError((Activity) container.getContext());
			((ScrollView) container.getParent()).scrollTo(0,
					rowLayout.getTop());
			return false;
		}

		// clear error
		nameView.setError(null);
		errorMessage = "";
		return true;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void onClick(View arg0) {
		launchSignature();
	}

	@Override
	public void onDestroy() {
		// Clears the store for this key and shows the placeholder, so a new form does not show
		// this signature.
		signatureStore.clearAndShowPlaceholder(signatureView);
	}

	@Override
	public String getType() {
		return "S";
	}


}
