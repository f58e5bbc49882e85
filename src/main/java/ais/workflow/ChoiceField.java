/*
 * Shows one item row built by FormBuilder and makes itself that row's listener, so it keeps the
 * row's check button when the row is built. getValue reads the row's answer from the activity
 * Intent extra "id-" plus idKey and turns it into text: "1" gives "YES", "2" gives "NO", and
 * anything else or no extra gives "---". saveState stores that text under the key prefix.
 * restoreState turns the text back into a button image and a tag value. Validation always passes.
 */
package ais.workflow;

import app.database.JobDatabase;
import app.tools.FormBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.Hashtable;

public class ChoiceField extends FormField implements FormBuilder.RowActionListener {

	protected FormBuilder builder;
	String[] params;
	String errorText = "";
	// activity builds item only
	Activity activity;
	/**
	 * Set only in onItemActionWithViews, so that callback must have run before restoreState uses
	 * this field.
	 */
	ImageButton checkButton; // save reference for restore
	String textKey;
	String idKey;

	public ChoiceField(LinearLayout c, int index, String[] params) {
		super(c, index, params);
		this.params = params;

		textKey = getKeyPrefix() + "textname";
		idKey = getKeyPrefix() + "id";

		activity = (Activity) c.getContext();
		builder = new FormBuilder((Activity) c.getContext(), c);
		TableLayout tl = builder.addTableSection(JobDatabase.getStatusText(
				index, 1));
		builder.addItemRow(tl, "", idKey, "0", false, "", false,
				activity.getIntent(), textKey, null, false, "", "", false, this);

	}

	@Override
	public String getValue() {
		String ret = "---";
		// get Intent from activity to get callback value
		String answ = activity.getIntent().getExtras().getString("id-" + idKey);
		if (answ == null)
			ret = "---";
		else {
			// change code
			if (answ.equals("1"))
				ret = "YES";
			if (answ.equals("2"))
				ret = "NO";
		}
		return ret;

	}

	@Override
	public boolean isValid() {
		// answer can always be "---"
		return true;
	}

	@Override
	public String getErrorMessage() {
		return errorText;
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// A saved "---" matches neither branch, so the button and its tag stay as they are.
		String value = savedInstanceState.getString(getKeyPrefix());
		if (value.equals("YES")) {
			// The tag is the row's Hashtable, and its "value" entry is set to the same code that
			// getValue maps from, "1" for YES.
			Hashtable<String, String> item = (Hashtable<String, String>) checkButton
					.getTag(); // only value are stored in tag
			checkButton.setImageDrawable(activity.getResources().getDrawable(
					R.drawable.check_kl)); // set image for "1"choice
			item.put("value", "1");
		} else if (value.equals("NO")) {
			Hashtable<String, String> item = (Hashtable<String, String>) checkButton
					.getTag(); // only value are stored in tag
			checkButton.setImageDrawable(activity.getResources().getDrawable(
					R.drawable.cross2)); // set image for "2"choice
			item.put("value", "2");
		}
	}

	@Override
	public void saveState(Bundle savedInstanceState) {
		savedInstanceState.putString(getKeyPrefix(), getValue());

	}

	@Override
	public void onItemActionWithViews(ImageButton checkbox,
			TextView descriptionView, ImageButton buttonView, View orgview) {
		// Hides the description, the button and orgview and caps the check button width at 32, so
		// only the check button shows.
		checkButton = checkbox;// for event if restoring, dont use "choice"
								// activity
		if (checkbox != null)
			checkbox.setMaxWidth(32);
		
		if (descriptionView != null)
			descriptionView.setVisibility(View.INVISIBLE);
		if (buttonView != null)
			buttonView.setVisibility(View.GONE);
		if (orgview != null)
			orgview.setVisibility(View.GONE);

	}

	@Override
	public void onItemAction(ImageButton checkbox, TextView descriptionView) {

	}

	@Override
	public String getType() {
		return "T";
	}

}
