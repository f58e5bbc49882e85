/*
 * Collects a handwritten signature on a SurfaceView, optionally with a receiver name and a
 * three-way rating, and returns the result through the launching intent. Touch events build Path
 * objects and track a bounding box, while a DrawThread repeatedly repaints the panel; both lock
 * the same SurfaceHolder, so the shared path list is not changed in the middle of a frame. On
 * confirmation renderBitmap draws the paths into a bitmap, scaled down to the configured maximum
 * size, which is also saved as a JPEG. cropBitmap then cuts the bounding box out of that bitmap,
 * so renderBitmap must run first because it rescales the box. Both images go to a SignatureStore
 * keyed by the "name" extra.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app.database.JobDatabase;
import ais.log.Logger;
import app.tools.FormBuilder;
import app.tools.GlobalApp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Unterschrift extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Created once when the class is initialised and shared by the drawing thread and the
	 * activity.
	 */
	static Logger logger = ModuleManager.getInstance().createLogger("Unterschrift::");
	DrawingPanel drawingPanel;
	Button okButton;
	ImageButton clearButton;
	ImageButton goodButton;
	ImageButton neutralButton;
	ImageButton badButton;
	ImageButton deleteButton;
	SignatureStore signature;
	AutoCompleteTextView nameInput;
	EditText receiverInput;
	TextView ratingText;
	private Paint paint;
	private Bitmap signatureBitmap;
	/**
	 * Finished strokes; filled by onTouchEvent, read by onDraw and renderBitmap, and cleared by
	 * the delete buttons.
	 */
	private ArrayList<Path> paths = new ArrayList<Path>();
	/**
	 * Set when the intent carries "quittungsgeber"; the two flags below only take effect in
	 * onClick when this is true.
	 */
	boolean hasReceiver = false;
	boolean receiverNeeded = false;
	boolean signatureNeeded = false;
	boolean receiverPasswordField = false;
	/**
	 * True when the intent carries a "Smiley" key; the plain OK button is then hidden and one of
	 * the three rating buttons confirms instead.
	 */
	Boolean smileyMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.logDebug("Unterschrift.onCreate");
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		// im Landscape modus wollen wir nicht die Titelzeile sehen. Im Portrait Modus brauchen wir sie.
		if (android.os.Build.VERSION.SDK_INT < 8 || FormBuilder.getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT) {
			getSupportActionBar().hide();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.unterschrift);
		nameInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
		receiverInput = (EditText) findViewById(R.id.editTextQuittungsgeber);
		okButton = (Button) findViewById(R.id.ButtonUnterschriftOk);
		clearButton = (ImageButton) findViewById(R.id.ButtonUnterschriftLoeschen);
		deleteButton = (ImageButton) findViewById(R.id.imageButtonUnterschriftLoeschen);
		goodButton = (ImageButton) findViewById(R.id.imageButtonGut);
		neutralButton = (ImageButton) findViewById(R.id.imageButtonNeutral);
		badButton = (ImageButton) findViewById(R.id.imageButtonSchlecht);
		ratingText = (TextView) findViewById(R.id.tvBewerten);

		clearButton.setVisibility(View.GONE);

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras, since bundle is used without a null check; the
		// "name" value keys the SignatureStore and is returned unchanged.
		String name = (String) bundle.get("name");

		smileyMode = bundle.containsKey("Smiley");

		if (smileyMode) {
			okButton.setVisibility(View.GONE);
		} else {
			goodButton.setVisibility(View.GONE);
			neutralButton.setVisibility(View.GONE);
			badButton.setVisibility(View.GONE);
			ratingText.setVisibility(View.GONE);
		}
		signature = new SignatureStore(name);

		if (getIntent().getExtras().containsKey("quittungsgeber")) {

			// A password-style field replaces the auto-complete field when
			// "quittungsgeberpasswordfield" is present; only the auto-complete variant gets
			// database name suggestions.
			if (getIntent().getExtras().containsKey("quittungsgeberpasswordfield")) {
				receiverPasswordField = true;
				nameInput.setVisibility(View.GONE);
				receiverInput.setVisibility(View.VISIBLE);
			} else {
				receiverPasswordField = false;
				nameInput.setVisibility(View.VISIBLE);
				receiverInput.setVisibility(View.GONE);
				setupNameSuggestions();
			}
			hasReceiver = true;

			// Only the presence of these keys matters, not their values.
			if (getIntent().getExtras().containsKey("quittungsgeberneeded")) {
				receiverNeeded = true;
			}
			if (getIntent().getExtras().containsKey("unterschriftneeded")) {
				signatureNeeded = true;
			}

		} else {
			// Keinen Quittungsgeberhinweis anzeigen
			nameInput.setVisibility(View.GONE);
			receiverInput.setVisibility(View.GONE);

		}


		if (android.os.Build.VERSION.SDK_INT < 9) {
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}


		LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayoutUnterschrift);
		okButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		goodButton.setOnClickListener(this);
		badButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);

		// On screens whose short side is at most 320, the OK text size is set in raw pixels from
		// GlobalApp.getItemSize.
		if (GlobalApp.getShortSide() < 321) {
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		}

		logger.logDebug("Unterschrift.onCreate DrawingPanel");
		drawingPanel = new DrawingPanel(this);
		drawingPanel.setContentDescription("DrawingPanel");
		logger.logDebug("Unterschrift.onCreate DrawingPanel ende");
		LinearLayout unterschriftframe = (LinearLayout) findViewById(R.id.LinearLayoutUnterschriftFrame);
		if (android.os.Build.VERSION.SDK_INT >= 8) {
			if (FormBuilder.getDisplayOrientation() == Configuration.ORIENTATION_PORTRAIT) {

				// In portrait the frame height is the display width divided by 1.8, so a width of
				// 1080 gives 600 pixels.
				unterschriftframe.getLayoutParams().height = (int) (getWindowManager().getDefaultDisplay().getWidth() / 1.8);
				unterschriftframe.requestLayout();
			} else {
				unterschriftframe.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				unterschriftframe.requestLayout();
			}
		}

		unterschriftframe.addView(drawingPanel);

		// Shared by onDraw and renderBitmap, so on-screen and saved strokes use the same 4-pixel
		// rounded black line.
		paint = new Paint();
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(4);
		logger.logDebug("Unterschrift.onCreate ENDE");
	}

	/**
	 * wenn jemand auf den Zurückbutton drückt, dann behandeln wir den wie Ok
	 */
	@Override
	public void onBackPressed() {
		logger.logDebug("onBackPressed");
		// Returns RESULT_OK with only the name; the signature store is left as it is and no
		// receiver or rating is added.
		Intent intent = getIntent();
		intent.putExtra("name", signature.userName);
		this.setResult(RESULT_OK, intent);
		finish();
		super.onBackPressed();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("AMS", "Unterschrift.onDestroy");
	}

	/**
	 * Repaints the panel in a loop until setRunning(false); surfaceCreated starts it and
	 * surfaceDestroyed stops and joins it.
	 */
	class DrawThread extends Thread {

		/**
		 * Becomes true at the end of the first loop pass, even a pass that found no valid surface,
		 * because it is set in the finally block; onTouchEvent ignores touches until then.
		 */
		public boolean finished = false;
		private DrawingPanel panel;
		private boolean running = false;

		private SurfaceHolder surfaceHolder;

		public DrawThread(SurfaceHolder surfaceHolder, DrawingPanel panel) {
			this.surfaceHolder = surfaceHolder;
			this.panel = panel;
		}

		public void setRunning(boolean run) {
			running = run;
		}

		public SurfaceHolder getHolder2() {
			return surfaceHolder;
		}

		@SuppressLint("WrongCall")
		@Override
		public void run() {
			Canvas c;
			// On these device models the thread waits 500 ms before the first frame, as the log
			// line states.
			if (Build.MODEL.equals("SM-G390F") || Build.MODEL.equals("SM-T395") || Build.MODEL.equals("M3SM10") || Build.MODEL.equals("M3SM10_LTE")) {
				logger.logDebug("Sleep 500ms (android 4.3 bug)");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
			}
			while (running) {
				c = null;
				try {
					Surface surf = surfaceHolder.getSurface();
					// Without a valid surface the pass draws nothing and the loop retries at once.
					if (surf == null || !surf.isValid()) {
						continue;
					}
					c = surfaceHolder.lockCanvas(null);

					// Same lock as onTouchEvent, so a frame never sees a path list that is being
					// modified.
					synchronized (surfaceHolder) {
						panel.onDraw(c);
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (surfaceHolder != null && c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					finished = true;
				}
			}
		}
	}

	/**
	 * Surface that shows the strokes and records the smallest and largest touch coordinates, which
	 * cropBitmap later uses as the signature box.
	 */
	class DrawingPanel extends SurfaceView implements SurfaceHolder.Callback {

		/**
		 * Start at 0 and grow with each touch; the minimums start at Float.MAX_VALUE, which
		 * cropBitmap treats as "nothing drawn".
		 */
		public float maxX = 0;
		public float maxY = 0;
		// wir muessen ein Rechteck mit Angabe der vier Koordinaten um die Unterschrift ziehen. Diese Werte muessen nun abgelegt werden.
		public float minX = Float.MAX_VALUE;
		public float minY = Float.MAX_VALUE;

		private DrawThread drawThread;
		private Path currentPath;

		public DrawingPanel(Context context) {
			super(context);

			getHolder().addCallback(this);
			drawThread = new DrawThread(getHolder(), this);
			drawThread.setName("Unterschrift");
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Holding the holder lock keeps the draw thread from painting while the paths and
			// bounds change.
			synchronized (drawThread.getHolder2()) {
				FormBuilder.applyOrientation(true, getContext());
				if (event == null) {
					return true;
				}

				if (drawThread == null) {
					return true;
				}
				if (drawThread.finished == false) {
					return true;
				}
				if (maxX < event.getX()) {
					maxX = event.getX();
				}
				if (maxY < event.getY()) {
					maxY = event.getY();
				}
				// Negative coordinates, from a finger sliding off the left or top edge, still
				// raise nothing but never lower the minimums, so the box stays within the panel
				// there.
				if (minX > event.getX() && event.getX() >= 0) {
					minX = event.getX();
				}
				if (minY > event.getY() && event.getY() >= 0) {
					minY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					currentPath = new Path();
					currentPath.moveTo(event.getX(), event.getY());
					currentPath.lineTo(event.getX(), event.getY());

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// A move without a preceding down, for example after the delete button reset
					// the path, starts a new path here.
					if (currentPath == null) {
						currentPath = new Path();
						currentPath.moveTo(event.getX(), event.getY());
						currentPath.lineTo(event.getX(), event.getY());
					}
					currentPath.lineTo(event.getX(), event.getY());

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (currentPath == null) {
						return true;
					}
					currentPath.lineTo(event.getX(), event.getY());
					RectF currentPathBounds = new RectF();
					currentPath.computeBounds(currentPathBounds, false);
					// A stroke whose bounds are zero in both directions, such as a tap with no
					// movement, is not added to the list.
					if (currentPathBounds.width() > 0 || currentPathBounds.height() > 0) {
						paths.add(currentPath);
					}
				}
				return true;
			} // end of synchronized block
		}

		@Override
		public void onDraw(Canvas canvas) {

			try {
				// The white background is painted only while no stroke is stored; after that,
				// frames draw strokes over what the surface already shows.
				if (paths.size() == 0) {
					Paint clearPaint = new Paint();
					clearPaint.setColor(Color.WHITE);
					if (canvas != null) {
						canvas.drawRect(canvas.getClipBounds(), clearPaint);
					}
				}
				for (Path p : paths) {
					if (p == null) {
						continue;
					}
					if (canvas != null) {
						canvas.drawPath(p, paint);
					}
				}
				// The stroke in progress is drawn separately because it is only added to paths on
				// ACTION_UP.
				if (currentPath != null) {
					if (canvas != null) {
						canvas.drawPath(currentPath, paint);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// wir bekommen Veränderung in der View. Haben jemals gedreht, androidseitig gezogen (zb notifications), uns schrill neu angordnet
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			logger.logDebug("surfaceChanged");
		}

		/**
		 * A Thread can be started only once, so a second surfaceCreated, for example after the
		 * surface was destroyed, creates and starts a new draw thread.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			logger.logDebug("surfaceCreated");
			// A thread that has already been started cannot be started again, so its state tells
			// whether a fresh one is needed.
			if (drawThread.getState() != Thread.State.NEW) {
				drawThread = new DrawThread(getHolder(), this);
				drawThread.setName("Unterschrift");
			}
			drawThread.setRunning(true);
			try {
				drawThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/*
		 * da muessen wir den Draw-Thread wohl abschalten (wenn er noch rödelt.)
		 * 
		 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			logger.logDebug("surfaceDestroyed");
			boolean retry = true;
			// The loop stops after its current pass; join then waits for it, retrying on
			// interrupts, so the surface is not used after this returns.
			drawThread.setRunning(false);

			while (retry) {
				try {
					drawThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void onClick(View v) {
		// Resets every stroke, the current path and the bounds to their initial values, and clears
		// the stored signature.
		if ((v == clearButton) || (v == deleteButton)) {
			FormBuilder.applyOrientation(false, v.getContext());
			paths.clear();
			drawingPanel.currentPath = null;
			drawingPanel.maxX = 0;
			drawingPanel.maxY = 0;
			drawingPanel.minX = Float.MAX_VALUE;
			drawingPanel.minY = Float.MAX_VALUE;
			logger.logDebug("Button Delete");
			signature.setSignature((Bitmap) null);

		} else if ((v == okButton) || (v == goodButton) || (v == neutralButton) || (v == badButton)) {

			logger.logDebug("Button OK");
			boolean checkFailed = false;
			String quittungsgeber = "";
			if (hasReceiver) {
				if (!receiverPasswordField) {
					// The typed name is passed to Zustellstatus.saveNameSuggestion only for the
					// auto-complete field, never for the password-style field.
					Zustellstatus.saveNameSuggestion(nameInput);
				}
				if (receiverPasswordField) {
					quittungsgeber = receiverInput.getText().toString();
				} else {
					quittungsgeber = nameInput.getText().toString();
				}
				// An empty receiver name blocks confirmation only when "quittungsgeberneeded" was
				// given.
				if (receiverNeeded && quittungsgeber.length() == 0) {
					checkFailed = true;
				}
				if (checkFailed) {
					AppUtils.showMessage(R.string.QuittungsgebernameErforderlich, this);
					return;
				}
			}
			FormBuilder.applyOrientation(false, v.getContext());
			// Returns null when no stroke was recorded; the bounds are rescaled here, so cropping
			// must follow this call.
			Bitmap b = renderBitmap();
			checkFailed = false;
			// A missing signature is rejected only in receiver mode with "unterschriftneeded";
			// otherwise a null bitmap is accepted and stored.
			if (hasReceiver && signatureNeeded) {
				// kein Signat angegeben vom Benutzer.
				if (b == null)
				{
					checkFailed = true;
				}
			}

			if (checkFailed) {
				AppUtils.showMessage(R.string.UnterschriftErforderlich, this);
				return;
			}

			signatureBitmap = b;
			signature.setSignature(b);
			signature.setCroppedSignature(cropBitmap());
			Intent intent = getIntent();
			intent.putExtra("name", signature.userName);

			if (hasReceiver) {
				intent.putExtra("quittungsgeber", quittungsgeber);
			}

			// The rating replaces the incoming "Smiley" extra; with the plain OK button no rating
			// is added.
			if (v == goodButton) {
				intent.putExtra("Smiley", "Gut");
			} else if (v == neutralButton) {
				intent.putExtra("Smiley", "Neutral");
			} else if (v == badButton) {
				intent.putExtra("Smiley", "Schlecht");
			}

			setResult(RESULT_OK, intent);

			if (b != null) {
				ModuleManager
						.getInstance()
						.getDataStore()
						.debug("Sendungsbearbeitung::",
								"OnClick -> Bitmap w:" + String.valueOf(b.getWidth()) + "+ h:" + String.valueOf(b.getHeight()));
			} else {
				logger.logDebug("BMP = NULL !!!!!!");
			}
			finish();
		}

	}

	Bitmap renderBitmap() {
		// Null signals "nothing drawn" to onClick and leaves the bounds unscaled.
		if (paths.isEmpty()) {
			return null;
		}
		ModuleManager
				.getInstance()
				.getDataStore()
				.info("Unterschrift::", "Unterschrift::GetBitmap");
		float maxXScreen = drawingPanel.maxX;
		float maxYScreen = drawingPanel.maxY;
		final int unscaledBitmapWidth = drawingPanel.getWidth();
		final int unscaledBitmapHeight = drawingPanel.getHeight();

		// One is subtracted from each configured limit, and a limit of 0 or less after that means
		// no limit in that direction.
		int maxWidth = AppSettings.getInstance().getMaxWidth() - 1;
		int maxHeight = AppSettings.getInstance().getMaxHeight() - 1;
		// 100 marks "no scaling", since a real factor is always below 1 because it is computed
		// only when the panel exceeds the limit.
		float factorX = 100.0f;
		float factorY = 100.0f;
		if ((maxWidth > 0) && (unscaledBitmapWidth > maxWidth)) {
			factorX = (float) maxWidth / (float) unscaledBitmapWidth;
		}
		if ((maxHeight > 0) && (unscaledBitmapHeight > maxHeight)) {
			factorY = (float) maxHeight / (float) unscaledBitmapHeight;
		}
		Matrix matrix = null;
		int bitmapWidth = unscaledBitmapWidth;
		int bitmapHeight = unscaledBitmapHeight;
		if ((factorX < 100.0f) || (factorY < 100.0f)) {
			// The smaller factor keeps the aspect ratio. For example, a 1000x500 panel with a
			// maximum width setting of 501 gives a limit of 500 and factor 0.5, so the bitmap
			// becomes 501x251 and a maxX of 800 becomes 402.
			float scaleFactor = factorX < factorY ? factorX : factorY;
			bitmapWidth = (int) (unscaledBitmapWidth * scaleFactor) + 1;
			bitmapHeight = (int) (unscaledBitmapHeight * scaleFactor) + 1;
			matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			// The bounds are scaled with a 2-pixel margin so cropBitmap works in bitmap
			// coordinates; renderBitmap changes these fields, so a second call scales them again.
			drawingPanel.maxX = (drawingPanel.maxX * scaleFactor) + 2;
			drawingPanel.minX = (drawingPanel.minX * scaleFactor) - 2;
			drawingPanel.maxY = (drawingPanel.maxY * scaleFactor) + 2;
			drawingPanel.minY = (drawingPanel.minY * scaleFactor) - 2;
		}
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		Paint clearPaint = new Paint(); // Hintergrund löschen
		clearPaint.setColor(Color.WHITE);
		canvas.drawRect(canvas.getClipBounds(), clearPaint);
		for (Path p : paths) {
			if (matrix != null) {
				// transform changes the stored paths themselves, so after this the on-screen
				// strokes also use the scaled coordinates.
				p.transform(matrix);
			}

			canvas.drawPath(p, paint);

		}

		String path = "/sdcard/signature.jpg";
		// Names starting with "U2_" are written to a second file, so two signatures can exist on
		// disk at once.
		if (signature.userName.startsWith("U2_")) {
			path = "/sdcard/signature2.jpg";
		}

		try {
			FileOutputStream out = new FileOutputStream(path);
			// The JPEG at quality 50 is a side output; write failures are only printed and the
			// bitmap is still returned.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private Bitmap cropBitmap() {
		// Works on signatureBitmap as set by onClick, so without a signature there is nothing to
		// crop.
		if (signatureBitmap == null) {
			return null;
		}
		int startX = 0;
		int startY = 0;
		int endX = 0, endY = 0, width = 0, height = 0, addTop = 0, addBottom = 0, toadd = 0, maxHeight = 0;

		try {
			// Freistellen
			{
				startX = (int) drawingPanel.minX;
				startY = (int) drawingPanel.minY;
				endY = (int) drawingPanel.maxY;
				endX = (int) drawingPanel.maxX;
				// The box is clamped to the bitmap, which matters because the 2-pixel margin added
				// in renderBitmap can reach past its edges.
				if (endY > signatureBitmap.getHeight()) {
					endY = signatureBitmap.getHeight();
				}
				if (endX > signatureBitmap.getWidth()) {
					endX = signatureBitmap.getWidth();
				}
				if (startX < 0) {
					startX = 0;
				}
				if (startY < 0) {
					startY = 0;
				}
				width = endX - startX;
				height = endY - startY;
				// An empty box or untouched bounds returns the whole bitmap.
				if ((width <= 0) || (height <= 0) || (drawingPanel.minX == Float.MAX_VALUE) || (drawingPanel.minY == Float.MAX_VALUE)) {
					return signatureBitmap;
				}
				maxHeight = Zustellstatus.getSignatureHeight();
				
				// A short crop is padded towards getSignatureHeight(), half above and half below.
				// Each half is limited to the rows available. For example, height 40 and max 100
				// give 30 rows above and 30 below when there is room.
				if (maxHeight > height) {
					toadd = maxHeight - height;
					// Jetzt nach oben und unten jeweils aufteilen.
					addTop = toadd/2;
					if (addTop > startY) {
						addTop = startY;
					}
					startY -= addTop;
					height += addTop;
					addBottom = toadd / 2;
					// The rows left below are the bitmap height minus the current height and
					// start. With toadd odd, for example 61, each half is 30, so the total grows
					// by at most 60.
					if ((addBottom) > (signatureBitmap.getHeight() - height - startY)) {
						addBottom = (signatureBitmap.getHeight() - height - startY);
					}
					height += addBottom;
				}
				if (startY + height > signatureBitmap.getHeight()) {
					Log.e("cropunterschrift", "fehler");
				}
				// Any exception from here is caught below, where the crop values are recorded with
				// Crashlytics and the uncropped bitmap is returned.
				return Bitmap.createBitmap(signatureBitmap, (int) startX, (int) startY, width, height);

			}
		} catch (Exception e) {
			if (signatureBitmap != null) {
				Crashlytics.setString("unterschrift height", String.valueOf(signatureBitmap.getHeight()));
				Crashlytics.setString("unterschrift width", String.valueOf(signatureBitmap.getWidth()));
			}
			Crashlytics.setString("toadd", String.valueOf(toadd));
			Crashlytics.setString("startx", String.valueOf(startX));
			Crashlytics.setString("starty", String.valueOf(startY));
			Crashlytics.setString("endex", String.valueOf(endX));
			Crashlytics.setString("endey", String.valueOf(endY));
			Crashlytics.setString("width", String.valueOf(width));
			Crashlytics.setString("height", String.valueOf(height));
			Crashlytics.setString("addtop", String.valueOf(addTop));
			Crashlytics.setString("addbottom", String.valueOf(addBottom));
			Crashlytics.setString("dp.maxy", String.valueOf(drawingPanel.maxY));
			Crashlytics.setString("dp.miny", String.valueOf(drawingPanel.minY));
			Crashlytics.setString("dp.maxx", String.valueOf(drawingPanel.maxX));
			Crashlytics.setString("dp.minx", String.valueOf(drawingPanel.minX));
			Crashlytics.setString("UnterschriftMaxHeight", String.valueOf(maxHeight));
			Crashlytics.logException(e);
			return signatureBitmap;
		}
	}

	private void setupNameSuggestions() {
		AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
		int[] to = new int[] { android.R.id.text1 };

		String[] from = new String[] { "name" };
		// The adapter starts without a cursor; the filter query below supplies one for each typed
		// prefix.
		final SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to);
		text.setAdapter(mAdapter);

		mAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			public CharSequence convertToString(android.database.Cursor cursor) {
				// Selecting a suggestion puts the name column into the field instead of the
				// cursor's default text.
				return nameOf(cursor);
			}

			public String nameOf(android.database.Cursor cursor) {
				final String personName = "name";
				return cursor.getString(cursor.getColumnIndexOrThrow(personName));
			}
		});

		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public android.database.Cursor runQuery(CharSequence constraint) {
				if (constraint == null) {
					// A null constraint is replaced by a fixed literal, so toString is never
					// called on null.
					constraint = "huoidsf69834hr9";
				}
				// The id is aliased to _id because CursorAdapter needs a column with that name;
				// the prefix match uses the typed text followed by the SQL wildcard %.
				String sql = "select id as _id, name from personen where name like ?";
				String firstname = constraint.toString() + "%";
				String[] args = { firstname };
				return JobDatabase.queryRaw(sql, args).getCursor();
			}
		});
	}
}
