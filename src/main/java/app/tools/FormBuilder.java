/*
 * Builds Android form widgets at runtime and adds them to tables inside a container layout, plus
 * static helpers for scan buttons, order labels and screen orientation. An instance holds the
 * activity, the container and a text size in pixels. addTableSection creates a bordered
 * TableLayout in the container, and the instance add methods append rows of labels, checkboxes,
 * radio groups, text fields, spinners, buttons and images to such a table. addItemRow builds a
 * check item whose state lives in one Hashtable shared by its status button, remark field and NFC
 * text; clicks cycle that state and mirror it into Intent extras. Scan and photo buttons start
 * capture or camera activities for a result, or show a scan dialog, so the calling activity's
 * result handling receives their output.
 */
package app.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app2.AppSettings;
import app2.AppUtils;

import com.google.zxing.BarcodeFormat;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.Abfahrtskontrolle;
import de.pridevex.android.AMSMobile.CaptureActivity;
import de.pridevex.android.AMSMobile.ScanDialog;
import de.pridevex.android.AMSMobile.fakefotoactivity;

import java.io.File;
import java.util.Hashtable;

/**
 * One instance per form screen; the shared layout parameter objects and the lazily created blank
 * bitmap are reused by every view it creates.
 */
@SuppressLint("NewApi")
public class FormBuilder {
	/**
	 * Used as the Context for every view and for starting camera and scan activities.
	 */
	Activity activity;
	/**
	 * Receives section headings and tables from addTableSection; the other add methods write into
	 * tables passed to them.
	 */
	LinearLayout container;
	/**
	 * A single instance is set on many views: match-parent width, wrap-content height, weight 1.
	 * Changing it after creation changes every view that holds it.
	 */
	TableRow.LayoutParams wrapParams;
	TableRow.LayoutParams fillParams;
	/**
	 * Text size in raw pixels (COMPLEX_UNIT_PX), not scaled pixels; section headings use this
	 * value plus 2.
	 */
	int textSize;
	/**
	 * Created on the first addItemRow call and then shared by every status button that shows the
	 * empty state.
	 */
	Bitmap blankBitmap=null;

	/**
	 * Rechnet Dezimalpixel in Hardwarepixel um
	 */
	public static int dpToPx(int dp) {
		// Multiplies by the display density factor and rounds: 48 dp at density 1.5 gives 72.0, so
		// 72 px; at density 2.0 it gives 96 px.
		float px = dp
				* GlobalApp.appContext.getResources().getDisplayMetrics().density;
		return Math.round(px);
	}

	public FormBuilder(Activity activity, LinearLayout container) {
		// Text size comes from the app-wide item size; the second constructor takes it as an
		// argument instead.
		textSize = GlobalApp.getItemSize();
		this.activity = activity;
		this.container = container;

		// Both parameter sets carry weight 1, so views in the same TableRow share spare width
		// evenly.
		wrapParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		wrapParams.weight = 1;
		fillParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		fillParams.weight = 1;

	}

	/**
	 * Same setup as the first constructor, but with a caller-supplied pixel text size.
	 */
	public FormBuilder(Activity activity, LinearLayout container, int textSize) {
		this.textSize = textSize;
		this.activity = activity;
		this.container = container;

		wrapParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		wrapParams.weight = 1;

		fillParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		fillParams.weight = 1;

	}

	/**
	 * Hinzufügen einer Gruppe zum Container
	 * 
	 * @param titel
	 *            Titel der Gruppe
	 */
	public TableLayout addTableSection(String titel) {
		// With a null title only the bordered table is added, with no heading above it.
		if (titel != null) {

			TextView t = new TextView(activity);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Margins are raw pixels and use the same 15-pixel sides as the table below, so the
			// heading lines up with the border.
			p.topMargin = 10;
			p.leftMargin = 15;
			p.rightMargin = 15;
			t.setLayoutParams(p);
			t.setText(titel);
			t.setContentDescription("g_" + titel);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 2);
			container.addView(t);
		}

		TableLayout table = new TableLayout(activity);
		// The table is added to the container after its heading, so the order of calls fixes the
		// order on screen.
		table.setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.my_border));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.leftMargin = 15;
		params.rightMargin = 15;
		table.setLayoutParams(params);
		container.addView(table);
		return table;
	}

	/**
	 * Hinzufügen einer Checkbox
	 * 
	 * @param table
	 *            Tabelle in die die neue Checkbox eingefügt werden soll
	 * @param titel
	 *            Text der neben der Checkbox angezeigt wird
	 * @param value
	 *            Ist die Checkbox aktiv?
	 * @return Die neue Checkbox
	 */
	public CheckBox addCheckBox(TableLayout table, String titel, boolean value) {
		// Without a listener the overload below disables the checkbox, so this variant gives a
		// read-only display.
		return addCheckBox(table, titel, value, null);
	}
	public RadioGroup addRadioGroup(TableLayout table, String titel, int[] optionen, int selIndex) {

		TableRow row = new TableRow(activity);
		row.setPadding(0, 0, 0, 4);
		table.addView(row);

		RadioGroup rg = new RadioGroup(activity);
		rg.setContentDescription("Radiogroup_" + titel);

		row.addView(rg);
		// An index at or past the end becomes -1, so no button is checked; a negative index also
		// checks none. With three options and selIndex 3, nothing is selected.
		if (selIndex >= optionen.length) selIndex = -1;
		for (int i = 0; i < optionen.length; i++) {
			// Options are string resource ids, passed to setText(int).
			int txt = optionen[i];
			RadioButton rb = new RadioButton(activity);
			rb.setContentDescription("rb_display_" + Integer.toString(i));

			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			rb.setText(txt);
			// The tag holds the option's position, so a checked button can be mapped back to its
			// index.
			rb.setTag(i);
			rb.setLayoutParams(wrapParams);
			rg.addView(rb);
			if (selIndex == i) rb.setChecked(true);

		}
		return rg;

	}
	/**
	 * Hinzufügen einer Checkbox
	 * 
	 * @param table
	 *            Tabelle in die die neue Checkbox eingefügt werden soll
	 * @param titel
	 *            Text der neben der Checkbox angezeigt wird
	 * @param value
	 *            Ist die Checkbox aktiv?
	 * @param listener
	 *            Was soll beim Anklicken passieren?
	 * @return Die neue Checkbox
	 */
	public CheckBox addCheckBox(TableLayout table, String titel, boolean value,
			CompoundButton.OnCheckedChangeListener listener) {
		TableRow row = new TableRow(activity);
		row.setPadding(0, 0, 0, 4);
		table.addView(row);

		TextView t = new TextView(activity);
		t.setContentDescription("tvc_" + titel);
		t.setText(titel);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		t.setLayoutParams(wrapParams);

		row.addView(t);

		CheckBox add = new CheckBox(activity);
		add.setContentDescription("c_" + titel);

		add.setChecked(value);
		add.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		if (listener != null) {
			add.setOnCheckedChangeListener(listener);
		} else {
			// A checkbox without a listener can't be toggled by the user.
			add.setEnabled(false);
		}
		row.addView(add);

		// The row generates TableRow params for the child during addView, so they exist only now;
		// gravity RIGHT pushes the box to the row's right edge.
		LayoutParams pp = add.getLayoutParams();
		((TableRow.LayoutParams) pp).gravity = Gravity.RIGHT;
		add.setLayoutParams(pp);

		return add;
	}


	/**
	 * Hinzufügen der Auftragslabels
	 * 
	 */
	synchronized public static TableRow addOrderLabels(TableRow rowdetails, Context activity,String nr, String abholer, String empfaenger) {
		// Static and synchronized on the class, so concurrent calls build rows one at a time. One
		// params object with 1-pixel top and bottom margins is shared by the wrapper and all
		// labels.
		TableRow.LayoutParams params =new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 1, 0, 1);

		LinearLayout ll=new LinearLayout(activity);
		ll.setLayoutParams(params);
		ll.setOrientation(LinearLayout.VERTICAL);
		rowdetails.addView(ll);




		// The order number line is always shown. The abholer and empfaenger lines follow only when
		// their text is non-null and not blank after trimming.
		TextView t = new TextView(activity);
		t.setText(activity.getResources().getString(R.string.AuftragsnrAbkuerzung)
				+ ":" + nr);
		t.setTextColor(Color.BLACK);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize()); 
		t.setPadding(0, 0, 10, 0);
		t.setLayoutParams(params);
		ll.addView(t);
		if(abholer!=null&&abholer.trim().length()>0) {

			TextView t2 = new TextView(activity);
			t2.setContentDescription("tvca_" + nr);
			t2.setText(activity.getResources().getString(R.string.AbholerAbkuerzung)
					+ ":" + abholer);
			t2.setLayoutParams(params);

			t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize()
					); 
			ll.addView(t2);

		}
		if(empfaenger!=null&&empfaenger.trim().length()>0) {
			TextView t2 = new TextView(activity);
			t2.setContentDescription("tvce_" + nr);
			t2.setText(activity.getResources().getString(R.string.EmpfaengerAbkuerzung)
					+ ":" + empfaenger);
			t2.setLayoutParams(params);
			t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize()
					); 
			ll.addView(t2);
		}


		// Returns the same row it was given, now holding the vertical block of labels.
		return rowdetails;

	}



	/**
	 * Builds one check item: a title row with a status button and an optional camera button, an
	 * optional NFC text row, an optional remark row, and a 1-pixel divider. Returns the item map
	 * shared by these views. It holds id, value ("0", "1" or "2") and negativfoto, plus pics,
	 * extra, bemerkung and bemerkungszwang where given. Clicks and edits write back into this map
	 * and into Intent extras named id-<key> and idB-<key>.
	 */
	public Hashtable<String, String> addItemRow(TableLayout table,
			String title, String key,
			String yn, // Wert
			// 0=NErgt
			// 1=Okay
			// 2=Schaden
			boolean remark, // Bemerkungsfeld?
			String preremark, boolean usefoto, Intent data, String globalkey,
			String defaultRemark, boolean mussbem, String extra, String nfcText,boolean primary,RowActionListener listener) {
		// NPE verhindern
		if(extra==null)extra="";
		// extra is matched by substring: "nfc" makes the row an NFC item, and "driver" stops
		// clicks from cycling the value. A value such as "nfc,driver" sets both flags.
		boolean isnfc=extra.indexOf("nfc")>-1;
		boolean isdriver=extra.indexOf("driver")>-1;
		// NFC availability is checked once, while the row is built. An NFC row on a device without
		// NFC gets a red notice and a disabled status button.
		boolean nfcAvail=NfcHelper.isNfcEnabled();
		final boolean nfc=isnfc;
		final boolean driverFlag=isdriver;
		TableRow row = new TableRow(activity);
		// The row is tagged TR_ plus the key, so it can be found with findViewWithTag.
		row.setTag("TR_" + key);
		row.setLayoutParams(new TableLayout.LayoutParams( LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		row.setPadding(0, 0, 0, 4);

		table.addView(row);

		TableRow.LayoutParams pp = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pp.weight = 1;

		TextView t = new TextView(activity);
		t.setText(title);
		t.setContentDescription("tv_" + globalkey);
		t.setSingleLine(false);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		t.setLayoutParams(pp);
		t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		t.setMaxWidth(1);
		row.addView(t);

		// This one map is set as the tag on the status button, the NFC text and the remark field.
		// Every handler reads it through ja.getTag(), so all of them see the same state.
		final Hashtable<String, String> item = new Hashtable<String, String>();
		item.put("id", key);
		item.put("value", yn);
		item.put("negativfoto", String.valueOf(usefoto));
		if (defaultRemark != null)
			item.put("pics", defaultRemark);
		if (extra.length() > 0) item.put("extra", extra);

		final ImageButton ja = new ImageButton(activity);

		TableRow.LayoutParams p = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		p.gravity = Gravity.TOP | Gravity.RIGHT;

		// Minimum touch size of 48 dp, for example 72 px at density 1.5.
		int dp36 = dpToPx(48);

		ja.setLayoutParams(p);
		ja.setTag(item);
		ja.setMinimumWidth(dp36);
		ja.setMinimumHeight(dp36);
		ja.setContentDescription("btri_" + globalkey);
		// The bitmap is 41 by 32 pixels and painted with color 0, which is fully transparent, so
		// the empty state keeps the button's size without showing an icon.
		if (blankBitmap == null) {
			// Obwohl dieses Bitmap auf ImageViews gesetzt wird, gibt es für
			// alle nur EINE Bitmap
			blankBitmap = Bitmap.createBitmap(41, 32, Config.ARGB_8888);
			Canvas cbg = new Canvas(blankBitmap);
			Paint bgpaint = new Paint();
			bgpaint.setColor(0);
			cbg.drawRect(0, 0, 41, 32, bgpaint);
			cbg.save();
		}
		// tri exists only for NFC rows; later code treats a non-null tri as the sign of an NFC
		// row.
		final TextView tri=(nfc?new TextView(activity):null);
		if (nfc) {
			// NFC rows store the preremark under bemerkung even when no remark field is added.
			item.put("bemerkung", preremark);
			item.put("extra", extra);
			TableRow rowinfo = new TableRow(activity);
			
			table.addView(rowinfo);
			if(nfcText!=null)tri.setText(nfcText);
			tri.setTag(item);
			tri.setContentDescription("tvnfc_" + globalkey);
			rowinfo.addView(tri);
			TableRow.LayoutParams p4;
			p4 = new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Spans three columns to cover the title, status and camera cells.
			p4.span = 3;

			tri.setLayoutParams(p4);
			if(!nfcAvail)
			{
				tri.setText(activity.getString(R.string.NoNFCAvail));
				tri.setTextColor(Color.RED);
				ja.setEnabled(false);
			}
			
		}

		// Initial icon by value: "0" shows the RFID icon on NFC rows and the blank bitmap
		// otherwise, "1" shows a check and disables NFC buttons, "2" shows a cross. Any other
		// value leaves the button without an image.
		if (yn.equals("0")) {// Kein Eintrag vorhanden

			
			if(nfc) ja.setImageDrawable(activity.getResources().getDrawable(
					R.drawable.rfid)); else ja.setImageBitmap(blankBitmap);
		} else if (yn.equals("1"))// Okay
		{
			ja.setImageDrawable(activity.getResources().getDrawable(
					R.drawable.check_kl));
			if (nfc) ja.setEnabled(false);
		} else if (yn.equals("2"))// Schaden
		{
			ja.setImageDrawable(activity.getResources().getDrawable(
					R.drawable.cross2));
		}
			
		
		// The listener is invoked at build time only for an NFC row flagged primary; other rows
		// reach it only on click.
		if(nfc&&primary&&listener!=null)
			listener.onItemAction(ja, tri);
		
		ja.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				
				// A click clears any background colour set on the row.
				row.setBackgroundColor(Color.TRANSPARENT);

				Hashtable<String, String> thisitem;
				// 0=kein ====> 1 oder RFID wenn nfc
				// 1=ok
				// 2=Schaden
				thisitem = (Hashtable<String, String>) ja.getTag();
				// NFC rows: value 0 shows a read prompt and hands the button and text to the
				// listener without changing the value. Value 2 resets to 0 and clears the remark
				// and the idB extra on the activity's own intent.
				if(nfc) {
					if (thisitem.get("value").equals("0")){
						AppUtils.showToast(activity.getString(R.string.ReadNFC));

						if(listener!=null)
							listener.onItemAction(ja, tri);

					}
					else if (thisitem.get("value").equals("2"))	{	
						if(tri!=null) 
							tri.setText("");

						ja.setImageDrawable(activity.getResources().getDrawable(
								R.drawable.rfid));
						thisitem.put("value", "0");
						thisitem.put("bemerkung", "");
						activity.getIntent().putExtra("idB-"+thisitem.get("id"), "");
					}


				} 
				// Rows with the driver flag skip this cycle, so a non-NFC driver row never changes
				// on click. Otherwise a non-NFC row cycles 0, 1, 2, 0 (blank, check, cross,
				// blank), and an NFC row in state 1 returns to 0 with the RFID icon. An NFC row
				// reset from 2 above arrives here as 0 and is left alone because of the !nfc test.
				if(!driverFlag){
				if (thisitem.get("value").equals("0")&&!nfc) {

					ja.setImageDrawable(activity.getResources().getDrawable(
							R.drawable.check_kl));
					thisitem.put("value", "1");
				} else if (thisitem.get("value").equals("1")) {
					if(tri!=null) {
						tri.setText("");

						ja.setImageDrawable(activity.getResources().getDrawable(
								R.drawable.rfid));
						thisitem.put("value", "0");
						thisitem.put("bemerkung", "");
						activity.getIntent().putExtra("idB-"+thisitem.get("id"), "");

					} else {
					ja.setImageDrawable(activity.getResources().getDrawable(
							R.drawable.cross2));
					thisitem.put("value", "2");
					}
				} else if (thisitem.get("value").equals("2")) {
					ja.setImageBitmap(blankBitmap);
					thisitem.put("value", "0");									
				} 
				}
				// The current value is written to the data intent as id-<key> on every click, even
				// when it didn't change.
				data.putExtra("id-" + thisitem.get("id"),

				thisitem.get("value"));

			}
		});

		row.addView(ja);

		final ImageButton cb;
		// The camera button appears only when photos are enabled in settings and a camera is
		// found; otherwise cb stays null and is passed to the listener as null.
		if (AppSettings.getInstance().isPhotoEnabled() && CameraUtils.isCameraAvailable(activity, true)) {

			cb = new ImageButton(activity);

			cb.setImageDrawable(activity.getResources().getDrawable(
					R.drawable.camera));
			cb.setContentDescription("btnFoto_Abfkon");

			cb.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Copies the item map onto the camera button and keeps the button in a static
					// field, so the map can be reached from the stored button after the camera
					// returns.
					cb.setTag(ja.getTag());
					Abfahrtskontrolle.photoButton = (ImageButton) v;

					if (AppSettings.getInstance().useFakePhoto()) {

						File photo;

						photo = new File(
								Environment.getExternalStorageDirectory(),
								"fakefoto.jpg");
						// The fake camera's picture is fakefoto.jpg on external storage.
						// Both branches use request code 1, so the result is handled the same way.
						Abfahrtskontrolle.photoUri = android.net.Uri.fromFile(photo);

						Intent i = new Intent(activity, fakefotoactivity.class);

						activity.startActivityForResult(i, 1);// Selbe Funktion wie fkt. Kamera
					} else {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						
						
						// A new MediaStore entry titled AMS.jpg is inserted first and its URI
						// passed as EXTRA_OUTPUT, so the camera writes the full image there. The
						// URI is also kept in a static field.
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, "AMS.jpg");
						Abfahrtskontrolle.photoUri = activity.getContentResolver()
								.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Abfahrtskontrolle.photoUri);

						activity.startActivityForResult(intent, 1);
					}
				}
			});
			row.addView(cb);

		} else {
			cb = null;
		}
		final EditText eti;
		if (remark) {
			TableRow row2 = new TableRow(activity);
			table.addView(row2);

			eti = new EditText(activity);
			eti.setText(preremark);
			eti.setTag(item);
			// Remarks are limited to 50 characters.
			eti.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
			item.put("bemerkung", preremark);
			// mussbem marks the item as needing a remark by setting bemerkungszwang to "1";
			// without it the key is absent.
			if (mussbem)
				item.put("bemerkungszwang", "1");
			eti.setContentDescription("et_" + globalkey);
			row2.addView(eti);

			TableRow.LayoutParams p3;
			p3 = new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p3.span = 3;

			eti.setLayoutParams(p3);
			eti.addTextChangedListener(new TextWatcher() {

				// Each edit stores the full text in the shared map and in the data intent as
				// idB-<key>.
				public void afterTextChanged(Editable s) {
					Hashtable<String, String> thisitem = (Hashtable<String, String>) ja.getTag();
					thisitem.put("bemerkung", s.toString());

					data.putExtra("idB-"+thisitem.get("id"), thisitem.get("bemerkung"));
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

			});

		}
		// A divider row follows every item, whether or not a remark row was added.
		TableRow row2 = new TableRow(activity);
		table.addView(row2);
		View k = new View(activity);
		k.setBackgroundColor(Color.BLACK);

		row2.addView(k);
		// The layout params come from the TableRow after addView. A height of 1 pixel and span 3
		// make a thin black line across all columns.
		TableRow.LayoutParams lp = (TableRow.LayoutParams) k.getLayoutParams();
		lp.height = 1;
		lp.span = 3;
		lp.bottomMargin = 5;
		k.setLayoutParams(lp);
		
			// Called last, once all views exist; tri is null for non-NFC rows and cb is null when
			// there is no camera button.
			if(listener!=null) listener.onItemActionWithViews(ja, tri, cb,k);


		return item;

	}

	/**
	 * Adds a full-width button in its own row; the caller attaches the click handler.
	 */
	public Button addButton(TableLayout table, String title) {
		TableRow row = new TableRow(activity);
		table.addView(row);

		Button eti = new Button(activity);
		eti.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		eti.setText(title);
		eti.setLayoutParams(wrapParams);
		eti.setContentDescription("btn_"+title);
		row.addView(eti);
		return eti;
	}
	/**
	 * The title becomes the field's initial text. With nfc set, an NFC icon (only while NFC is
	 * enabled) and a scan button follow in the same row; scanprompt is a string resource id for
	 * the prompt.
	 */
	public EditText addEditTextWithScan(TableLayout table, String title,
			boolean nfc, Activity a,int scanprompt) {
		TableRow row = new TableRow(activity);
		table.addView(row);

		EditText eti = new EditText(activity);
		eti.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		eti.setText(title);
		eti.setLayoutParams(wrapParams);
		row.addView(eti);
		if(nfc) {
			addNfcIcon(row,a);
			addScanButtonById(row, a,scanprompt);
		}
		return eti;
	}
	/**
	 * Label and field share one row, and the row is added to the table after both children.
	 */
	public EditText addLabeledEditText(TableLayout table, String labeltext,
			String defaultEditText) {
		TableRow row = new TableRow(activity);
		TextView tv1 = new TextView(activity);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv1.setText(labeltext);
		tv1.setLayoutParams(wrapParams);
		tv1.setContentDescription("tv1ed_" + labeltext);
		row.addView(tv1);

		EditText eti = new EditText(activity);
		eti.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		eti.setText(defaultEditText);
		eti.setLayoutParams(wrapParams);
		row.addView(eti);
		table.addView(row);
		return eti;

	}

	@SuppressLint("NewApi")
	private void addNfcIcon(TableRow row, Activity a) {
		// The icon is added only when NFC is enabled, so rows on other devices lack this cell.
		if(NfcHelper.isNfcEnabled()){
		ImageView im=new ImageView(activity);
		im.setImageResource(R.drawable.rfid);
		row.addView(im);
		}
		
	}

	private void addScanButtonById(TableRow mlTable, final Activity a,int requestCode) {
		// requestCode here is a string resource id used for the prompt. The scan itself always
		// starts with request code 100, so results from every such button arrive under 100.
		String tprompt = activity.getResources().getString(requestCode);
		addScanButton(mlTable, a, tprompt, 100);

	}
	public void addScanButton( TableRow mlTable, final Activity a,final String prompt,int requestCode){
		// Nothing is added when the settings hide scan buttons.
		if(AppSettings.getInstance().isScanButtonHidden()) return ;
		ImageButton im = new ImageButton(activity);
		int dp36 = dpToPx(48);

		im.setMinimumHeight(dp36);
		im.setMinimumWidth(dp36);
		im.setImageDrawable(activity.getResources().getDrawable(
				R.drawable.barcode));
		im.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Explicit intent to the bundled CaptureActivity, carrying the prompt extra and
				// started for a result on the passed activity a.
				Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN", null,
						activity, CaptureActivity.class);
				// Vor ICS den impliziten Scan-Intent verwenden
				if (Build.VERSION.SDK_INT < 14)
					intent = new Intent(
							"com.google.zxing.client.android.SCAN");
				intent.putExtra("PROMPT_MESSAGE", prompt);

				a.startActivityForResult(intent, requestCode);
			}
		});
		mlTable.addView(im);
	}
	/**
	 * The title is both the initial text and part of the content description e_<title>.
	 */
	public EditText addEditText(TableLayout table, String title) {
		TableRow row = new TableRow(activity);
		table.addView(row);

		EditText eti = new EditText(activity);
		eti.setContentDescription("e_" + title);
		eti.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		eti.setText(title);
		eti.setLayoutParams(wrapParams);
		row.addView(eti);
		return eti;
	}

	/**
	 * The spinner is created with the passed activity and left without an adapter, for the caller
	 * to fill.
	 */
	public Spinner addSpinner(TableLayout table, Activity a) {
		TableRow row = new TableRow(activity);
		table.addView(row);
		Spinner s = new Spinner(a);
		s.setLayoutParams(wrapParams);
		row.addView(s);
		return s;
	}

	public Spinner addSpinnerWithDialog(TableLayout table, final String title,
			final Activity a, final String[] items) {

		TableRow row = new TableRow(activity);
		table.addView(row);
		ArrayAdapter<String> ad = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, items);
		// Drop-down rows use the app's my_list layout.
		ad.setDropDownViewResource(R.layout.my_list);
		final Spinner spinner = new Spinner(a);
		spinner.setContentDescription("s_" + title);
		spinner.setAdapter(ad);
		spinner.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent event) {
				// Action 1 is MotionEvent.ACTION_UP: on release a dialog lists the items, and a
				// choice sets the spinner's selection. Returning true consumes every touch, so the
				// spinner's own drop-down never opens; with an empty array no dialog appears at
				// all.
				if (event.getAction() == 1 && items.length >= 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle(title);

					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int item) {
							spinner.setSelection(item);
						}
					});
					AlertDialog ad = builder.create();
					ad.show();

				}
				return true;
			}
		});

		spinner.setLayoutParams(wrapParams);

		row.addView(spinner);
		return spinner;
	}

	/**
	 * Hinzufügen eines Auto completion felds (Autoergänzung)
	 * 
	 * @param table
	 *            Tabelle in die es eingefügt werden soll
	 * @param title
	 *            Titel des felds
	 * @param items
	 *            Werte die beim überfahren angeboten werden sollen
	 * @param a
	 *            Activity in dem dies passiert
	 * @param requestCode
	 *            String-Ressource für den Hinweistext des Scanbuttons
	 * @return das neue feld
	 */
	public AutoCompleteTextView addAutoCompleteField(TableLayout table,
			String title, String[] items, final Activity a,
			int requestCode) {

		TableRow row = new TableRow(activity);
		table.addView(row);

		final AutoCompleteTextView eti = new AutoCompleteTextView(activity);
		eti.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		eti.setText(title);
		eti.setContentDescription("actv_" + title);

		eti.setLayoutParams(wrapParams);
		row.addView(eti);
		// creating our adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(a,
				android.R.layout.simple_spinner_dropdown_item, items);
		adapter.setDropDownViewResource(R.layout.my_list);
		eti.setAdapter(adapter);
		// A click opens the suggestion drop-down without waiting for the typing threshold.
		eti.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				eti.showDropDown();
			}
		});
		// The NFC icon and scan button are always attempted here; the scan button still honours
		// the hidden-scan setting.
		addNfcIcon(row,a);
		addScanButtonById( row, a, requestCode);
		return eti;

	}

	/**
	 * Single-cell text row using the instance text size.
	 */
	public TextView addTextView(TableLayout table, String text) {
		TableRow row = new TableRow(activity);
		TextView tv = new TextView(activity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		tv.setLayoutParams(wrapParams);

		tv.setText(text);
		row.addView(tv);
		table.addView(row);
		return tv;
	}

	public TextView addLabelValueRow(TableLayout table, String labeltext,
			String defaultText) {
		TableRow row = new TableRow(activity);
		TextView tv1 = new TextView(activity);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv1.setText(labeltext);
		tv1.setLayoutParams(wrapParams);
		tv1.setContentDescription("tv1_" + labeltext);
		row.addView(tv1);

		TextView tv = new TextView(activity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// The value is right-aligned opposite its label; its content description tv2_<label> pairs
		// with tv1_<label>.
		tv.setGravity(Gravity.RIGHT);
		tv.setLayoutParams(wrapParams);
		tv.setText(defaultText);
		tv.setContentDescription("tv2_" + labeltext);
		row.addView(tv);
		table.addView(row);
		return tv;

	}

	/**
	 * The text and the flag image share one click listener, so tapping either has the same effect.
	 */
	public void addFlagRow(TableLayout table, String algemein,
			String ID, Drawable flag, View.OnClickListener listener) {
		final TableRow row = new TableRow(activity);
		TextView tv = new TextView(activity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv.setText(algemein);
		tv.setLayoutParams(wrapParams);

		row.addView(tv);
		tv.setOnClickListener(listener);
		ImageView il = new ImageView(activity);
		il.setBackgroundColor(Color.GRAY);
		il.setImageDrawable(flag);
		il.setOnClickListener(listener);
		il.setPadding(1, 1, 1, 1);
		il.setContentDescription("IV_FLAGGE_" + ID);
		row.addView(il);
		table.addView(row);

	}

	public ImageView addImageRow(TableLayout table) {
		TableRow trLogo = new TableRow(activity);

		ImageView il = new ImageView(activity);

		il.setPadding(1, 1, 1, 1);
		TableRow.LayoutParams lps = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Span 2 lets the image cover two columns of the table.
		lps.span = 2;
		lps.weight = 4;

		il.setLayoutParams(lps);

		trLogo.addView(il);
		table.addView(trLogo);

		return il;

	}


	public static void addBarcodeScanner(Activity a,LinearLayout pnl,int qcode,int prompt){
		
		// Delegates entirely to NfcHelper with the same arguments.
		NfcHelper.enableNfcButton(a, pnl, qcode, prompt);
	}
	/**
	 * Hinzufügen eines Scanknopfes
	 * 
	 * @param pnl
	 *            Layout in das eingefügt warden soll
	 * @param prompt
	 *            Textschnipsel vor dem Scan
	 */
	public static void addCodeScanButton(final LinearLayout pnl,
			final int quittungscode, final String prompt) {
		// The button has a 48 dp minimum size and is stretched to the panel's height with weight
		// 1.
		int dp36 = dpToPx(48);

		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		p2.weight = 1;
		ImageButton nbu = new ImageButton(pnl.getContext());

		nbu.setMinimumHeight(dp36);
		nbu.setMinimumWidth(dp36);
		nbu.setContentDescription("btnScan");
		nbu.setImageDrawable(pnl.getContext().getResources()
				.getDrawable(R.drawable.barcode2));
		View.OnClickListener cl = new View.OnClickListener() {

			public void onClick(View v) {
				// Builds a CODE_128 scan intent through AppUtils and starts it with startActivity,
				// not for a result.
				Intent myintent = AppUtils.createScanIntent(prompt,
						BarcodeFormat.CODE_128.name(), null);

				((Activity) pnl.getContext()).startActivity(myintent);
			}
		};
		nbu.setOnClickListener(cl);
		nbu.setLayoutParams(p2);

		pnl.addView(nbu);

	}
	public static void addCodeScanButtonById(final LinearLayout pnl,
			final int quittungscode,int idtext) {
		// Resolves the prompt from a string resource, then follows the same path as
		// addBarcodeScanButton.
		String tt = GlobalApp.appContext.getResources().getString(idtext);
		addBarcodeScanButton(pnl, quittungscode, tt);
	}

	/**
	 * Hinzufügen eines Scanknopfes
	 * 
	 * @param pnl
	 *            Layout in das eingefügt warden soll
	 * @param quittungscode
	 *            ID die übergeben wird
	 * @param prompt
	 *            Textschnipsel vor dem Scan
	 */
	public static void addBarcodeScanButton(final LinearLayout pnl,
			final int quittungscode, final String prompt) {
		// Passes nfcAvail false, so the hidden-scan setting applies.
		addBarcodeButton(pnl, quittungscode, prompt,false);

	}
    /**
     * True when a dedicated scanner service package is installed, the device model is one of the
     * two listed models, AppSettings.hardwareScanner is set, or the platform is below API 14
     * without the ZXing scanner app. Any one condition is enough.
     */
    public static boolean isScannerAvailable(){
    	return AppUtils.isPackageInstalled("com.motorolasolutions.emdk.datawedge")||Build.MODEL.equals("M3SM10")||Build.MODEL.equals("M3SM10_LTE")||AppSettings.hardwareScanner||(Build.VERSION.SDK_INT<14&&!AppUtils.isPackageInstalled("com.google.zxing.client.android"));
    }
	/**
	 * @param pnl
	 * Layout in das eingefügt warden soll
	 * @param quittungscode
	 * ID die übergeben wird
	 * @param prompt
	 * Textschnipsel vor dem Scan
	 */
	public static void addBarcodeButton(final LinearLayout pnl,
			final int quittungscode, final String prompt,boolean nfcAvail){
		// With nfcAvail true the button is added even when settings hide scan buttons.
		if(!nfcAvail&&AppSettings.getInstance().isScanButtonHidden()) return ;
		int dp36 = dpToPx(48);

		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		p2.weight = 1;
		ImageButton nbu = new ImageButton(pnl.getContext());
		nbu.setImageDrawable(pnl.getContext().getResources()
				.getDrawable(R.drawable.barcode));
		nbu.setMinimumHeight(dp36);
		nbu.setMinimumWidth(dp36);
		nbu.setContentDescription("btn_Barcode");

		View.OnClickListener cl = new View.OnClickListener() {

			public void onClick(View v) {
				// Checked on each click, not when the button is built. With a scanner available a
				// ScanDialog is shown, which needs the panel's context to be a FragmentActivity.
				// Otherwise the capture activity starts for a result under quittungscode, which
				// needs an Activity context.
				if(isScannerAvailable())
				{
					ScanDialog d = new ScanDialog();

					d.show(((FragmentActivity) pnl.getContext()).getSupportFragmentManager(), "Quittungsgeber");
				} else {
				Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN", null,
						pnl.getContext(), CaptureActivity.class);
				// Vor ICS den impliziten Scan-Intent verwenden
				if (Build.VERSION.SDK_INT < 14)
					intent = new Intent(
							"com.google.zxing.client.android.SCAN");
				intent.putExtra("PROMPT_MESSAGE", prompt);
				((Activity) pnl.getContext()).startActivityForResult(intent, quittungscode);
				}
			}
		};
		nbu.setOnClickListener(cl);

		// p2 is passed with addView, so it replaces any params already on the button.
		pnl.addView(nbu, p2);
	}

	@TargetApi(Build.VERSION_CODES.FROYO) 
	public static int getDisplayOrientation()
	{
		// Uses the current width and height, so naturalLandscape reflects the screen as it is now;
		// this is combined with the rotation to pick a fixed orientation constant.
		final WindowManager wm = (WindowManager) GlobalApp.appContext.getSystemService(Context.WINDOW_SERVICE);
		final Display display =  wm.getDefaultDisplay();
		final int naturalWidth = display.getWidth();
		final int naturalHeight = display.getHeight();

		final boolean naturalLandscape = (naturalWidth >= naturalHeight);
		final int displayRotation = display.getRotation();
		
		// Example: a phone at ROTATION_0 has width below height, giving PORTRAIT. Held sideways at
		// ROTATION_270, its width is larger, giving REVERSE_LANDSCAPE. An unknown rotation value
		// yields UNSPECIFIED.
		switch (displayRotation) {
			case Surface.ROTATION_0:
				return naturalLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_90:
				return naturalLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_180:
				return naturalLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_270:
				return naturalLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			default:
				return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;      
          }   
    }

	public static void applyOrientation(boolean lockOrientation, Context c)
	{
		// Acts only when locking is requested and c is an Activity. On API 8 and up it pins the
		// current orientation; below that it sets FULL_SENSOR.
		if(lockOrientation) {
			if(!(c instanceof Activity)) return;
		if (Build.VERSION.SDK_INT >= 8) {
			((Activity)c).setRequestedOrientation(getDisplayOrientation());
		} else {
				((Activity)c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}
		}
	}
	/**
	 * Adds three one-cell rows. All three content descriptions use s as the suffix (a1_, a2_,
	 * a3_), so they stay tied to the first text.
	 */
	public void addThreeLabelRows(TableLayout tablelayout, String s, String s1,
			String s2) {
		TableRow row=new TableRow(activity);
		TextView tv=new TextView(activity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv.setText(s);
		tv.setLayoutParams(wrapParams);
		tv.setContentDescription("a1_" + s);
		row.addView(tv);
		tablelayout.addView(row);
		
		row=new TableRow(activity);
		tv=new TextView(activity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv.setText(s1);
		tv.setLayoutParams(wrapParams);
		tv.setContentDescription("a2_" + s);
		row.addView(tv);
		tablelayout.addView(row);
		
		row=new TableRow(activity);
		tv=new TextView(activity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv.setText(s2);
		tv.setLayoutParams(wrapParams);
		tv.setContentDescription("a3_" + s);
		row.addView(tv);
		tablelayout.addView(row);
		
	}
	/**
	 * Static helper that needs no FormBuilder; it uses the global item size in pixels.
	 */
	public static TextView createTextView(Context context, String string) {
		TextView tv=new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		tv.setText(string);
		return tv;
	}
	/**
	 * Callbacks from addItemRow. onItemAction fires for NFC rows at build time when primary, and
	 * on clicks in state 0. onItemActionWithViews fires once, after the row's views are complete.
	 */
	public interface RowActionListener{
		public void onItemActionWithViews(ImageButton ja, TextView tri, ImageButton cb,View k);
		public void onItemAction(ImageButton ja, TextView tri);
	}
}
