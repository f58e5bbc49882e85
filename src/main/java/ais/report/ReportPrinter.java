/*
 * Renders multi-page delivery notes and unloading lists as 2480 x 3508 pixel page bitmaps, saves
 * each page as a PNG file and returns an intent that hands all pages to a printing app. Each
 * report method fills ReportBuilder's static fields and then loops page by page. On each page it
 * draws the footer image, the header image and the header fields, then a fixed sequence of
 * sections, and each section stops as soon as its next row would pass bottomLimit and sets
 * pageOverflow. The static sectionState records where the next page resumes, while per-list row
 * indices and the page number are kept in ReportPrinter2's report parameters between pages. Rows
 * are 40 pixels apart, so row y has its baseline at 200 + 40 * y.
 */
package ais.report;

import app2.ModuleManager;
import app.tools.GlobalApp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.TableLayout;

import de.pridevex.android.AMSMobile.MainFrame;
import de.pridevex.android.AMSMobile.LoadCarrierView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Renders reports as PNG pages for printing
 */
public class ReportPrinter

{

	// Hilfsklassen
	private static final ais.log.Logger log = ModuleManager.getInstance().createLogger("Report::");
	
	/**
	 * Shared paints, rebuilt by initPaints at the start of each report. All text uses size 30 on
	 * the 40-pixel row pitch, and strokePaint draws the 2-pixel rules.
	 */
	private static Paint textPaint, boldTextPaint, underlinedBoldPaint, underlinePaint, strokePaint;
	/**
	 * Progress marker across pages: 0 before any section, 10 to 13 inside the shipments section,
	 * 20 to 22 inside the load carrier tables, 30 for the signature footer, 40 for colli lines,
	 * and -1 once a page finishes without overflow. Each section runs only while the value is
	 * below its gate (20, 30, 40 or 50), so a follow-up page skips the sections already completed.
	 */
	private static int sectionState = 0;

	// Variablen
	private static float bottomLimit = 3508; // Wird beim drucken der Fusszeile
												// mit der Bildhöhe überschrieben

	// markiert eine Seite, welche das Ende erreicht hat.
	// dann muss eine neue Seite erfolgen.
	private static boolean pageOverflow = false;

	// Die Labels für den seitenheader werden oft verändert
	private static String headerLabel, headerValueLabel, headerNumberLabel;

	/**
	 * Create the paints to be used in the report module
	 */
	private static void initPaints() 

	{
		// Each call replaces the previous Paint instances, so every report starts from these
		// settings.
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(30);

		boldTextPaint = new Paint();
		boldTextPaint.setColor(Color.BLACK);
		boldTextPaint.setStyle(Style.FILL);
		boldTextPaint.setFakeBoldText(true);
		boldTextPaint.setTextSize(30);

		underlinedBoldPaint = new Paint();
		underlinedBoldPaint.setColor(Color.BLACK);
		underlinedBoldPaint.setStyle(Style.FILL);
		underlinedBoldPaint.setFakeBoldText(true);
		underlinedBoldPaint.setUnderlineText(true);
		underlinedBoldPaint.setTextSize(30);

		underlinePaint = new Paint();
		underlinePaint.setColor(Color.BLACK);
		underlinePaint.setStyle(Style.FILL);
		underlinePaint.setUnderlineText(true);
		underlinePaint.setTextSize(30);

		// strokePaint has no text size because it is passed only to drawLine.
		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(2.0f);
	}

	
	/**
	 * Create Report (Type: Delivery Note)
	 */

	public static Intent createGetraenkeReport(WeakReference<Bitmap> letterheadBitmap, String reportId,
			String arrivalTime, String statusDate, String deliveryDate, String signaturePath, String signature2Path,
			String receiverName, boolean anzahlLadehilfsmittel, boolean machineName2, TableLayout loadCarrierData,
			LoadCarrierView lcv, Bitmap machineLogo)

	{
		log.logDebug("PrintPNGGetraenkeReportMultiple: Mehrseitiger Getränke-Bericht wird erzeugt.");

		// 0. Berichtdaten auslesen
		ReportBuilder.createReport(reportId, arrivalTime, statusDate, deliveryDate, signaturePath, signature2Path,
				receiverName, anzahlLadehilfsmittel, machineName2, loadCarrierData, lcv, machineLogo);

		// The paints must exist before any drawText or measureText below, including the label
		// widths measured in drawSignatureFooter.
		initPaints();

		int y; // y start position on canvas

		// Holds one content URI per saved page, in page order, for the share intent.
		ArrayList<Uri> pageUris = new ArrayList<Uri>();
		// Starting at 0 makes the first pass draw the extended header and enter every section.
		sectionState = 0;

		// Seitenweise durchgehen, bis kein "erweiterter Vorgang mehr vorliegt"
		while (sectionState != -1)

		{
			// Cleared for each page. Any section that runs out of room sets it, which skips all
			// later sections on this page and keeps the loop running.
			pageOverflow = false;

			// 1. Seite in Canvas schreiben
			// 1.1 Hintergrund weiss


			int page = ReportPrinter2.getReportParam("page") + 1;
			// These are the row indices where each list resumes, as stored by saveLineCounters
			// after the previous page or by resetReportState.
			Hashtable<String, Integer> lineCounters = createLineCounters();

			// A new blank bitmap is made for every page, because savePageAsPng recycles it after
			// writing the file.
			WeakReference<Bitmap> letterhead = new WeakReference<Bitmap>(
					Bitmap.createBitmap(2480, 3508, Bitmap.Config.RGB_565));
			// letterhead is only weakly referenced, so createPageCanvas reads it right after
			// creation.
			Canvas canvas = createPageCanvas(letterhead);

			// 1.2 Fusszeile
			drawFooterImage(canvas);

			// 1.3 Kopf
			y = drawLogoHeader(200, 0, canvas);

			// The labels are static fields read by both header-field methods, so they must be set
			// before either one is called.
			headerLabel = "Lieferschein";
			headerValueLabel = "Lieferung";
			headerNumberLabel = "LieferscheinNr.";

			// 1.4 Sektionen

			// 1.4.1 Kopfdaten
			if (sectionState==0) 
			{
				// Only the first page, with sectionState still 0, gets the full header, which
				// takes 16 rows instead of 9.
				y = drawPageHeaderFieldsExtended(200, y, page, canvas);
			} 
			else 
			{
				y = drawPageHeaderFields(200, y, page, canvas);
			}

			// 1.4.2 Sendungen
			if (sectionState >= 0 && sectionState < 20 && !pageOverflow)
			{
				// 1.4.2 Sendungen
				y = drawSendungenSection(200, y, canvas, lineCounters);
			}

			// 1.4.3 Ladehilfsmittel. Funktioniert, wenn überhaupt Informationen übergeben
			// sind
			if (sectionState >= 0 && sectionState < 30 && !pageOverflow)
			{
				// 1.4.3 Ladehilfsmittel. Funktioniert, wenn überhaupt Informationen übergeben sind
				y = drawLadehilfsmittelSection(200, y, canvas, lineCounters);
			}

			// 1.4.4 Unterschriftenfooter
			if (sectionState >= 0 && sectionState < 40 && !pageOverflow)
			{
				// 1.4.4 Unterschriftenfooter
				y = drawSignatureFooter(200, y, canvas);
			}

			// 1.4.5 Colli
			// Bei Frachtpapiere als letztes Element drucken
			if (sectionState >= 0 && sectionState < 50 && !pageOverflow) 
			{
				// 1.4.5 Colli
				y = drawColliLines(200, y, canvas, lineCounters);
			}

			// Dieses Flag wird gesetzt, falls bei einem Teilprozess das Ende der Seite
			// erreicht ist.
			// für den Fall dass das "colli" Element drin war, ist die Sache durch und der
			// Export kann beginnen.
			if (!pageOverflow) 
			{
				// A page that finished every remaining section ends the loop; that last page is
				// still saved and added below. The loop only stops on such a page, so each
				// overflowing page has to advance some counter or section.
				sectionState = -1;
			}

			// 2. Seite in PNG umwandeln
			File pngFile = savePageAsPng(canvas, letterhead, page);

			// 2.1 Laufindizes zurückschreiben
			saveLineCounters(page, lineCounters);

			// 2.2 PNG zur Sendungsliste hinzufügen
			pageUris.add(FileProvider.getUriForFile(GlobalApp.appContext,
					GlobalApp.appContext.getPackageName() + ".AISfileprovider", pngFile));

		}

		// The report status is sent once, after all pages have been written and before the intent
		// is built.
		MainFrame.sendStatus(reportId, 30334, "Drucken");
		return createSendIntent(pageUris);

	}

	/**
	 * Create Report (Type: Unloading Receipt)
	 */

	public static Intent createAbladelisteReport(WeakReference<Bitmap> letterheadBitmap, String reportId,
			String arrivalTime, String statusDate, String deliveryDate, String signaturePath, String signature2Path,
			String receiverName, boolean anzahlLadehilfsmittel, boolean machineName2, TableLayout loadCarrierData,
			LoadCarrierView lcv, Bitmap machineLogo)

	{
		log.logDebug("PrintPNGGetraenkeAbladelisteMultiple: Mehrseitige Getränke-Abladeliste wird erzeugt.");

		// 0. Daten auslesen
		ReportBuilder.createReport(reportId, arrivalTime, statusDate, deliveryDate, signaturePath, signature2Path,
				receiverName, anzahlLadehilfsmittel, machineName2, loadCarrierData, lcv, machineLogo);

		initPaints();

		int y;

		ArrayList<Uri> pageUris = new ArrayList<Uri>();
		// Clears the stored page and row counters, so page numbering and every list start from the
		// beginning. The same call after the loop leaves no counters behind for the next report.
		resetReportState();
		sectionState = 0;

		// Seitenweise durchgehen, bis kein "erweiterter Vorgang mehr vorliegt"
		while (sectionState != -1)
		{
			pageOverflow = false;

			// 1. Seite in Canvas schreiben
			int page = ReportPrinter2.getReportParam("page") + 1;
			Hashtable<String, Integer> lineCounters = createLineCounters();

			WeakReference<Bitmap> letterhead = new WeakReference<Bitmap>(
					Bitmap.createBitmap(2480, 3508, Bitmap.Config.RGB_565));
			Canvas canvas = createPageCanvas(letterhead);

			// 1.2 Fusszeile
			ReportBuilder.footerImagePath = Environment.getExternalStorageDirectory() + File.separator + "AISReport"
					+ File.separator + "Fuss_leer.jpg";
			// drawFooterImage reads the path assigned just above. Both image paths stay in
			// ReportBuilder's static fields afterwards, so they also apply to any later report
			// that does not set them itself.
			drawFooterImage(canvas);

			// 1.3 Kopf
			ReportBuilder.headerImagePath = Environment.getExternalStorageDirectory() + File.separator + "AISReport"
					+ File.separator + "Kopf_Abladeliste.jpg";
			y = drawLogoHeader(200, 0, canvas);

			// This list leaves the first two header label cells empty and uses its own caption for
			// the number row.
			headerLabel = "";
			headerValueLabel = "";
			headerNumberLabel = "Auftrags-Nr.";

			// 1.4 Sektionen

			// 1.4.1 Kopfdaten
			if (sectionState == 0) 
			{
				y = drawPageHeaderFieldsExtended(200, y, page, canvas);
			} 
			else 
			{
				y = drawPageHeaderFields(200, y, page, canvas);
			}

			// 1.4.2 Sendungen
			if (sectionState >= 0 && sectionState < 20 && !pageOverflow)
			{
				// 1.4.2 Sendungen
				y = drawSendungenSection(200, y, canvas, lineCounters);
			}

			// 1.4.5 Colli
			// Bei Frachtpapiere als letztes Element drucken
			if (sectionState >= 0 && sectionState < 50 && !pageOverflow)
			{
				// 1.4.5 Colli
				y = drawColliLines(200, y, canvas, lineCounters);
			}

			// Dieses Flag wird gesetzt, falls bei einem Teilprozess das Ende der Seite
			// erreicht ist.
			// für den Fall dass das "colli" Element drin war, ist die Sache durch und der
			// Export kann beginnen.
			if (!pageOverflow) 
			{
				// This report has no load carrier or signature sections, so an overflowing page
				// can only resume in shipments (10 to 13) or colli lines (40).
				sectionState = -1;
			}

			// 2. Seite in PNG umwandeln
			File pngFile = savePageAsPng(canvas, letterhead, page);

			// 2.1 Laufindizes zurückschreiben
			saveLineCounters(page, lineCounters);

			// 2.2 PNG zur Sendungsliste hinzufügen
			pageUris.add(FileProvider.getUriForFile(GlobalApp.appContext,
					GlobalApp.appContext.getPackageName() + ".AISfileprovider", pngFile));

		}

		// 3. Laufdaten wieder resetten
		resetReportState();
		// The status is sent after the counters are reset and all pages are written.
		MainFrame.sendStatus(reportId, 30334, "Drucken");
		return createSendIntent(pageUris);

	}

	/**
	 * Internal printing routine: draws the text so that it ends at x
	 */

	private static void drawRightAligned(String text, Canvas canvas, Paint paint, float x, float y)

	{
		// measureText returns the advance width at the paint's size, so subtracting it makes the
		// text end at x. For example, a 120-pixel word with x = 1390 starts at 1270.
		canvas.drawText(text, x - paint.measureText(text), y, paint);
	}

	/**
	 * Internal printing routine: creates a canvas with a white background
	 */
	private static Canvas createPageCanvas(WeakReference<Bitmap> letterhead)

	{
		Paint backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Style.FILL);

		// The canvas draws directly into the page bitmap. letterhead.get() must still return it
		// here, because a cleared reference would throw at getWidth.
		Canvas canvas = new Canvas();
		canvas.setBitmap(letterhead.get());
		// Fills the whole page white, so areas nothing is drawn on come out white in the PNG.
		canvas.drawRect(new Rect(0, 0, letterhead.get().getWidth(), letterhead.get().getHeight()), backgroundPaint);

		return canvas;
	}

	/**
	 * Internal printing routine: saves the page bitmap as PNG file
	 */

	private static File savePageAsPng(Canvas canvas, WeakReference<Bitmap> letterhead, int page)

	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect. The whole image is
		// encoded in memory first.
		letterhead.get().compress(CompressFormat.PNG, 100, bos);
		File tempPath = new File(GlobalApp.appContext.getExternalFilesDir(null), "reports");
		// Files are named only by page number, so every page of a report gets its own file and a
		// later report overwrites files with the same page numbers.
		File tempFile = new File(tempPath, "aisreport_" + page + ".png");
		try 
		{
			if (!tempPath.exists())
				tempPath.mkdir();

			// createNewFile returns false for an existing file, which does not matter here because
			// FileOutputStream truncates the file anyway.
			tempFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(tempFile);
			fos.write(bos.toByteArray());
			fos.close();
			bos.close();
		} 
		catch (IOException e) 
		{
			// An I/O error is only printed. The method still returns the File, and the caller
			// still builds a URI for it.
			e.printStackTrace();
		}

		if (letterhead != null && letterhead.get() != null) 
		{
			// Recycling frees the pixel memory at once, so neither the bitmap nor the canvas
			// drawing into it may be used after this call.
			letterhead.get().recycle(); // Free memory
		}
		return tempFile;
	}

	/**
	 * Internal printing routine: builds the intent sending all pages to PrintHand
	 */

	private static Intent createSendIntent(ArrayList<Uri> pageUris)

	{
		log.logInfo("Send Mulitple Intent - Start");

		// ACTION_SEND_MULTIPLE with a list under EXTRA_STREAM delivers every page in a single
		// intent.
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.putExtra(Intent.EXTRA_STREAM, pageUris);
		sendIntent.setType("image/*");
		// Pins the intent to one printing app's package, so no chooser is shown.
		sendIntent.setPackage("com.dynamixsoftware.printhand");
		sendIntent.putExtra("return", true);

		// Asks the package manager whether an activity in the pinned package accepts the intent.
		// If none does, the package is switched to the alternative name without checking again, so
		// the caller gets the intent either way.
		List<ResolveInfo> resolvedActivities = GlobalApp.appContext.getPackageManager().queryIntentActivities(sendIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (resolvedActivities == null || resolvedActivities.size() == 0) 
		{
			// Versuche den Dev Dienst über Intent zu starten
			sendIntent.setPackage("com.dynamixsoftware.printhand.dev");
		}

		ReportPrinter2.runGarbageCollection();

		log.logInfo("Send Intent - Ende");
		return sendIntent;
	}

	/**
	 * Internal printing routine: draws the footer image and sets the bottom limit above it
	 */
	private static void drawFooterImage(Canvas canvas) 
	{
		File fussBildFile = new File(ReportBuilder.footerImagePath);
		// A missing file is only logged. decodeFile then returns null, and the page keeps its full
		// height of 3508 as the limit.
		if (!fussBildFile.exists()) 
		{
			log.logWarning("Kein Bild (" + ReportBuilder.footerImagePath + ") für die Fußzeile vorhanden!");
		}

		Bitmap fussBild = BitmapFactory.decodeFile(ReportBuilder.footerImagePath);
		int bottom = 3508;
		float height = 0;
		float headerWidth = 2080;
		if (fussBild != null) 
		{
			if (fussBild.getWidth() > 0 && fussBild.getHeight() > 0) 
			{
				// Scales the footer to 2080 pixels wide. For a 2480 x 300 image the factor is
				// about 1.1923 and the drawn height about 251.6.
				float factor = fussBild.getWidth() / headerWidth;
				height = fussBild.getHeight() / factor;
				// Places the image so it ends 279 pixels above the page edge. With height 251.6
				// the result is (int)(3508 - 251.6 - 280 + 1) = 2977, and the image spans pixels
				// 2977 to 3228.
				bottom = (int) (bottom - height - 80 - 200 + 1);
				canvas.drawBitmap(fussBild, new Rect(0, 0, fussBild.getWidth(), fussBild.getHeight()), new Rect((int) 200,
						(int) bottom, (int) headerWidth + 200, (int) height + (int) bottom), null);
			}
			// Recycled even when its size was zero and nothing was drawn.
			fussBild.recycle(); // Free memory
		}
		// bottomLimit becomes the footer's top edge, or 3508 without an image. Every section
		// compares row baselines against it, so with 2977 the last usable row is 69, whose
		// baseline is at 2960.
		bottomLimit = bottom;
	}

	/**
	 * Draws the colli lines; returns the next line.
	 */
	private static int drawColliLines(float left, int y, Canvas canvas, Hashtable<String, Integer> lineCounters) 
	{
		// Raises the state to 40 before the space check, so an immediate overflow resumes with the
		// colli lines on the next page instead of repeating earlier sections.
		if (sectionState < 40) 
		{
			sectionState = 40;
		}
		// If not even the first row fits, nothing is drawn and the stored index is left unchanged.
		if (left + y * 40.0f > bottomLimit) 
		{
			pageOverflow = true;
			return y;
		}
		sectionState = 40;

		// Resumes at the barcode index stored after the previous page, which is 0 at the start of
		// a report.
		int newColiEnd = lineCounters.get("lineColli");
		while (newColiEnd < ReportBuilder.barcodes.length) 
		{
			// 1.3.2.1 Barcode als Text zeichnen
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.barcodes[newColiEnd]), left, left + y * 40.0f,
					textPaint);
			y++;
			newColiEnd++;
			// This check runs after advancing, so the loop stops only when the row it would draw
			// next does not fit. The saved index then points to that undrawn barcode.
			if (left + y * 40.0f > bottomLimit) 
			{ // Nicht mehr genug Platz für vollständige Sendung vorhanden
				pageOverflow = true;
				lineCounters.put("lineColli", newColiEnd);
				return y;
			}
		}
		lineCounters.put("lineColli", newColiEnd);
		return y;
	}

	/**
	 * Draws times, signatures and signature lines; returns the next line.
	 */
	private static int drawSignatureFooter(float left, int y, Canvas canvas) 
	{
		// Raises the state to 30, so an overflow here resumes with the signature block rather than
		// the earlier sections.
		if (sectionState < 30) 
		{
			sectionState = 30;
		}
		if (left + y * 40.0f > bottomLimit) 
		{
			pageOverflow = true;
			return y;
		}

		// The block is drawn whole or not at all. It occupies rows y through y + 8 and checks row
		// y + 9. If that row does not fit, the entire block moves to the next page.
		if (left + 40.0f * 9 + y * 40.0f > bottomLimit) 
		{
			sectionState = 30;
			pageOverflow = true;
			return y;
		} 
		else 
		{

			// Each value column starts at its label's column plus the label's measured width. The
			// labels are measured with a trailing space that the drawn labels lack, which leaves a
			// gap of one space.
			int width1 = (int) 200 + (int) textPaint.measureText("Ankunft: ");
			int width2 = (int) 670 + (int) textPaint.measureText("Anfang Be/Entladung: ");
			int width3 = (int) 1340 + (int) textPaint.measureText("Ende Be/Entladung: ");
			int width4 = (int) 1810 + (int) textPaint.measureText("Abfahrt: ");

			canvas.drawText("Ankunft:", 200, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder.arrivalTime + " Uhr", width1, left + y * 40.0f, underlinePaint);
			canvas.drawText("Anfang Be/Entladung:", 670, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder.statusDate + " Uhr", width2, left + y * 40.0f, underlinePaint);
			canvas.drawText("Ende Be/Entladung:", 1340, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder.deliveryDate + " Uhr", width3, left + y * 40.0f, underlinePaint);
			canvas.drawText("Abfahrt:", 1810, left + y * 40.0f, textPaint);
			// Departure prints the same deliveryDate value as the end of unloading.
			canvas.drawText(ReportBuilder.deliveryDate + " Uhr", width4, left + y * 40.0f, underlinePaint);

			y += 2;
			canvas.drawText("Die ordnungsgemäße Übergabe der Ware und Leergutrücknahme bescheinigt:", 200,
					left + y * 40.0f, textPaint);
			canvas.drawText("Die ordnungsgemäße Übernahme der Ware und Leergutrückgabe bescheinigt:", 1340,
					left + y * 40.0f, textPaint);

			y++;
			// This is the top edge of both signature images. They extend downward at most 160
			// pixels, which is four rows; the four increments further down reserve those rows.
			int tempY = (int) (left + y * 40.0f);

			// signature2Path is drawn on the left above the supplier caption, and signaturePath on
			// the right above the customer caption. A path that cannot be decoded leaves that
			// space blank.
			Bitmap signature2Bmp = BitmapFactory.decodeFile(ReportBuilder.signature2Path);

			if (signature2Bmp != null) 
			{
				if (signature2Bmp.getWidth() > 0 && signature2Bmp.getHeight() > 0) 
				{
					float drawWidth = signature2Bmp.getWidth();
					float drawHeight = signature2Bmp.getHeight();

					// Wenn das Bild über 160 Px ist, dann wird die Höhe runtergesetzt und Die Breite
					// passend gemacht
					if (drawHeight >= 160) 
					{
						// Keeps the aspect ratio while fixing the height at 160. For example, a
						// 400 x 320 image gives a factor of 2 and is drawn at 200 x 160.
						float factor = signature2Bmp.getHeight() / 160f;
						drawWidth = signature2Bmp.getWidth() / factor;
						drawHeight = 160;
					}
					// Wenn die Breite zu gross ist, wird sie auf 940px begrenzt und die Höhe
					// neu berechnet
					if (drawWidth > 940) 
					{
						// Recomputes the height so the aspect ratio is kept. For
						// example, 2000 x 100 gives 100 * 940 / 2000 = 47, drawn at 940 x 47.
						drawHeight = drawHeight * 940 / drawWidth;
						drawWidth = 940;
					}

					canvas.drawBitmap(signature2Bmp,
							new Rect(0, 0, signature2Bmp.getWidth(), signature2Bmp.getHeight()),
							new Rect((int) 200, tempY, (int) drawWidth + 200, (int) drawHeight + tempY), null);
				}
				// Freed whether or not it was drawn.
				signature2Bmp.recycle(); 
			}

			Bitmap signatureBmp = BitmapFactory.decodeFile(ReportBuilder.signaturePath);
			if (signatureBmp != null) 
			{

				if (signatureBmp.getWidth() > 0 && signatureBmp.getHeight() > 0) 
				{

					float drawWidth = signatureBmp.getWidth();
					float drawHeight = signatureBmp.getHeight();
					// Wenn das Bild über 160 Px ist, dann wird die Höhe runtergesetzt und Die Breite
					// passend gemacht
					if (drawHeight >= 160) 
					{
						// Same scaling as the left signature. The width cap of 940 still keeps
						// this image inside the right half, which starts at 1340.
						float factor = signatureBmp.getHeight() / 160f;
						drawWidth = signatureBmp.getWidth() / factor;
						drawHeight = 160;
					}
					// Wenn die Breite zu gross ist, wird sie auf 940px begrenzt und die Höhe
					// neu berechnet
					if (drawWidth > 940) 
					{
						drawHeight = drawHeight * 940 / drawWidth;
						drawWidth = 940;
					}
					canvas.drawBitmap(signatureBmp,
							new Rect(0, 0, signatureBmp.getWidth(), signatureBmp.getHeight()),
							new Rect((int) 1340, tempY, (int) drawWidth + 1340, (int) drawHeight + tempY), null);
				}
				// Freed on the same terms as the left signature.
				signatureBmp.recycle(); // Free memory
			}

			y++;
			y++;
			y++;
			y++;
			tempY = (int) (left + y * 40.0f);
			// Each signature rule lies 5 pixels below the baseline of the row that shows the
			// receiver name (left) or the sender name (right) beside it.
			canvas.drawLine(210, tempY + 5, 660, tempY + 5, strokePaint);
			canvas.drawText(ReportBuilder.receiver, 670, tempY, textPaint);
			canvas.drawLine(1350, tempY + 5, 1800, tempY + 5, strokePaint);
			canvas.drawText(ReportBuilder.sender, 1810, tempY, textPaint);

			y++;
			canvas.drawText("(Unterschrift Lieferant/Frachtführer)", 200, left + y * 40.0f, textPaint);
			canvas.drawText("(Unterschrift Kunde/Frachtführer)", 1340, left + y * 40.0f, textPaint);

			// Two rows are skipped so the next section starts with a blank row; the caller gets y
			// + 10 overall.
			y += 2;
		}
		return y;
	}

	/**
	 * Draws the empties and pallet tables; returns the next line.
	 */
	private static int drawLadehilfsmittelSection(float left, int y, Canvas canvas, Hashtable<String, Integer> lineCounters)
	{
		// 1.4.3.1 Leergut, Lieferung und Rückgabe Header
		if (sectionState < 20) 
		{
			// Raises the state to 20, so a later overflow in this section resumes here.
			sectionState = 20;
		}

		// Requires room for the table header and one data row before anything is drawn.
		if (left + (y + 2) * 40.0f > bottomLimit) 
		{
			pageOverflow = true;
			return y;
		}
		int lLadehilfsmittelEnd = lineCounters.get("lineLLadehilfsmittel");
		// The header is drawn when the empties table starts or continues (state 20 or 21) and rows
		// remain, so a table that continues onto a new page repeats its header.
		if (sectionState <= 21 && lLadehilfsmittelEnd < ReportBuilder.loadCarrierRows.length)
		{
			canvas.drawText("Leergut", left, left + y * 40.0f, underlinedBoldPaint);
			drawRightAligned("Lieferung", canvas, underlinedBoldPaint, 1390, left + y * 40.0f);
			drawRightAligned("Rückgabe", canvas, underlinedBoldPaint, 1550, left + y * 40.0f);
			y++;
		}

		// Einzelne Ladehilfsmittel
		while (lLadehilfsmittelEnd < ReportBuilder.loadCarrierRows.length)
		{
			// Requires row y + 1 to fit as well, which is one row more than the pallet loop below
			// requires.
			if (left + (y + 1) * 40.0f > bottomLimit) 
			{ // Nicht mehr genug Platz für vollständige Sendung vorhanden
				pageOverflow = true;
				lineCounters.put("lineLLadehilfsmittel", lLadehilfsmittelEnd);
				return y;
			}
			sectionState = 21;
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.loadCarrierRows[lLadehilfsmittelEnd][0]), left, left + y * 40.0f,
					textPaint);
			drawRightAligned(ReportBuilder2.emptyIfNull(ReportBuilder.loadCarrierRows[lLadehilfsmittelEnd][1]), canvas, textPaint, 1390, left + y * 40.0f);
			drawRightAligned(ReportBuilder2.emptyIfNull(ReportBuilder.loadCarrierRows[lLadehilfsmittelEnd][2]), canvas, textPaint, 1550, left + y * 40.0f);
			// Rules each row 4 pixels below its baseline, across the three columns from 200 to
			// 1550.
			canvas.drawLine(200, left + y * 40.0f + 4, 1550, left + y * 40.0f + 4, strokePaint);
			lLadehilfsmittelEnd++;
			y++;
		}

		// Summenzeile
		if (sectionState <= 21) 
		{
			// Reached only in state 20 or 21, so once the pallet table has been started (state 22)
			// the sum is not repeated. When there are no empties rows the header is skipped but
			// the sum is still drawn.
			lineCounters.put("lineLLadehilfsmittel", lLadehilfsmittelEnd);
			canvas.drawText("Summe", left, left + y * 40.0f, boldTextPaint);
			drawRightAligned(String.valueOf(ReportBuilder.deliveredTotal), canvas, textPaint, 1390, left + y * 40.0f);
			drawRightAligned(String.valueOf(ReportBuilder.returnedTotal), canvas, textPaint, 1550, left + y * 40.0f);
			canvas.drawLine(200, left + y * 40.0f + 10, 1550, left + y * 40.0f + 10, strokePaint);
			y++;
			y++;
		}

		// 1.4.3.2 Paletten, Lieferung und Rückgabe Header
		if (sectionState < 22) 
		{
			// From here on a page break resumes directly in the pallet table.
			sectionState = 22;
		}
		if (left + (y + 2) * 40.0f > bottomLimit) 
		{
			pageOverflow = true;
			return y;
		}
		int lPalettenEnd = lineCounters.get("linePLadehilfsmittel");
		// Because the pallet loop never moves the state past 22, a page that continues the pallets
		// redraws this header whenever rows remain.
		if (sectionState <= 22 && lPalettenEnd < ReportBuilder.palletRows.length) 
		{
			canvas.drawText("Paletten", left, left + y * 40.0f, underlinedBoldPaint);
			drawRightAligned("Lieferung", canvas, underlinedBoldPaint, 1390, left + y * 40.0f);
			drawRightAligned("Rückgabe", canvas, underlinedBoldPaint, 1550, left + y * 40.0f);
			y++;
		}

		// Einzelne Paletten
		while (lPalettenEnd < ReportBuilder.palletRows.length) 
		{
			// Checks only the current row; the stored index points to the first pallet not yet
			// drawn.
			if (left + y * 40.0f > bottomLimit) 
			{ // Nicht mehr genug Platz für vollständige Sendung vorhanden
				pageOverflow = true;
				lineCounters.put("linePLadehilfsmittel", lPalettenEnd);
				return y;
			}
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.palletRows[lPalettenEnd][0]), left, left + y * 40.0f, textPaint);
			drawRightAligned(ReportBuilder2.emptyIfNull(ReportBuilder.palletRows[lPalettenEnd][1]), canvas, textPaint, 1390, left + y * 40.0f);
			drawRightAligned(ReportBuilder2.emptyIfNull(ReportBuilder.palletRows[lPalettenEnd][2]), canvas, textPaint, 1550, left + y * 40.0f);
			canvas.drawLine(200, left + y * 40.0f + 4, 1550, left + y * 40.0f + 4, strokePaint);
			y++;
			lPalettenEnd++;
		}
		lineCounters.put("linePLadehilfsmittel", lPalettenEnd);
		// One blank row separates this section from the signature block.
		y++;
		return y;
	}

	/**
	 * Draws delivered items, pickups, total weight and returns; returns the next line.
	 */
	private static int drawSendungenSection(float left, int y, Canvas canvas, Hashtable<String, Integer> lineCounters)
	{
		// Set to 10 unconditionally, so a page that continues the shipments redraws the column
		// header. The stored counters skip rows already printed.
		sectionState = 10;

		// Requires room for the column header and one row before starting.
		if (left + (y + 2) * 40.0f > bottomLimit) 
		{
			pageOverflow = true;
			return y;
		}

		// Column positions shared by the header and all three row types below. Quantity and weight
		// are right-aligned at 1692 and 2212.
		canvas.drawText("Pos.", 200, left + y * 40.0f, underlinedBoldPaint);
		canvas.drawText("Art-Nr.", 388, left + y * 40.0f, underlinedBoldPaint);
		canvas.drawText("Artikelbezeichnung", 482, left + y * 40.0f, underlinedBoldPaint);
		drawRightAligned("Menge", canvas, underlinedBoldPaint, 1692, left + y * 40.0f);
		canvas.drawText("VKE", 1712, left + y * 40.0f, underlinedBoldPaint);
		drawRightAligned("kg", canvas, underlinedBoldPaint, 2212, left + y * 40.0f);
		y++;

		// Einzelne Sendungen
		int lSendungenEnd = lineCounters.get("lineLSendungen");
		while (lSendungenEnd < ReportBuilder.itemRows.size()) 
		{
			// Column 7 holds an optional extra text line. Items that have it take two rows, so the
			// check requires row y + 2 instead of row y.
			if (ReportBuilder.itemRows.get(lSendungenEnd)[7] != null
					&& ReportBuilder.itemRows.get(lSendungenEnd)[7].compareTo("") != 0) 
			{
				// Artikel mit Zusatztext belegt zwei Zeilen
				if (left + (y + 2) * 40.0f > bottomLimit) 
				{
					pageOverflow = true;
					lineCounters.put("lineLSendungen", lSendungenEnd);
					return y;
				}
			} 
			else 
			{
				if (left + y * 40.0f > bottomLimit) 
				{
					pageOverflow = true;
					lineCounters.put("lineLSendungen", lSendungenEnd);
					return y;
				}
			}

			// Marks that item rows have been drawn on this page.
			sectionState = 11;
			// 1.3.1.1 Lieferdaten zeichnen
			drawRightAligned(ReportBuilder2.emptyIfNull(ReportBuilder.itemRows.get(lSendungenEnd)[0]), canvas, textPaint, 250,
					left + y * 40.0f);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.itemRows.get(lSendungenEnd)[1]), 388, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.itemRows.get(lSendungenEnd)[2]), 482, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.itemRows.get(lSendungenEnd)[3]), 1406, left + y * 40.0f, textPaint);
			drawRightAligned(ReportBuilder2.emptyIfNull(ReportBuilder.itemRows.get(lSendungenEnd)[4]), canvas, textPaint, 1692, left + y * 40.0f);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.itemRows.get(lSendungenEnd)[5]), 1712, left + y * 40.0f, textPaint);
			// Column 6 is the weight. Empty or null weights are printed as they are, without
			// formatting.
			String gewicht = ReportBuilder.itemRows.get(lSendungenEnd)[6];
			if (gewicht != null && gewicht.length() > 0)
			{
				// parseDouble throws NumberFormatException for non-numeric text, and nothing here
				// catches it.
				double gewichtDouble = Double.parseDouble(gewicht);
				// The pattern groups thousands and always shows two decimals using the default
				// locale's symbols. For example, 1234.5 becomes 1,234.50 in an English locale and
				// 1.234,50 in a German one.
				DecimalFormat df = new DecimalFormat("###,##0.00");
				gewicht = df.format(gewichtDouble);
			}
			drawRightAligned(ReportBuilder2.emptyIfNull(gewicht), canvas, textPaint, 2212, left + y * 40.0f);
			y++;

			if (ReportBuilder.itemRows.get(lSendungenEnd)[7] != null
					&& ReportBuilder.itemRows.get(lSendungenEnd)[7].compareTo("") != 0) 
			{
				// The extra text goes on its own row, aligned with the description column at 482.
				canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.itemRows.get(lSendungenEnd)[7]), 482, left + y * 40.0f, textPaint);
				y++;
			}

			lSendungenEnd++;
		}

		// The item index is stored before the pickups are drawn, so a page break among the pickups
		// does not redraw any items.
		lineCounters.put("lineLSendungen", lSendungenEnd);

		// 1.3.2 Leerzeile vor den Abholungen
		y++;
		// Einzelne Sendungen
		int pSendungenEnd = lineCounters.get("linePSendungen");
		// Pickup rows leave the position column (index 0) empty and never use an extra text row.
		while (pSendungenEnd < ReportBuilder.packageRows.size()) 
		{
			if (left + y * 40.0f > bottomLimit) 
			{
				pageOverflow = true;
				lineCounters.put("linePSendungen", pSendungenEnd);
				return y;
			}
			// Marks that pickup rows have been drawn on this page.
			sectionState = 12;

			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.packageRows.get(pSendungenEnd)[1]), 388, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.packageRows.get(pSendungenEnd)[2]), 482, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.packageRows.get(pSendungenEnd)[3]), 1406, left + y * 40.0f, textPaint);
			drawRightAligned(ReportBuilder2.emptyIfNull(ReportBuilder.packageRows.get(pSendungenEnd)[4]), canvas, textPaint, 1692, left + y * 40.0f);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.packageRows.get(pSendungenEnd)[5]), 1712, left + y * 40.0f, textPaint);
			String pickUpGewicht = ReportBuilder.packageRows.get(pSendungenEnd)[6];
			if (pickUpGewicht != null && pickUpGewicht.length() > 0)
			{
				double gewichtDouble = Double.parseDouble(pickUpGewicht);
				DecimalFormat df = new DecimalFormat("###,##0.00");
				pickUpGewicht = df.format(gewichtDouble);
			}
			drawRightAligned(ReportBuilder2.emptyIfNull(pickUpGewicht), canvas, textPaint, 2212, left + y * 40.0f);
			y++;

			pSendungenEnd++;
		}
		lineCounters.put("linePSendungen", pSendungenEnd);

		// Summenzeile
		canvas.drawText("Gesamtgewicht", left, left + y * 40.0f, boldTextPaint);
		// Drawn without a space check, on the row after the last pickup. Every pass that gets past
		// the pickups draws it, so a page that continues the returns list repeats it.
		drawRightAligned(ReportBuilder.totalWeight, canvas, boldTextPaint, 2212, left + y * 40.0f);
		y++;
		y++;

		// Retoure Header
		if (ReportBuilder.shortageRows.size() > 0) 
		{
			// The returns caption appears only when there are returns, and it is drawn again on
			// every page that continues them.
			canvas.drawText("Retoure", left, left + y * 40.0f, textPaint);
			y++;
		}

		// Einzelne Sendungen
		int lRetoureSendungenEnd = lineCounters.get("lineRetoureSendungen");
		// Return rows print the same columns as pickups but no weight.
		while (lRetoureSendungenEnd < ReportBuilder.shortageRows.size()) 
		{
			if (left + y * 40.0f > bottomLimit) 
			{
				pageOverflow = true;
				lineCounters.put("lineRetoureSendungen", lRetoureSendungenEnd);
				return y;
			}
			sectionState = 13;
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.shortageRows.get(lRetoureSendungenEnd)[1]), 388, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.shortageRows.get(lRetoureSendungenEnd)[2]), 482, left + y * 40.0f, textPaint);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.shortageRows.get(lRetoureSendungenEnd)[3]), 1406, left + y * 40.0f, textPaint);
			drawRightAligned(ReportBuilder2.emptyIfNull(ReportBuilder.shortageRows.get(lRetoureSendungenEnd)[4]), canvas, textPaint, 1692, left + y * 40.0f);
			canvas.drawText(ReportBuilder2.emptyIfNull(ReportBuilder.shortageRows.get(lRetoureSendungenEnd)[5]), 1712, left + y * 40.0f, textPaint);
			y++;

			lRetoureSendungenEnd++;
		}
		lineCounters.put("lineRetoureSendungen", lRetoureSendungenEnd);

		// One blank row before the next section.
		y++;
		return y;
	}

	/**
	 * Draws the short page header used on follow-up pages; returns the next line.
	 */
	private static int drawPageHeaderFields(float left, int y, int page, Canvas canvas)
	{
		// Rows 0 to 6 hold the page number, the two static label rows and the address block. The
		// rule is at row 7, and the method returns y + 9.
		canvas.drawText("Seite " + page, 1760, y * 40.0f + left, textPaint);
		y++;
		canvas.drawText(headerLabel, 1440, y * 40.0f + left, textPaint);
		canvas.drawText(headerValueLabel, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(headerNumberLabel, 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.orderNumber, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(ReportBuilder.recipientName, 200, y * 40.0f + left, textPaint);
		canvas.drawText("Lieferdatum", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.deliveryFrom, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(ReportBuilder.contactName, 200, y * 40.0f + left, textPaint);
		canvas.drawText("Erfassungsdatum", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.deliveryRef, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(ReportBuilder.recipientStreet, 200, y * 40.0f + left, textPaint);
		canvas.drawText("Kunden-Nr.", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.consigneeRef, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(ReportBuilder.recipientCityLine, 200, y * 40.0f + left, textPaint);

		y++;
		// The rule runs from 200 to 2280 across the full content width.
		canvas.drawLine(200, left + y * 40.0f, 2280, left + y * 40.0f, strokePaint);
		y++;
		y++;
		return y;
	}

	/**
	 * Draws the full page header used on the first page; returns the next line.
	 */

	private static int drawPageHeaderFieldsExtended(float left, int y, int page, Canvas canvas)
	{
		// Uses the same first rows as drawPageHeaderFields, then adds reference, crew, phone and
		// remark rows. The rule lands at row y + 14, and the method returns y + 16.
		canvas.drawText("Seite " + page, 1760, y * 40.0f + left, textPaint);
		y++;
		canvas.drawText(headerLabel, 1440, y * 40.0f + left, textPaint);
		canvas.drawText(headerValueLabel, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(headerNumberLabel, 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.orderNumber, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(ReportBuilder.recipientName, 200, y * 40.0f + left, textPaint);
		canvas.drawText("Lieferdatum", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.deliveryFrom, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(ReportBuilder.contactName, 200, y * 40.0f + left, textPaint);
		canvas.drawText("Erfassungsdatum", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.deliveryRef, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(ReportBuilder.recipientStreet, 200, y * 40.0f + left, textPaint);
		canvas.drawText("Kunden-Nr.", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.consigneeRef, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText(ReportBuilder.recipientCityLine, 200, y * 40.0f + left, textPaint);
		canvas.drawText("Liefer-Nr. Kunde", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.carrierRef, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText("Kd.-Auftragsnummer", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.returnCode, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText("LKW", 200, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.referenceNumber, 400, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.orderRef, 720, y * 40.0f + left, textPaint);
		canvas.drawText("Retourennummer", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.userName, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText("Fahrer", 200, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.pickupRef, 400, y * 40.0f + left, textPaint);
		canvas.drawText("Tour-Nr.", 720, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.reportId, 980, y * 40.0f + left, textPaint);
		canvas.drawText("Lieferzeit vormittags", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.vehicleRef, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText("Beifahrer", 200, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.loadRef, 400, y * 40.0f + left, textPaint);
		canvas.drawText("LA Schlüssel", 720, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.customerRef, 980, y * 40.0f + left, textPaint);
		canvas.drawText("Lieferzeit nachmittags", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.trailerRef, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText("Telefon-Nr.", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.recipientPhone, 1760, y * 40.0f + left, textPaint);

		y++;
		canvas.drawText("ADM", 1440, y * 40.0f + left, textPaint);
		canvas.drawText(ReportBuilder.routeRef, 1760, y * 40.0f + left, textPaint);

		y++;
		// The remark is drawn bold so it stands out above the rule.
		canvas.drawText("Bemerkung: " + ReportBuilder.driverRef, 200, y * 40.0f + left, boldTextPaint);

		y++;
		canvas.drawLine(200, left + y * 40.0f, 2280, left + y * 40.0f, strokePaint);
		y++;
		y++;
		return y;
	}

	/**
	 * Draws the header image scaled to the page width; returns the next line.
	 */
	private static int drawLogoHeader(float left, int y, Canvas canvas)
	{
		// Pixel top of the image. With left = 200 and y = 0, as both report methods pass, it is
		// 200.
		int headerOffset = (int) (left + y * 40.0f);

		File headerFile = new File(ReportBuilder.headerImagePath);
		if (!headerFile.exists())
		{
			log.logWarning("Kein Bild (" + ReportBuilder.headerImagePath + ") für die Kopfzeile vorhanden!");
		}

		// A missing or undecodable file draws nothing and only the two blank rows below are added.
		Bitmap headerBmp = BitmapFactory.decodeFile(ReportBuilder.headerImagePath);
		if (headerBmp != null) 
		{
			if (headerBmp.getWidth() > 0 && headerBmp.getHeight() > 0) 
			{
				float height = 0;
				float headerWidth = 2080;
				// Scales the image to 2080 pixels wide. For example, a 1040 x 200 image has factor
				// 0.5 and is drawn 400 pixels high.
				float factor = headerBmp.getWidth() / headerWidth;
				height = headerBmp.getHeight() / factor;
				canvas.drawBitmap(headerBmp, new Rect(0, 0, headerBmp.getWidth(), headerBmp.getHeight()),
						new Rect((int) 200, (int) headerOffset, (int) headerWidth + 200, (int) height + headerOffset),
						null);
				// Converts the drawn height into whole rows, rounding down, so 400 pixels advance
				// y by 10.
				y += (int) (height / 40f);
			}
			headerBmp.recycle(); // Free memory
		}
		// Two blank rows separate the image from the header fields.
		y++;
		y++;

		return y;
	}

	/**
	 * Loads the stored line counters of the running report.
	 */

	private static Hashtable<String, Integer> createLineCounters() 
	{

		// One entry per resumable list. The drawing methods read and update them, and
		// saveLineCounters writes them back after each page.
		Hashtable<String, Integer> lineCounters = new Hashtable<String, Integer>();
		lineCounters.put("lineLSendungen", ReportPrinter2.getReportParam("lineLSendungen"));
		lineCounters.put("linePSendungen", ReportPrinter2.getReportParam("linePSendungen"));
		lineCounters.put("lineRetoureSendungen", ReportPrinter2.getReportParam("lineRetoureSendungen"));
		lineCounters.put("lineLLadehilfsmittel", ReportPrinter2.getReportParam("lineLLadehilfsmittel"));
		lineCounters.put("linePLadehilfsmittel", ReportPrinter2.getReportParam("linePLadehilfsmittel"));
		lineCounters.put("lineColli", ReportPrinter2.getReportParam("lineColli"));
		return lineCounters;
	}

	/**
	 * Stores page, section and line counters of the running report.
	 */

	private static void saveLineCounters(int page, Hashtable<String, Integer> lineCounters)

	{
		// Storing page makes the next pass number its page one higher. The counters are written
		// for every page, including the last.
		ReportPrinter2.setReportParam("page", page);
		ReportPrinter2.setReportParam("section", sectionState);
		ReportPrinter2.setReportParam("lineLSendungen", lineCounters.get("lineLSendungen"));
		ReportPrinter2.setReportParam("linePSendungen", lineCounters.get("linePSendungen"));
		ReportPrinter2.setReportParam("lineRetoureSendungen", lineCounters.get("lineRetoureSendungen"));
		ReportPrinter2.setReportParam("lineLLadehilfsmittel", lineCounters.get("lineLLadehilfsmittel"));
		ReportPrinter2.setReportParam("linePLadehilfsmittel", lineCounters.get("linePLadehilfsmittel"));
		ReportPrinter2.setReportParam("lineColli", lineCounters.get("lineColli"));
	}

	/**
	 * Resets the stored report state.
	 */

	public static void resetReportState()

	{
		// Parameter Datenbasis zurückschreiben
		ReportPrinter2.setReportParam("Reporttype", -1);
		// Writing 0 makes the next report start at page 1 with every list from its first row.
		ReportPrinter2.setReportParam("page", 0);
		ReportPrinter2.setReportParam("section", 0);
		ReportPrinter2.setReportParam("lineLSendungen", 0);
		ReportPrinter2.setReportParam("linePSendungen", 0);
		ReportPrinter2.setReportParam("lineRetoureSendungen", 0);
		ReportPrinter2.setReportParam("lineLLadehilfsmittel", 0);
		ReportPrinter2.setReportParam("linePLadehilfsmittel", 0);
		ReportPrinter2.setReportParam("lineColli", 0);
	}

}
