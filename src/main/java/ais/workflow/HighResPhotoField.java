/*
 * Photo field that encodes images at up to 3000 px width and JPEG quality 80, instead of 720 and
 * 70.
 */
package ais.workflow;

import android.widget.LinearLayout;

public class HighResPhotoField extends PhotoField {

	public HighResPhotoField(LinearLayout layout,int statusID, String[] args) {
		super(layout, statusID,args);
		maxWidth=3000;
		jpegQuality=80;
	}

	@Override
	public String getType() {
		return "f";
	}
}
