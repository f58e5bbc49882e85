/*
 * Holds one order entry for list display, filled either field by field or through the long
 * constructor, which hands every argument to initialize. initialize copies the values, builds
 * timeRange and dateRange through formatRange, and parses the shift time and the from and to date
 * strings with AppUtils.DateFormatter2. A date that fails to parse is logged and its field keeps
 * its previous value, null on a new object. buildDescription and getLabel derive list text and a
 * label code from the stored fields, and refreshDateRange rebuilds dateRange after rangeStart or
 * rangeEnd change. formatRange reads its prefix texts through GlobalApp.appContext.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app.database.JobDatabase;

import app.tools.GlobalApp;

import android.util.Log;

import de.AMSMobileDemo.R;

import java.text.ParseException;
import java.util.Date;

public class AuftragItem
{
    public int loadCount;

	public int typeCode;
	public String location;
	public String customer;
	public String description;

	public boolean isMarked = false;
	public boolean isLocked;

	/**
	 * group starts as KeineGruppe and groupNumber as 0, and nothing in this class changes them.
	 */
	public GroupState group = GroupState.KeineGruppe;
	public int groupNumber = 0;
	public Date fromDate;
	public Date endDate;
	public boolean isSelected = false;

	public enum GroupState
	{
		KeineGruppe, GruppeGeschlossen, GruppeGeoeffnet
	}

	public int statusId;
	/**
	 * note starts as an empty string, but initialize overwrites it with whatever is passed,
	 * including null.
	 */
	public String note = "";
	public boolean isCancelled;
	public Date targetDate;
	public String reference;
	public String comment;
	public String subCode;
	public int priority;
	public Date rangeEnd;
	public Date rangeStart;
	public int endIndex;
	public int startIndex;
	public String zone;
	public Date timeEnd;
	public Date timeStart;
	public String extraInfo;
	public String colorCode; ///< Farbe in der Liste

	/**
	 * Both are set through formatRange and are null when both ends are missing or formatting
	 * throws.
	 */
	public String dateRange;
	public String timeRange;
	public String displayTime; ///< zur Anzeige aufbereitete Solluhrzeit
	public String sideCode;
	public String district;
	public int sortOrder;
	public boolean isUrgent;
	public String rawData;
	public String licensePlate;

	public AuftragItem()
	{

	}

	public AuftragItem(int typeCode, String location, String customerNumber)
	{
		this.typeCode = typeCode;
		this.location = location;
		this.customer = customerNumber;
	}

	/**
	 * Only rawData is set, and every other field keeps its default.
	 */
	public AuftragItem(String text)
	{
		rawData = text;
	}

	/**
	 * Konstruktor
	 *  @param isUrgent          Eilig
	 * @param loadingLocation   Ladestelle
	 * @param sideCode          Seitenkennung
	 * @param district          Teilgebiet
	 * @param sequence          Fahrauftrags-Laufnummer
	 * @param customerNumber    Kundennummer
	 * @param namePrefix        Namenszusatz
	 * @param startAutoIndex    Startwert
	 * @param endAutoIndex      Endwert
	 * @param typeCode          Auftragstyp
	 * @param customerName      Kundenname
	 * @param isLocked          Auftrag gesperrt
	 * @param timeFrom          Reihenfolge-Uhrzeit Beginn
	 * @param timeTo            Reihenfolge-Uhrzeit Ende
	 * @param priority          Priorittaet
	 * @param isCancelled       Auftrag ist storniert
	 * @param reference         Referenz
	 * @param comment           Kommentare
	 * @param shiftTime         Solluhrzeit
	 * @param extraInfo         zusaetzliche Info
	 * @param dateFrom          Lieferdatum
	 * @param dateTo            Lieferdatum
	 * @param rangeStart        Reihenfolge-Starttermin
	 * @param rangeEnd          Reihenfolge-Endtermin
	 * @param sortOrder         Sortierreihenfolge
	 */
	public AuftragItem(boolean isUrgent,
			String loadingLocation,
			String sideCode,
			String district,
			String sequence,
			String customerNumber,
			String namePrefix,
			int startAutoIndex,
			int endAutoIndex,
			int typeCode,
			String customerName,
			boolean isLocked,
			Date timeFrom,
			Date timeTo,
			int priority,
			boolean isCancelled,
			String reference,
			String comment,
			String shiftTime,
			String extraInfo,
			String dateFrom,
			String dateTo,
			Date rangeStart,
			Date rangeEnd,
			int sortOrder,
			String licencePlate,
			int statusId,
			String colorCode,
			String note)
	{
		initialize(isUrgent,
				loadingLocation,
				sideCode,
				district,
				sequence,
				customerNumber,
				namePrefix,
				startAutoIndex,
				endAutoIndex,
				typeCode,
				customerName,
				isLocked,
				timeFrom,
				timeTo,
				priority,
				isCancelled,
				reference,
				comment,
				shiftTime,
				extraInfo,
				dateFrom,
				dateTo,
				rangeStart,
				rangeEnd,
				sortOrder,
				licencePlate,
				statusId,
				colorCode,
				note);
	}

	/**
	 * Joins location and subCode as "location/subCode", where a null side appears as "null"
	 * through string concatenation, and passes that with typeCode and zone to AppUtils.buildLabel.
	 * extraInfo is passed only when it is present and the settings allow it, otherwise null.
	 */
	public String buildDescription()
	{
		String id = location + "/" + subCode;
		String extra = null;
		if(extraInfo != null && AppSettings.getInstance().showExtraInfo())
		{
			// nur wenn gewünscht anzeigen
			extra = extraInfo;
		}

		return AppUtils.buildLabel(typeCode, zone, extra, id);
	}

	/**
	 * Several arguments land in fields with other names: sequence goes to subCode, namePrefix to
	 * zone, customerName to description, and dateFrom and dateTo are parsed into fromDate and
	 * endDate.
	 */
	private void initialize(boolean isUrgent,
			String loadingLocation,
			String sideCode,
			String district,
			String sequence,
			String customerNumber,
			String namePrefix,
			int startAutoIndex,
			int endAutoIndex,
			int typeCode,
			String customerName,
			boolean isLocked,
			Date timeFrom,
			Date timeTo,
			int priority,
			boolean isCancelled,
			String reference,
			String comment,
			String shiftTime,
			String extraInfo,
			String dateFrom,
			String dateTo,
			Date rangeStart,
			Date rangeEnd,
			int sortOrder,
			String licencePlate,
			int statusId,
			String colorCode,
			String note)
	{
		this.location = loadingLocation;
		this.sideCode = sideCode;
		this.subCode = sequence;
		this.district = district;
		this.isUrgent = isUrgent;
		this.customer = customerNumber;
		this.zone = namePrefix;
		this.startIndex = startAutoIndex;
		this.endIndex = endAutoIndex;
		this.typeCode = typeCode;
		// The hash is always prepended, so colorCode is expected without one, e.g. "FF0000"
		// becomes "#FF0000".
		this.colorCode = "#" + colorCode;
		this.description = customerName;
		this.isLocked = isLocked;
		this.timeStart = timeFrom;
		this.timeEnd = timeTo;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.statusId = statusId;
		this.sortOrder = sortOrder;
		this.licensePlate = licencePlate;
		this.note = note;

		// These read the fields assigned just above, so they must stay after the assignments of
		// timeStart, timeEnd, rangeStart and rangeEnd.
		timeRange = formatRange(timeStart, timeEnd);
		dateRange = formatRange(rangeStart, rangeEnd);

		this.priority = priority;
		this.isCancelled = isCancelled;
		this.reference = reference;
		this.comment = comment;
		// This is derived before the null and empty check below, so AppUtils.toDisplayTime
		// receives shiftTime exactly as passed.
		this.displayTime = AppUtils.toDisplayTime(shiftTime);

		// Solluhrzeit kann fehlen
		try {
			if (shiftTime != null && shiftTime.length() > 0) {
				// A 12-character value gets two trailing zeros, making 14 characters, so both
				// lengths go through the same DateFormatter2; any other length is parsed as it is.
				if (shiftTime.length() == 12) {
					shiftTime += "00";
				}
				this.targetDate = AppUtils.DateFormatter2.parse(shiftTime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.extraInfo = extraInfo;
		if (dateFrom != null && dateFrom.length() > 0) {
			try {
				// Unlike shiftTime, dateFrom always gets "00" appended, whatever its length;
				// dateTo below is handled the same way.
				fromDate = AppUtils.DateFormatter2.parse(dateFrom + "00");
			} catch (ParseException e) {
				e.printStackTrace();
				Log.e("AuftragItem", "INIT", e);

			}
		}
		if (dateTo != null && dateTo.length() > 0) {
			try {
				endDate = AppUtils.DateFormatter2.parse(dateTo + "00");
			} catch (ParseException e) {
				e.printStackTrace();
				Log.e("AuftragItem", "INIT", e);

			}
		}
	}

	/**
	 * beladestatus compares the result of this same mapping with 10 and 20 to pick its unloading
	 * status type.
	 */
	public int getLabel()
	{
		return JobDatabase.mapTypForEntladung(typeCode, isLocked);
	}

	/**
	 * Rebuilds only when both ends are set; otherwise dateRange keeps its previous value, although
	 * formatRange would also handle one open end.
	 */
	public void refreshDateRange()
	{
		if (rangeStart != null && rangeEnd != null)
			dateRange = formatRange(rangeStart, rangeEnd);
	}

	/**
	 * Both dates set gives AppUtils.joinRange of two DateFormatter2 strings; only the end set
	 * gives the R.string.Bis text plus the end in TimeFormatter; only the start set gives
	 * R.string.Von plus the start in TimeFormatter. Neither set, or any exception, which is
	 * logged, returns null.
	 */
	private String formatRange(Date start, Date end)
	{
		try
		{
			if (start != null && end != null)
			{
				return AppUtils.joinRange(AppUtils.DateFormatter2.format(start), AppUtils.DateFormatter2.format(end));
			}
			else if (end != null)
				return GlobalApp.appContext.getResources().getString(R.string.Bis) + " " + AppUtils.TimeFormatter.format(end);
			else
			if( start != null)
				return GlobalApp.appContext.getResources().getString(R.string.Von) + " " + AppUtils.TimeFormatter.format(start);
		}
		catch (Exception e)
		{
			Log.e("AuftragItem", e.toString());
		}
		return null;
	}
}
