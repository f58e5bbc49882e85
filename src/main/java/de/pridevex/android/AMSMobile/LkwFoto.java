/*
 * Takes one photo for a status, optionally with a remark, and sends it in a way that depends on
 * the status extras. pendingPhoto is static, so it outlives this activity instance, and onCreate
 * shows it again if it is set. OnClickFoto creates a new PhotoSender with a fresh URI. A result
 * for request code 0 either shows that photo or discards it. OnButtonOk checks the input, sends
 * according to statusType and, when the extra-photos box is ticked, keeps the screen open for the
 * next photo.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import app2.ModuleManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LkwFoto extends AppCompatActivity
{
	/**
	 * Static, so it is shared across instances; every exit path and every successful send set it
	 * back to null.
	 */
	static PhotoSender			pendingPhoto;
	CheckBox							multiPhotoCheck;
	String								messageNumber				= "";
	String								statusId						= "";
	boolean								remarkRequired			= false;
	boolean								massPhotos					= false;
	String								statusName					= "";
	String								statusType					= "";
	boolean								endStatusPhoto			= false;
	boolean								remarkVisible				= true;
	boolean								photoRequired				= true;
	Intent								cameraIntent				= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lkwfoto);

		multiPhotoCheck = (CheckBox)findViewById(R.id.checkBoxWeitereFotos);
		// The box becomes visible whenever the "massfotos" key is present, whatever its value.
		multiPhotoCheck.setVisibility(View.GONE);

		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			// Each field keeps its default unless its key is present, so photoRequired and
			// remarkVisible stay true when the caller omits them.
			if (b.containsKey("messagenummer"))
				messageNumber = b.getString("messagenummer");
			if (b.containsKey("statusid"))
				statusId = b.getString("statusid");
			if (b.containsKey("zusatztextpflicht"))
				remarkRequired = b.getBoolean("zusatztextpflicht");
			if (b.containsKey("massfotos"))
			{
				massPhotos = true;
				multiPhotoCheck.setVisibility(View.VISIBLE);
			}
			if (b.containsKey("statusname"))
				statusName = b.getString("statusname");
			if (b.containsKey("statustyp"))
				statusType = b.getString("statustyp");
			if (b.containsKey("endstatusfoto"))
				endStatusPhoto = b.getBoolean("endstatusfoto");
			if (b.containsKey("bemerkungsfeld"))
				remarkVisible = b.getBoolean("bemerkungsfeld");
			if (b.containsKey("fotopflicht"))
				photoRequired = b.getBoolean("fotopflicht");
		}

		if (!remarkVisible)
		{
			TextView remarkLabel = (TextView)findViewById(R.id.textView1);
			EditText remarkEdit = (EditText)findViewById(R.id.editTextBemerkungLKWPhoto);
			remarkLabel.setVisibility(View.GONE);
			remarkEdit.setVisibility(View.GONE);
		}

		// Shows a photo that is still pending, for example when the activity has been created
		// again.
		if (pendingPhoto != null)
			showPhoto();
	}

	public void OnClickFoto(View view)
	{
		try
		{
			pendingPhoto = new PhotoSender(messageNumber, endStatusPhoto);
			pendingPhoto.photoUri = AppUtils.createPhotoUri(LkwFoto.this, 0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ModuleManager.getInstance().getDataStore().error("Zustellstatus::", "onFoto", ex);
			Crashlytics.logException(ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ModuleManager.getInstance().getDataStore().info("Zustellstatus::", "Zustellstatus:onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		MainFrame.applyLocale(this);

		// Only request code 0 is handled. Any result other than RESULT_OK drops the pending photo
		// and restores the camera icon.
		if (requestCode == 0)
		{
			if (resultCode == Activity.RESULT_OK)
				showPhoto();
			else
			{
				pendingPhoto = null;
				resetPhotoImage();
			}
		}
	}

	void resetPhotoImage()
	{
		ImageView iv = (ImageView)findViewById(R.id.imageViewLKWPhoto);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.camera));
		iv.setScaleType(ScaleType.CENTER);
	}

	private void showPhoto()
	{
		try
		{
			// If loading fails, the stack trace is only printed and the image view keeps whatever
			// it showed before.
			Bitmap b = PhotoSender.loadScaledBitmap(pendingPhoto.photoUri);
			ImageView iv = (ImageView)findViewById(R.id.imageViewLKWPhoto);
			iv.setImageBitmap(b);
			iv.setScaleType(ScaleType.FIT_CENTER);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void OnButtonOk(View view)
	{
		// With no photo, a message is shown if a photo is required; otherwise the screen returns
		// RESULT_OK without sending anything.
		if (pendingPhoto == null)
		{
			if (photoRequired)
				AppUtils.showMessage(getResources().getString(R.string.BitteFoto), view.getContext());
			else
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			return;
		}

		EditText remark = ((EditText)findViewById(R.id.editTextBemerkungLKWPhoto));
		String comment = remark.getText().toString();
		// The remark is checked only when a photo is present.
		if (remarkRequired && comment.length() == 0)
		{
			AppUtils.showMessage(R.string.BemerkungErforderlich, this);
			return;
		}

		// With no status type and a message number, the status id is appended in brackets (for
		// example "dent" and id 5 give "dent[5]"). Without a message number, sendPictureReceived
		// is used instead.
		if (statusType == null || statusType.length() == 0)
		{
			if (messageNumber != null && messageNumber.length() > 0)
			{
				if (statusId.length() > 0)
					comment += "[" + statusId + "]";
				pendingPhoto.comment = comment;
				pendingPhoto.sendPhoto();
			}
			else
				pendingPhoto.sendPictureReceived(comment);
		}
		else
		{
			// "S" sends the photo as a damage photo, "A" as a non-damage photo, and "F" as a
			// truck-status picture. Any other type sends nothing but still clears the photo and
			// returns RESULT_OK.
			if (statusType.compareTo("S") == 0)
			{
				pendingPhoto.comment = comment;
				pendingPhoto.hasDamagePhoto = true;
				pendingPhoto.sendPhoto(statusId);
			}
			else if (statusType.compareTo("A") == 0)
			{
				pendingPhoto.comment = comment;
				pendingPhoto.hasDamagePhoto = false;
				pendingPhoto.sendPhoto(statusId);
			}
			else if (statusType.compareTo("F") == 0)
			{
				pendingPhoto.sendLkwStatusPicture(comment, statusId, statusName);
			}
		}

		pendingPhoto = null;
		setResult(Activity.RESULT_OK);
		// When the box is ticked, the result is already set, but the screen stays open with the
		// icon reset for another photo.
		if (multiPhotoCheck.isChecked())
			resetPhotoImage();
		else
			finish();
	}

	public void OnButtonAbbrechen(View view)
	{
		pendingPhoto = null;
		finish();
	}

	@Override
	public void onBackPressed()
	{
		pendingPhoto = null;
		super.onBackPressed();
	}
}
