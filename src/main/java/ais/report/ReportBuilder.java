/*
 * Gathers the data for one delivery report from the job database into static fields: job header
 * values, recipient address, normalised timestamps, shipment rows split into packages and pallets
 * with a summed weight, load-carrier tables with delivery and return totals, note texts, signature
 * image copies and colli barcodes. createReport drives everything. The private query helpers build
 * SQL strings around the quoted message number, and the fill helpers turn their cursors into row
 * arrays. countDelivered and countReturned read loadCarrierRows, so they must run after
 * fillLoadCarriers has filled it.
 */
package ais.report;

import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;

import app.database.JobDatabase;
import app.database.QueryResult;

import de.pridevex.android.AMSMobile.LoadCarrierView;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.TableLayout;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every field is static and is replaced by each createReport call, so a second report overwrites
 * the data of the first.
 */
public class ReportBuilder {
	private static final Logger log = ModuleManager.getInstance().createLogger("GetraenkeReport::");
	public static ArrayList<String[]> packageRows;
	public static ArrayList<String[]> shortageRows;
	public static ArrayList<String[]> itemRows;
	public static String statusDate;
	public static String totalWeight;
	public static String[][] loadCarrierRows;
	public static String unloadStart;
	public static String arrivalTime;
	public static String[] barcodes;
	public static String deliveryDate;
	public static String deliveredTotal;
	public static String returnedTotal;
	public static String headerImagePath;
	public static String footerImagePath;
	public static String[][] palletRows;
	public static String orderNumber;
	public static String contactName;
	public static String recipientName;
	public static String recipientStreet;
	public static String recipientCityLine;
	public static String recipientPhone;
	public static String referenceNumber;
	public static String pickupRef;
	public static String loadRef;
	public static String weightRef; 
	public static String orderRef;
	public static String reportId;
	public static String customerRef;
	public static String deliveryFrom;
	public static String deliveryRef;
	public static String consigneeRef;
	public static String carrierRef;
	public static String returnCode;
	public static String userName;
	public static String vehicleRef;
	public static String trailerRef;
	public static String routeRef;
	public static String driverRef;
	public static String signaturePath;
	public static String signature2Path;
	public static String sender;
	public static String receiver;
	
	/**
	 * Loads the job for messageNumber and fills the static fields in a fixed order in which later
	 * steps depend on earlier ones, such as statusDate falling back to unloadStart and the totals
	 * reading loadCarrierRows. The deliveryDate parameter is reformatted and then stored.
	 */
	public static void createReport(String messageNumber, String contactName, String deliveryDate, String receiver, String sender, String returnCode, String userName, boolean isMd, boolean depotTransfer, 
			TableLayout loadCarriers, LoadCarrierView loadCarrierView, Bitmap sender2) {
		QueryResult job = ReportPrinter2.loadJob(messageNumber);
		int type = job.getIntAt(job.getColumnIndex("typ"));
		
		String SourceTypId = ReportPrinter2.getField(job, "SourceTypId");
		// Header and footer images are picked per SourceTypId from an AISReport folder on external
		// storage, for example Kopf_<SourceTypId>.jpg; only the path is built here and the file is
		// not checked.
		headerImagePath = Environment.getExternalStorageDirectory() + File.separator + "AISReport" + File.separator + "Kopf_" + SourceTypId + ".jpg";
		footerImagePath = Environment.getExternalStorageDirectory() + File.separator + "AISReport" + File.separator + "Fuss_" + SourceTypId + ".jpg";
		
		orderNumber = ReportPrinter2.getField(job, "ANR");
		
		// Keeps the second underscore-separated part, so "A_123" becomes "123" and "A_B_C" becomes
		// "B"; a value without an underscore stays as it is.
		if (orderNumber.contains("_")) {
			String[] ordernumbersplit = orderNumber.split("_");
			if (ordernumbersplit.length > 1) {
				orderNumber = ordernumbersplit[1];
			}
		}
		
		reportId =  ReportPrinter2.getField(job, "RID");
		// Split runs unconditionally; without an underscore it yields one element, the length
		// check fails and the raw RID is kept.
		String[] reportIdSplit = reportId.split("_");
		if (reportIdSplit.length > 1) {
			reportId = reportIdSplit[1];
		}
		
		ReportBuilder.contactName = ReportPrinter2.getField(job, "EKontakt");
		recipientName = ReportPrinter2.getField(job, "EName");
		recipientStreet = ReportPrinter2.getField(job, "EStrasse");
		recipientCityLine = ReportPrinter2.getField(job, "EPLZ") + " " + ReportPrinter2.getField(job, "EOrt");
		recipientPhone = ReportPrinter2.getField(job, "ETelefon");
		
		String dateStr = ReportPrinter2.getField(job, "entladebeginn");
		
		// Parsing and re-formatting with the same pattern normalises the text; on a ParseException
		// the raw database string is kept because dateStr is only reassigned after a successful
		// parse.
		try {
			if (dateStr != null && dateStr.length() > 0) {
				Date d = AppUtils.dateTimeFormat.parse(dateStr);
				dateStr = AppUtils.dateTimeFormat.format(d);
			}
		} catch (ParseException e) {
			log.logDebugException("ParseException beim Parsen vom Entladebeginn", e);
		}
		
		unloadStart = dateStr;
		
		String dateStr1 = ReportPrinter2.getField(job, "anktime");
		
		try {
			if (dateStr1 != null && dateStr1.length() > 0) {
				Date d1 = AppUtils.dateTimeFormat.parse(dateStr1);
				dateStr1 = AppUtils.dateTimeFormat.format(d1);
			}
		} catch (ParseException e) {
			log.logDebugException("ParseException beim Parsen vom Entladebeginn", e);
		}
		
		arrivalTime = dateStr1;

		// Two decimals with grouping; with comma grouping and dot decimals, 1234.5 prints as
		// 1,234.50, though the symbols follow the default locale.
		DecimalFormat formatter = new DecimalFormat("###,##0.00");
		
		// Packages
		QueryResult shipments = queryShipments(messageNumber, "sendungen.pos = 0 AND sendungen.Verpackung NOT LIKE 'P%'");
		
		// Pallets
		QueryResult shipments2 = queryShipments(messageNumber, "sendungen.pos = 0 AND sendungen.Verpackung LIKE 'P%'");

		packageRows = new ArrayList<String[]>();
		shortageRows = new ArrayList<String[]>();
		itemRows = new ArrayList<String[]>();
		
		double totalWeightV = 0;
		
		// The running weight is threaded through both calls, so totalWeight covers packages and
		// pallets. The package call feeds packageRows and itemRows, the pallet call feeds
		// shortageRows and itemRows, and each call restarts positions at 1.
		totalWeightV = sumWeights(shipments, packageRows, itemRows, totalWeightV);
		totalWeightV = sumWeights(shipments2, shortageRows, itemRows, totalWeightV);
		
		ReportBuilder.totalWeight = formatter.format(totalWeightV);
		
		// Trays
		int[] size = new int[2];
		
		QueryResult loadCarriers2 = queryLoadCarriers(messageNumber, "L");
		QueryResult pallets = queryLoadCarriers(messageNumber, "P");
		
		// Each table gets one row per cursor row and three columns for name, delivered and
		// returned quantity, sized before filling because fillLoadCarriers writes by index.
		size[0] = loadCarriers2.getCount();
		size[1] = 3 /* Columns */;
		ReportBuilder.loadCarrierRows = new String[size[0]][size[1]];
		
		size[0] = pallets.getCount();
		size[1] = 3 /* Columns */;
		ReportBuilder.palletRows = new String[size[0]][size[1]];
		
		fillLoadCarriers(loadCarriers2, ReportBuilder.loadCarrierRows);
		fillLoadCarriers(pallets, ReportBuilder.palletRows);
		
		// Both totals are computed from loadCarrierRows only, so quantities in palletRows do not
		// enter them.
		deliveredTotal = Integer.toString(countDelivered());
		returnedTotal = Integer.toString(countReturned());
		
		referenceNumber = ReportPrinter2.loadHinweisText(messageNumber, 666013);
		orderRef = ReportPrinter2.loadHinweisText(messageNumber, 666022);
		customerRef = ReportPrinter2.loadHinweisText(messageNumber, 666024);
		dateStr = ReportPrinter2.getField(job, "Zustell_Von");
		
		try {
			if (dateStr != null && dateStr.length() > 0) {
				Date d = AppUtils.dateParser.parse(dateStr);
				dateStr = AppUtils.DateFormatter2.format(d);
			}
		} catch (ParseException e) {
			log.logDebugException("ParseException beim Parsen vom Entladebeginn", e);
		}
		
		ReportBuilder.deliveryFrom = dateStr;
		deliveryRef = ReportPrinter2.loadHinweisText(messageNumber, 666020);
		consigneeRef = ReportPrinter2.loadHinweisText(messageNumber, 666014);
		carrierRef = ReportPrinter2.loadHinweisText(messageNumber, 666021);
		ReportBuilder.returnCode = ReportPrinter2.loadHinweisText(messageNumber, 610);
		ReportBuilder.userName = userName;
		ReportBuilder.vehicleRef = ReportPrinter2.loadHinweisText(messageNumber, 666005);
		ReportBuilder.trailerRef = ReportPrinter2.loadHinweisText(messageNumber, 666006);
		ReportBuilder.routeRef = ReportPrinter2.loadHinweisText(messageNumber, 666015);
		ReportBuilder.driverRef = ReportPrinter2.loadHinweisText(messageNumber, 666018);
		ReportBuilder.pickupRef = ReportPrinter2.loadHinweisText(messageNumber, 666025);
		ReportBuilder.loadRef = ReportPrinter2.loadHinweisText(messageNumber, 666027);
		ReportBuilder.weightRef = ReportPrinter2.loadHinweisText(messageNumber, 666030);
		
		// The smallest statusdatum is read in DateFormatter2 form and re-emitted with
		// dateTimeFormat; when no row exists, the already normalised unloadStart is used instead.
		dateStr = findLatestStatusDate(messageNumber);
		
		try {
			if (dateStr != null && dateStr.length() > 0) {
				Date d = AppUtils.DateFormatter2.parse(dateStr);
				dateStr = AppUtils.dateTimeFormat.format(d);
			} else {
				dateStr = unloadStart;
			}
		} catch (ParseException e) {
			log.logDebugException("ParseException beim Parsen vom Entladebeginn", e);
		}

		statusDate = dateStr;
		
		// The caller's deliveryDate is parsed with TimeFormatter and reformatted with
		// dateTimeFormat before being stored; unparsable text is stored unchanged.
		try {
			if (deliveryDate != null && deliveryDate.length() > 0) {
				Date d1 = AppUtils.TimeFormatter.parse(deliveryDate);
				deliveryDate = AppUtils.dateTimeFormat.format(d1);
			}
		} catch (ParseException e) {
			log.logDebugException("ParseException beim Parsen vom Entladebeginn", e);
		}
		
		ReportBuilder.deliveryDate = deliveryDate;
		
		// Setup Signatures for each Report
		
		String sigPath = Environment.getExternalStorageDirectory() + File.separator + "signature.jpg";
		// Each report gets its own copy of signature.jpg named with the HTML file counter, so a
		// later capture does not replace an earlier report's image; the path is stored even when
		// the source is missing or the copy fails.
		String sigPath2 = Environment.getExternalStorageDirectory() + File.separator + "signature_" + ReportPrinter2.getHtmlFileCounter() + ".jpg";
		
		File sig = new File(sigPath);
		File sig2 = new File(sigPath2);
		
		if (sig.exists()) {
			try {
				AppUtils.copyFile(sig, sig2);
			} catch (IOException e) {
				log.logDebugException("IOException beim Kopieren der SignaturDatei", e);
			}
		}
		
		ReportBuilder.signaturePath = sigPath2;
		
		String sigPath1 = Environment.getExternalStorageDirectory() + File.separator + "signature2.jpg";
		String sigPath3 = Environment.getExternalStorageDirectory() + File.separator + "signature2_" + ReportPrinter2.getHtmlFileCounter() + ".jpg";
		
		File sig1 = new File(sigPath1);
		File sig3 = new File(sigPath3);
		
		if (sig1.exists()) {
			try {
				AppUtils.copyFile(sig1, sig3);
			} catch (IOException e) {
				log.logDebugException("IOException beim Kopieren der Signatur2Datei", e);
			}
		}
		
		signature2Path = sigPath3;
		
		
		ReportBuilder.sender = sender;
		ReportBuilder.receiver= receiver;
		
		// Barcodes
		QueryResult colli = JobDatabase.queryColli(messageNumber, (type == 30) ? ((isMd) ? 30 : 40) : type + 20);
		// The colli type comes from the job type: 30 maps to 30 when isMd is set and to 40
		// otherwise, and any other type adds 20, so 10 gives 30. One barcode per colli row is read
		// in cursor order.
		barcodes = new String[colli.getCount()];
		
		if ((colli != null) && (colli.getCount() > 0)) {
			colli.moveToFirst();
			
			for (int i=0;i<colli.getCount();i++) {
				ReportBuilder.barcodes[i] = colli.getStringAt(colli.getColumnIndex("Barcode"));
				colli.moveToNext();
			}
		} 
		
		
		job.close();
		shipments.close();
		shipments2.close();
		loadCarriers2.close();
		pallets.close();
		colli.close();
	}
	
	/**
	 * Returns the smallest statusdatum among the message's colli whose statusid is not 40101, as
	 * raw database text, or an empty string when no colli match.
	 */
	public static String findLatestStatusDate(String messageNumber) {
		String query = "";
		
		query += "SELECT MIN(colli.statusdatum)";
	    query += " FROM colli";
	    query += " LEFT JOIN sendungen ON colli.sendungsid = sendungen.SendungsId";
	    query += " WHERE colli.statusid <> 40101";
	    query += " GROUP BY sendungen.MessageNummer";
	    // Single quotes are doubled so the message number stays one SQL string literal; the HAVING
	    // clause then keeps only this message's group.
	    query += " HAVING sendungen.MessageNummer in ('" + String.valueOf(messageNumber).replace("'", "''") + "')";
	    
	    QueryResult q = JobDatabase.rawQuery2(query);
	    
	    if ((q != null) && (q.getCount() > 0)) {
	    	q.moveToFirst();
	    	
	    	String result = q.getStringAt(0);
	    	q.close();
	    	
	    	return result;
	    }
	    
	    return "";
	}
	
	/**
	 * Returns the shipments of one message ordered by SendungsId; the where text is appended
	 * verbatim after AND, so callers pass a complete SQL condition.
	 */
	private static QueryResult queryShipments(String messageNumber, String where) {
		String query = "";
		query += "SELECT sendungen.ATNR, sendungen.svText, sendungen.MASS, sendungen.nAnz, sendungen.FRMA, sendungen.nGewicht, sendungen.Hinweis, sendungen.nAnz2";
		query += " FROM sendungen";
		query += " WHERE sendungen.MessageNummer in ('" + String.valueOf(messageNumber).replace("'", "''") + "') AND " + where;
		query += " ORDER BY sendungen.SendungsId";
		
		return JobDatabase.rawQuery2(query);
	}
	
	/**
	 * Appends one row per shipment to the first list, holding a running position, the shipment
	 * fields, its weight and its note. A positive nAnz2 adds an extra row with the next position
	 * and nAnz2 as quantity, which uses up that position; a negative nAnz2 adds a row to the
	 * second list with the same position and the negated amount. Example: nAnz2 of 2 at position 1
	 * gives rows 1 and 2, and the next shipment gets 3; nAnz2 of -3 yields quantity "3". Non-empty
	 * weights are added to the incoming total, which is returned.
	 */
	private static double sumWeights(QueryResult result, ArrayList<String[]> packageRows, ArrayList<String[]> shortageRows, double totalWeight) {
		if ((result != null) && (result.getCount() > 0)) {
			result.moveToFirst();
			
			int count = 1;
			
			do {
				String pos = String.valueOf(count);
				String atnr = ReportPrinter2.getField(result, "ATNR");
				String svText = ReportPrinter2.getField(result, "svText");
				String mass = ReportPrinter2.getField(result, "MASS");
				String anz = ReportPrinter2.getField(result, "nAnz");
				String frma = ReportPrinter2.getField(result, "FRMA");
				String gewicht = ReportPrinter2.getField(result, "nGewicht");
				String hinweis = ReportPrinter2.getField(result, "Hinweis");
				
				packageRows.add(new String[] { pos, atnr, svText, mass, anz, frma, gewicht, hinweis });
				
				int nAnz2 = result.getIntAt(result.getColumnIndex("nAnz2"));
				
				if (nAnz2 > 0) {
					count++;
					packageRows.add(new String[] { String.valueOf(count), atnr, svText, mass, String.valueOf(nAnz2), frma, null, null });
				} else if (nAnz2 < 0) {
					shortageRows.add(new String[] { pos, atnr, svText, mass, String.valueOf(0 - nAnz2), frma, null, null });
				}
				
				// Empty weights are skipped instead of parsed, so a shipment without nGewicht adds
				// nothing.
				if ((gewicht != null) && (gewicht.length() > 0)) {
					totalWeight += AppUtils.getInstance().parseNumber(gewicht);
				}
				
				count++;
			} while (result.moveToNext());
		}
		
		return totalWeight;
	}
	
	/**
	 * Returns one row per distinct load-carrier type of the message, with the type name, the
	 * MengeIst of its status 50005 row as geliefert and that of its status 50003 row as zurueck;
	 * the left joins leave a column NULL when no such row exists.
	 */
	private static QueryResult queryLoadCarriers(String messageNumber, String type) {
		String loadCarrierQuery = "";
		loadCarrierQuery += "SELECT lademittelasuwahl.MessageNummer, lademittelasuwahl.LademittelTyp, lademitteltypen.Name, lademittelGeliefert.geliefert, lademittelZurueck.zurueck";
		loadCarrierQuery += " FROM";
		
		loadCarrierQuery += " (SELECT lademittel.MessageNummer, lademittel.LademittelTyp";
		loadCarrierQuery += " FROM lademittel";
		loadCarrierQuery += " GROUP BY lademittel.MessageNummer, lademittel.LademittelTyp) AS lademittelasuwahl";
		loadCarrierQuery += " LEFT JOIN lademitteltypen ON lademittelasuwahl.LademittelTyp = lademitteltypen.ID";
		loadCarrierQuery += " LEFT JOIN";
		loadCarrierQuery += " (SELECT lademittel.MessageNummer, lademittel.LademittelTyp, lademittel.MengeIst AS geliefert";
		loadCarrierQuery += " FROM lademittel";
		loadCarrierQuery += " WHERE lademittel.LademittelStatus = 50005) AS lademittelGeliefert";
		loadCarrierQuery += " ON lademittelasuwahl.MessageNummer = lademittelGeliefert.MessageNummer AND lademittelasuwahl.LademittelTyp = lademittelGeliefert.LademittelTyp";
		loadCarrierQuery += " LEFT JOIN";
		loadCarrierQuery += " (SELECT lademittel.MessageNummer, lademittel.LademittelTyp, lademittel.MengeIst AS zurueck";
		loadCarrierQuery += " FROM lademittel";
		loadCarrierQuery += " WHERE lademittel.LademittelStatus = 50003) AS lademittelZurueck";
		loadCarrierQuery += " ON lademittelasuwahl.MessageNummer = lademittelZurueck.MessageNummer AND lademittelasuwahl.LademittelTyp = lademittelZurueck.LademittelTyp";
		
		// Keeps only types whose lademitteltypen.ID starts with the given prefix, such as L or P;
		// because this condition is on the left-joined table, types without a lademitteltypen
		// entry drop out.
		loadCarrierQuery += " WHERE lademittelasuwahl.MessageNummer in ('" + String.valueOf(messageNumber).replace("'", "''") + "') AND lademitteltypen.ID LIKE '" + type + "%'";
		
		return JobDatabase.rawQuery2(loadCarrierQuery);
	}
	
	/**
	 * Copies Name, geliefert and zurueck of each cursor row into rows by index; rows needs at
	 * least as many entries as the cursor, which createReport ensures by sizing it from the same
	 * count.
	 */
	private static void fillLoadCarriers(QueryResult result, String[][] rows) {
		if ((result != null) && (result.getCount() > 0)) {
			result.moveToFirst();
			
			for (int i = 0; i < result.getCount(); i++) {
				String name = ReportPrinter2.getField(result, "Name");
				String delivered = ReportPrinter2.getField(result, "geliefert");
				String returned = ReportPrinter2.getField(result, "zurueck");
				
				rows[i][0] = name;
				rows[i][1] = delivered;
				rows[i][2] = returned;
				
				result.moveToNext();
			}
		}
	}
	
	/**
	 * Sums the geliefert column of loadCarrierRows and skips empty strings; any other non-integer
	 * text makes Integer.parseInt throw NumberFormatException.
	 */
	private static int countDelivered() {
		int sum = 0;
		
		for (int i = 0; i < loadCarrierRows.length; i++) {
			String del = loadCarrierRows[i][1];
			
			if (del.length() > 0) {
				sum += Integer.parseInt(del);
			}
		}
		
		return sum;
	}
	
	/**
	 * Sums the zurueck column of loadCarrierRows in the same way as countDelivered.
	 */
	private static int countReturned() {
		int sum = 0;
		
		for (int i = 0; i < loadCarrierRows.length; i++) {
			String del = loadCarrierRows[i][2];
			
			if (del.length() > 0) {
				sum += Integer.parseInt(del);
			}
		}
		
		return sum;
	}
	
}
