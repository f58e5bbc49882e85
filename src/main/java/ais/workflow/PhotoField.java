/*
 * Photo form field that shows a grid of thumbnails for the URIs in photoPaths, followed by a
 * camera tile. The tile starts a capture through AppUtils.createPhotoUri with this field's request
 * code. When the matching result arrives, the URI kept in the static lastPhotoUri is appended and
 * the grid is rebuilt; tapping an existing thumbnail opens FotoActivity for editing. getValue
 * loads each photo scaled to maxWidth, JPEG-encodes it and joins the Base64 strings with ^.
 * Vanished files are dropped before each rebuild and before the required check, and state is saved
 * as a comma-joined path list.
 */
package ais.workflow;

import app2.AppUtils;
import android.util.Base64;
import app2.ModuleManager;
import app.database.JobDatabase;
import ais.log.Logger;
import app.tools.FormBuilder;
import de.pridevex.android.AMSMobile.PhotoSender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.FotoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PhotoField extends FormField implements View.OnClickListener {
	public static Logger LOG=ModuleManager.getInstance().createLogger("customdialogfoto::");
	Context context=null;
	/**
	 * Static, so all photo fields share it. It holds the URI of the capture in progress until
	 * onActivityResult reads it.
	 */
	static Uri lastPhotoUri;
	int requestCode=-1;
	private String errorMessage="";
	TextView errorView;
	TableLayout photoTable=null;
	private ImageView newPhotoView;
	ArrayList<String> photoPaths=new ArrayList<String>();
	protected int maxWidth=720;
	protected int jpegQuality=70;
	boolean landscape=false;
	int columns=4;
	int thumbWidth=160;
	/**
	 * Initial values only: the constructor recomputes both from the display width.
	 */
	int thumbHeight=thumbWidth;
	LinearLayout layout;
	TableRow.LayoutParams cellParams;
	String args[];
	
	public PhotoField(LinearLayout layout, int statusID, String args[]){
		super(layout,statusID,args);
		this.layout=layout;
		this.args=args;
		context=layout.getContext();
		cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);
		cellParams.span=1;
		cellParams.weight=1;
		cellParams.setMargins(4, 4, 4, 4);
		
		FormBuilder b=new FormBuilder((Activity)layout.getContext(),layout);
		photoTable=b.addTableSection(JobDatabase.getStatusText(statusID,1));
		
		// Landscape uses 7 columns instead of 4.
		landscape=context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
		if (landscape) {
			columns=7;
		}
		WindowManager lWM = (WindowManager) context.getSystemService(
										Context.WINDOW_SERVICE);
		Display display = lWM.getDefaultDisplay();
		// A 720 px wide display in portrait gives 720/4-8 = 172 px width and 172/16*9 = 90 px
		// height. The integer division rounds down, giving a roughly 16:9 box.
		thumbWidth=display.getWidth()/columns-8;
		thumbHeight=(thumbWidth/16*9);
		refreshThumbnails();
		requestCode=nextId();
	}

	public ImageView addThumbnail(TableRow rowi) {
		ImageView imageView = new ImageView(context);
		imageView.setMinimumHeight(thumbHeight);
		imageView.setMinimumWidth(thumbWidth);
		imageView.setPadding(1, 1, 1, 1);
		imageView.setBackgroundColor(layout.getResources().getColor(R.color.grey));
		imageView.setLayoutParams(cellParams);
		imageView.setOnClickListener(this);
		rowi.addView(imageView);
		return imageView;
	}

	/**
	 * For two readable photos the result is A^B. A photo failing with an I/O error is skipped
	 * without adding a separator, and an empty list gives an empty string. Base64 flag 0 is
	 * DEFAULT, which inserts line breaks.
	 */
	@SuppressWarnings("resource")
	@Override
	public String getValue() {
		ByteArrayOutputStream baos = null;
		Bitmap b = null;
		StringBuilder v=new StringBuilder();
		for (String s:photoPaths) {
			try {
				Uri lastImageUri=Uri.parse(s);
				baos = new ByteArrayOutputStream();
				b = PhotoSender.loadScaledBitmap(lastImageUri,maxWidth);
				b.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
				byte[] jpegdata = baos.toByteArray();
				if (v.length()>0) {
					v.append("^");
				}
				v.append(Base64.encodeToString(jpegdata, 0));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				// Recycling frees each bitmap's pixel memory before the next photo is loaded.
				if (b != null) {
					b.recycle();
					b = null;
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					baos=null;
				}
				
			}
		}
		return v.toString();
	}

	@Override
	public boolean isValid() {
		// An R in the type token makes at least one photo required.
		if (args[0].contains("R")) {
			removeMissingPhotos();
			if (photoPaths.size()==0) {
				errorMessage=layout.getResources().getString(R.string.BildErforderlich);
				// The error is shown on the filler cell that refreshThumbnails stored last.
				errorView.setError(errorMessage);
				AppUtils.signalError((Activity) layout.getContext());
				// The form layout is cast to its ScrollView parent, and the view scrolls so the
				// photo section comes into sight.
				final ScrollView sv=(ScrollView)layout.getParent();
				sv.scrollTo(0, photoTable.getTop());	
				return false;
			}
		}
		errorMessage="";
		return true;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ImageView) {
			// The camera tile is tagged NEU, and every other thumbnail is tagged with its URI
			// string.
			if (v.getTag().equals("NEU")) {
				// applyOrientation(true) here is paired with applyOrientation(false) when the
				// result comes back.
				FormBuilder.applyOrientation(true,context);
				photoTable.removeAllViews();
				clearViews();
				LOG.logDebug("onClick NEU");
				// The new URI is kept in the static field so the result handler can append it.
				lastPhotoUri=AppUtils.createPhotoUri((android.support.v7.app.AppCompatActivity)layout.getContext(), requestCode);
			} else {
				LOG.logDebug("onClick Image " + v.getTag());
				Intent intent = new Intent(layout.getContext(), FotoActivity.class);
				intent.putExtra("ImageUri", Uri.parse((String) v.getTag()));
				intent.putExtra("EndstatusPhoto", false);
				intent.putExtra("EditPhoto", true);
				((android.support.v7.app.AppCompatActivity)layout.getContext()).startActivityForResult(intent, requestCode);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==this.requestCode) {
			LOG.logDebug("onActivityResult");
			// Any non-zero result code adds the photo, so RESULT_OK (-1) counts and
			// RESULT_CANCELED (0) does not. The grid is rebuilt in every case, including after
			// editing in FotoActivity.
			if (resultCode!=0) {
				String newPathString = lastPhotoUri.toString();
				photoPaths.add(newPathString);
			}
			refreshThumbnails();
			FormBuilder.applyOrientation(false,context);
		}
	}

	void refreshThumbnails() {
		try {
			LOG.logDebug("RefreshThumbnails");
			removeMissingPhotos();
			TableRow row = null;
			ImageView imageView = null;
			errorView=null;
			photoTable.removeAllViews();
			clearViews();

			int i = 0;
			// The loop runs one past the last photo so the final cell is the camera tile. For
			// example, 5 photos in 4 columns give rows of 4 and 2 cells.
			while (i <= photoPaths.size()) {
				if (i%columns == 0) {
					row = new TableRow(context);
					photoTable.addView(row);
				}
				imageView = addThumbnail(row);
				if (i == photoPaths.size()) {
					imageView.setImageDrawable(layout.getResources().getDrawable(R.drawable.ab_camera));
					imageView.setTag("NEU");
					imageView.setMinimumHeight(thumbHeight);
					imageView.setMinimumWidth(thumbWidth);
					imageView.setContentDescription(getKeyPrefix()+"FotoNeu");
					newPhotoView=imageView;
				} else {
					String pathString = photoPaths.get(i);
					imageView.setImageBitmap(
							PhotoSender.loadScaledBitmap(
									Uri.parse(pathString), 4*40.0));
					imageView.setMinimumWidth(thumbWidth);
					imageView.setTag(pathString);
					imageView.setContentDescription(getKeyPrefix()+"Foto"+String.valueOf(i));
				}
				i++;
			}
			// Pads the last row with empty cells so the columns line up. With 6 cells in 4 columns
			// two fillers are added; with 8 cells none are.
			while (i % columns != 0) {
				TextView fillerView = new TextView(context);
				fillerView.setMinimumHeight(thumbHeight);
				fillerView.setMinWidth(thumbWidth);
				fillerView.setLayoutParams(cellParams);
				row.addView(fillerView);
				fillerView.setContentDescription(getKeyPrefix()+"Leer"+String.valueOf(i));
				errorView=fillerView;
				i++;
			}
		} catch (Exception e) {
			LOG.logDebugException("RefreshThumbnails", e);
			Crashlytics.logException(e);
		}
	}

	/*
	 * Entfernt nicht mehr existierende Fotos aus der Liste der Miniaturen.
	 */
	private void removeMissingPhotos() {
		int index=0;
		while (index<photoPaths.size()) {
			String path=PhotoSender.getPathFromUri(Uri.parse(photoPaths.get(index)));
			File file = null;
			// An empty path from the URI is treated as a missing file.
			if (path.length()>0) {
				file = new File(path);
			}
			if (file == null || !file.exists()) {
				photoPaths.remove(index);
				LOG.logDebug("Bild nicht mehr vorhanden: "+path);
				// No increment after a removal, because the next element has shifted into this
				// index.
				continue;
			}
			index++;
		}
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		LOG.logDebug("restoreInstanceState");
		if (savedInstanceState.containsKey(getKeyPrefix())) {
			String t = savedInstanceState.getString(getKeyPrefix());
			// An empty saved string means no photos, because splitting it would give one empty
			// entry.
			if (t.length() == 0) {
				photoPaths = new ArrayList<String>();
			} else {
				photoPaths = new ArrayList<String>(Arrays.asList(t.split(",")));
			}
			refreshThumbnails();
		}
	}

	@Override
	public void saveState(Bundle b) {
		LOG.logDebug("onSaveInstanceState");
		// restoreState splits on commas again, so the paths must not contain commas.
		String t = TextUtils.join(",", photoPaths);
		b.putString(getKeyPrefix(), t);
		clearViews();
	}

	/**
	 * Empty hook, called when the grid is rebuilt, on save and on destroy.
	 */
	void clearViews() {
	}
	
	@Override
	public void onDestroy() {
		LOG.logDebug("destroy");
		clearViews();
	}

	@Override
	public String getType() {
		return "F";	//PhotoField
	}
}
