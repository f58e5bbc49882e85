/*
 * Keeps a user's signature as PNG files in the app's private files directory: a full image named
 * SIG_<user>.png and a cropped one with a CR prefix. It also shows them in an ImageView.
 * showSignature prefers the cropped file, then the full one, then an empty placeholder bitmap.
 * Write and delete errors are printed and reported to Crashlytics rather than thrown.
 * deleteStaleFiles removes the files of every user, plus signature JPEGs in the external storage
 * root.
 */
package de.pridevex.android.AMSMobile;

import app2.ModuleManager;
import app.tools.GlobalApp;
import ais.log.Logger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureStore {

	/**
	 * Only markChanged sets this and nothing here clears it, so it stays true for the life of this
	 * object.
	 */
	boolean changed = false;
	String fileName;
	String userName;

	/**
	 * Created once when the class loads, so ModuleManager must be ready before the first use.
	 */
	static Logger log = ModuleManager.getInstance().createLogger("UnterschriftHelper::");

	public SignatureStore(String userNameSig)
	{
		userName = userNameSig;
		fileName = "SIG_"+userNameSig + ".png";

	}

	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public Bitmap getSignature()
	{
		log.logDebug("GetUnterschrift " + fileName);
		File was_sig = new File(GlobalApp.appContext.getFilesDir(), fileName);

		Bitmap bitmap = null;
		if(was_sig.exists())
		{
			bitmap = BitmapFactory.decodeFile(was_sig.getAbsolutePath());
		}
		else
		{
			log.logDebug("GetUnterschrift - FILE NOT FOUND!!!! " + fileName);
		}

		return bitmap;	
	}

	public Bitmap getCroppedSignature()
	{
		log.logDebug("GetUnterschriftCropped CR" + fileName);

		File was_sig = new File(GlobalApp.appContext.getFilesDir(), "CR" + fileName);

		Bitmap bitmap = null;
		if(was_sig.exists())
		{
			bitmap = BitmapFactory.decodeFile(was_sig.getAbsolutePath());
		}
		else
		{
			log.logDebug("GetUnterschriftCropped - FILE NOT FOUND!!!! CR" + fileName);
		}

		return bitmap;
	}

	/**
	 * Package-private. The old file is deleted first, so a null bitmap leaves no cropped file and
	 * showSignature falls back to the full one.
	 */
	void setCroppedSignature(Bitmap bitmap)
	{
		log.logDebug("SetUnterschriftCropped CR" + fileName);

		try{

			File unterschrift = new File(GlobalApp.appContext.getFilesDir(), "CR" + fileName);

			if (unterschrift.exists())
			{
				unterschrift.delete();
			}

			if (bitmap == null)
			{
				log.logDebug("SetUnterschriftCropped=null");
			}
			else
			{
				FileOutputStream os = new FileOutputStream(unterschrift.getAbsolutePath());
				// PNG is lossless, so the quality value 90 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
				os.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}


	/**
	 * Replaces the full signature. A null bitmap also removes the cropped file. A non-null bitmap
	 * leaves an existing cropped file in place, and showSignature keeps showing that file until
	 * setCroppedSignature is called.
	 */
	public void setSignature(Bitmap bitmap)
	{
		try{
			File was_sig = new File(GlobalApp.appContext.getFilesDir(), fileName);

			if (was_sig.exists())
			{
				was_sig.delete();
			}

			if (bitmap == null)
			{
				log.logDebug("SetUnterschrift = NULL");
				setCroppedSignature(null);

			}
			else
			{
				FileOutputStream os = new FileOutputStream(was_sig.getAbsolutePath());
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
				os.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public void showSignature(ImageView imageViewUnterschrift)
	{
		// Erst mal die zugeschnittene Version probieren
		Bitmap bitmap = getCroppedSignature();
		if (bitmap != null)
		{
			imageViewUnterschrift.setImageBitmap(bitmap);
		}
		else
		{
			// Jetzt erst in der alten Datei nachschauen
			bitmap = getSignature();
			if (bitmap == null)
			{
				showPlaceholder(imageViewUnterschrift);
			}
			else
			{
				imageViewUnterschrift.setImageBitmap(bitmap);
			}
		}
	}

	void showPlaceholder(ImageView imageViewUnterschrift)
	{
		// The bitmap is 10 pixels wide and transparent, so the view keeps the signature height
		// while it is empty.
		imageViewUnterschrift.setImageBitmap(
				Bitmap.createBitmap(10,Zustellstatus.getSignatureHeight(),Bitmap.Config.ARGB_8888));
	}

	public void clearAndShowPlaceholder(ImageView imageViewUnterschrift)
	{
		showPlaceholder(imageViewUnterschrift);
		// The placeholder is set before the delete, so the view no longer shows a bitmap read from
		// the deleted files.
		deleteSignatureFiles();
	}

	/**
	 * Each file has its own try block, so a failure on the full file does not stop the cropped one
	 * from being deleted.
	 */
	public void deleteSignatureFiles() {
		try {
			File bild = new File(GlobalApp.appContext.getFilesDir(), fileName);

			if (bild.exists()) {
				bild.delete();
				log.logInfo(bild.getName() + " wurde gelöscht");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		try {
			File bild = new File(GlobalApp.appContext.getFilesDir(), "CR" + fileName);

			if (bild.exists()) {
				bild.delete();
				log.logInfo(bild.getName() + " wurde gelöscht");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public void markChanged() {
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}
	
	/**
	 * Static and independent of any user name. It removes every SIG_ and CRSIG_ PNG in the files
	 * directory; "CR" plus "SIG_" starts with CRSIG_, so cropped files are covered.
	 */
	public static void deleteStaleFiles()
	{
		File dir = new File(GlobalApp.appContext.getFilesDir().getPath());      
		File [] list = dir.listFiles(); // neues File-Array zum looopen  
		for(File f : list) {
			String name = f.getName();
			if(	(name.startsWith("CRSIG_") || name.startsWith("SIG_") )
					&& name.endsWith(".png"))
			{
				f.delete();
				log.logDebug(name + " wurde gelöscht");	    		 
			}
		}

		String externalStorageState = Environment.getExternalStorageState();
		// External storage is scanned only when it is mounted; listFiles can still return null
		// there, hence the check.
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
			dir = Environment.getExternalStorageDirectory();
			list = dir.listFiles();
			if(list != null){
				for(File file : list) {
					String name = file.getName();
					if( name.startsWith("signature")
							&& name.endsWith(".jpg"))
					{
						file.delete();
						log.logDebug(name + " wurde gelöscht");
						
					}
				}
			}
		}
		else
		{
			log.logDebug("Signaturbilder auf /sdcard/ können nicht überprüft werden, da noch nicht gemountet");
		}
	}
}
