/*
 * Shows one photo given by a URI and, on confirm, passes it on through PhotoSender according to
 * the photo type in the intent extras. onCreate reads the extras, loadPhoto builds the PhotoSender
 * and shows a scaled bitmap, and the button handlers choose what is sent and which result code is
 * returned before finishing. In edit mode, confirm sends nothing and cancel deletes the photo
 * file. sendPhotoWithoutView performs a similar dispatch on the photo type with no screen at all.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import app2.ModuleManager;
import app.database.JobDatabase;
import ais.log.Logger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import de.AMSMobileDemo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FotoActivity extends AppCompatActivity
{
	private boolean	endStatusPhoto;
	private Uri imageUri;
	private String messageNumber;
	private int photoType;
	private boolean editPhoto = false;
	/**
	 * Null when loading failed or after any exit path; OnButtonOk treats null as having no photo
	 * and asks for one.
	 */
	private PhotoSender photo;
	/**
	 * Static, so it is created by the first onCreate and shared by all later instances.
	 */
	private static Logger logger;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foto);
		if (logger == null)
			logger = ModuleManager.getInstance().createLogger("Foto::");
		logger.logWarning("onCreate");

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Without extras, the fields keep their defaults: a null URI, type 0 and edit mode
			// off.
			imageUri = (Uri)bundle.get("ImageUri");
			messageNumber = bundle.getString("MessageNumber");
			endStatusPhoto = bundle.getBoolean("EndstatusPhoto", false);
			photoType = bundle.getInt("PhotoType", 0);
			editPhoto = bundle.getBoolean("EditPhoto", false);
		}

		if (editPhoto)
		{
			Button b = (Button)findViewById(R.id.buttonAbbrechenFoto);
			b.setText(this.getResources().getText(R.string.Loeschen));
		}

		loadPhoto();
	}

	private void loadPhoto()
	{
		try
		{
			// The sender is created before the bitmap is loaded; if loading throws, photo is reset
			// to null so that confirm rejects it.
			photo = new PhotoSender(messageNumber, endStatusPhoto);
			photo.photoUri = imageUri;

			Bitmap bitmap = PhotoSender.loadScaledBitmap(photo.photoUri);
			ImageView imgView = (ImageView)findViewById(R.id.imageViewFoto);
			imgView.setImageBitmap(bitmap);
			imgView.setScaleType(ScaleType.FIT_CENTER);
		}
		catch (FileNotFoundException e)
		{
			photo = null;
			logger.logDebugException("Foto nicht gefunden:", e);
		}
		catch (IOException e)
		{
			photo = null;
			logger.logDebugException("Fehler in Fotodatei:", e);
		}
	}

	public static void sendPhotoWithoutView(Uri uri, String messageNumber, boolean endstatusPhoto, int photoType, boolean hasDamage)
	{
		PhotoSender photo = new PhotoSender(messageNumber, endstatusPhoto);
		photo.photoUri = uri;
		photo.hasDamagePhoto = hasDamage;

		ModuleManager.getInstance().createLogger("Foto::").logWarning("SendFotoWithoutShowFotoActivity msgno: " + messageNumber + " URI: " + uri.toString());
		// Type 1 records the photo with value 2 and requests photo info; type 2 does nothing. Any
		// other type sends the photo but records it with value 1 only when hasDamage is true,
		// whereas OnButtonOk always records it.
		switch (photoType)
		{
			case 1:
				JobDatabase.addFoto(messageNumber, 2);
				photo.requestPhotoInfo();
				return;

			case 2:
				// nichts tun
				return;

			default:

				if (hasDamage)
					JobDatabase.addFoto(messageNumber, 1);
	
				photo.sendPhoto();
		}
	}

	public void OnButtonOk(View view)
	{
		// Edit mode confirms without sending anything and returns result 0, the same code that
		// cancel returns.
		if (editPhoto)
		{
			setResult(0);
			photo = null;
			finish();
			return;
		}

		if (photo == null)
		{
			AppUtils.showMessage(getResources().getString(R.string.BitteFoto), view.getContext());
			return;
		}

		// Result codes per type: type 1 returns 2, type 2 returns RESULT_OK (-1), and every other
		// type returns 1.
		switch (photoType)
		{
			case 1:
				JobDatabase.addFoto(messageNumber, 2);
				photo.requestPhotoInfo();
				setResult(2);
				break;

			case 2:
				setResult(Activity.RESULT_OK);
				break;

			default:
				JobDatabase.addFoto(messageNumber, 1);
				photo.sendPhoto();
				setResult(1);
		}

		photo = null;
		finish();
	}

	public void OnButtonAbbrechen(View view)
	{
		if (editPhoto)
		{
		    // The file is deleted only in edit mode, at the path resolved from imageUri.
		    File file = new File(PhotoSender.getPathFromUri(imageUri));
			if (file.exists())
			    file.delete();
		}

		photo = null;
		setResult(0);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		photo = null;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Writes the fields back into the intent under the keys onCreate reads; EditPhoto is not
		// written back.
		getIntent().putExtra("ImageUri", imageUri);
		getIntent().putExtra("MessageNumber", messageNumber);
		getIntent().putExtra("EndstatusPhoto", endStatusPhoto);
		getIntent().putExtra("PhotoType", photoType);

		super.onDestroy();
	}
}
