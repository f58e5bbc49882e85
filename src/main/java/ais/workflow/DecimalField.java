/*
 * Text field whose keyboard accepts digits and a decimal point. It reports type N and tags its box
 * for UI lookup.
 */
package ais.workflow;

import android.text.InputType;
import android.widget.LinearLayout;

public class DecimalField extends TextField {

	public DecimalField(LinearLayout layout, int statusID, String[] args) {
		super(layout, statusID, args);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.setContentDescription(getKeyPrefix()+"Decimal");
	}

	@Override
	public String getType() {
		return "N";
	}
}
