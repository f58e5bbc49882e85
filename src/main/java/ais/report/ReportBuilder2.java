/*
 * Builds a printable HTML report for one job and returns an Android intent that opens it in a
 * print app. createPrintIntent first bumps the shared file counter, then fillReportData reads the
 * job, shipments, load carriers and notes from the database into static fields and copies the
 * signature images. It then reads the template ais-mobile-report.html from external storage and
 * runs replacePlaceholders over it, which fills single placeholders and then the repeated
 * shipment, load-carrier and note sections. The result is written to aisreport_N.html. All report
 * data lives in static fields, so each run overwrites the previous one, and fillReportData must
 * run before the placeholders are replaced.
 */
package ais.report;

import app2.AppUtils;
import app2.ModuleManager;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.GlobalApp;
import ais.log.Logger;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TableLayout;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.MainFrame;
import de.pridevex.android.AMSMobile.LoadCarrierView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the data of the report being built in static fields. The replace methods read these fields
 * after fillReportData has set them.
 */
public class ReportBuilder2 {

	private static String licensePlate; // Fahrzeugkennzeichen
	/**
	 * One row per shipment with six columns in template order: content, count, packaging, weight,
	 * pallet spaces and note.
	 */
	private static String[][] packageRows;
	/**
	 * Sum of all shipment weights as text, for example "20" for weights "12" and "8".
	 */
	private static String totalWeight;
	
	private static String[][] loadingEquipmentRows; // Inhalt für die Zeilen der Ladehilfsmitteltabelle
	private static String loadingEquipmentReceipt; // Text, falls Ladehilfsmittel quittiert
	/**
	 * Raw note texts (svText) of the job, one entry per row of the Hinweistexte table.
	 */
	private static String[] notes;
	private static String signaturePath; // Pfad zur Signaturdatei
	private static String signature2Path; // Pfad zur 2. Signaturdatei
	private static String receiptDate; // Quittungsdatum
	private static String receiptGiver; // Quittungsgeber
	private static String receiptGiver2; // 2. Quittungsgeber
	private static String orderType;
	private static String orderNumber;
	private static String date; // Abholdatum oder Zustelldatum (je nach Auftragstyp)
	private static String extraHint; // Extraanweisung aus den Hinweistexten
	private static String extraHintPrefix; // Beginn der Extraanweisung
	
	private static String senderName;
	private static String receiverName;
	private static String senderStreet;
	private static String receiverStreet;
	private static String senderCity;
	private static String receiverCity;
	private static String senderPhone;
	private static String receiverPhone;
	private static String consignorName;
	private static String consignorStreet;
	private static String consignorCity;
	
	/**
	 * Status, status date and status note are taken directly from the caller's arguments, not from
	 * the database.
	 */
	private static String status;
	private static String statusDate;
	private static String cashOnDelivery;
	private static String statusNote;
	private static String pickupDateFrom;
	private static String deliveryDateFrom;
	private static String pickupDateTo;
	private static String deliveryDateTo;
	private static String driver;
	
	/**
	 * Shared by every method here; read and write errors are only logged through it, never
	 * rethrown.
	 */
	private final static Logger log = ModuleManager.getInstance().createLogger("Report::");

	/**
	 * Loads everything the template needs for one job into the static fields: the job row, its
	 * shipments, the load carriers of the matching type and the notes. It also copies the current
	 * signature images under counter-numbered names so each report points at its own copy. The
	 * query results are closed only at the end because the job row is still read after the list
	 * loops.
	 */
	private static void fillReportData(String messageNumber, String statusDate, String receiptDate,
			String receiptGiver,  String receiptGiver2, String status, String statusNote, boolean ladehilfsmittelQuittiert, 
			boolean gemischt, TableLayout layoutSchaeden, LoadCarrierView viewSchaeden, Bitmap picture)
	{
		// Auftragsdaten laden 
		QueryResult auftrag = ReportPrinter2.loadJob(messageNumber);
		// Job type code; it picks the load-carrier type, the date shown as $Datum$ and the order
		// type name.
		int typ = auftrag.getIntAt(auftrag.getColumnIndex("typ"));
		
		// Sendungen zum Auftrag lesen
		int index;
		int totalW = 0;
		// Each loop below visits the cursor rows in order: moveToFirst, then moveToNext once per
		// iteration, so row index and array index stay equal.
		QueryResult sendungen = JobDatabase.queryShipmentsForJob(messageNumber);
		packageRows = new String[sendungen.getCount()][6];
		if (sendungen != null && sendungen.getCount() > 0) {
			sendungen.moveToFirst(); 
			for (index=0; index < sendungen.getCount(); index++) {
				String snr = sendungen.getStringAt(0);
				String snra = sendungen.getStringAt(1);
				int stt = sendungen.getIntAt(1);
				String stype = sendungen.getStringAt(2);
				String sg = sendungen.getStringAt(3);
				String slkm = sendungen.getStringAt(4);
				String scon = sendungen.getStringAt(6);
				packageRows[index][0] = snr; // Sendungsinhalt
				packageRows[index][1] = snra; // Anzahl
				packageRows[index][2] = stype; // Verpackung
				packageRows[index][3] = sg; // Gewicht
				packageRows[index][4] = slkm; // Stellplätze
				packageRows[index][5] = scon; // Hinweis
				// Empty or null weights are skipped. Other values go through parseNumber and are
				// added into an int total.
				if (sg != null && sg.length() > 0) {
					totalW += AppUtils.getInstance().parseNumber(sg);
				} // if
				sendungen.moveToNext();
			} // for each shipment
		} // if sendungen present
		// With no shipments the total stays 0 and the text is "0".
		totalWeight = String.valueOf(totalW);
		
		//Ladehilfsmittel, Sammelauftrags-Schaeden
		int ltyp = (typ / 10);
		// Type 30 is an exception: the mixed flag decides between 2 (mixed) and 1 instead of the 3
		// the division would give.
		if (typ == 30) {
			if (gemischt) {
				ltyp = 2;
			} else {
				ltyp = 1;
			}
		}
		// Only load carriers of the chosen type for this job end up in the four-column rows: type
		// name, status name, quantity and remark.
		QueryResult ladehilfsmittel = JobDatabase.queryLademittelByType(messageNumber, ltyp);
		loadingEquipmentRows = new String[ladehilfsmittel.getCount()][4];
		if (ladehilfsmittel != null && ladehilfsmittel.getCount() > 0) {
			ladehilfsmittel.moveToFirst(); 
			for (index=0; index < ladehilfsmittel.getCount(); index++) {
				// Type and status names are looked up in the AppUtils name maps by the code in
				// columns 0 and 1. A code with no entry yields null, which emptyIfNull later
				// prints as empty text.
				String type = (String) AppUtils.getCarrierTypeNames().get(ladehilfsmittel.getStringAt(0));
				int lakorb = ladehilfsmittel.getIntAt(1);
				String kennung = (String) AppUtils.getCarrierStatusNames().get(lakorb);
				// Column 3 picks which quantity to show: when it is 1, the quantity comes from
				// column 4, otherwise from column 5.
				int laMenge = ladehilfsmittel.getIntAt(3);
				String menge = String.valueOf(ladehilfsmittel.getIntAt(4));
				if (laMenge != 1) {
					menge = String.valueOf(ladehilfsmittel.getIntAt(5));
				} // if
				String remark = ladehilfsmittel.getStringAt(7); // Bemerkung
				loadingEquipmentRows[index][0] = type; 
				loadingEquipmentRows[index][1] = kennung;
				loadingEquipmentRows[index][2] = menge;
				loadingEquipmentRows[index][3] = remark;
				ladehilfsmittel.moveToNext();
			} // for each loading equipment
		} // if loading equipment present

		// Hinweistexte
		QueryResult hinweistexte = JobDatabase.queryTableFull("Hinweistexte", new String[] {"svText"}, "MessageNummer = ?", new String[] {messageNumber}, null, null, null);
		// Notes keep their database order. replaceNotes prints them in that order, and
		// replacePlaceholders searches them in that order for the extra hint.
		notes = new String[hinweistexte.getCount()];
		if (hinweistexte != null && hinweistexte.getCount() > 0) {
			hinweistexte.moveToFirst(); 
			for (index=0; index < hinweistexte.getCount(); index++) {
				String hw = hinweistexte.getStringAt(0);
				notes[index] = hw;
				hinweistexte.moveToNext();
			} // for each note
		} // if notes present
		
		// Daten
		orderType = ReportPrinter2.getOrderTypeName(typ);
		orderNumber = auftrag.getStringAt(auftrag.getColumnIndex("ANR"));
		// Type 20 shows the delivery-from date as $Datum$; every other type shows the pickup-from
		// date.
		if (typ == 20) {
			date = ReportPrinter2.getFormattedDate(auftrag, "Zustell_Von");
			// Only the text before the first space is kept, which drops a time part such as the
			// one after the date.
			String[] p = date.split(" ");
			date = p[0];
		} else {
			date = ReportPrinter2.getFormattedDate(auftrag, "Abhol_von");
			String[] p = date.split(" ");
			date = p[0];
		}
		senderName = ReportPrinter2.getField(auftrag, "AName");
		receiverName = ReportPrinter2.getField(auftrag, "EName");
		senderStreet = ReportPrinter2.getField(auftrag, "AStrasse");
		receiverStreet = ReportPrinter2.getField(auftrag, "EStrasse");
		// City lines join postcode and place with one space, so two empty fields still give a
		// single space.
		senderCity = ReportPrinter2.getField(auftrag, "APLZ") + ' ' + ReportPrinter2.getField(auftrag, "AOrt");
		receiverCity = ReportPrinter2.getField(auftrag, "EPLZ") + ' ' + ReportPrinter2.getField(auftrag, "EOrt");
		senderPhone = ReportPrinter2.getField(auftrag, "ATelefon");
		receiverPhone = ReportPrinter2.getField(auftrag, "ETelefon");
		consignorName = ReportPrinter2.getField(auftrag, "AGN");
		consignorStreet = ReportPrinter2.getField(auftrag, "AGN_ST");
		consignorCity = ReportPrinter2.getField(auftrag, "AGN_LK") + ' ' + ReportPrinter2.getField(auftrag, "AGN_CIT");
		ReportBuilder2.status = status; 
		ReportBuilder2.statusDate = statusDate;
		cashOnDelivery = ReportPrinter2.getField(auftrag, "Nachnahmebetrag");
		ReportBuilder2.statusNote = statusNote;
		// The "from" values use only the date field. The "to" values combine a separate date
		// column and time column.
		pickupDateFrom = ReportPrinter2.getFormattedDate(auftrag, "Abhol_von");
		deliveryDateFrom = ReportPrinter2.getFormattedDate(auftrag, "Zustell_Von");
		pickupDateTo = ReportPrinter2.getFormattedDateTime(auftrag, "AbholDatum", "AbholZeit");
		deliveryDateTo = ReportPrinter2.getFormattedDateTime(auftrag, "LieferDatum", "LieferZeit");		
		driver = ReportPrinter2.getDriverName();
		licensePlate = ReportPrinter2.getTruckPlate();
		
		// Reset on every run so a former receipt text never carries over; set only when the caller
		// reports the load carriers as receipted.
		loadingEquipmentReceipt = "";
		if (ladehilfsmittelQuittiert) {
			loadingEquipmentReceipt = AppUtils.getString(R.string.LadehilfsmittelQuittiert);
		}
		// signature.jpg is copied to signature_N.jpg, with N being the counter that
		// createPrintIntent already raised, so the signature and the report aisreport_N.html share
		// a number.
		String fileName = Environment.getExternalStorageDirectory() + File.separator + "signature.jpg";
		String newFileName = Environment.getExternalStorageDirectory() + File.separator + "signature_" + String.valueOf(ReportPrinter2.getHtmlFileCounter()) + ".jpg";
		File signatureFile = new File(fileName);
		File newFile = new File(newFileName);
		if (signatureFile.exists()) {
			try {
				AppUtils.copyFile(signatureFile, newFile);			
			} catch(IOException e) {
				log.logDebugException("IOException beim Kopieren der SignaturDatei", e);
			} 			
		} 
		// The path is set to the numbered name even when the source did not exist or the copy
		// failed; the template then points at that path as is.
		signaturePath = newFileName;
		fileName = Environment.getExternalStorageDirectory() + File.separator + "signature2.jpg";
		newFileName = Environment.getExternalStorageDirectory() + File.separator + "signature2_" + String.valueOf(ReportPrinter2.getHtmlFileCounter()) + ".jpg";
		signatureFile = new File(fileName);
		newFile = new File(newFileName);
		if (signatureFile.exists()) {
			try {
				AppUtils.copyFile(signatureFile, newFile);			
			} catch(IOException e) {
				log.logDebugException("IOException beim Kopieren der Signatur2Datei", e);
			} 			
		} 
		signature2Path = newFileName;
		ReportBuilder2.receiptDate = receiptDate;
		ReportBuilder2.receiptGiver = receiptGiver;
		ReportBuilder2.receiptGiver2 = receiptGiver2;
		
		// Closes all four query results; they stay open until here because the job row is used
		// throughout the method.
		auftrag.close();
		sendungen.close();
		ladehilfsmittel.close();
		hinweistexte.close();
	} // fillReportData

	
	// Liest den Inhalt einer Datei komplett ein
	
	public static String readFile(String path) {
		// Lines are joined with the platform line separator. On an IOException whatever was read
		// so far is returned, so the caller gets partial or empty text rather than an exception.
		StringBuilder text = new StringBuilder();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(path));
			String line = null;
			String newLine = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				text.append(line);
				text.append(newLine);
			} // while
			// den letzten Zeilenumbruch entfernen
			text.deleteCharAt(text.length() - 1);
		} catch (IOException e) {
			// Errors are logged and not rethrown, so the returned text is the only sign of how
			// much was read.
			log.logDebugException("IOException beim Einlesen der HTML-Datei", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.logDebugException("IOException beim Einlesen der HTML-Datei", e);
				} // catch			
			} // if
		} // finally
		// The reader is always closed in the finally block before the text is returned.
		String output = text.toString();
		return output;
	} // readFile
	
	
	// Ersetzt die Sendungen und deren Unterfelder mit den Werten aus packageRows
	
	private static String replaceConsignments(String input) {
		// DOTALL lets the section span several lines. Lookbehind and lookahead keep the START and
		// ENDE comment markers in the output while only the text between them is replaced. The
		// greedy .* reaches from the first START to the last ENDE.
		Pattern patternSendungen = Pattern.compile("(?<=<!--\\$SENDUNGEN_START\\$-->).*(?=<!--\\$SENDUNGEN_ENDE\\$-->)", Pattern.DOTALL);
		Matcher matcherSendungen = patternSendungen.matcher(input); 
		StringBuffer sb = new StringBuffer(input.length());
		int index1;
		// Without a shipment section the input comes back unchanged.
		if (matcherSendungen.find()) {
			// Zeile gefunden => Zeile neu bauen...
			String zeile = matcherSendungen.group();
			log.logInfo(zeile + " an Position " + matcherSendungen.start() + " - " + matcherSendungen.end());					
			StringBuffer sb2 = new StringBuffer(zeile.length());
			// The section text is copied once per shipment into sb2, each copy with that row's
			// values, so two shipments give two rows. With no shipments sb2 stays empty and the
			// section is emptied.
			for (index1 = 0; index1 < packageRows.length; index1++) {
				// The lazy pattern matches from one $ to the next, so $CSInhalt$ is one match.
				// Placeholders not listed below get no appendReplacement and are copied through
				// unchanged by the next append call or by appendTail.
				Pattern p = Pattern.compile("\\$.*?\\$");
				Matcher m = p.matcher(zeile); // get a matcher
				// quoteReplacement keeps $ and backslash in database values from being read as
				// group references.
				while (m.find()) {
					String placeHolder = m.group();
					log.logInfo(placeHolder + " an Position " + m.start() + " - " + m.end());
					if (placeHolder.equalsIgnoreCase("$CSInhalt$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(packageRows[index1][0]))); // Sendungsinhalt
					} else if (placeHolder.equalsIgnoreCase("$CSAnzahl$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(packageRows[index1][1]))); // Anzahl
					} else if (placeHolder.equalsIgnoreCase("$CSVerpackung$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(packageRows[index1][2]))); // Verpackung
					} else if (placeHolder.equalsIgnoreCase("$CSGewicht$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(packageRows[index1][3]))); // Gewicht
					} else if (placeHolder.equalsIgnoreCase("$CSStellplaetze$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(packageRows[index1][4]))); // Stellplätze
					} else if (placeHolder.equalsIgnoreCase("$CSHinweis$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(packageRows[index1][5]))); // Hinweis
					} // if 		
				} // while		
				// appendTail adds the rest of the section after the last placeholder, which closes
				// this row's copy.
				m.appendTail(sb2);
			} // for each package
			zeile = sb2.toString();
			// The built rows are quoted as well, because they may hold $ or backslash from the
			// data.
			matcherSendungen.appendReplacement(sb, Matcher.quoteReplacement(zeile));
			matcherSendungen.appendTail(sb);
			input = sb.toString();
		} // if
		return input;
	} // replaceConsignments

	
	// Ersetzt die Ladehilfsmittel mit den Werten aus loadingEquipmentRows
	
	private static String replaceLoadingEquipment(String input) {
		// Same scheme as the shipment section, bounded by the LADEMITTEL markers and filled once
		// per row of loadingEquipmentRows with $LMTyp$, $LMStatus$, $LMMenge$ and $LMBemerkung$.
		Pattern patternLadehilfsmittel = Pattern.compile("(?<=<!--\\$LADEMITTEL_START\\$-->).*(?=<!--\\$LADEMITTEL_ENDE\\$-->)", Pattern.DOTALL);
		Matcher matcherLadehilfsmittel = patternLadehilfsmittel.matcher(input); 
		StringBuffer sb = new StringBuffer(input.length());
		int index1;
		if (matcherLadehilfsmittel.find()) {
			// Zeile gefunden => Zeile neu bauen...
			String zeile = matcherLadehilfsmittel.group();
			log.logInfo(zeile + " an Position " + matcherLadehilfsmittel.start() + " - " + matcherLadehilfsmittel.end());					
			StringBuffer sb2 = new StringBuffer(zeile.length());
			// With no load carriers of the chosen type the section becomes empty and only its
			// markers remain.
			for (index1 = 0; index1 < loadingEquipmentRows.length; index1++) {
				Pattern p = Pattern.compile("\\$.*?\\$");
				Matcher m = p.matcher(zeile); // get a matcher
				while (m.find()) {
					String placeHolder = m.group();
					log.logInfo(placeHolder + " an Position " + m.start() + " - " + m.end());
					if (placeHolder.equalsIgnoreCase("$LMTyp$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(loadingEquipmentRows[index1][0]))); // Typ
					} else if (placeHolder.equalsIgnoreCase("$LMStatus$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(loadingEquipmentRows[index1][1]))); // Status
					} else if (placeHolder.equalsIgnoreCase("$LMMenge$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(loadingEquipmentRows[index1][2]))); // Menge
					} else if (placeHolder.equalsIgnoreCase("$LMBemerkung$")) {
						m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(loadingEquipmentRows[index1][3]))); // Bemerkung
					} // if 		
				} // while		
				m.appendTail(sb2);
			} // for each loading equipment
			zeile = sb2.toString();
			matcherLadehilfsmittel.appendReplacement(sb, Matcher.quoteReplacement(zeile));
			matcherLadehilfsmittel.appendTail(sb);
			input = sb.toString();
		} // if
		return input;
	} // replaceLoadingEquipment
	
	
	// Ersetzt die Hinweistexte mit den Werten aus notes
	
	private static String replaceNotes(String input) {
		// Same scheme for the note section between the HINWEISTEXTE markers, filled once per entry
		// of notes.
		Pattern patternLadehilfsmittel = Pattern.compile("(?<=<!--\\$HINWEISTEXTE_START\\$-->).*(?=<!--\\$HINWEISTEXTE_ENDE\\$-->)", Pattern.DOTALL);
		Matcher matcherLadehilfsmittel = patternLadehilfsmittel.matcher(input); 
		StringBuffer sb = new StringBuffer(input.length());
		int index1;
		if (matcherLadehilfsmittel.find()) {
			// Zeile gefunden => Zeile neu bauen...
			String zeile = matcherLadehilfsmittel.group();
			log.logInfo(zeile + " an Position " + matcherLadehilfsmittel.start() + " - " + matcherLadehilfsmittel.end());					
			StringBuffer sb2 = new StringBuffer(zeile.length());
			for (index1 = 0; index1 < notes.length; index1++) {
				Pattern p = Pattern.compile("\\$.*?\\$");
				Matcher m = p.matcher(zeile); // get a matcher
				while (m.find()) {
					String placeHolder = m.group();
					log.logInfo(placeHolder + " an Position " + m.start() + " - " + m.end());
					if (placeHolder.equalsIgnoreCase("$Hinweistext$")) {
						// A note that starts with the extra-hint prefix (after trimming) is left
						// out here because replacePlaceholders already put its text at the
						// $ExtraHinweis=...$ spot. The prefix is set there, so this method has to
						// run after it.
						if (extraHintPrefix != null && extraHintPrefix.length() > 0 && notes[index1].trim().startsWith(extraHintPrefix)) {
							// Only the placeholder is emptied; the markup around it in the row
							// copy stays.
							m.appendReplacement(sb2, "");
						} else {
							m.appendReplacement(sb2, Matcher.quoteReplacement(emptyIfNull(notes[index1]))); // Hinweis
						}
					} 		
				} // while		
				m.appendTail(sb2);
			} // for each note
			zeile = sb2.toString();
			matcherLadehilfsmittel.appendReplacement(sb, Matcher.quoteReplacement(zeile));
			matcherLadehilfsmittel.appendTail(sb);
			input = sb.toString();
		} // if
		return input;
	} // replaceNotes
	
	
	// Ersetzt die Platzhalter in der HTML-Datei (ohne Sendungen, Ladehilfsmittel und Hinweistexte)
	
	private static String replacePlaceholders(String input) {
		// Fills every single placeholder outside the sections. Placeholders inside the sections,
		// and the $..._START$/$..._ENDE$ marker names, match none of the cases and stay in place
		// for the section methods called afterwards.
		Pattern p = Pattern.compile("\\$.*?\\$");
		Matcher m = p.matcher(input); // get a matcher
		StringBuffer sb = new StringBuffer(input.length());
		// Each match is looked up case-insensitively except the extra-hint form. A match with no
		// case, or with no value set, is left in the text as it stands.
		while (m.find()) {
			String placeHolder = m.group();
			log.logInfo(placeHolder + " an Position " + m.start() + " - " + m.end());
			if (placeHolder.equalsIgnoreCase("$Auftragstyp$")) {
				// These values are passed to appendReplacement without quoteReplacement, unlike
				// the address fields.
				m.appendReplacement(sb, orderType);
			} else if (placeHolder.equalsIgnoreCase("$Auftragsnummer$")) {
				m.appendReplacement(sb, orderNumber);
			} else if (placeHolder.equalsIgnoreCase("$Datum$")) {
				m.appendReplacement(sb, date);
			} else if (placeHolder.startsWith("$ExtraHinweis$".substring(0, "$ExtraHinweis$".length() - 1))) {
				// Splitting on "=" must give exactly two parts, so a prefix that itself holds "="
				// leaves the placeholder untouched.
				String[] p2 = placeHolder.split("=");
				if (p2.length == 2 && p2[0].equalsIgnoreCase("$ExtraHinweis$".substring(0, "$ExtraHinweis$".length() - 1))) {					
					if (notes != null) {
						extraHintPrefix = p2[1];
						extraHint = null;
						if (extraHintPrefix != null && extraHintPrefix.length() > 0) {
							// The second part still carries the closing $, which is cut off. For
							// example "$ExtraHinweis=Abholen:$" gives the prefix "Abholen:".
							if (extraHintPrefix.endsWith("$")) {
								extraHintPrefix = extraHintPrefix.substring(0, extraHintPrefix.length() - 1);
							} 
							for (int index = 0; index < notes.length; index++) {
								// The first note whose trimmed text starts with the prefix wins;
								// the rest of the loop is skipped by the break.
								if (extraHintPrefix.length() > 0 && notes[index].trim().startsWith(extraHintPrefix)) {
									// The hint is the note text after the prefix, trimmed. For
									// example "Abholen: Rampe 3" gives "Rampe 3".
									extraHint = notes[index].substring(extraHintPrefix.length()).trim();
									break;
								}
							} // for each note 
						} 
						// When no note matches, the placeholder is not replaced and stays in the
						// output as written.
						if (extraHint != null) {
							m.appendReplacement(sb, Matcher.quoteReplacement(extraHint));
						}
					}
				}
			} else if (placeHolder.equalsIgnoreCase("$AName$")) {
				// Address and name fields come from the database and are quoted so a $ or
				// backslash in them is inserted literally.
				m.appendReplacement(sb, Matcher.quoteReplacement(senderName));
			} else if (placeHolder.equalsIgnoreCase("$EName$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(receiverName));
			} else if (placeHolder.equalsIgnoreCase("$AStrasse$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(senderStreet));
			} else if (placeHolder.equalsIgnoreCase("$EStrasse$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(receiverStreet));
			} else if (placeHolder.equalsIgnoreCase("$AOrt$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(senderCity));
			} else if (placeHolder.equalsIgnoreCase("$EOrt$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(receiverCity));
			} else if (placeHolder.equalsIgnoreCase("$ATelefon$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(senderPhone));
			} else if (placeHolder.equalsIgnoreCase("$ETelefon$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(receiverPhone));
			} else if (placeHolder.equalsIgnoreCase("$AGName$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(consignorName));					
			} else if (placeHolder.equalsIgnoreCase("$AGStrasse$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(consignorStreet));
			} else if (placeHolder.equalsIgnoreCase("$AGOrt$")) {
				m.appendReplacement(sb, Matcher.quoteReplacement(consignorCity));
			} else if (placeHolder.equalsIgnoreCase("$Status$")) {
				m.appendReplacement(sb, status);
			} else if (placeHolder.equalsIgnoreCase("$Statusdatum$")) {
				m.appendReplacement(sb, statusDate);
			} else if (placeHolder.equalsIgnoreCase("$Nachnahmebetrag$")) {
				m.appendReplacement(sb, cashOnDelivery);
			} else if (placeHolder.equalsIgnoreCase("$Statuszusatztext$")) {
				m.appendReplacement(sb, statusNote);
			} else if (placeHolder.equalsIgnoreCase("$AbholdatumVon$")) {
				m.appendReplacement(sb, pickupDateFrom);
			} else if (placeHolder.equalsIgnoreCase("$ZustelldatumVon$")) {
				m.appendReplacement(sb, deliveryDateFrom);
			} else if (placeHolder.equalsIgnoreCase("$AbholdatumBis$")) {
				m.appendReplacement(sb, pickupDateTo);
			} else if (placeHolder.equalsIgnoreCase("$ZustelldatumBis$")) {
				m.appendReplacement(sb, deliveryDateTo);
			} else if (placeHolder.equalsIgnoreCase("$Fahrer$")) {
				m.appendReplacement(sb, driver);
			} else if (placeHolder.equalsIgnoreCase("$Kennzeichen$")) {
				m.appendReplacement(sb, licensePlate);
			} else if (placeHolder.equalsIgnoreCase("$CSGesamtgewicht$")) {
				m.appendReplacement(sb, totalWeight);
			} else if (placeHolder.equalsIgnoreCase("$LMQuittiert$")) {
				m.appendReplacement(sb, loadingEquipmentReceipt);
			} else if (placeHolder.equalsIgnoreCase("$SignaturBild$")) {
				// Inserts the counter-numbered signature path set in fillReportData, for example
				// for use in an image tag.
				m.appendReplacement(sb, signaturePath);
			} else if (placeHolder.equalsIgnoreCase("$Signatur2Bild$")) {
				m.appendReplacement(sb, signature2Path);
			} else if (placeHolder.equalsIgnoreCase("$Quittungsdatum$")) {
				m.appendReplacement(sb, receiptDate);
			} else if (placeHolder.equalsIgnoreCase("$Quittungsgeber$")) {
				m.appendReplacement(sb, receiptGiver);
			} else if (placeHolder.equalsIgnoreCase("$Quittungsgeber2$")) {
				m.appendReplacement(sb, receiptGiver2);
			} 
		} // while		
		// Copies the text after the last placeholder; without it the end of the template would be
		// lost.
		m.appendTail(sb);
	    input = sb.toString();
	    
	    // Platzhalter in Sendungen, Ladehilfsmitteln und Hinweisen ersetzen
	    input = replaceConsignments(input);	
	    input = replaceLoadingEquipment(input);	
	    input = replaceNotes(input);	

	    return input;
	} // replacePlaceholders
	
	
	// Schreibt den Inhalt eines Strings in eine Datei
	
	public static void writeFile(String path, String content) {
		// Writes the whole string in one call. Errors are only logged, so the caller cannot tell
		// whether the file was written.
		BufferedWriter writer = null;
		try {
			// FileWriter without the append flag replaces any existing file at the path.
			writer = new BufferedWriter(new FileWriter(path));
			writer.write(content);
		} catch (IOException e) {
			// Both log texts name reading although this method writes.
			log.logDebugException("IOException beim Einlesen der HTML-Datei", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.logDebugException("IOException beim Einlesen der HTML-Datei", e);
				} // catch			
			} // if
		} // finally
	} // writeFile
	

	/**
	 * Produces the report file and a chooser intent aimed at the PrintHand print app. It returns
	 * null when external storage is not mounted or the template is missing. Report data is loaded
	 * even in those cases. It also reports a print status for the job before returning the intent.
	 */
	public static Intent createPrintIntent(String messageNumber, String statusDate, String receiptDate, String receiptGiverl, 
			String receiptGiver2, String status, String statusNote, boolean supportBluetoothPrinter, 
			boolean ladehilfsmittelQuittiert, boolean gemischt, TableLayout layoutSchaeden, LoadCarrierView viewSchaeden, Bitmap picture) {
		// The counter is raised first so that the report file and the signature copies made in
		// fillReportData all use the same new number.
		ReportPrinter2.setHtmlFileCounter(ReportPrinter2.getHtmlFileCounter() + 1);
		// Target name aisreport_N.html in the external storage root, for example aisreport_5.html
		// after the counter went from 4 to 5.
		String targetFile = Environment.getExternalStorageDirectory() + File.separator + "aisreport_" + String.valueOf(ReportPrinter2.getHtmlFileCounter()) + ".html"; 
		// Must run before replacePlaceholders, which reads only the static fields set here.
		fillReportData(messageNumber, statusDate, receiptDate, receiptGiverl, receiptGiver2, status, statusNote, ladehilfsmittelQuittiert, gemischt, layoutSchaeden, viewSchaeden, picture);
	
    	String state = Environment.getExternalStorageState();

    	// Read-only media is accepted here as well as mounted media.
    	if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		// Web-Seite zum Drucken einlesen...		
    		File file = new File(Environment.getExternalStorageDirectory(), "ais-mobile-report.html");
	    	// The template must already exist in the external storage root; without it a warning
	    	// is logged and null is returned.
	    	if (file.exists()) {
	    		// The template is read fresh on every call, so changes to the file take effect on
	    		// the next report.
	    		String printupText = readFile(file.getAbsolutePath());
	        	// Platzhalter ersetzen...
	    		printupText = replacePlaceholders(printupText);	
	    		// The filled report is written under the numbered name so earlier reports are not
	    		// overwritten.
	    		writeFile(targetFile, printupText);
	    		log.logInfo("Send Intent - Start");
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	    		// The URI uses a fixed /sdcard path and the same counter value as the file name;
	    		// it is not built from targetFile.
	    		intent.setDataAndType(Uri.parse("file:///sdcard/aisreport_" + String.valueOf(ReportPrinter2.getHtmlFileCounter()) + ".html"), "text/html"); 
	    		// PrintHand-App verwenden, falls nicht vorhanden die Dev-Variante
	    		intent.setPackage("com.dynamixsoftware.printhand");
	    		// The package manager checks whether any activity of the main package handles this
	    		// view intent.
	    		final PackageManager pm = GlobalApp.appContext.getPackageManager();
	    		List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    		// If none is found, the dev package is set instead; that second package is not
	    		// checked before the intent is returned.
	    		if (apps == null || apps.size() == 0) {
	    	    	intent.setPackage("com.dynamixsoftware.printhand.dev");
	    		}
	    		// The intent is wrapped in a chooser titled "Drucken". The new-task flag is set
	    		// again on the chooser because that is the intent the caller will start.
	    		intent = Intent.createChooser(intent, "Drucken");
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	    		log.logInfo("Send Intent - Ende");
	    		// Reports the print status for the job before the intent is handed back; the
	    		// status is sent even if the caller never starts the intent.
	    		MainFrame.sendStatus(messageNumber, 30334, "Drucken");
	    		return intent;
	    	} else {
	    		// Returns null to the caller in this case as well as when storage is not mounted.
	    		log.logWarning("HTML-Datei ais-mobile-report.html mit Layout zum Drucken fehlt!");
	    	}
    	} // if SD-Card
    	return null;
	} // createPrintIntent
	
	
	// Liefert einen leeren String, falls der übergebene String == null
	public static String emptyIfNull(String value) {
		// Used by the section methods so database nulls are printed as empty text instead of
		// "null" or causing an exception in quoteReplacement.
		if (value == null) {
			return "";
		}
		return value;
	} // emptyIfNull
	
}
