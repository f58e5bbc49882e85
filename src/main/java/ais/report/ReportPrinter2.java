/*
 * Builds a single-page job report and returns a chooser Intent that hands the result to the
 * configured print package. createReportIntent picks the route from the report type and format
 * settings. The bitmap route draws onto a PNG page and the HTML route writes a table-based HTML
 * file. Both load the job row with loadJob, then emit the same optional sections (logo, caption,
 * header, extra hint, addresses, client, info, driver, shipments, load carriers, hint texts,
 * signature, footer), each switched by an AppSettings flag. Layout sizes are static values derived
 * once from the report scale, and the static paints must be created by initPaints before any
 * canvas helper draws. The public draw* helpers take a Canvas or an XmlSerializer and use the
 * canvas when it is non-null, otherwise the serializer.
 */
package ais.report;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import app.database.JobDatabase;
import app.database.PropertyStore;
import app.database.QueryResult;
import app.tools.GlobalApp;
import ais.log.Logger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.widget.TableLayout;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.Auftraege;
import de.pridevex.android.AMSMobile.MainFrame;
import de.pridevex.android.AMSMobile.LoadCarrierView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Every member is static, so concurrent reports would share the paint fields and the context field
 * rather than owning their own copies.
 */
public class ReportPrinter2 {

    private static final Logger log                  = ModuleManager.getInstance().createLogger("Report::");
    /**
     * Static fields initialize in textual order, so settings must stay above unitScale and the
     * other fields that call it during class initialization.
     */
    private static final AppSettings settings              = AppSettings.getInstance();
    /**
     * These paints stay null until initPaints runs; any canvas helper used before that would draw
     * with a null paint.
     */
    private static Paint textPaint;
    private static Paint headerPaint;
    private static Paint labelPaint;
    private static Paint linePaint;
    private static Paint titlePaint;
    /**
     * Written by disableWifiAfterDelay just before it starts its background thread, which reads it
     * to reach the Wi-Fi service.
     */
    private static Context context;
    /**
     * Copied once when the class initializes; a later change to GlobalApp.appContext is not seen
     * by this field.
     */
    private static final Context appContext            = GlobalApp.appContext;

    /**
     * The report scale setting is parsed as an integer at class load, so a non-numeric value makes
     * class initialization fail with NumberFormatException. Every size below is multiplied by it:
     * with scale 2 the page becomes 2480 x 3508 and the margin 200.
     */
    private static final int unitScale                 = Integer.parseInt(settings.getReportScale());
    /**
     * The base page is 1240 x 1754 units before scaling, and both renderers size their output from
     * these two values.
     */
    private static final int pageWidth                 = 1240 * unitScale;
    private static final int pageHeight                = 1754 * unitScale;    
    
    /**
     * Besides the left indent, this value also sets the footer's bottom distance and the right end
     * of the footer rule.
     */
    private static final float marginLeft              = 100 * unitScale;
    /**
     * A configured font size of 12 at scale 1 gives a 12-unit font, and the title below becomes
     * 1.2 times that, 14.4.
     */
    public static final float fontSize               = settings.getReportFontSize() * unitScale;
    private static final float titleFontSize           = 1.2f * fontSize;
    public static final float lineWidth              = 2 * unitScale;
    public static final float lineSpacing            = 20 * unitScale;

    /**
     * Shipment row columns at scale 1 are text 100, weight 500, count 700, packaging 850 and
     * places 1000. The remark column (350) is used on the following line, so it does not collide
     * with weight.
     */
    private static final float colTextX                  = marginLeft + 0*unitScale;
    private static final float colWeightX                = marginLeft + 400*unitScale;
	private static final float colCountX        		 = marginLeft + 600*unitScale;
    private static final float colPackagingX             = marginLeft + 750*unitScale;
    private static final float colPlacesX        		 = marginLeft + 900*unitScale;
	private static final float colRemarkX                = marginLeft + 250*unitScale;
	
    /**
     * Free four-column layout for drawSendungFieldsOnCanvas; at scale 1 the columns start at 100,
     * 450, 700 and 850.
     */
    private static final float column1X                = marginLeft + 0*unitScale;
    private static final float column2X                = marginLeft + 350*unitScale;
    private static final float column3X                = marginLeft + 600*unitScale;
    private static final float column4X                = marginLeft + 750*unitScale;


    /**
     * Recreates all five paints on every call, so repeated reports get fresh objects. Text,
     * header, label and title are filled black; header and title add fake bold and underline,
     * label adds bold only, and the line paint strokes with lineWidth. The title uses
     * titleFontSize while the others use fontSize.
     */
    public static void initPaints() {
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextSize(fontSize);

        headerPaint = new Paint();
        headerPaint.setColor(Color.BLACK);
        headerPaint.setStyle(Style.FILL);
        headerPaint.setFakeBoldText(true);
        headerPaint.setUnderlineText(true);
        headerPaint.setTextSize(fontSize);

        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setStyle(Style.FILL);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextSize(fontSize);

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);

        titlePaint = new Paint();
        titlePaint.setColor(Color.BLACK);
        titlePaint.setStyle(Style.FILL);
        titlePaint.setFakeBoldText(true);
        titlePaint.setUnderlineText(true);
        titlePaint.setTextSize(titleFontSize);
    }


    /**
     * Chooses the report renderer and returns its Intent. Report type 1 goes to ReportBuilder2 and
     * type 3 to ReportPrinter's beverage report. Any other type is decided by the format setting:
     * html selects the HTML file route, every other value the bitmap route. hinweistext and
     * quittungImQuittungsDialog are passed on only to the type 1 and type 3 builders.
     */
    public static Intent createReportIntent(WeakReference<Bitmap> ref, String messageNr, 
    		String status, String signerName, 
    		String signerDate, String hinweistext,
    		String status2, String statustext,
    		boolean empfaengerRechts, boolean ladeMittelQuittiert,
    		boolean quittungImQuittungsDialog, TableLayout tbl, LoadCarrierView ladehilfsmittel,
    		Bitmap signature) {
    	
    	// Type 1 receives every argument except the bitmap reference, including
    	// quittungImQuittungsDialog, which the local renderers do not take.
    	if (settings.getReportType() == 1) {
    		return ReportBuilder2.createPrintIntent(messageNr, status, 
	    		signerName, 
	    		signerDate, hinweistext,
	    		status2, statustext, 
	    		empfaengerRechts, ladeMittelQuittiert,
	    		quittungImQuittungsDialog, tbl, 
	    		ladehilfsmittel, signature);
    	}

    	// The report type is stored in the shared report parameters before delegating, so code
    	// reading getReportParam("Reporttype") afterwards sees 3.
    	if (settings.getReportType() == 3) {
    		ReportPrinter2.setReportParam("Reporttype", 3);
	    	return ReportPrinter.createGetraenkeReport(ref, messageNr, 
	    			status, signerName, 
	    			signerDate, hinweistext,
	    			status2, statustext, 
	    			empfaengerRechts,
	    			ladeMittelQuittiert, tbl, 
	    			ladehilfsmittel, signature);
    	}
    	
    	// The format is lower-cased before comparison, so "HTML" and "Html" also select the HTML
    	// route.
    	if (settings.getReportFormat().toLowerCase().compareTo("html") == 0) {
    		return createHtmlReportIntent(messageNr,
    			status, signerName,
    			signerDate, status2,
    			statustext, empfaengerRechts,
    			ladeMittelQuittiert, tbl, ladehilfsmittel,
    			signature);
    	} else {
    		return createBitmapReport(ref, messageNr,
        			status, signerName,
        			signerDate, status2,
        			statustext, empfaengerRechts,
        			ladeMittelQuittiert, tbl, 
        			ladehilfsmittel, signature);
    	}
    }
    

    /**
     * Draws every enabled section onto one page bitmap, saves it as PNG and returns a send
     * chooser. line2 is the running line index below the top offset dy. Each section draws at dy +
     * lineSpacing * (line2 + k) and then advances line2 by its rows plus a blank gap, so disabling
     * a section moves everything below it up. The footer does not follow line2 and is placed at a
     * fixed bottom position.
     */
    private static Intent createBitmapReport(WeakReference<Bitmap> ref, String messageNr, 
    		String status, String signerName, 
    		String signerDate, String status2, String statustext,
    		boolean empfaengerRechts, boolean ladeMittelQuittiert,
    		TableLayout tbl, LoadCarrierView ladehilfsmittel,
    		Bitmap signature) {

        // line is the footer's fixed y position: at scale 1 it is 1754 - 100 - 5 * 20 = 1554,
        // leaving room for the rule, three text lines and the page number above the bottom margin.
        float dy = 100 * unitScale; // abstand oben
        float line = pageHeight - marginLeft - lineSpacing * 5;
        
        // Paints must exist before the first drawText below and before any canvas helper reached
        // while the shipment table is filled.
        initPaints();

        Paint pgBg = new Paint();
        pgBg.setColor(Color.WHITE);
        pgBg.setStyle(Style.FILL);
        
        // An RGB_565 page uses two bytes per pixel: about 4.35 MB at scale 1 (1240 x 1754) and
        // about 17.4 MB at scale 2, which is why it is recycled and GC is requested after saving.
        Canvas canvas = new Canvas();
        WeakReference<Bitmap> reportBitmap;
        reportBitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565));
        canvas.setBitmap(reportBitmap.get());
        // Fills the whole page white first so areas no section draws on come out white in the PNG.
        canvas.drawRect(new Rect(0, 0, reportBitmap.get().getWidth(), reportBitmap.get().getHeight()),
                pgBg);
        
        // The returned cursor is already moved onto the job row, and every section below reads
        // columns from it, so it is closed only after the footer.
        QueryResult job = loadJob(messageNr);
        
        float line2 = 0;
        
	    if (settings.isLogoPrintActivated()) {
	        // Logo TexteBereich (links oben)
	        float yStart = dy + lineSpacing * (line2);
	        
	        float spaltenbreite = 347;
	        // Right-hand column used by the logo, order number, extra hint and signature: at scale
	        // 1 it is 100 + 347 + 346 = 793. Only the 346 term is scaled twice; 347 is multiplied
	        // by unitScale as well through spaltenbreite.
	        float colpurposeLogoX = marginLeft  + spaltenbreite * unitScale + 346 * unitScale;
			String strText1 = settings.getLogoText1();
			String strText2 = settings.getLogoText2();
			String strText3 = settings.getLogoText3();
			String strText4 = settings.getLogoText4();
			String strText5 = settings.getLogoText5();
			String strText6 = settings.getLogoText6();
	 
	 
	        // The six configured logo texts go into fixed rows 0 to 5 of the block at the left
	        // margin, so a skipped text leaves its row blank instead of pulling the next one up.
	        if (strText1 != null && strText1 != "")
	        {
	        	canvas.drawText(strText1, marginLeft, yStart + lineSpacing * 0, textPaint);
	        }
	        if (strText2 != null && strText2 != "")
	        {
	        	canvas.drawText(strText2, marginLeft, yStart + lineSpacing * 1, textPaint);
	        }
	        if (strText3 != null && strText3 != "")
	        {
	        	canvas.drawText(strText3, marginLeft, yStart + lineSpacing * 2, textPaint);
	        }
	        if (strText4 != null && strText4 != "")
	        {
	        	canvas.drawText(strText4, marginLeft, yStart + lineSpacing * 3, textPaint);
	        }
	        if (strText5 != null && strText5 != "")
	        {
	        	canvas.drawText(strText5, marginLeft, yStart + lineSpacing * 4, textPaint);
	        }
	        if (strText6 != null && strText6 != "")
	        {
	        	canvas.drawText(strText6, marginLeft, yStart + lineSpacing * 5, textPaint);
	        }
	    	Bitmap logoBitmp = null;

	    	// The logo is read from a fixed file name in the external storage root on every
	    	// report; decodeFile yields null when the file is missing or cannot be decoded, and
	    	// then only the texts are drawn.
	    	logoBitmp = BitmapFactory.decodeFile(Environment
					.getExternalStorageDirectory() +
					"/ais_report_logo.png");
	        if (logoBitmp != null) {
	        	if (logoBitmp.getWidth() > 0 && logoBitmp.getHeight() > 0) {
		    		float logoImgHeight;
		    		logoImgHeight = settings.getLogoLines() * lineSpacing;
		        	
		    		float logoBmpWidth;
		    		float logoBmpHeight;
		    		// The logo is first fitted to 346 units wide, then capped at logoLines lines
		    		// of height. Example at scale 1: a 692 x 200 image gives height 200 / (692 /
		    		// 346) = 100. With 4 logo lines the cap is 80, so the height becomes 80 and
		    		// the width 692 / (200 / 80) = 276.8.
		    		logoBmpWidth = 346 * unitScale;  // maximale Breite
		    		logoBmpHeight = logoBitmp.getHeight() / (logoBitmp.getWidth() / logoBmpWidth);
	
		    		if (logoBmpHeight > logoImgHeight) { // Dann Höhe begrenzen
		    			logoBmpHeight = logoImgHeight;
		    			logoBmpWidth = logoBitmp.getWidth() / (logoBitmp.getHeight() / logoImgHeight);
		    		}
		    		
		    		// Scales the whole source image into the computed rectangle, whose top-left
		    		// corner is the right-hand column at the block's first row.
		    		canvas.drawBitmap(logoBitmp, new Rect(0, 0, logoBitmp.getWidth(), logoBitmp.getHeight()), new Rect(
							(int) colpurposeLogoX, (int) (yStart), (int) logoBmpWidth
									+ (int) colpurposeLogoX, (int) logoBmpHeight + (int) (yStart)), null);
	        	}
	            
	            // Recycling frees the decoded pixels right after drawing; the bitmap must not be
	            // touched afterwards.
	            logoBitmp.recycle();      
	        }                
	        // The logo block reserves seven lines whatever was drawn, so a logo configured taller
	        // than seven lines runs into the next section.
	        line2 += 7;
	    }
	    
	    // "Header"  - line2
	    if (settings.isCaptionPrintActivated()) {
	    	// The loop leaves linesheader equal to the caption prefix line count, or 0 when that
	    	// count is zero or negative. With 2 prefix lines the caption is drawn two lines down
	    	// and line2 grows by 4.
	    	float linesheader = 0;

	        String strText1 = settings.getCaption();

	        for (int i = 0; i < settings.getCaptionPrefixLines(); i++)
	        {
	        	linesheader++;
	        }
	        
	        float yStart = dy + lineSpacing * (line2 + linesheader);
	        canvas.drawText(strText1, marginLeft, yStart + lineSpacing * 0, titlePaint);
	        // The caption consumes its prefix lines, its own line and one blank line.
	        line2 += linesheader + 2;
	    }
	    
	    // "Header" - line3
	    if (settings.isHeaderPrintActivated()) { 
	    	String strDate = "";
	        String typText = "";
	        // Type 20 takes its header date from Zustell_Von and every other type from Abhol_von.
	        // split(" ")[0] keeps only the text before the first space, so a formatted date-time
	        // shows just its date part, and an empty field stays empty.
	        int auftragstyp = job.getIntAt(job.getColumnIndex("typ"));
	        if (auftragstyp == 20) { // Zustellauftrag
	        	strDate = getFormattedDate(job, "Zustell_Von").split(" ")[0];
	        }
	        else {
	        	strDate = getFormattedDate(job, "Abhol_von").split(" ")[0];
	        }
	        
	        float spaltenbreite = 347;
	        float colpurposeAuftragstypX = marginLeft;
	        // Order number and date share the right-hand column, with their values indented 173
	        // units from the labels.
	        float colpurposeAuftragsnummerX = marginLeft  + spaltenbreite * unitScale + 346 * unitScale;
	        float colpurposeDatumX = colpurposeAuftragsnummerX;
   		    
		    float yStart = dy + lineSpacing * (line2);
	        canvas.drawText(appendColon(AppUtils.getString(R.string.Auftragstyp)), colpurposeAuftragstypX, yStart + lineSpacing * 0, labelPaint);
	        typText = getOrderTypeName(job.getIntAt(job.getColumnIndex("typ")));
	        // The order type label's value sits 130 units to the right of the label at the left
	        // margin.
	        canvas.drawText(typText, colpurposeAuftragstypX + 130 * unitScale, yStart + lineSpacing * 0, textPaint);

	        canvas.drawText(appendColon(AppUtils.getString(R.string.Auftragsnummer)), colpurposeAuftragsnummerX, yStart + lineSpacing * 0, labelPaint);
	    	String auftragsnummer = job.getStringAt(job.getColumnIndex("ANR"));
	    	canvas.drawText((auftragsnummer), colpurposeAuftragsnummerX + 173 * unitScale, yStart + lineSpacing * 0, textPaint);

	        if (settings.isDatePrintActivated()) { // Datum anzeigen
	        	canvas.drawText(appendColon(AppUtils.getString(R.string.Datum)), colpurposeDatumX, yStart + lineSpacing * 1, labelPaint);
	        	canvas.drawText(strDate, colpurposeDatumX + 173 * unitScale, yStart + lineSpacing * 1, textPaint);
	        	// The date takes a second row, so the header block uses two or three lines
	        	// depending on this flag.
	        	line2++;
	        }
	        line2 += 2;
	    	
	    }    
	    
	    // "Header" - line4 (Extrahinweis)  -  nur Anzeigen, wenn auch ein Präfix angegeben ist
	    if (settings.isExtraHintPrintActivated() && (settings.getExtraHintPrefix() != null && settings.getExtraHintPrefix().length() > 0)) {
		    float spaltenbreite = 347;
	        float colpurposeOrdertextX = marginLeft  + spaltenbreite * unitScale + 346 * unitScale;

	        String svTxt = "";
	    	boolean svVisible = false;
	    	QueryResult hinwZtlSV = null;

	        // messageNr is escaped before being placed in the quoted SQL literal, so a message
	        // number containing an apostrophe does not break the filter.
	        hinwZtlSV = JobDatabase.queryTableFull(
					"Hinweistexte",
					new String[] {"svText"},
					"MessageNummer ='" + escapeSql(messageNr) + "'",
					null, null, null, null);

	    	if (hinwZtlSV.getCount() > 0) {
	    		// Picks the first hint row whose trimmed text starts with the prefix; if none
	    		// matches, svVisible stays false and nothing is drawn, even though svTxt holds the
	    		// last row read.
	    		while (hinwZtlSV.moveToNext()) {
	    			svTxt = hinwZtlSV.getStringAt(0).trim();
	    			if (svTxt.startsWith(settings.getExtraHintPrefix()))
	    			{
	    				svVisible = true;
	    				break;
	    			}
	    		}
	    		if (svVisible) {
	    			// Strips the prefix and surrounding spaces: with prefix SV: and row " SV: ramp
	    			// 3 " the printed text is ramp 3.
	    			svTxt = svTxt.substring(settings.getExtraHintPrefix().length()).trim();
			        float yStart = dy + lineSpacing * (line2);
	 
		        	canvas.drawText(appendColon(AppUtils.getString(R.string.ExtraHinweis)), colpurposeOrdertextX, yStart + lineSpacing * 0, labelPaint);
			
		        	canvas.drawText(svTxt, colpurposeOrdertextX + 173 * unitScale, yStart + lineSpacing * 0, textPaint);
			        line2 += 2;
	    		}
	    	}
	    }	    

        // "Absender/Empfänger" - line5
        if (settings.isSenderReceiverPrintActivated()) {
	        // The sender column starts at the margin and the receiver column 520 units right of it
	        // (620 at scale 1); values in both columns are indented 173 units past their labels.
	        int spaltenbreite = 173;
	        float colpurposeAbsenderX = marginLeft;
	        float colpurposeEmpfaengerY = marginLeft + 520 * unitScale;
        	
        	// linesHead is the row offset inside this block. It grows after each row even when
        	// sender and receiver are both disabled, so the block reserves its full height.
        	float linesHead = 0;
	        float yStart = dy + lineSpacing * (line2 + linesHead);
        	
	        if (settings.isSenderPrintActivated()) {   // Absender
	        	canvas.drawText(AppUtils.getString(R.string.Absender), colpurposeAbsenderX, yStart + lineSpacing * 0, headerPaint);
	        }
	        if (settings.isReceiverPrintActivated()) {  // Empfänger
	        	canvas.drawText(AppUtils.getString(R.string.Empfaenger), colpurposeEmpfaengerY, yStart + lineSpacing * 0, headerPaint);
	        }
	        
	        linesHead += 1;
	        
	        yStart = dy + lineSpacing * (line2 + linesHead);
	        if (settings.isSenderPrintActivated()) {
	        	canvas.drawText(appendColon(AppUtils.getString(R.string.Firma)), colpurposeAbsenderX, yStart + lineSpacing * 0, labelPaint);
	        	canvas.drawText(getField(job, "AName"), colpurposeAbsenderX + spaltenbreite * unitScale, yStart + lineSpacing * 0, textPaint);
	        }
	        if (settings.isReceiverPrintActivated()) {
	        	canvas.drawText(appendColon(AppUtils.getString(R.string.Firma)), colpurposeEmpfaengerY, yStart + lineSpacing * 0, labelPaint);
	        	canvas.drawText(getField(job, "EName"), colpurposeEmpfaengerY + spaltenbreite * unitScale, yStart + lineSpacing * 0, textPaint);
	        }
	        
	        linesHead += 1;
	        
	        //STRASSE
	        yStart = dy + lineSpacing * (line2 + linesHead);
	        if (settings.isSenderPrintActivated()) {
	        	canvas.drawText(appendColon(AppUtils.getString(R.string.Strasse)), colpurposeAbsenderX, yStart + lineSpacing * 0, labelPaint);
	        	canvas.drawText(getField(job, "AStrasse"), colpurposeAbsenderX + spaltenbreite * unitScale, yStart + lineSpacing * 0, textPaint);
	        }
	        if (settings.isReceiverPrintActivated()) {
	        	canvas.drawText(appendColon(AppUtils.getString(R.string.Strasse)), colpurposeEmpfaengerY, yStart + lineSpacing * 0, labelPaint);
	        	canvas.drawText(getField(job, "EStrasse"), colpurposeEmpfaengerY + spaltenbreite * unitScale, yStart + lineSpacing * 0, textPaint);
	        }
	        
	        linesHead += 1;
	        
	        yStart = dy + lineSpacing * (line2 + linesHead);
	        //PLZ/ORT
	        if (settings.isSenderPrintActivated()) {
		    	canvas.drawText(appendColon(AppUtils.getString(R.string.PlzOrt)), colpurposeAbsenderX, yStart + lineSpacing * 0, labelPaint);
		    	// Postcode and city are joined by a space; getField turns a null column into "",
		    	// so a missing part leaves only the other part plus a space.
		    	canvas.drawText((getField(job, "APLZ") + " " + getField(job, "AOrt")), colpurposeAbsenderX + spaltenbreite * unitScale, yStart + lineSpacing * 0, textPaint);
	        }
	        if (settings.isReceiverPrintActivated()) {
		    	canvas.drawText(appendColon(AppUtils.getString(R.string.PlzOrt)), colpurposeEmpfaengerY, yStart + lineSpacing * 0, labelPaint);
		    	canvas.drawText((getField(job, "EPLZ") + " " + getField(job, "EOrt")), colpurposeEmpfaengerY + spaltenbreite * unitScale, yStart + lineSpacing * 0, textPaint);
	        }

	        linesHead += 1;
	        
	        //TELEFON/TELEFON
	        yStart = dy + lineSpacing * (line2 + linesHead);
	        if (settings.isSenderPrintActivated()) {
		        canvas.drawText(appendColon(AppUtils.getString(R.string.Tel)), colpurposeAbsenderX, yStart + lineSpacing * 0, labelPaint);
		        canvas.drawText(getField(job, "ATelefon"), colpurposeAbsenderX + spaltenbreite * unitScale, yStart + lineSpacing * 0, textPaint);
	        }
	        if (settings.isReceiverPrintActivated()) {
		    	canvas.drawText(appendColon(AppUtils.getString(R.string.Tel)), colpurposeEmpfaengerY, yStart + lineSpacing * 0, labelPaint);
		    	canvas.drawText(getField(job, "ETelefon"), colpurposeEmpfaengerY + spaltenbreite * unitScale, yStart + lineSpacing * 0, textPaint);
	        }

	        // linesHead ends at 4 after five rows (heading, firm, street, postcode/city, phone),
	        // so line2 grows by 6, one of which is a blank gap.
	        line2 += linesHead + 2;

        }
        

        // "Rechnung / Auftraggeberadresse" - line6 + x
        if (settings.isClientAddressPrintActivated()) {
			// Eine Spalte
        	
	        float linesRg = 0;

	        // The client block uses one label column at the margin and one value column 173 units
	        // further right.
	        int spaltenbreite = 173;
			float colpurpose1X = marginLeft;
			float colpurpose2X = marginLeft + spaltenbreite * unitScale;
			
	        float yStart = dy + lineSpacing * (line2 + linesRg);
            // The heading and every row are drawn only when client printing is on, but the row
            // counter still advances, so the block keeps its space.
            if (settings.isClientPrintActivated()) {
                canvas.drawText(AppUtils.getString(R.string.Auftraggeber), colpurpose1X, yStart + lineSpacing * 0, headerPaint);
            }
            linesRg += 1;

	        yStart = dy + lineSpacing * (line2 + linesRg);
            if (settings.isClientPrintActivated()) {
                canvas.drawText(appendColon(AppUtils.getString(R.string.Firma)), colpurpose1X, yStart + lineSpacing * 0, labelPaint);
                canvas.drawText(getField(job, "AGN"), colpurpose2X, yStart + lineSpacing * 0, textPaint);
			}
            linesRg += 1;
	            
	        yStart = dy + lineSpacing * (line2 + linesRg);
            if (settings.isClientPrintActivated()) {
                canvas.drawText(appendColon(AppUtils.getString(R.string.Strasse)), colpurpose1X, yStart + lineSpacing * 0, labelPaint);
                canvas.drawText(getField(job, "AGN_ST"), colpurpose2X, yStart + lineSpacing * 0, textPaint);
			}
            linesRg += 1;
	            
	        yStart = dy + lineSpacing * (line2 + linesRg);
            if (settings.isClientPrintActivated()) {
                canvas.drawText(appendColon(AppUtils.getString(R.string.PlzOrt)), colpurpose1X, yStart + lineSpacing * 0, labelPaint);
                canvas.drawText((getField(job, "AGN_LK") + " " + getField(job, "AGN_CIT")), colpurpose2X, yStart + lineSpacing * 0, textPaint);
			}
	        // Four rows (heading, firm, street, postcode/city) end with linesRg at 3, so line2
	        // advances by 5.
	        line2 += linesRg + 2;
        }

	    // "Infoblock" - line 7
        if (settings.isInfoPrintActivated()) {
	        // The info block uses two label/value pairs 520 units apart, with values 200 units
	        // right of their labels.
	        float spaltenbreite = 520;
	        float colpurpose1X = marginLeft;
	        float colpurpose2X = marginLeft + spaltenbreite * unitScale;

	        int offsetx2 = 200;
	        float colpurpose1bX = marginLeft + offsetx2 * unitScale;
	        float colpurpose2bX = marginLeft + spaltenbreite * unitScale + offsetx2 * unitScale;

	        float yStart = dy + lineSpacing * line2;

	        canvas.drawText(appendColon(AppUtils.getString(R.string.Status)), colpurpose1X, yStart + lineSpacing * 0, labelPaint);
	        // status2 and statustext are printed as passed in; only the cash-on-delivery amount
	        // comes from the job row.
	        canvas.drawText(status2, colpurpose1bX, yStart + lineSpacing * 0, textPaint);

	        canvas.drawText(appendColon(AppUtils.getString(R.string.Nachnahme)), colpurpose2X, yStart + lineSpacing * 0, labelPaint);
	        String nachnahmebetrag = getField(job, "Nachnahmebetrag");
	        canvas.drawText(nachnahmebetrag, colpurpose2bX, yStart + lineSpacing * 0, textPaint);
			
	        yStart = dy + lineSpacing * (line2 + 1);
	        canvas.drawText(appendColon(AppUtils.getString(R.string.Zusatztext)), colpurpose1X, yStart + lineSpacing * 0, labelPaint);
	        canvas.drawText(statustext, colpurpose1bX, yStart + lineSpacing * 0, textPaint);
			
	        yStart = dy + lineSpacing * (line2 + 2);
			// Each date cell reads as the formatted window start, then " / ", then the combined
			// pickup date and time. Parts that do not parse are printed as stored.
			String DT = getFormattedDate(job, "Abhol_von");
			DT += " / ";
			DT += getFormattedDateTime(job, "AbholDatum", "AbholZeit");
	        canvas.drawText(appendColon(AppUtils.getString(R.string.AbholdatumVonBis)), colpurpose1X, yStart + lineSpacing * 0, labelPaint);
	        canvas.drawText(DT, colpurpose1bX, yStart + lineSpacing * 0, textPaint);

	    	DT = getFormattedDate(job, "Zustell_Von");
	    	DT += " / ";
	    	DT += getFormattedDateTime(job, "LieferDatum", "LieferZeit");
	        canvas.drawText(appendColon(AppUtils.getString(R.string.ZustelldatumVonBis)), colpurpose2X, yStart + lineSpacing * 0, labelPaint);
	        canvas.drawText(DT, colpurpose2bX, yStart + lineSpacing * 0, textPaint);

	        // Three rows plus one blank line.
	        line2 += 4;
        }
        

        // "Info Block2" - line8
		if (settings.isDriverPrintActivated()) {  // Fahrer und Kennzeichen
	        float spaltenbreite = 520;
	        float colpurpose1X = marginLeft;
	        float colpurpose2X = marginLeft + spaltenbreite * unitScale;

	        // The value offset here is 205, five units wider than in the info block.
	        int offsetx2 = 205;
	        float colpurpose1bX = marginLeft + offsetx2 * unitScale;
	        float colpurpose2bX = marginLeft + spaltenbreite * unitScale + offsetx2 * unitScale;

	        float yStart = dy + lineSpacing * (line2);

	        canvas.drawText(appendColon(AppUtils.getString(R.string.Fahrer)), colpurpose1X, yStart + lineSpacing * 0, labelPaint);
	        // The driver name and plate come from login, settings or the property store rather
	        // than from the job row.
	        canvas.drawText(getDriverName(), colpurpose1bX, yStart + lineSpacing * 0, textPaint);

	        canvas.drawText(appendColon(AppUtils.getString(R.string.Kennzeichen)), colpurpose2X, yStart + lineSpacing * 0, labelPaint);
	        canvas.drawText(getTruckPlate(), colpurpose2bX, yStart + lineSpacing * 0, textPaint);

	        line2 += 2;
	    }
	    

		// "Menge"
	    if (settings.isShipmentPrintActivated()) {

	    	// The shipment heading takes one line, and the table starts on the next.
	    	canvas.drawText(AppUtils.getString(R.string.Sendungsdaten), marginLeft, dy + lineSpacing * (line2),
	                headerPaint);
	        line2++;
	        
	        float startY = dy + lineSpacing * line2;
	        // The draw offset must be set before fillShipmentTable runs, and getTotalHeight is
	        // read only after it returns; reordering these calls would misplace the table or the
	        // sections below it.
	        Auftraege.setDrawOffset(startY);
	        Auftraege.fillShipmentTable(messageNr, appContext,
	        		tbl, false, false, null, false, false, canvas, null, false, true, null);

	        // Zeile unterhalb der gezeichneten Tabelle
	        line2 = (int) ((Auftraege.getTotalHeight() - dy) / lineSpacing) + 2;
	    	 
	    }

		// "Ladehilfsmittel"
	    if (settings.isLoadCarrierPrintActivated() && ladehilfsmittel != null) {
	        canvas.drawText(AppUtils.getString(R.string.Ladehilfsmittel), marginLeft, dy + lineSpacing * (line2 + 0),
	                headerPaint);
	        line2++;

	        line2 = (int) ((ladehilfsmittel.buildRows(null, canvas, null, (dy + lineSpacing * (line2))) - dy)
                    / lineSpacing);

	        if (ladeMittelQuittiert)
	        {
		        // The acknowledgement line is drawn on the line right after the carrier rows, and
		        // the following += 2 covers that line plus a gap.
		        canvas.drawText(AppUtils.getString(R.string.LadehilfsmittelQuittiert), marginLeft, dy + lineSpacing * line2, labelPaint);        	
	        }

	        line2 += 2;

	    }
	    
		// "Hinweistexte"
	    if (settings.isHintTextPrintActivated()) {
	    	// Reads every hint text of the message; rows that carry the extra hint prefix are
	    	// filtered inside the loop rather than in SQL.
	    	QueryResult hinwZtl = JobDatabase.queryTableFull(
					"Hinweistexte",
					new String[] {"svText"},
					"MessageNummer ='" + escapeSql(messageNr) + "'",
					null, null, null, null);
	    	if (hinwZtl.getCount() > 0) {
		        canvas.drawText(AppUtils.getString(R.string.Hinweistexte), marginLeft, dy + lineSpacing * (line2 + 0),
		                headerPaint);
		        line2++;

		        // At most three hint texts are printed. A row is skipped as the extra hint only
		        // when that feature is on, a prefix is set and the trimmed row starts with it.
		        int maxCount = 3;
		        int count = 0;
		        while (hinwZtl.moveToNext()) {
		        	if ((!settings.isExtraHintPrintActivated()) || 
		        		(settings.getExtraHintPrefix() == null || settings.getExtraHintPrefix().length() == 0) || 
		        		(hinwZtl.getStringAt(0).trim().startsWith(settings.getExtraHintPrefix()) == false)) {

		        		// count is raised before the limit check, so the fourth and later eligible
		        		// rows are read but not drawn.
		        		count++;
	    	        	// Falls es zu viel sind
	    	        	if (count > maxCount)
	    	        		continue;
	    	        	
	    	        	canvas.drawText(hinwZtl.getStringAt(0), marginLeft, dy + lineSpacing * (line2 + 0),
	    		                textPaint);
	    		        line2++;
		        	}
		        }
	    		// The ellipsis test uses the cursor's total row count, not count. With four rows
	    		// of which one is the extra hint, three are drawn and "..." still follows.
	    		if (hinwZtl.getCount() > maxCount) {
	    	        canvas.drawText("...", marginLeft, dy + lineSpacing * (line2 + 0),
	    		                textPaint);
	    		    line2++;
	       		}        		        
	        }				
	    	// line2 also advances when the query returned no rows, so an enabled but empty hint
	    	// section leaves one blank line.
	    	hinwZtl.close();
	        line2++;
	    }
	    
	    // "Abhol- / Zustellquittungen"
	    if (settings.isSignaturePrintActivated()) {
	    	// The signature block starts at the current line in the right-hand column and does not
	    	// advance line2 afterwards, because only the fixed-position footer follows.
	    	float linesQuittung = 0;
	        float yStart = dy + lineSpacing * (line2 + linesQuittung);

	        // Same right-hand x as the logo: 793 at scale 1.
	        int colpurpose2Y = (int) marginLeft + 347 * unitScale + 346 * unitScale;
	        int imgquittungX =  (int) colpurpose2Y;
	        int imgquittungY =  (int) yStart;
	      
	        // Stroke used for the signature rule, three units wide.
	        Paint pgBgFull = new Paint();
	        pgBgFull.setColor(Color.BLACK);
	        pgBgFull.setStyle(Style.STROKE);
	        pgBgFull.setStrokeWidth(3 * unitScale);
	        if (signature != null) {
	        	int	imageFullScaleWidth = signature.getWidth();
	        	int	imageFullScaleHeight = signature.getHeight();
	        	
	        	float	lmgW;
	    		float	lmgH;
	    		lmgW = signature.getWidth();
	    		lmgH = signature.getHeight();

	    		float lmgScaleW;
	    		float lmgScaleH;
	    		
	    		// The starting size is one third of the captured signature.
	    		lmgScaleW = lmgW / 3;
	    		lmgScaleH = lmgH / 3;
	    		

	    		// A negative signature-line setting means automatic sizing. Raise the height to at
	    		// least three lines, cap the width at 346, then cap the height at 260, keeping the
	    		// aspect ratio at each step. Example at scale 1: 300 x 90 gives 100 x 30, which
	    		// grows to 60 high and 300 / (90 / 60) = 200 wide.
	    		if  (settings.getSignatureLines() < 0) {
	    			if (3 *lineSpacing >= lmgScaleH) {
	    				// lineSpacing is truncated to an int before multiplying, so a fractional
	    				// spacing would give a slightly lower minimum height than the test above.
	    				lmgScaleH = 3 * (int) lineSpacing;
	    				lmgScaleW = lmgW / (lmgH / lmgScaleH);
	    			}
	    			
	    			if (lmgScaleW > 346 * unitScale) {
	    				lmgScaleW =  346 * unitScale;
	    				lmgScaleH = lmgH / (lmgW / lmgScaleW);
	    			}

	    			if (lmgScaleH > 260 * unitScale) {
	    				lmgScaleH =  260 * unitScale;
	    				lmgScaleW = lmgW / (lmgH / lmgScaleH);
	    			}
	    		}
	    		else {
	    			// A zero or positive setting fixes the box at that many lines high and 346
	    			// wide, and the image is fitted inside it. Example at scale 1 with 4 lines:
	    			// 900 x 300 gives fitH 300 / (900 / 346) ≈ 115 > 80, so the height stays 80
	    			// and the width becomes 900 / (300 / 80) = 240.
	    			lmgScaleH = settings.getSignatureLines() * lineSpacing;
	    			lmgScaleW = 346 * unitScale;
	    			float lmgFitH = lmgH / (lmgW / lmgScaleW);
	    			if (lmgFitH > lmgScaleH) {
	    				// lmgScaleH passt schon
	    				lmgScaleW = lmgW / (lmgH / lmgScaleH);
	    			}
	    			else{
	    				// When the width-fitted height already fits the box, the width stays 346
	    				// and the height shrinks to fitH.
	    				lmgScaleH = lmgFitH;
	    			}	    			
	    		}
	    			    		
	        	// Source is the whole signature and the target is the scaled box whose top-left
	        	// corner is the column x at the block's first line.
	        	Rect imageFullScaleRect = new Rect(0, 0, imageFullScaleWidth,
	        			imageFullScaleHeight);
	        	Rect zoomedRect = new Rect(imgquittungX, imgquittungY,
	        			imgquittungX + (int) lmgScaleW,
	        			imgquittungY + (int) lmgScaleH);

	        	canvas.drawBitmap(signature, imageFullScaleRect,
	        			zoomedRect, null);
	        	
	        	// The rule goes below the image's whole lines plus one: a 100-unit-high image at
	        	// spacing 20 moves it (int)(100 / 20) + 1 = 6 lines down.
	        	linesQuittung += (int) (lmgScaleH / lineSpacing) + 1;
	        	yStart = dy + lineSpacing * (line2 + linesQuittung);
	        	// The signature rule is 330 units long, starting at the signature column.
	        	canvas.drawLine(imgquittungX, yStart, imgquittungX + 110 * 3 * unitScale,
	                    yStart, pgBgFull);
	        	linesQuittung++;
	        	yStart = dy + lineSpacing * (line2 + linesQuittung);
		    	// Signer name and date sit one line under the rule, joined by " / ".
		    	canvas.drawText(signerName + " / " + signerDate, imgquittungX, yStart, textPaint);
	        }
	    }	    
    
        // Footer
        if (settings.isFooterPrintActivated()) {	        	
            // The footer is centered on the page and anchored at the precomputed bottom position,
            // whatever line the body reached, so a long body can run into it.
            float xCenter = pageWidth / 2;
            int dyFooter = 0;
            
            Paint pgBgFull = new Paint();
            pgBgFull.setColor(Color.BLACK);
            pgBgFull.setStyle(Style.STROKE);
            pgBgFull.setStrokeWidth(3 * unitScale);
            Paint textPaintFooter = new Paint();
            textPaintFooter.setColor(Color.BLACK);
            textPaintFooter.setStyle(Style.FILL);
            // Footer text has its own 15-unit size and centered alignment, so the x passed to
            // drawText is the centre of the text.
            textPaintFooter.setTextSize(15 * unitScale);
            textPaintFooter.setTextAlign(Align.CENTER);    
			String strText1 = settings.getFooterText1();
			String strText2 = settings.getFooterText2();
			String strText3 = settings.getFooterText3();
			
            float yFooterY = line;        
            int currentpage = 1; 
            
            // The rule spans the page between the left and right margins: 100 to 1140 at scale 1.
            canvas.drawLine(marginLeft, yFooterY + lineSpacing * dyFooter, pageWidth - marginLeft,
                    yFooterY + lineSpacing * dyFooter, pgBgFull);
            dyFooter++;

            if (strText1 != null && strText1 != "")
            {
            	canvas.drawText(strText1, xCenter, yFooterY + lineSpacing * dyFooter, textPaintFooter);
            }
    		// dyFooter advances after every text slot whether or not it was drawn, so each footer
    		// text keeps its own row and the page number always lands four lines under the rule (y
    		// 1634 at scale 1).
    		dyFooter++;

            if (strText2 != null && strText2 != "")
            {
            	canvas.drawText(strText2, xCenter, yFooterY + lineSpacing * dyFooter, textPaintFooter);
            }
    		dyFooter++;

            if (strText3 != null && strText3 != "")
            {
            	canvas.drawText(strText3, xCenter, yFooterY + lineSpacing * dyFooter, textPaintFooter);
            }
    		dyFooter++;
            
            // Seitenzahl
        	canvas.drawText(("-" + currentpage + "-"),  xCenter,
        			yFooterY + lineSpacing * dyFooter, textPaintFooter);
        }
        
        // Closed only here because every section above reads columns from the job row.
        job.close();
        
        // PNG is lossless, so the quality value 100 has no effect on the output.
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        reportBitmap.get().compress(CompressFormat.PNG, 100, bao);
        
        // The PNG goes to a fixed name in the external storage root and replaces the previous
        // report.
        File file = new File(Environment
                .getExternalStorageDirectory() + File.separator+"aisreport.png");
        
        // A write failure is only printed; the method carries on and still returns a chooser for
        // the file.
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bao.toByteArray());
            fos.close();
            bao.close();
        } catch (IOException e) {
            e.printStackTrace();
        }        
        
        // The page bitmap is recycled once its bytes are written, releasing its pixel memory
        // before the chooser is built.
        if (reportBitmap.get() != null) {
        	reportBitmap.get().recycle();
        }

        // Hotspot and Wi-Fi are switched on before the chooser is returned so a network printer
        // can be reached; both steps are skipped when their settings are off.
        sendHotspotIntent();
		// falls WLAN aktiviert werden soll
        enableWifi();

        log.logInfo("Send Intent - Start");

        Intent chooserIntent = null;
        
        // ACTION_SEND with image/png, restricted by setPackage to the configured print package.
        Intent targetedIntent = new Intent(Intent.ACTION_SEND);
        targetedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetedIntent.setType("image/png");
        // The stream URI is a literal path, so it must be kept in step with the file name written
        // above.
        targetedIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse("file:///sdcard/aisreport.png"));
        targetedIntent.setPackage(settings.getPrintPackage());
             
        // Asks the VM to reclaim the recycled bitmap and other garbage before the print app
        // starts.
        runGarbageCollection();

        // The chooser needs FLAG_ACTIVITY_NEW_TASK as well, because it may be launched from a
        // non-activity context.
        chooserIntent = Intent.createChooser(targetedIntent, "Drucken");
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        log.logInfo("Send Intent - Ende");

		// Nach einer Wartezeit WLAN wieder deaktivieren
        disableWifiAfterDelay();
        // Both renderers report the same fixed status code and label for the message after
        // building the Intent.
        MainFrame.sendStatus(messageNr, 30334, "Drucken");
        
        return chooserIntent;
    }
    
    /**
     * Selects the job columns read by the renderers, including the address, client and date
     * columns that getField and getColumnIndex look up by name. moveToNext places the cursor on
     * the first matching row before it is returned, and the caller must close it.
     */
    public static QueryResult loadJob(String messageNr) {

        String query = "SELECT ANR, MessageNummer, typ, SourceTypId, RID, Nachnahmebetrag, " +
        		"AKontakt, AName, AStrasse, APLZ, AOrt, ATelefon, " +
        		"EKontakt, EName, EStrasse, EPLZ, EOrt, ETelefon, " +
                "AGN, AGN_ST, AGN_LK,  AGN_CIT, " +
        		"Abhol_von, AbholDatum, AbholZeit, " +
        		"Zustell_Von, LieferDatum, LieferZeit, " +
        		"entladebeginn, anktime " +
        		"FROM job WHERE MessageNummer = '" + escapeSql(messageNr) + "'";
        
        QueryResult qrJob = null;
        qrJob = JobDatabase.rawQuery2(query);
        qrJob.moveToNext();

        return qrJob;
    }

    /**
     * Returns the first svText for the message with the given hint type id, or "" when the query
     * yields nothing. textId is numeric, so it is appended without quotes.
     */
    public static String loadHinweisText(String messageNr, int textId) {

        String query = "";
        query += "SELECT hinweistexte.svText";

        query += " FROM hinweistexte";                

        query += " WHERE hinweistexte.MessageNummer in " +  "('" + escapeSql(messageNr) + "')" + " AND hinweistexte.HinweistextTypId = " + textId;        

        QueryResult pdQuery = null;
        pdQuery = JobDatabase.rawQuery2(query);
        if (pdQuery != null) {
            if (pdQuery.getCount() > 0) {
                pdQuery.moveToFirst();
                String searchResult = pdQuery.getStringAt(0);
                pdQuery.close();
                return searchResult;
            }
        }

        return "";
    }

    // Verdoppelt einfache Anführungszeichen für SQL-Literale
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Doubling apostrophes keeps the value inside a single-quoted literal: it's becomes it''s.
        // A null input returns null, which string concatenation by callers turns into the text
        // null.
        return value.replace("'", "''");
    }

    /**
     * Runs a collection, then pending finalizers, then another collection so objects freed by
     * finalizers are also reclaimed; the VM treats these calls as requests.
     */
    public static void runGarbageCollection()
    {
        System.gc();
        System.runFinalization();
        System.gc();
    }
    

	/**
	 * Sends a broadcast asking another component to enable the mobile hotspot when the hotspot
	 * setting is on; the outcome is only logged and does not change the report flow.
	 */
	private static void sendHotspotIntent() {
		if (settings.isHotspotEnabled()) {
			Intent hotspotIntent = new Intent("ais.center.IntentReceiver.Information");
			hotspotIntent.putExtra("Task", "EnableMobileHotspot");
			if (AppUtils.sendIntent(hotspotIntent)) {
				log.logDebug("Intent EnableMobileHotspot an ais:center versendet");
			} else
			{
				log.logDebug("Intent EnableMobileHotspot an ais:center konnte NICHT versendet werden");
			}
		}
	}

	/**
	 * When the Wi-Fi switch setting is on, Wi-Fi is turned on only if it is currently off, so an
	 * already active connection is left alone.
	 */
	private static void enableWifi() {
    	// Falls Wlan deaktiviert sein sollte, dann aktiviere es
		if (settings.isWifiSwitchEnabled()) {
			WifiManager wifiManager = (WifiManager) appContext
					.getSystemService(Context.WIFI_SERVICE);
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}
		}
	}

	/**
	 * Stores the app context in the static field for the thread, then, when the Wi-Fi switch
	 * setting is on, starts a new thread per report that waits and afterwards switches Wi-Fi off
	 * if it is still on.
	 */
	private static void disableWifiAfterDelay() {
		context = appContext;
    	// 120000 x 1 ms warten, danach WLAN deaktivieren
		if (settings.isWifiSwitchEnabled()) {
			Thread deactivateWifi = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each sleep lasts at least 1 ms, so the wait is at least two minutes and
					// usually longer. An interrupt is only printed and the loop continues, so
					// interrupting the thread does not shorten the wait.
					for (int j = 0; j < 60 * 2000; j++) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					WifiManager wifiManager = (WifiManager) context
							.getSystemService(android.content.Context.WIFI_SERVICE);
					if (wifiManager.isWifiEnabled()) {
						wifiManager.setWifiEnabled(false);
					}			
				}
				});
				deactivateWifi.start();
		}	
	}
    
    
    /**
     * With both the login-name setting and an active login, the name comes from the MainFrame
     * preferences. Otherwise, with the store setting on, it comes from SettingsStore when one is
     * saved. Every other combination yields "".
     */
    public static String getDriverName()
    {
        // Fahrername holen
        SharedPreferences sp = appContext.getSharedPreferences(
                "MainFrame", Context.MODE_PRIVATE);
        if (AppSettings.getInstance().isDriverNameFromLogin() && GlobalApp.isLoggedIn()) {
            return sp.getString("Drivername", "");
        } else if (AppSettings.getInstance().isDriverNameFromStore()) {
            if (SettingsStore.getInstance().hasDriverName()) {
                return SettingsStore.getInstance().getDriverName();
            } else {
                return "";
            }
        }
        return "";
    }
    
    /**
     * Returns the truck name property, mapping null and empty to "".
     */
    public static String getTruckPlate()
    {
        String pl = PropertyStore.loadProperty("lkwname");
        if (pl == null || pl.length() <= 0)
            return "";
        return pl;
    }

    /**
     * An empty field stays "". A value that does not parse is returned unchanged. A parsed value
     * is reformatted with TimeFormatter.
     */
    public static String getFormattedDate(QueryResult jobRow, String column) {
        String dtStr = getField(jobRow, column);
        if (dtStr.compareTo("") != 0) {
            Date dt = parseDate(dtStr);
            if (dt != null) {
                dtStr = AppUtils.TimeFormatter.format(dt);
            }
        }
        return dtStr;
    }
    
    /**
     * The date and time columns are concatenated and parsed together only when both are non-empty;
     * otherwise, or when parsing fails, the raw date text is returned without the time.
     */
    public static String getFormattedDateTime(QueryResult jobRow, String column, String column2) {
        String dtStr = getField(jobRow, column);
        String tiStr = getField(jobRow, column2);

        if ((dtStr.compareTo("") != 0) && ((tiStr.compareTo("") != 0))) {
            Date dt = parseDate(dtStr + tiStr);
            if (dt != null) {
                dtStr = AppUtils.TimeFormatter.format(dt);
            }
        }
        return dtStr;
    }

    /**
     * Maps a null column value to "" so callers can print and concatenate without null checks.
     */
    public static String getField(QueryResult qrJob, String column) {
        String str = qrJob.getStringAt(qrJob.getColumnIndex(column));
        if (str == null)
            return "";
        return str;
    }
    
    /**
     * Adds a colon only to labels with visible text: Firma becomes Firma:, while a blank label
     * stays as it is, without a colon.
     */
    private static String appendColon(String source) {
        if (source.trim().length() > 0) {
            return source + ":";
        }
        return source;
    }
    
    /**
     * Maps type 10, 20 and 30 to their localized order type names; any other id gives "".
     */
    public static String getOrderTypeName(int typeId) {

        String typeText = "";
        if (typeId == 10) {
            typeText = AppUtils.getString(R.string.Abholauftrag);
        } else if (typeId == 20) {
            typeText = AppUtils.getString(R.string.Zustellauftrag);
        } else if (typeId == 30) {
            typeText = AppUtils.getString(R.string.Transportauftrag);
        }

        return typeText;
    }
    

    /**
     * Strings of 12 characters or fewer are rejected without parsing, and a ParseException is
     * swallowed, so callers get null and fall back to the raw text.
     */
    private static Date parseDate(String iso8601string) {
        Date dt = null;
        String s = iso8601string;

        if (s != null && s.length() > 12) {
            try {
                dt = AppUtils.DateFormatter2.parse(s);
            } catch (ParseException e) {
            }
        }

        return dt;
    }
    

	/**
	 * Routes to the canvas when one is given, otherwise to the serializer; with both null nothing
	 * happens.
	 */
	public static void drawEllipsis(Canvas c, XmlSerializer p, float dy, float line) {
	    if (c != null) {
	        drawEllipsisOnCanvas(c, dy, line);	    		    	
	    } else if (p != null) {
	    	writeEllipsisRowHtml(p);
	    }
	}
	
	/**
	 * Draws "..." at the left margin in the bold label paint on the given line.
	 */
	private static void drawEllipsisOnCanvas(Canvas c, float dy, float line) {
        c.drawText("...", marginLeft, dy + lineSpacing * line, labelPaint);
	}

	/**
	 * Same dispatch as drawEllipsis: canvas first, then serializer.
	 */
	public static void drawSendungHeader(Canvas c, XmlSerializer p, float dy, float line) {
		
	    if (c != null) {
	        drawSendungHeaderOnCanvas(c, dy, line);	    		    	
	    } else if (p != null) {
	    	writeSendungHeaderHtml(p);
	    }
	}
	
	/**
	 * Column titles come from settings text overrides with string resource fallbacks. The
	 * underline sits 4 units below the baseline and runs from the margin to 1140 units, leaving a
	 * right margin of 100 at scale 1.
	 */
	private static void drawSendungHeaderOnCanvas(Canvas c, float dy, float line) {
        c.drawText(AppSettings.getInstance().getText(R.string.Text, "cs-inhalt"), colTextX, dy + lineSpacing * line, labelPaint);
        c.drawText(AppSettings.getInstance().getText(R.string.KG, "cs-gewicht"), colWeightX, dy + lineSpacing * line, labelPaint);
        c.drawText(AppSettings.getInstance().getText(R.string.Anz, "cs-anzahl"), colCountX, dy + lineSpacing * line, labelPaint);
        c.drawText(AppSettings.getInstance().getText(R.string.VP, "cs-verpackung"), colPackagingX, dy + lineSpacing * line, labelPaint);
        c.drawText(AppSettings.getInstance().getText(R.string.SP, "cs-stellplaetze"), colPlacesX, dy + lineSpacing * line, labelPaint);
        c.drawLine(marginLeft, dy + lineSpacing * line + (4 * unitScale), 1140*unitScale, dy + lineSpacing * line + (4 * unitScale), linePaint);
    }

	/**
	 * Only shipment kinds up to 9 produce a data row; larger values draw nothing in either
	 * renderer.
	 */
	public static void drawSendungData(Canvas c, XmlSerializer p, QueryResult qrOrder, int sendungsart,
			float dy, float line) {
		
    	if (sendungsart <= 9) {
    		
    	    if (c != null) {
    	        drawSendungDataOnCanvas(c, qrOrder, dy, line);	    		    	
    	    } else if (p != null) {
    	    	writeSendungDataHtml(p, qrOrder);
    	    }
    	}
	}    	
	
	/**
	 * Reads cursor columns 0 to 4 and 6 in the order text, count, packaging, weight, places,
	 * remark; the caller must pass a cursor already positioned on a row with that layout.
	 */
	private static void drawSendungDataOnCanvas(Canvas c, QueryResult qrOrder, float dy, float line) {
        String text = qrOrder.getStringAt(0);
        String anzahl = qrOrder.getStringAt(1);
        int count = qrOrder.getIntAt(1);
        String vp = qrOrder.getStringAt(2);
        String weight = qrOrder.getStringAt(3);
        String platz = qrOrder.getStringAt(4);
        String remark = qrOrder.getStringAt(6);

        if (text != null && text.length() > 0) {
        	c.drawText(text, colTextX, dy + lineSpacing * line, textPaint);
        }
        if (weight != null && weight.length() > 0) {
        	c.drawText(weight, colWeightX, dy + lineSpacing * line, textPaint);
        }
        if (anzahl != null && anzahl.length() > 0) {
        	// The count is printed from getIntAt rather than the raw text, so a stored 03 prints
        	// as 3; the raw text only decides whether anything is printed.
        	c.drawText(String.valueOf(count), colCountX, dy + lineSpacing * line, textPaint);
        }
        if (vp != null && vp.length() > 0) {
        	c.drawText(vp, colPackagingX, dy + lineSpacing * line, textPaint);
        }
        if (platz != null && platz.length() > 0) {
        	c.drawText(platz, colPlacesX, dy + lineSpacing * line, textPaint);
        }
        if (AppSettings.getInstance().isShipmentRemarkPrintActivated())
        {
	        if (remark != null && remark.length() > 0) {
	        	// The remark goes one line below the data row in the remark column, and only when
	        	// remark printing is enabled.
	        	c.drawText(remark, colRemarkX, dy + lineSpacing * (line + 1), textPaint);
	        }    	
        }
    }

	/**
	 * Dots are drawn only when the dots setting is on; then canvas takes priority over serializer.
	 */
	public static void drawPunkte(Canvas c, XmlSerializer p, String punkte,
			float dy, float line) {

    	if (settings.isDotsPrintActivated()) {
    		
    	    if (c != null) {
    	        drawPunkteOnCanvas(c, punkte, dy, line);	    		    	
    	    } else if (p != null) {
    	    	writePunkteHtml(p, punkte);
    	    }
    	}	
	}

	/**
	 * At scale 1, colWeightX is 500, so the rule runs from 300 to 650 just below the line and the
	 * bold text starts at 350 on the next line.
	 */
	private static void drawPunkteOnCanvas(Canvas c, String punkte, float dy, float line) {
    	c.drawLine(colWeightX - (200 * unitScale), dy + lineSpacing * line + (4 * unitScale), colWeightX + (150 * unitScale), dy +
				lineSpacing * line + (4 * unitScale), linePaint);
	    c.drawText(punkte, colWeightX - (150 * unitScale), dy + lineSpacing * (line + 1), labelPaint);
    }

	/**
	 * Canvas takes priority; the serializer is used only when the canvas is null.
	 */
	public static void drawSendungFields(Canvas c, XmlSerializer p,	String spalte1, String spalte2,
			String spalte3, String spalte4, float dy, float line) {
		
		if  (c != null) {
			drawSendungFieldsOnCanvas(c, spalte1, spalte2, spalte3, spalte4, dy, line);
		}
		else if (p != null) {
			writeSendungFieldsHtml(p, spalte1, spalte2, spalte3, spalte4);
		}
	}

	/**
	 * Null values are skipped, leaving their column blank, while the other columns keep their
	 * fixed x positions.
	 */
	private static void drawSendungFieldsOnCanvas(Canvas c, String spalte1,
			String spalte2, String spalte3, String spalte4, float dy, float line) {
        if (spalte1 != null) {
        	c.drawText(spalte1, column1X, dy + lineSpacing * line, textPaint);
        }
        if (spalte2 != null) {
        	c.drawText(spalte2, column2X, dy + lineSpacing * line, textPaint);
        }
        if (spalte3 != null) {
        	c.drawText(spalte3, column3X, dy + lineSpacing * line, textPaint);
        }
        if (spalte4 != null) {
        	c.drawText(spalte4, column4X, dy + lineSpacing * line, textPaint);
        }
	}

    /**
     * Writes the report as an HTML file numbered by a persistent counter and returns a view
     * chooser for it. Sections mirror the bitmap route but are laid out as tables with percentage
     * column widths instead of line arithmetic. Any serializer or I/O exception inside the main
     * try makes it return null after logging.
     */
    private static Intent createHtmlReportIntent(String messageNr, 
    		String status, String signerName, 
    		String signerDate, String status2, String statustext,
    		boolean empfaengerRechts, boolean ladeMittelQuittiert,
    		TableLayout tbl, LoadCarrierView ladehilfsmittel,
    		Bitmap signature) {
        
        // The counter is raised and saved before anything else, and every later getHtmlFileCounter
        // call reads that new value. The HTML file name, the signature copy and the Intent URI
        // therefore share one number: a stored 4 becomes 5 and produces aisreport_5.html.
        setHtmlFileCounter(getHtmlFileCounter() + 1);
        QueryResult job = loadJob(messageNr);
        
        String strSuffix = "";
        strSuffix = String.valueOf(getHtmlFileCounter());
        File file = new File(Environment
                .getExternalStorageDirectory() + File.separator+"aisreport_" + strSuffix + ".html");
        
        // Failures here are ignored; the FileOutputStream below creates the file anyway if it can.
        try {
            file.createNewFile();
        } catch (IOException e) {
        }
        
        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
        }

        XmlSerializer serializer = Xml.newSerializer();
        try {
            // UTF-8 output with indentation; the document is written as XML, so empty tags such as
            // br and hr come out self-closed.
            serializer.setOutput(fos, "UTF-8");
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag(null, "html");
            serializer.startTag(null, "head");
	            serializer.startTag(null, "title");
	            serializer.text("ais:report");
	            serializer.endTag(null, "title");
	            
	            // Style
	            serializer.startTag(null, "style");
                    serializer.attribute(null, "type", "text/css");
                    // Sizes carry into CSS as truncated point values: with font size 12 at scale 1
                    // the cells get font-size:12pt and line-height:20pt.
                    serializer.text("td {font-size:" + (int) fontSize + "pt; line-height:" + (int) lineSpacing + "pt;}");
                    serializer.text("th {font-size:" + (int) fontSize + "pt; line-height:" + (int) lineSpacing + "pt;}");
                    serializer.text("hr {size:" + (int) lineWidth + "pt;}");
                    serializer.text("h1 {font-size:" + (int) titleFontSize + "pt; font-style:bold;}"); 
                    serializer.text("table {margin-top:" + (int) lineSpacing + "pt; border-width:0; width:100%}");
                serializer.endTag(null, "style");
                
	        serializer.endTag(null, "head");
	        serializer.startTag(null, "body");
            serializer.startTag(null, "div");
            
            // The wrapper div takes the page size in points: 1240pt x 1754pt at scale 1.
            serializer.attribute(null, "style","width:" + pageWidth + "pt" + ";height:" + pageHeight + "pt");
            
    	    if (settings.isLogoPrintActivated()) {
    			String strText1 = settings.getLogoText1();
    			String strText2 = settings.getLogoText2();
    			String strText3 = settings.getLogoText3();
    			String strText4 = settings.getLogoText4();
    			String strText5 = settings.getLogoText5();
    			String strText6 = settings.getLogoText6();
    			
            	serializer.comment("Abschnitt Logo");
            	
            	// Three columns of 33, 34 and 33 percent: the texts go in the first column and the
            	// logo in the third.
            	serializer.startTag(null, "table");

	            	serializer.startTag(null, "colgroup");
		            	serializer.startTag(null, "col");
		            	serializer.attribute(null, "width", "33%");
		            	serializer.endTag(null,  "col");
		            	serializer.startTag(null, "col");
		            	serializer.attribute(null, "width", "34%");
		            	serializer.endTag(null,  "col");
		            	serializer.startTag(null, "col");
		            	serializer.attribute(null, "width", "33%");
		            	serializer.endTag(null,  "col");
	            	serializer.endTag(null, "colgroup");

	            	// Zeile 1
	            	serializer.startTag(null, "tr");
		            	serializer.startTag(null, "td");
		            	if (strText1 != null && strText1 != "")
		            	{
		            		serializer.text(strText1);
		            	}
		            	serializer.endTag(null, "td");		                           
                    	// The logo is decoded only to measure it and is recycled right away; the
                    	// HTML refers to the file by name, which resolves because the report file
                    	// is written to the same storage root.
                    	Bitmap logoBitmp = null;

                    	logoBitmp = BitmapFactory.decodeFile(Environment
            					.getExternalStorageDirectory() +
            					"/ais_report_logo.png");
            	        if (logoBitmp != null && logoBitmp.getWidth() > 0 && logoBitmp.getHeight() > 0) {
            	    		float logoImgHeight;
            	    		logoImgHeight = settings.getLogoLines() * lineSpacing;
            	        	
            	    		float logoBmpWidth;
            	    		float logoBmpHeight;
            	    		logoBmpWidth = 346 * unitScale;  // maximale Breite
            	    		// Same fit as the bitmap logo: 346 wide, then capped at logoLines
            	    		// lines of height, keeping the aspect ratio.
            	    		logoBmpHeight = logoBitmp.getHeight() / (logoBitmp.getWidth() / logoBmpWidth);

            	    		if (logoBmpHeight > logoImgHeight) { // Dann Höhe begrenzen
            	    			logoBmpHeight = logoImgHeight;
            	    			logoBmpWidth = logoBitmp.getWidth() / (logoBitmp.getHeight() / logoImgHeight);
            	    		}
            	    		
            	            logoBitmp.recycle();      

		            	serializer.startTag(null, "td");
		            	serializer.endTag(null, "td");

		            	serializer.startTag(null, "td");
		            	// rowspan 6 lets the logo cell cover the six text rows of this table.
		            	serializer.attribute(null, "rowspan", "6");
	            	    	// The size is written in pixels: the 276.8 x 80 example becomes 369px
	            	    	// x 106px after truncation.
	            	    	serializer.startTag(null, "img");
	            	    	serializer.attribute(null, "src", "ais_report_logo.png");

	            	    	// Umrechnung pt -> px (Faktor 4/3)
	            	    	serializer.attribute(null, "width", (int) (logoBmpWidth * 4F / 3F) + "px");
	            	    	serializer.attribute(null, "height", (int) (logoBmpHeight * 4F / 3F) + "px");
	            	    	serializer.attribute(null, "align", "right");
	            	    	serializer.endTag(null, "img");
		            	serializer.endTag(null, "td");
            	        }                
	            	serializer.endTag(null, "tr");

	            	// Zeile 2
	            	serializer.startTag(null, "tr");
		            	// Rows 2 to 6 get a cell only when their text is present; otherwise an
		            	// empty tr is still written, so the row count stays at six.
		            	if (strText2 != null && strText2 != "")
		            	{
			            	serializer.startTag(null, "td");
		            		serializer.text(strText2);
			            	serializer.endTag(null, "td");
		            	}
	            	serializer.endTag(null, "tr");

	            	// Zeile 3
	            	serializer.startTag(null, "tr");
		            	if (strText3 != null && strText3 != "")
		            	{
			            	serializer.startTag(null, "td");
		            		serializer.text(strText3);
			            	serializer.endTag(null, "td");
		            	}
	            	serializer.endTag(null, "tr");

	            	// Zeile 4
	            	serializer.startTag(null, "tr");
		            	if (strText4 != null && strText4 != "")
		            	{
			            	serializer.startTag(null, "td");
		            		serializer.text(strText4);
			            	serializer.endTag(null, "td");
		            	}
	            	serializer.endTag(null, "tr");

	            	// Zeile 5
	            	serializer.startTag(null, "tr");
		            	if (strText5 != null && strText5 != "")
		            	{
			            	serializer.startTag(null, "td");
		            		serializer.text(strText5);
			            	serializer.endTag(null, "td");
		            	}
	            	serializer.endTag(null, "tr");

	            	// Zeile 6
	            	serializer.startTag(null, "tr");
		            	if (strText6 != null && strText6 != "")
		            	{
			            	serializer.startTag(null, "td");
		            		serializer.text(strText6);
			            	serializer.endTag(null, "td");
		            	}
	            	serializer.endTag(null, "tr");

            	serializer.endTag(null, "table");
    	    }

    	    // The caption takes two h1 elements: the first holds the prefix line breaks and the
    	    // second the caption text.
    	    if (settings.isCaptionPrintActivated()) {
    	    	String strText = settings.getCaption();
            	serializer.comment("Abschnitt Caption");

    	    	String caption = strText;

            	serializer.startTag(null, "h1");
            	// One br per prefix line; a zero or negative count leaves the first h1 empty.
            	for (int i = 0; i < settings.getCaptionPrefixLines(); i++)
		        {
            		serializer.startTag(null, "br");
            		serializer.endTag(null, "br");
		        }
            	serializer.endTag(null, "h1");
                
            	serializer.startTag(null, "h1");
            	serializer.text(caption);
            	serializer.endTag(null, "h1");
    	    }
        	
    	    // Header
    	    if (settings.isHeaderPrintActivated()) { 
    	    	
    	        String strDate = "";
    	        
                // Same date choice as the bitmap header: Zustell_Von for type 20, Abhol_von
                // otherwise, cut at the first space.
                int auftragstyp = job.getIntAt(job.getColumnIndex("typ"));
                if (auftragstyp == 20) { 
                	strDate = getFormattedDate(job, "Zustell_Von").split(" ")[0];
                }
                else {
                	strDate = getFormattedDate(job, "Abhol_von").split(" ")[0];
                }

                serializer.comment("Abschnitt Header");
		            // Six columns whose widths sum to 100 percent; labels for type and order
		            // number sit in columns 1 and 5, with values beside them.
		            serializer.startTag(null, "table");
		            
		            serializer.startTag(null, "colgroup");
		            serializer.startTag(null, "col");
		            serializer.attribute(null, "width", "13%");
		            serializer.endTag(null,  "col");
		            serializer.startTag(null, "col");
		            serializer.attribute(null, "width", "20%");
		            serializer.endTag(null,  "col");
		            serializer.startTag(null, "col");
		            serializer.attribute(null, "width", "17%");
		            serializer.endTag(null,  "col");
		            serializer.startTag(null, "col");
		            serializer.attribute(null, "width", "17%");
		            serializer.endTag(null,  "col");
		            serializer.startTag(null, "col");
		            serializer.attribute(null, "width", "16%");
		            serializer.endTag(null,  "col");
		            serializer.startTag(null, "col");
		            serializer.attribute(null, "width", "17%");
		            serializer.endTag(null,  "col");

					serializer.endTag(null, "colgroup");
							                
	                // Auftragstyp
					serializer.startTag(null, "tr");
						serializer.startTag(null, "td");
						serializer.startTag(null, "b");
					    serializer.text(appendColon(AppUtils.getString(R.string.Auftragstyp)));
						serializer.endTag(null, "b");
						serializer.endTag(null, "td");
						serializer.startTag(null, "td");
					    serializer.text(getOrderTypeName(auftragstyp));
					    serializer.endTag(null, "td");
	
						// Two empty cells push the order number pair into columns 5 and 6,
						// mirroring the right-hand column of the bitmap.
						serializer.startTag(null, "td");
						serializer.endTag(null, "td");
	
						serializer.startTag(null, "td");
						serializer.endTag(null, "td");
						
					    serializer.startTag(null, "td");
					    serializer.startTag(null, "b");
					    serializer.text(appendColon(AppUtils.getString(R.string.Auftragsnummer)));
					    serializer.endTag(null, "b");
					    serializer.endTag(null, "td");

					    serializer.startTag(null, "td");
					    serializer.text(job.getStringAt(job.getColumnIndex("ANR")));
					    serializer.endTag(null, "td");
					serializer.endTag(null, "tr");
					
					// The optional date row leaves the first four cells empty so that date aligns
					// under the order number.
					if (settings.isDatePrintActivated()) {
						serializer.startTag(null, "tr");
							serializer.startTag(null, "td");
							serializer.endTag(null, "td");
							serializer.startTag(null, "td");
							serializer.endTag(null, "td");
							
							serializer.startTag(null, "td");
							serializer.endTag(null, "td");
							
							serializer.startTag(null, "td");
							serializer.endTag(null, "td");
		
							serializer.startTag(null, "td");
							serializer.startTag(null, "b");
						    serializer.text(appendColon(AppUtils.getString(R.string.Datum)));
							serializer.endTag(null, "b");
							serializer.endTag(null, "td");
	
						    serializer.startTag(null, "td");
		                    serializer.text(strDate);
		                    serializer.endTag(null, "td");
		                    
						serializer.endTag(null, "tr");   
					}

	            serializer.endTag(null, "table"); 
					
    	    }    
	    	
    	    // Extra / Hinweis  -  nur Anzeigen, wenn auch ein Präfix angegeben ist
    	    if (settings.isExtraHintPrintActivated() && (settings.getExtraHintPrefix() != null && settings.getExtraHintPrefix().length() > 0)) {
    	    	
    	        // Same first-match and prefix-stripping rules as the bitmap extra hint.
    	        String svTxt = "";
    	    	boolean svVisible = false;
    	    	QueryResult hinwZtlSV = null;

    	        hinwZtlSV = JobDatabase.queryTableFull(
    					"Hinweistexte",
    					new String[] {"svText"},
    					"MessageNummer ='" + escapeSql(messageNr) + "'",
    					null, null, null, null);

    	    	if (hinwZtlSV.getCount() > 0) {
    	    		while (hinwZtlSV.moveToNext()) {
    	    			svTxt = hinwZtlSV.getStringAt(0).trim();
    	    			if (svTxt.startsWith(settings.getExtraHintPrefix()))
    	    			{
    	    				svVisible = true;
    	    				break;
    	    			}
    	    		}
    	    		if (svVisible) {
    	    			svTxt = svTxt.substring(settings.getExtraHintPrefix().length()).trim();
		                serializer.comment("Abschnitt ExtraHinweis");
		                
		                // Reuses the header's six-column widths so the extra hint lines up under
		                // the order number in columns 5 and 6.
		                serializer.startTag(null, "table");
		                
			            serializer.startTag(null, "colgroup");
			            serializer.startTag(null, "col");
			            serializer.attribute(null, "width", "13%");
			            serializer.endTag(null,  "col");
			            serializer.startTag(null, "col");
			            serializer.attribute(null, "width", "20%");
			            serializer.endTag(null,  "col");
			            serializer.startTag(null, "col");
			            serializer.attribute(null, "width", "17%");
			            serializer.endTag(null,  "col");
			            serializer.startTag(null, "col");
			            serializer.attribute(null, "width", "17%");
			            serializer.endTag(null,  "col");
			            serializer.startTag(null, "col");
			            serializer.attribute(null, "width", "16%");
			            serializer.endTag(null,  "col");
			            serializer.startTag(null, "col");
			            serializer.attribute(null, "width", "17%");
			            serializer.endTag(null,  "col");
	
						serializer.endTag(null, "colgroup");
					                
						serializer.startTag(null, "tr");
							serializer.startTag(null, "td");
							serializer.startTag(null, "b");
							serializer.endTag(null, "b");
							serializer.endTag(null, "td");
		
							serializer.startTag(null, "td");
							serializer.endTag(null, "td");
							
							serializer.startTag(null, "td");
							serializer.endTag(null, "td");
	
							serializer.startTag(null, "td");
							serializer.endTag(null, "td");
							
						    serializer.startTag(null, "td");
						    serializer.startTag(null, "b");
						    serializer.text(appendColon(AppUtils.getString(R.string.ExtraHinweis)));
						    serializer.endTag(null, "b");
						    serializer.endTag(null, "td");
	
						    serializer.startTag(null, "td");
						    serializer.text(svTxt);
						    serializer.endTag(null, "td");
						serializer.endTag(null, "tr");

		                serializer.endTag(null, "table");
						                
    	    		}
    	    	}
    	    }	    
        	
			// "Absender/Empfänger"
    	    if (settings.isSenderReceiverPrintActivated()) {
    	    	
                serializer.comment("Abschnitt Adressblock");
	            // Four columns of 17, 33, 17 and 33 percent: sender label and value on the left,
	            // receiver label and value on the right.
	            serializer.startTag(null, "table");
	            	            
	            serializer.startTag(null, "colgroup");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "17%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "33%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "17%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "33%");
	            	serializer.endTag(null,  "col");

	            serializer.endTag(null, "colgroup");
	            
	            serializer.startTag(null, "tr");

	            // Every row writes all four cells and only their content depends on the sender and
	            // receiver flags, so hidden sides leave empty cells and the columns stay aligned.
	            serializer.startTag(null, "td");
	            if (settings.isSenderPrintActivated()) {
		    		serializer.startTag(null, "b");
		    		serializer.startTag(null, "u");
			        serializer.text(AppUtils.getString(R.string.Absender));
		    		serializer.endTag(null, "u");
		    		serializer.endTag(null, "b");
					}
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
	            if (settings.isReceiverPrintActivated()) {
		    		serializer.startTag(null, "b");
		    		serializer.startTag(null, "u");
		            serializer.text(AppUtils.getString(R.string.Empfaenger));
		    		serializer.endTag(null, "u");
		    		serializer.endTag(null, "b");
	            }
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
	            serializer.endTag(null, "td");
	            
            serializer.endTag(null, "tr");
                        
            // Zeile
            serializer.startTag(null, "tr");

		    //Name
            serializer.startTag(null, "td");
            if (settings.isSenderPrintActivated()) {
            	serializer.startTag(null, "b");
            	serializer.text(appendColon(AppUtils.getString(R.string.Firma)));
            	serializer.endTag(null, "b");
            }
            serializer.endTag(null, "td");

            serializer.startTag(null, "td");
            if (settings.isSenderPrintActivated()) {
            	serializer.text(getField(job, "AName"));
            }
            serializer.endTag(null, "td");            
            
            serializer.startTag(null, "td");
            	if (settings.isReceiverPrintActivated()) {
                serializer.startTag(null, "b");
                serializer.text(appendColon(AppUtils.getString(R.string.Firma)));
                serializer.endTag(null, "b");
            }
	        serializer.endTag(null, "td");
            
	        serializer.startTag(null, "td");
	        if (settings.isReceiverPrintActivated()) {
	        	serializer.text(getField(job, "EName"));
            }
	        serializer.endTag(null, "td");
            serializer.endTag(null, "tr");
            
            // Zeile
            serializer.startTag(null, "tr");

            //Strasse
            serializer.startTag(null, "td");
            if (settings.isSenderPrintActivated()) {
                serializer.startTag(null, "b");
                serializer.text(appendColon(AppUtils.getString(R.string.Strasse)));
                serializer.endTag(null, "b");
            }
            serializer.endTag(null, "td");

            serializer.startTag(null, "td");
            if (settings.isSenderPrintActivated()) {
            	serializer.text(getField(job, "AStrasse"));
            }
            serializer.endTag(null, "td");            
            
            serializer.startTag(null, "td");
            if (settings.isReceiverPrintActivated()) {
                serializer.startTag(null, "b");
                serializer.text(appendColon(AppUtils.getString(R.string.Strasse)));
                serializer.endTag(null, "b");
            }
            serializer.endTag(null, "td");
            
            serializer.startTag(null, "td");
            if (settings.isReceiverPrintActivated()) {
            	serializer.text(getField(job, "EStrasse"));
            }
            serializer.endTag(null, "td");
            serializer.endTag(null, "tr");
            
            // Zeile
            serializer.startTag(null, "tr");

            //PLZ
            serializer.startTag(null, "td");
            if (settings.isSenderPrintActivated())
            {
                serializer.startTag(null, "b");
                serializer.text(appendColon(AppUtils.getString(R.string.PlzOrt)));
                serializer.endTag(null, "b");
            }
            serializer.endTag(null, "td");

            serializer.startTag(null, "td");
            if (settings.isSenderPrintActivated())
            {
            	serializer.text(getField(job, "APLZ") + " " + getField(job, "AOrt"));
            }
            serializer.endTag(null, "td");            
            
            serializer.startTag(null, "td");
            if (settings.isReceiverPrintActivated()) {
                serializer.startTag(null, "b");
                serializer.text(appendColon(AppUtils.getString(R.string.PlzOrt)));
                serializer.endTag(null, "b");
            }
            serializer.endTag(null, "td");
            
            serializer.startTag(null, "td");
            if (settings.isReceiverPrintActivated())
            {
            	serializer.text(getField(job, "EPLZ") + " " + getField(job, "EOrt"));
            }
            serializer.endTag(null, "td");
            serializer.endTag(null, "tr");
            
            // Zeile
            serializer.startTag(null, "tr");

            //Telefon
            serializer.startTag(null, "td");
            if (settings.isSenderPrintActivated()) {
            	serializer.startTag(null, "b");
            	serializer.text(appendColon(AppUtils.getString(R.string.Tel)));
            	serializer.endTag(null, "b");
            }
            serializer.endTag(null, "td");

            serializer.startTag(null, "td");
            if (settings.isSenderPrintActivated()) {
            	serializer.text(getField(job, "ATelefon"));
            }
            serializer.endTag(null, "td");            
            
            serializer.startTag(null, "td");
            if (settings.isReceiverPrintActivated()) {
                serializer.startTag(null, "b");
                serializer.text(appendColon(AppUtils.getString(R.string.Tel)));
                serializer.endTag(null, "b");
            }
            serializer.endTag(null, "td");
            
            serializer.startTag(null, "td");
            if (settings.isReceiverPrintActivated()) {
            	serializer.text(getField(job, "ETelefon"));
            }
            serializer.endTag(null, "td");
            
            serializer.endTag(null, "tr");

            serializer.endTag(null, "table");	
	            
	        }
		     // Rechnung / Auftraggeberadresse
			if (settings.isClientAddressPrintActivated()) {
                // Same four-column widths as the address table, but only the left pair is filled,
                // with the client data.
                serializer.comment("Abschnitt Adressblock2");
	            serializer.startTag(null, "table");
	            
	            serializer.startTag(null, "colgroup");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "17%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "33%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "17%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "33%");
	            	serializer.endTag(null,  "col");	      
	            serializer.endTag(null, "colgroup");
	            
	            serializer.startTag(null, "tr");
	                serializer.startTag(null, "td");
	                // The rows and cells are written even when client printing is off, leaving an
	                // empty bordered-less table of four rows.
	                if (settings.isClientPrintActivated()) {
	                	serializer.startTag(null, "b");
	                	serializer.startTag(null, "u");
	                    serializer.text(AppUtils.getString(R.string.Auftraggeber));
	                	serializer.endTag(null, "u");
	                	serializer.endTag(null, "b");
					}
	                serializer.endTag(null, "td");

	                serializer.startTag(null, "td");
	                serializer.endTag(null, "td");

	                serializer.startTag(null, "td");
	                	serializer.endTag(null, "td");
	                serializer.startTag(null, "td");
	                serializer.endTag(null, "td");
	            serializer.endTag(null, "tr");                            

	            serializer.startTag(null, "tr");
	            serializer.startTag(null, "td");
            	if (settings.isClientPrintActivated()) {
		            serializer.startTag(null, "b");
		            serializer.text(appendColon(AppUtils.getString(R.string.Firma)));
		            serializer.endTag(null, "b");
            	}
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
            	if (settings.isClientPrintActivated()) {
            		serializer.text(getField(job, "AGN"));
            	}
	            serializer.endTag(null, "td");            
	            
	            serializer.startTag(null, "td");
	            serializer.endTag(null, "td");

	           serializer.startTag(null, "td");
	           serializer.endTag(null, "td");
	         serializer.endTag(null, "tr");

	            serializer.startTag(null, "tr");

	            //Strasse
	            serializer.startTag(null, "td");
            	if (settings.isClientPrintActivated()) {
	                serializer.startTag(null, "b");
	                serializer.text(appendColon(AppUtils.getString(R.string.Strasse)));
	                serializer.endTag(null, "b");
            	}
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
            	if (settings.isClientPrintActivated()) {
	            	serializer.text(getField(job, "AGN_ST"));
            	}
	            serializer.endTag(null, "td");            
	            
	            serializer.startTag(null, "td");
	            serializer.endTag(null, "td");

	           serializer.startTag(null, "td");
	           serializer.endTag(null, "td");
	         serializer.endTag(null, "tr");
	         
	         
	        // Zeile
	         serializer.startTag(null, "tr");

	            //PLZ, Ort
	            serializer.startTag(null, "td");
            	if (settings.isClientPrintActivated())
            	{
	            serializer.startTag(null, "b");
	            serializer.text(appendColon(AppUtils.getString(R.string.PlzOrt)));
	            serializer.endTag(null, "b");
            	}
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
            	if (settings.isClientPrintActivated())
            	{
	            	serializer.text(getField(job, "AGN_LK") + " " + getField(job, "AGN_CIT"));
            	}
	            serializer.endTag(null, "td");

	           serializer.startTag(null, "td");
	           serializer.endTag(null, "td");

	           serializer.startTag(null, "td");
	           serializer.endTag(null, "td");
	         serializer.endTag(null, "tr");
	         
	        serializer.endTag(null, "table");	
			}
				
	    	// Four columns of 19, 31, 19 and 31 percent for two label/value pairs per row; the
	    	// second row holds the additional text alone in the first pair.
	    	if (settings.isInfoPrintActivated()) {  // Auftragsinfo
                serializer.comment("Abschnitt Auftragsinfo");
	            serializer.startTag(null, "table");
	            
	            serializer.startTag(null, "colgroup");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "19%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "31%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "19%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "31%");
	            	serializer.endTag(null,  "col");	      
	            serializer.endTag(null, "colgroup");
	            
	            serializer.startTag(null, "tr");

	            //Status
	            serializer.startTag(null, "td");
	                serializer.startTag(null, "b");
	                serializer.text(appendColon(AppUtils.getString(R.string.Status)));
	                serializer.endTag(null, "b");
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
	            serializer.text(status2);
	            serializer.endTag(null, "td");            
	            
	            serializer.startTag(null, "td");
		            serializer.startTag(null, "b");
		            serializer.text(appendColon(AppUtils.getString(R.string.Nachnahme)));
		            serializer.endTag(null, "b");
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
	            // The amount is printed as stored in the job row, without formatting.
	            String nachnahmebetrag = getField(job, "Nachnahmebetrag");
	            serializer.text(nachnahmebetrag);
	            serializer.endTag(null, "td");
	         serializer.endTag(null, "tr");
	         
	        // Zeile
	         serializer.startTag(null, "tr");

	         //Hinweis/Ztl
	            serializer.startTag(null, "td");
	                serializer.startTag(null, "b");
	                serializer.text(appendColon(AppUtils.getString(R.string.Zusatztext)));
	                serializer.endTag(null, "b");
	            serializer.endTag(null, "td");

	            serializer.startTag(null, "td");
	            serializer.text(statustext);
	            serializer.endTag(null, "td");
	         serializer.endTag(null, "tr");
	         
		    // Zeile
	        serializer.startTag(null, "tr");

		    //AbholTermin
		    serializer.startTag(null, "td");
			    serializer.startTag(null, "b");
			    serializer.text(appendColon(AppUtils.getString(R.string.AbholdatumVonBis)));
			    serializer.endTag(null, "b");
		    serializer.endTag(null, "td");

		    serializer.startTag(null, "td");
			String DT = getFormattedDate(job, "Abhol_von");
			DT += " / ";
			DT += getFormattedDateTime(job, "AbholDatum", "AbholZeit");
		    serializer.text(DT);
		    serializer.endTag(null, "td");

		    serializer.startTag(null, "td");
		    serializer.startTag(null, "b");
		    serializer.text(appendColon(AppUtils.getString(R.string.ZustelldatumVonBis)));
		    serializer.endTag(null, "b");
		    serializer.endTag(null, "td");

		    serializer.startTag(null, "td");
	    	DT = getFormattedDate(job, "Zustell_Von");
	    	DT += " / ";
	    	DT += getFormattedDateTime(job, "LieferDatum", "LieferZeit");
		    serializer.text(DT);
		    serializer.endTag(null, "td");
		serializer.endTag(null, "tr");
		         
	    serializer.endTag(null, "table");	}

			// "Fahrer / Fahrzeug"
    	    if (settings.isDriverPrintActivated()) {
    	    	
	            // Driver name and plate fill one row of a four-column table with widths of 20, 30,
	            // 20 and 30 percent.
	            serializer.comment("Abschnitt Fahrer (Fahrer Beifahrer)");
	            serializer.startTag(null, "table");
	            
	            serializer.startTag(null, "colgroup");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "20%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "30%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "20%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "30%");
	            	serializer.endTag(null,  "col");	      
	            serializer.endTag(null, "colgroup");
            
		        serializer.startTag(null, "tr");
		        
		        //Name
		        serializer.startTag(null, "td");
		        	serializer.startTag(null, "b");
		        	serializer.text(appendColon(AppUtils.getString(R.string.Fahrer)));
		        	serializer.endTag(null, "b");
		        serializer.endTag(null, "td");
		
		        serializer.startTag(null, "td");
		        serializer.text(getDriverName());
		        serializer.endTag(null, "td");            
		        
		        serializer.startTag(null, "td");
		            serializer.startTag(null, "b");
		            serializer.text(appendColon(AppUtils.getString(R.string.Kennzeichen)));
		            serializer.endTag(null, "b");
		        serializer.endTag(null, "td");

		        serializer.startTag(null, "td");
		        serializer.text(getTruckPlate());
		        serializer.endTag(null, "td");
		       serializer.endTag(null, "tr");
		       
		     serializer.endTag(null, "table");	}

			// "Menge"
		    if (settings.isShipmentPrintActivated()) {

		        serializer.comment("Abschnitt Sendungen");

	            // Six columns of 24, 14, 19, 15, 15 and 13 percent, matching the six cells written
	            // by writeSendungHeaderHtml and writeSendungDataHtml, whose first cell spans two
	            // columns.
	            serializer.startTag(null, "table");
	            
	            serializer.startTag(null, "colgroup");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "24%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "14%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "19%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "15%");
	            	serializer.endTag(null,  "col");	
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "15%");
	            	serializer.endTag(null,  "col");	
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "13%");
	            	serializer.endTag(null,  "col");	
	            serializer.endTag(null, "colgroup");
	            
	            serializer.startTag(null, "tr");
	                serializer.startTag(null, "th");
	            	serializer.attribute(null, "colspan", "6");
	            	serializer.attribute(null, "align", "left");
	            		
	                serializer.startTag(null, "b");
	                serializer.startTag(null, "u");
	                    serializer.text(AppUtils.getString(R.string.Sendungsdaten));
	                serializer.endTag(null, "u");
	            	serializer.endTag(null, "b");
	                serializer.endTag(null, "th");
	            serializer.endTag(null, "tr");
	            
	            // "Menge"
	            Auftraege.fillShipmentTable(messageNr, appContext,
	        			tbl, false, false, null, false, false, null, serializer, false, true, null);
	            
	    		// fillShipmentTable is handed the serializer while this table is still open, so
	    		// this closing tag must come after that call.
	    		serializer.endTag(null, "table");
            
		    	}

    		// "Ladehilfsmittel"
		    if (settings.isLoadCarrierPrintActivated() && ladehilfsmittel != null) {
    	        serializer.comment("Abschnitt Ladehilfsmittel");
		        
	            // Four columns of 34, 24, 14 and 28 percent; the heading cell spans six, more than
	            // the table defines.
	            serializer.startTag(null, "table");
	            
	            serializer.startTag(null, "colgroup");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "34%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "24%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "14%");
	            	serializer.endTag(null,  "col");	            	         	
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "28%");
	            	serializer.endTag(null,  "col");	            	         	
	            serializer.endTag(null, "colgroup");
		            
		            serializer.startTag(null, "tr");
		                serializer.startTag(null, "th");
		            	serializer.attribute(null, "colspan", "6");
		            	serializer.attribute(null, "align", "left");
		            	
		                serializer.startTag(null, "b");
		                serializer.startTag(null, "u");
		                    serializer.text(AppUtils.getString(R.string.Ladehilfsmittel));
		                serializer.endTag(null, "u");
		                serializer.endTag(null, "b");
		                serializer.endTag(null, "th");
		            serializer.endTag(null, "tr");
		            
		            // "Ladehilfsmittel"
		            ladehilfsmittel.buildRows(null, null, serializer, 0);
	            
		            // The acknowledgement row is written after the carrier rows so it ends the
		            // table.
		            if (ladeMittelQuittiert) {
	    		        serializer.startTag(null, "tr");

	    		            serializer.startTag(null, "td");
	    		        	serializer.attribute(null, "colspan", "6");
	    		        	serializer.attribute(null, "align", "left");
	    		        	
	    		            serializer.startTag(null, "b");
	    		                serializer.text(AppUtils.getString(R.string.LadehilfsmittelQuittiert));
	    		            serializer.endTag(null, "b");	    		            
	    		            serializer.endTag(null, "td");
		    		    serializer.endTag(null, "tr");
		            }	
	            
		      	    	
		         serializer.endTag(null, "table");
    		} 	    
    	    
    		// "Hinweistexte"
    	    if (settings.isHintTextPrintActivated()) {
    	    	// Unlike the bitmap route, the whole table is omitted when the message has no hint
    	    	// texts.
    	    	QueryResult hinwZtl = JobDatabase.queryTableFull(
    					"Hinweistexte",
    					new String[] {"svText"},
    					"MessageNummer ='" + escapeSql(messageNr) + "'",
    					null, null, null, null);
    	    	if (hinwZtl.getCount() > 0) {
	    	        serializer.comment("Abschnitt Hinweistexte");
			            serializer.startTag(null, "table");
			            
			            serializer.startTag(null, "colgroup");
			            	serializer.startTag(null, "col");
			            	serializer.attribute(null, "width", "100%");
			            	serializer.endTag(null,  "col");		            	         	
		            serializer.endTag(null, "colgroup");
		            
	    	        serializer.startTag(null, "tr");
	            	    serializer.startTag(null, "th");
	                	serializer.attribute(null, "align", "left");
	                	
	                serializer.startTag(null, "b");
		                serializer.startTag(null, "u");
		                    serializer.text(AppUtils.getString(R.string.Hinweistexte));
		                serializer.endTag(null, "u");
		            serializer.endTag(null, "b");	                    
	            	    serializer.endTag(null, "th");
	            	serializer.endTag(null, "tr");

	    	    	// Same filter and three-row limit as the bitmap hint texts, including the
	    	    	// ellipsis test on the total row count.
	    	    	int maxCount = 3;
	    	        int count = 0;
	    			while (hinwZtl.moveToNext()) {
	    				if ((!settings.isExtraHintPrintActivated()) || 
	    		        		(settings.getExtraHintPrefix() == null || settings.getExtraHintPrefix().length() == 0) || 
	    		        		(hinwZtl.getStringAt(0).trim().startsWith(settings.getExtraHintPrefix()) == false)) {

	    					count++;
		    	        	// Falls es zu viel sind
		    	        	if (count > maxCount)
		    	        		continue;

			                serializer.startTag(null, "tr");
		                    serializer.startTag(null, "td");
		    	        	serializer.text(hinwZtl.getStringAt(0));
		                    serializer.endTag(null, "td");	
			                serializer.endTag(null, "tr");	            
	    				}
	    			}
	    			if (hinwZtl.getCount() > maxCount) {
		    	        serializer.startTag(null, "tr");
		                serializer.startTag(null, "td");
		                serializer.text("...");
		                serializer.endTag(null, "td");	
		                serializer.endTag(null, "tr");
	       			}        		        
    			serializer.endTag(null, "table");
    	    	}				
    	    }
    	    
    	    // "Abhol- /Zustellquittung"
    	    if (settings.isSignaturePrintActivated()) {
    	        serializer.comment("Abschnitt Abhol- Zustellquittungen");
	            // Three columns of 33, 34 and 33 percent; image, rule and signer text all go into
	            // the third column to mirror the right-hand position on the bitmap page.
	            serializer.startTag(null, "table");
	            
	            serializer.startTag(null, "colgroup");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "33%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "34%");
	            	serializer.endTag(null,  "col");
	            	serializer.startTag(null, "col");
	            	serializer.attribute(null, "width", "33%");
	            	serializer.endTag(null,  "col");	      
	            serializer.endTag(null, "colgroup");
		      
		        if (signature != null) {
		        	
                // The current signature image is copied to a file numbered like the HTML, so each
                // report keeps the signature it was made with; the img src is that absolute path.
                String sigPath = Environment.getExternalStorageDirectory() + File.separator + "signature.jpg";
                String sigPathNum = Environment.getExternalStorageDirectory() + File.separator + "signature_" + String.valueOf(getHtmlFileCounter()) + ".jpg";
                AppUtils.copyFile(new File(sigPath), new File(sigPathNum));

		        	float	lmgW;
		    		float	lmgH;
		    		lmgW = signature.getWidth();
		    		lmgH = signature.getHeight();

		    		float lmgScaleW;
		    		float lmgScaleH;
		    		
		    		lmgScaleW = lmgW / 3;
		    		lmgScaleH = lmgH / 3;
		    		

		    		// Same automatic and fixed-line sizing rules as the bitmap signature, computed
		    		// in points before conversion.
		    		if  (settings.getSignatureLines() < 0)
		    		{
		    			if (3 *lineSpacing >= lmgScaleH)
		    			{
		    				lmgScaleH = 3 * (int) lineSpacing;
		    				lmgScaleW = lmgW / (lmgH / lmgScaleH);
		    			}
		    			
		    			if (lmgScaleW > 346 * unitScale)
		    			{
		    				lmgScaleW =  346 * unitScale;
		    				lmgScaleH = lmgH / (lmgW / lmgScaleW);
		    			}

		    			if (lmgScaleH > 260 * unitScale)
		    			{
		    				lmgScaleH =  260 * unitScale;
		    				lmgScaleW = lmgW / (lmgH / lmgScaleH);
		    			}
		    		}
		    		else
		    		{
		    			lmgScaleH = settings.getSignatureLines() * lineSpacing;
		    			lmgScaleW = 346 * unitScale;
		    			float lmgFitH = lmgH / (lmgW / lmgScaleW);
		    			if (lmgFitH > lmgScaleH)
		    			{
		    				// lmgScaleH passt schon
		    				lmgScaleW = lmgW / (lmgH / lmgScaleH);
		    			}
		    			else
		    			{
		    				lmgScaleH = lmgFitH;
		    			}	    			
		    		}

		    		// Umrechnung pt -> px (Faktor 4/3)
		    		lmgScaleH = lmgScaleH * 4F / 3F;
		    		lmgScaleW = lmgScaleW * 4F / 3F;
		    		
		    		// With the 300 x 100 result, the image gets width 400px and height 133px after
		    		// the 4/3 conversion and truncation.
		    		serializer.startTag(null, "tr");
	            	    serializer.startTag(null, "td");
	            	    serializer.endTag(null, "td");	

	            	    serializer.startTag(null, "td");
	            	    serializer.endTag(null, "td");	

	            	    serializer.startTag(null, "td");
	            	    	serializer.startTag(null, "img");
		            	    	serializer.attribute(null, "src", sigPathNum);
		            	    	serializer.attribute(null, "height", (int) lmgScaleH + "px");
		            	    	serializer.attribute(null, "width", (int) lmgScaleW + "px");
		            	    	serializer.endTag(null, "img");
		            	    serializer.endTag(null, "td");
            	    	serializer.endTag(null, "tr");
		    		
		    		// Linie wohin es soll
		            serializer.startTag(null, "tr");
		            	// The rule row uses an hr in the third column below the image.
		            	serializer.startTag(null, "td");
		            	serializer.endTag(null, "td");	
		            	
		            	serializer.startTag(null, "td");
		            	serializer.endTag(null, "td");	
		            	
		            	serializer.startTag(null, "td");
		                serializer.startTag(null, "hr");
		            	serializer.endTag(null, "hr");
		            	serializer.endTag(null, "td");
	            	serializer.endTag(null, "tr");
	    	    	
		            // Name des Unterschreibers
		            serializer.startTag(null, "tr");
		            	serializer.startTag(null, "td");
		            	serializer.endTag(null, "td");	
		            	
		            	serializer.startTag(null, "td");
		            	serializer.endTag(null, "td");	
		            	
		            	serializer.startTag(null, "td");
			            serializer.text(signerName + " / " + signerDate);
			            serializer.endTag(null, "td");
	            	serializer.endTag(null, "tr");
	    	    	
	            }	            
	            
	    		serializer.endTag(null, "table");
	    	}	    
        

	    // Footer
	    if (settings.isFooterPrintActivated()) {	        	
    		// Unlike the bitmap footer, empty footer texts produce no row, so the page number
    		// moves up when texts are missing.
    		String strText1 = settings.getFooterText1();
    		String strText2 = settings.getFooterText2();
    		String strText3 = settings.getFooterText3();

            serializer.comment("Abschnitt Footer");
            
            serializer.startTag(null, "table");
            
            serializer.startTag(null, "colgroup");
            	serializer.startTag(null, "col");
            	serializer.attribute(null, "width", "100%");
            	serializer.endTag(null,  "col");
            serializer.endTag(null, "colgroup");
            
            serializer.startTag(null, "tr");
            serializer.startTag(null, "td");
            serializer.attribute(null, "align", "center");
            serializer.startTag(null, "hr");
            serializer.endTag(null, "hr");
            serializer.endTag(null, "td");
            serializer.endTag(null, "tr");

            if (strText1 != null && strText1 != "")
            {
                serializer.startTag(null, "tr");
                serializer.startTag(null, "td");
                serializer.attribute(null, "align", "center");
            	serializer.text(strText1);
                serializer.endTag(null, "td");
                serializer.endTag(null, "tr");
            }

            if (strText2 != null && strText2 != "")
            {
                serializer.startTag(null, "tr");
                serializer.startTag(null, "td");
                serializer.attribute(null, "align", "center");
            	serializer.text(strText2);
                serializer.endTag(null, "td");
                serializer.endTag(null, "tr");
            }

            if (strText3 != null && strText3 != "")
            {
                serializer.startTag(null, "tr");
                serializer.startTag(null, "td");
                serializer.attribute(null, "align", "center");
            	serializer.text(strText3);
                serializer.endTag(null, "td");
                serializer.endTag(null, "tr");
            }

            // The report is a single page, so the page number is written as a fixed -1-.
            int currentpage = 1; 
            serializer.startTag(null, "tr");
            serializer.startTag(null, "td");
            serializer.attribute(null, "align", "center");
        	serializer.text("-" + currentpage + "-");
            serializer.endTag(null, "td");
            serializer.endTag(null, "tr");

            serializer.endTag(null, "table");
        }
            
        // Tags are closed in reverse order of opening, and endDocument must run before flush so
        // all pending output reaches the stream.
        serializer.endTag(null, "div");
        serializer.endTag(null, "body");
        serializer.endTag(null, "html");
        serializer.endDocument();

        serializer.flush();
        // The stream is closed only on the success path; exceptions above jump to the catch
        // blocks.
        fos.close();

        sendHotspotIntent();
        enableWifi();

		log.logInfo("Send Intent - Start");
		// ACTION_VIEW with text/html, limited by setPackage to the print package. The URI is
		// rebuilt from the counter and must match the file name written above.
		Intent targetedIntent = new Intent(Intent.ACTION_VIEW);
        targetedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		targetedIntent.setDataAndType(Uri.parse("file:///sdcard/aisreport_" + String.valueOf(getHtmlFileCounter()) + ".html"), "text/html");
		targetedIntent.setPackage(settings.getPrintPackage());
		
	    runGarbageCollection();

		// The same network preparation, GC request, Wi-Fi shutdown timer and status report as the
		// bitmap route follow, but here the chooser wraps a view Intent.
		Intent chooserIntent = Intent.createChooser(targetedIntent, "Drucken");
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		log.logInfo("Send Intent - Ende");
		disableWifiAfterDelay();
		MainFrame.sendStatus(messageNr, 30334, "Drucken");
		
		return chooserIntent;
    	
        } catch (IllegalArgumentException e) {
            // A failure while serializing or closing returns null to createReportIntent after
            // logging; the partly written file stays on storage.
            log.logDebugException("IllegalArgumentException in PrintReportAsHTML", e);
            return null;
        } catch (IllegalStateException e) {
            log.logDebugException("IllegalStateException in PrintReportAsHTML", e);
            return null;
        } catch (IOException e) {
            log.logDebugException("IOException in PrintReportAsHTML", e);
            return null;
        }    	
    }
    
	/**
	 * Writes the shipment column titles as one row of six header cells (text spans two) followed
	 * by a full-width hr row; serializer errors are logged and swallowed, so the caller continues.
	 */
	private static void writeSendungHeaderHtml(XmlSerializer p) {
		try {
	        p.startTag(null, "tr");
	            p.startTag(null, "th");
	            p.attribute(null, "colspan", "2");
	            p.attribute(null, "align", "left");
            	
	            p.startTag(null, "b");
		            p.text(AppSettings.getInstance().getText(R.string.Text, "cs-inhalt"));
	            p.endTag(null, "b");
	            p.endTag(null, "th");

	            p.startTag(null, "th");
	            p.attribute(null, "align", "left");
            	
	            p.startTag(null, "b");
	            	p.text(AppSettings.getInstance().getText(R.string.KG, "cs-gewicht"));
	            p.endTag(null, "b");
	            p.endTag(null, "th");

	            p.startTag(null, "th");
	            p.attribute(null, "align", "left");
            	
	            p.startTag(null, "b");
	            	p.text(AppSettings.getInstance().getText(R.string.Anz, "cs-anzahl"));
	            p.endTag(null, "b");
	            p.endTag(null, "th");

	            p.startTag(null, "th");
	            p.attribute(null, "align", "left");
            	
	            p.startTag(null, "b");
	            	p.text(AppSettings.getInstance().getText(R.string.VP, "cs-verpackung"));
	            p.endTag(null, "b");
	            p.endTag(null, "th");

	            p.startTag(null, "th");
	            p.attribute(null, "align", "left");
            	
	            p.startTag(null, "b");
	            	p.text(AppSettings.getInstance().getText(R.string.SP, "cs-stellplaetze"));
	            p.endTag(null, "b");
	            p.endTag(null, "th");

	            p.endTag(null, "tr");                                

	        p.startTag(null, "tr");
	            p.startTag(null, "th");
	            p.attribute(null, "colspan", "6");
	            p.startTag(null, "hr");
	            p.endTag(null,"hr");
	            p.endTag(null, "th");
	            
	        p.endTag(null, "tr");
		} catch (IllegalArgumentException e) {
	   		log.logDebugException("IllegalArgumentException in PrintSendungHeaderAsHTML", e);
		} catch (IllegalStateException e) {
	   		log.logDebugException("IllegalStateException in PrintSendungHeaderAsHTML", e);
		} catch (IOException e) {
	   		log.logDebugException("IOException in PrintSendungHeaderAsHTML", e);
		}
	}    
	
	/**
	 * Locals start as "" and 0, so a failure while reading the cursor leaves them at those
	 * defaults before the exception is logged.
	 */
	private static void writeSendungDataHtml(XmlSerializer p, QueryResult qrOrder) {
        String text = "";
        String anzahl = "";
        int count = 0;
        String vp = "";
        String weight = "";
        String platz = "";
        String remark = "";

        try {
	        // Reads the same columns as drawSendungDataOnCanvas: text, count, packaging, weight,
	        // places and remark from index 6.
	        text = qrOrder.getStringAt(0);
	        anzahl = qrOrder.getStringAt(1);
	        count = qrOrder.getIntAt(1);
	        vp = qrOrder.getStringAt(2);
	        weight = qrOrder.getStringAt(3);
	        platz = qrOrder.getStringAt(4);
	        remark = qrOrder.getStringAt(6);

	        p.startTag(null, "tr");
	        	p.startTag(null, "td");
	        	// The text cell spans two columns so the row fills all six columns of the shipment
	        	// table.
	        	p.attribute(null, "colspan", "2");
		        	if (text != null && text.length() > 0) {
		            p.text(text);
		        }
		        p.endTag(null, "td");
		        
		        p.startTag(null, "td");
		        if (weight != null && weight.length() > 0) {
		        	p.text(weight);
		        }
		        p.endTag(null, "td");
		        
		        p.startTag(null, "td");
		        if (anzahl != null && anzahl.length() > 0) {
		        	p.text(String.valueOf(count));
		        }
		        p.endTag(null, "td");
	
		        p.startTag(null, "td");
		        if (vp != null && vp.length() > 0) {
		            p.text(vp);
		        }
		        p.endTag(null, "td");
	
		        p.startTag(null, "td");
		        if (platz != null && platz.length() > 0) {
		        	p.text(platz);
		        }
		        p.endTag(null, "td");
	       p.endTag(null, "tr");
	       
	       // Zusatzzeile
        if (AppSettings.getInstance().isShipmentRemarkPrintActivated())
        {
	        // The remark row starts with an empty cell and spans the other five columns, mirroring
	        // the canvas remark indented under the next line.
	        if (remark != null && remark.length() > 0) {
	        	p.startTag(null, "tr");
	        	
		        p.startTag(null, "td");
		        p.endTag(null, "td");
		        
		        p.startTag(null, "td");
		        p.attribute(null, "colspan", "5");
		        p.text(remark);
		        p.endTag(null, "td");
	        
		        p.endTag(null, "tr");
	        }    	
        } 
		} catch (IllegalArgumentException e) {
	   		log.logDebugException("IllegalArgumentException in PrintSendungDataAsHTML", e);
		} catch (IllegalStateException e) {
	   		log.logDebugException("IllegalStateException in PrintSendungDataAsHTML", e);
		} catch (IOException e) {
	   		log.logDebugException("IOException in PrintSendungDataAsHTML", e);
		}
	}   			
	

	/**
	 * Writes a rule and a bold centered text, each in columns 2 to 3 after an empty first cell;
	 * errors are logged and swallowed.
	 */
	private static void writePunkteHtml(XmlSerializer p, String punkte) {
		try {
	        p.startTag(null, "tr");
	        	p.startTag(null, "td");
	        	p.endTag(null, "td");
	        	p.startTag(null, "td");
	        	p.attribute(null, "colspan", "2");
	        	p.startTag(null, "hr");
	        	p.endTag(null, "hr");
	        	p.endTag(null, "td");
	        p.endTag(null, "tr");
	        
	        p.startTag(null, "tr");
	        	p.startTag(null, "td");
	        	p.endTag(null, "td");
	        	p.startTag(null, "td");
	        	p.attribute(null, "colspan", "2");
	        	p.attribute(null, "align", "center");
	        	p.startTag(null, "b");
	        	p.text(punkte);
	        	p.endTag(null, "b");
	        	p.endTag(null, "td");
	        p.endTag(null, "tr");
	        
		} catch (IllegalArgumentException e) {
	   		log.logDebugException("IllegalArgumentException in PrintPunkteAsHTML", e);
		} catch (IllegalStateException e) {
	   		log.logDebugException("IllegalStateException in PrintPunkteAsHTML", e);
		} catch (IOException e) {
	   		log.logDebugException("IOException in PrintPunkteAsHTML", e);
		}
	}    

    /**
     * Writes one row holding "..." in a single cell; errors are logged under the same labels as
     * writePunkteHtml.
     */
    private static void writeEllipsisRowHtml(XmlSerializer p) {
        try {
            p.startTag(null, "tr");
            p.startTag(null, "td");
	        
            p.text("...");
            
            p.endTag(null, "td");
            p.endTag(null, "tr");
        } catch (IllegalArgumentException e) {
            log.logDebugException("IllegalArgumentException in PrintPunkteAsHTML", e);
        } catch (IllegalStateException e) {
            log.logDebugException("IllegalStateException in PrintPunkteAsHTML", e);
        } catch (IOException e) {
            log.logDebugException("IOException in PrintPunkteAsHTML", e);
        }
    }
    
    /**
     * Writes four cells in one row, leaving a cell empty when its value is null so the other
     * values keep their columns.
     */
    private static void writeSendungFieldsHtml(XmlSerializer p, String spalte1,
			String spalte2, String spalte3, String spalte4) {
		
		try {
	        p.startTag(null, "tr");
	        	p.startTag(null, "td");
	        	if (spalte1 != null) {
	        		p.text(spalte1);
	        	}
	        	p.endTag(null, "td");
	        	
	        	p.startTag(null, "td");
	        	if (spalte2 != null) {
		        	p.text(spalte2);
		        }
		        p.endTag(null, "td");
		        
		        p.startTag(null, "td");
		        if (spalte3 != null) {
		        	p.text(spalte3);
		        }
		        p.endTag(null, "td");
	
		        p.startTag(null, "td");
		        if (spalte4 != null) {
		        	p.text(spalte4);
		        }
		        p.endTag(null, "td");
	       p.endTag(null, "tr");
		} catch (IllegalArgumentException e) {
	   		log.logDebugException("IllegalArgumentException in PrintSendungDataAsHTML", e);
		} catch (IllegalStateException e) {
	   		log.logDebugException("IllegalStateException in PrintSendungDataAsHTML", e);
		} catch (IOException e) {
	   		log.logDebugException("IOException in PrintSendungDataAsHTML", e);
		}
	}

	/**
	 * Reads the persistent HTML report number from default preferences; 0 before the first report.
	 */
	public static int getHtmlFileCounter() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);
		return sp.getInt("HtmlFileCounter", 0);
	}

	/**
	 * commit writes synchronously, so the getHtmlFileCounter calls that follow in
	 * createHtmlReportIntent see the new number.
	 */
	public static void setHtmlFileCounter(int aCount) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);
		sp.edit().putInt("HtmlFileCounter", aCount).commit();
	}

	/**
	 * Report parameters live in their own private preference file and default to 0 when a key was
	 * never stored.
	 */
	public static int getReportParam(String param) {
		SharedPreferences sp = GlobalApp.appContext
				.getSharedPreferences("ais_Report_Param", Context.MODE_PRIVATE);
		return sp.getInt(param, 0);
	}
	
	/**
	 * Written synchronously with commit, so a read right after this call returns the new value.
	 */
	public static void setReportParam(String param, int value) {
		SharedPreferences sp = GlobalApp.appContext
				.getSharedPreferences("ais_Report_Param", Context.MODE_PRIVATE);
		sp.edit().putInt(param, value).commit();
	}	
	
	
}
