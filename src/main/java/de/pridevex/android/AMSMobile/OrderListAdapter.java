/*
 * Renders a list of AuftragItem entries as rows, choosing one of four row kinds in getView: an
 * info row (typeCode -1), an accept/reject row (typeCode -2), a group header (non-empty rawData)
 * or a normal order row. Inflated rows keep their child views in a ViewHolder stored as the row
 * tag. Every bind therefore resets the visibility, style and text of each view it uses, because a
 * recycled row may have shown any other kind before. In landscape, each normal row starts a
 * BarcodeTask that queries JobDatabase on a background thread and draws the order's shipments into
 * a bitmap for the shipment icon. Click handlers cast the context to Auftragsliste, so the adapter
 * only works inside that activity.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.GlobalApp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The adapter-level onClick does nothing; rows install their own anonymous listeners in getView.
 */
public class OrderListAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<AuftragItem> orders;

	// Hilfsfelder
	int textSize; // Standard Schriftgröße
	boolean showBarcode; // Barcode einblenden oder nicht.
	boolean smallScreen; // kleiner Bildschirm
	boolean portrait; // true = Hochformat, false = Querformat
	int redColor; // Textfarbe Rot unter Android-Ressourcen
	int yellowColor; // Textfarbe Gelb unter Android-Ressourcen
	boolean deliveryMode; // Auftragsnummern anzeigen
	Drawable deliveryIcon, pickupIcon; // Icons Zusteller und Abholer
	String tourDoneText, unloadDoneText; // Texte für abgeschlossene Gruppen

	public OrderListAdapter(Context context, List<AuftragItem> values) {
		super();
		this.context = context;
		this.orders = values;

		// Auslesen der relevanten Settings
		AppSettings settings = AppSettings.getInstance();
		textSize = GlobalApp.getItemSize();
		showBarcode = settings.isShowBarcode();
		// A short screen side of 320 or less counts as small, e.g. 320 gives true and 321 gives
		// false.
		smallScreen = GlobalApp.getShortSide() < 321;
		portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		redColor = GlobalApp.appContext.getResources().getColor(R.color.myred);
		yellowColor = GlobalApp.appContext.getResources().getColor(R.color.myyellow);
		deliveryMode = settings.isShowOrderId();
		deliveryIcon = context.getResources().getDrawable(R.drawable.zusteller);
		pickupIcon = context.getResources().getDrawable(R.drawable.abholer);
		tourDoneText = context.getString(R.string.TourFertig);
		unloadDoneText = context.getString(R.string.EntladungFertig);
	}

	public int getCount() {
		return orders.size();
	}

	public Object getItem(int position) {
		return orders.get(position);
	}

	/**
	 * The id is the position, so ids change whenever the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AuftragItem item = orders.get(position);
		ViewHolder holder;
		View rowView = convertView;

		if (null == rowView) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			rowView = inflater.inflate(R.layout.auftrag_row, null);
			holder = new ViewHolder();

			holder.background = (LinearLayout) rowView
					.findViewById(R.id.LinearLayoutAuftragRowBackground);
			// This field is set only when the row is inflated, so on a recycled row it holds the
			// colour of the item that first created it; binding uses item.colorCode directly.
			holder.colorValue = item.colorCode;
			holder.nameView = (TextView) rowView
					.findViewById(R.id.tvAuftragRowName);
			holder.plzView = (TextView) rowView
					.findViewById(R.id.tvAuftragRowPLZ); // Adressenliste
			holder.addressView = (TextView) rowView
					.findViewById(R.id.tvAuftragRowAdresse); // Adressenliste
			holder.cityView = (TextView) rowView
					.findViewById(R.id.tvAuftragRowOrt); // Adressenliste
			holder.timeView = (TextView) rowView
					.findViewById(R.id.tvAuftragZeit); // Adressenliste
			holder.typeIcon = (ImageView) rowView
					.findViewById(R.id.ImageViewAuftragstyp); // Adressenliste
			holder.orderIdView = (TextView) rowView
					.findViewById(R.id.tvAuftragsId); // Adressenliste
			holder.statusView = (TextView) rowView
					.findViewById(R.id.TextViewStatus); // Adressenliste
			holder.shipmentIcon = (ImageView) rowView
					.findViewById(R.id.imageViewSendungen); // Adressenliste
			holder.noteView = (TextView) rowView
					.findViewById(R.id.textViewHinweistext); // Adressenliste
			holder.ggvsIcon = (ImageView) rowView.findViewById(R.id.imgGGVS); // Adressenliste
			holder.timeIcon = (ImageView) rowView.findViewById(R.id.imageViewZeit); // Adressenliste
			holder.groupIcon = (ImageView) rowView
					.findViewById(R.id.imageViewAdresseGruppiert); // Adressenliste
			holder.groupLayout = (RelativeLayout) rowView
					.findViewById(R.id.RelativeLayoutAdresseGruppiert); // Adressenliste
			holder.countView = (TextView) rowView.findViewById(R.id.TextViewAnz); // Adressenliste
			holder.vazView = (TextView) rowView.findViewById(R.id.TextViewVAZ); // Adressenliste

			// Schriftgrößen ändern
			holder.plzView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 3);
			holder.addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.cityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 3);
			holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 3);
			holder.orderIdView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 3);
			holder.vazView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 3);
			holder.background.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.my_border_job));
			holder.swipeLayout = (LinearLayout) rowView.findViewById(R.id.LinearLayoutAA);
			holder.rejectButton = (Button) rowView.findViewById(R.id.ButtonAblehnen);
			holder.acceptButton = (Button) rowView.findViewById(R.id.ButtonAnnehmen);

			// Sendungsicon
			if (portrait) {
				// im Hochformat kein Sendungs-Icon
				holder.shipmentIcon.setVisibility(View.GONE);
			}

			// Auf kleinen Bildschirmen Schriftgrößen anpassen
			if (smallScreen) {
				// On small screens the name, address, city and postcode drop to the base size and
				// time to base minus 3, e.g. 20 and 17 instead of 23 and 17 for the name and time.
				int diff = -3;
				holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						GlobalApp.getItemSize() + diff);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						GlobalApp.getItemSize());
				holder.addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						GlobalApp.getItemSize());
				holder.cityView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						GlobalApp.getItemSize());
				holder.plzView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						GlobalApp.getItemSize());
			}

			// Auftragsnummern nur bei entsprechender Einstellung sichtbar
			if (!deliveryMode) {
				holder.orderIdView.setVisibility(View.GONE);
			}

			// Storing the holder as the tag lets the else branch skip every findViewById on reuse.
			rowView.setTag(holder);

		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// The suffix marks urgent items with 20 and all others with 10; with zone "A1" an urgent
		// item's postcode view gets "tvPLZ_A1_Typ_20".
		String typ = "_Typ_10";
		if (item.isUrgent)
			typ = "_Typ_20";

		// Content Description
		holder.plzView.setContentDescription("tvPLZ_" + item.zone + typ);
		holder.nameView.setContentDescription("tvName_" + item.zone + typ);
		holder.addressView.setContentDescription("tvAdresse_" + item.zone + typ);
		holder.cityView.setContentDescription("tvOrt_" + item.zone + typ);
		holder.timeView.setContentDescription("tvTime_" + item.zone + typ);
		holder.statusView.setContentDescription("tvStatus_" + item.zone + typ);
		holder.orderIdView.setContentDescription("tvAuftragsNr_" + item.zone + typ);
		holder.noteView.setContentDescription("tvHinweistext_" + item.zone + typ);
		holder.vazView.setContentDescription("tvVAZ_" + item.zone + typ);
		holder.countView.setContentDescription("tvAnz" + item.zone + typ);
		holder.groupLayout.setContentDescription("rlAdresseGruppiert" + item.zone + typ);

		// Sonderbehandlung für Infozeile
		if (item.typeCode == -1) {
			// GRUNDEINSTELLUNG
			rowView.setContentDescription("CV_Info");
			holder.statusView.setText(item.location);
			showInfoRow(holder);

			// Hintergrundfarbe setzen
			applyBackgroundColor(holder.background, item.colorCode);
			return rowView;
		}

		// Sonderbehandlung für ANNEHMEN ABLEHNEN
		if (item.typeCode == -2) {
			rowView.setContentDescription("CV_ANNEHMEN_ABLEHNEN");
			showAcceptRejectRow(holder);

			// The reject setting is read on each bind, unlike the settings cached in the
			// constructor.
			AppSettings settings = AppSettings.getInstance();
			if (settings.isRejectDisabled()) {
				holder.rejectButton.setVisibility(View.GONE);
			} else {
				holder.rejectButton.setVisibility(View.VISIBLE);
			}
			holder.acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Auftragsliste liste = (Auftragsliste) context;
					liste.finishGroup(item.customer);
				}
			});
			holder.rejectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Auftragsliste liste = (Auftragsliste) context;
					liste.openStornoForTour(item.customer);
				}
			});
			return rowView;
		}

		// Sonderbehandlung für Gruppen
		holder.background.setVisibility(View.VISIBLE);
		holder.swipeLayout.setVisibility(View.GONE);

		rowView.setContentDescription("ANR_" + item.zone + typ);

		// The tag must be set before the BarcodeTask below is created: its constructor reads the
		// tag and applyBitmap compares it again to detect that the row was rebound.
		if (!portrait) {
			holder.shipmentIcon.setTag(item);
		}

		// Gruppierung?
		if (item.rawData != null && item.rawData.length() > 0) {
			// Erste Zeile mit Gruppenbezeichnung
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(item.rawData);
			holder.nameView.setContentDescription("Gruppierung_" + item.rawData);

			// A header of exactly two spaces is drawn without the underline.
			boolean showLine = !item.rawData.equals("  ");

			// The completed-tour and completed-unload headers are drawn at double size, e.g. 40 px
			// for a base of 20, and never underlined.
			if (item.rawData.equals(unloadDoneText) || item.rawData.equals(tourDoneText)) {
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2);
				showLine = false;
			} else
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 3);

			// Grundeinstellungen für Header mit Unterstreichung
			styleGroupRow(holder, true, showLine);

			// Hintergrundfarbe setzen
			applyBackgroundColor(holder.background, item.colorCode);

			return rowView;
		}

		// GRUNDEINSTELLUNG
		// NameView ist Location im Normalfall
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 3);
		styleGroupRow(holder, false, true);

		// Hintergrundfarbe setzen
		applyBackgroundColor(holder.background, item.colorCode);

		// Barcodes?
		if (showBarcode)
			setTextOrHide(holder.statusView, item.reference);
		else
			holder.statusView.setVisibility(View.GONE);

		// VAZ nur ohne Zeitfenster anzeigen
		if (item.displayTime != null && item.displayTime.length() > 0
				&& (item.fromDate == null || item.endDate == null)) {
			holder.vazView.setText(item.displayTime);
			holder.vazView.setVisibility(View.VISIBLE);
		} else {
			holder.vazView.setVisibility(View.GONE);
		}

		// Hinweis
		setTextOrHide(holder.noteView, item.comment);
		// location-Feld
		holder.nameView.setText(item.location);
		// Address
		holder.addressView.setText(item.sideCode);
		// Ort
		holder.cityView.setText(item.subCode);
		holder.nameView.setVisibility(View.VISIBLE);
		holder.addressView.setVisibility(View.VISIBLE);
		holder.cityView.setVisibility(View.VISIBLE);
		// GGVS Icon
		if (item.isCancelled) {
			holder.ggvsIcon.setVisibility(View.VISIBLE);
			holder.ggvsIcon.setContentDescription("GGVSIcon_" + item.zone);
		} else
			holder.ggvsIcon.setVisibility(View.GONE);

		// PLZ
		holder.plzView.setText(item.district);
		holder.plzView.setVisibility(View.VISIBLE);
		// With deliveryMode the zone is shown in brackets, e.g. zone "17" gives "[17]"; a null
		// zone clears the text so a recycled row shows nothing.
		if (deliveryMode) {
			holder.orderIdView.setVisibility(View.VISIBLE);
			if (null != item.zone) {
				if (smallScreen)
					holder.orderIdView
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());

				holder.orderIdView.setText("[" + item.zone + "]");
			} else
				holder.orderIdView.setText("");
		}

		// Zeit Icon und Text setzen
		// Unterschieden ob Zeitpunkte oder Zeitfenster
		if (item.fromDate != null && item.endDate != null) {
			String time = item.timeRange;
			if (item.rangeStart != null || item.rangeEnd != null) {
				time = item.dateRange;
			}
			if (time != null && item.targetDate != null) {
				holder.timeView.setVisibility(View.VISIBLE);
				holder.timeIcon.setVisibility(View.VISIBLE);
				Date now = item.targetDate;
				Resources res = holder.timeView.getResources();

				if (now.after(item.endDate)) {
					holder.timeView.setText(time);
					holder.timeView.setTextColor(redColor);
					holder.timeIcon.setImageDrawable(res
							.getDrawable(R.drawable.zeit_status_verspaetung));
					holder.timeIcon.setContentDescription("zeit_status_verspaetung_"
							+ item.zone);
				} else if (now.after(item.fromDate)) {
					holder.timeView.setText(time);
					holder.timeView.setTextColor(Color.BLACK);
					holder.timeIcon.setImageDrawable(res
							.getDrawable(R.drawable.zeit_status_warnung));
					holder.timeIcon.setContentDescription("zeit_status_warnung_"
							+ item.zone);
				} else {
					holder.timeView.setText(time);
					holder.timeIcon.setImageDrawable(res
							.getDrawable(R.drawable.zeit_status_rechtzeitig));

					holder.timeIcon.setContentDescription("zeit_status_rechtzeitig_"
							+ item.zone);

					holder.timeView.setTextColor(Color.BLACK);
				}
			} else {
				holder.timeView.setVisibility(View.GONE);
				holder.timeIcon.setVisibility(View.GONE);
			}
		} else if (item.timeEnd != null || item.timeStart != null
				|| item.rangeStart != null || item.rangeEnd != null) {
			Date timeStart = item.timeStart;
			Date timeEnd = item.timeEnd;
			String time = item.timeRange;
			if (item.rangeStart != null || item.rangeEnd != null) {
				time = item.dateRange;
				timeStart = item.rangeStart;
				timeEnd = item.rangeEnd;
			}
			if (time != null) {
				holder.timeView.setVisibility(View.VISIBLE);
				holder.timeIcon.setVisibility(View.VISIBLE);
				Date now = AppUtils.now();
				Resources res = holder.timeView.getResources();

				if (timeEnd != null && now.after(timeEnd)) {
					holder.timeView.setText(time);
					holder.timeView.setTextColor(redColor);
					holder.timeIcon.setImageDrawable(res
							.getDrawable(R.drawable.zeit_status_verspaetung));
					holder.timeIcon.setContentDescription("zeit_status_verspaetung_"
							+ item.zone);
				} else if (timeStart != null && now.after(timeStart)) {
					holder.timeView.setText(time);
					holder.timeIcon.setImageDrawable(res
							.getDrawable(R.drawable.zeit_status_warnung));
					holder.timeView.setTextColor(Color.BLACK);
					holder.timeIcon.setContentDescription("zeit_status_warnung_"
							+ item.zone);
				} else {
					holder.timeView.setText(time);
					holder.timeIcon.setImageDrawable(res
							.getDrawable(R.drawable.zeit_status_rechtzeitig));

					holder.timeIcon.setContentDescription("zeit_status_rechtzeitig_"
							+ item.zone);

					holder.timeView.setTextColor(Color.BLACK);
				}
			} else {
				holder.timeView.setVisibility(View.GONE);
				holder.timeIcon.setVisibility(View.GONE);
			}

		} else {
			holder.timeView.setVisibility(View.GONE);
			holder.timeIcon.setVisibility(View.GONE);
		}

		// Selected or marked orders hide the type icon and use item.loadCount as the status text
		// colour.
		if (item.isSelected || item.isMarked) {
			holder.typeIcon.setVisibility(View.GONE);
			holder.statusView.setTextColor(item.loadCount);
		} else {
			holder.typeIcon.setVisibility(View.VISIBLE);
			// iconState remembers which drawable the recycled ImageView already holds (0 before
			// the first bind), so the drawable is only set when the kind changes.
			if (item.isUrgent) {
				if (holder.iconState != 20) {
					holder.typeIcon.setImageDrawable(deliveryIcon);
					holder.iconState = 20;
				}
				holder.typeIcon
						.setContentDescription("dZusteller_" + item.zone);

			} else if (!item.isUrgent) {
				if (holder.iconState != 10) {
					holder.typeIcon.setImageDrawable(pickupIcon);
					holder.iconState = 10;
				}
				holder.typeIcon.setContentDescription("dAbholer_" + item.zone);
			}
		}

		// Sendungen asynchron als Bild zeichnen
		if (!portrait) {
			holder.shipmentIcon.setVisibility(View.INVISIBLE);

			new BarcodeTask(holder.shipmentIcon).execute(new String[] { item.customer,
					String.valueOf(item.isSelected), String.valueOf(item.isMarked),
					String.valueOf(item.typeCode) });
		}

		// Adresse gruppiert
		// Gruppiert
		if (item.group == AuftragItem.GroupState.GruppeGeschlossen) {

			holder.groupIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.down));
			holder.countView.setText(String.valueOf(item.groupNumber));

			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupIcon.setContentDescription("iv_AdressGruppiert_" + item.zone);

			// Bei Klick wird eine ID übergeben. Mit dieser kann danach
			// ermittelt werden welche Adressen gruppiert werden sollen
			holder.groupIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Auftragsliste liste = ((Auftragsliste) context);
					String val = item.customer;
					if (item.isUrgent)
						val += "z";
					else
						val += "a";
					Log.i("AMS", "Gruppe Anzeigen: " + val);
					liste.groupFilter.add(val);
					liste.getIntent().putStringArrayListExtra("listGruppeAnzeigen",
							liste.groupFilter);

					liste.reloadJobs();
				}
			});

		} else if (item.group == AuftragItem.GroupState.GruppeGeoeffnet) {

			holder.groupIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.up));
			holder.countView.setText(String.valueOf(item.groupNumber));

			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupIcon.setContentDescription("iv_AdressGruppiert_" + item.zone);

			holder.groupIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Auftragsliste liste = ((Auftragsliste) context);
					String val = item.customer;
					if (item.isUrgent)
						val += "z";
					else
						val += "a";
					Log.i("AMS", "Gruppe Schließen: " + val);

					liste.groupFilter.remove(val);
					liste.getIntent().putStringArrayListExtra("listGruppeAnzeigen",
							liste.groupFilter);

					liste.reloadJobs();
				}
			});
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}

		return rowView;
	}

	/**
	 * Matches "#" followed by exactly three or six hex digits, e.g. "#FA0" or "#FFAA00".
	 */
	private static Pattern HEX_COLOR_PATTERN = Pattern
			.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

	/**
	 * Setzt die Hintergrundfarbe des Layouts
	 * 
	 * @param ll
	 *          Layout
	 * @param colorValue
	 *          als String!
	 */
	private void applyBackgroundColor(LinearLayout ll, String colorValue) {
		// The literal "#null" becomes white; a plain null colour leaves the background untouched.
		if (colorValue != null && "#null".equals(colorValue)) {
			colorValue = "#FFFFFF";
		}

		// The background must be a LayerDrawable with a GradientDrawable under the my_border_item
		// layer. After a group header replaced it with a plain colour, the cast throws and is
		// swallowed, so the header stays transparent. An unparsable colour also throws and leaves
		// the previous fill in place.
		if (ll != null && colorValue != null) {
			try {
				LayerDrawable background;
				background = (LayerDrawable) ll.getBackground();

				GradientDrawable shape = (GradientDrawable) background
						.findDrawableByLayerId(R.id.my_border_item);
				if (shape != null) {
					shape.setColor(Color.parseColor(colorValue));
					ll.setContentDescription("color_" + colorValue);
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

	/**
	 * Helper method for setting values or hiding ui stuff
	 * 
	 * @param v
	 * @param setText
	 */
	private void setTextOrHide(TextView v, String setText) {
		// Null and empty text both hide the view; the old text is left in place but is not shown.
		if (setText != null && setText.length() > 0) {
			v.setText(setText);
			v.setVisibility(View.VISIBLE);
		} else
			v.setVisibility(View.GONE);
	}

	/**
	 * Der View wird wie eine Info-Row dargestellt
	 * 
	 * @param holder
	 */
	void showInfoRow(ViewHolder holder) {
		holder.background.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.my_border_job));
		holder.background.setVisibility(View.VISIBLE);

		holder.nameView.setVisibility(View.GONE);
		holder.plzView.setVisibility(View.GONE);
		holder.addressView.setVisibility(View.GONE);
		holder.cityView.setVisibility(View.GONE);
		holder.timeView.setVisibility(View.GONE);
		holder.typeIcon.setVisibility(View.GONE);
		holder.orderIdView.setVisibility(View.GONE);
		holder.shipmentIcon.setVisibility(View.GONE);
		holder.noteView.setVisibility(View.GONE);
		holder.vazView.setVisibility(View.GONE);
		holder.statusView.setVisibility(View.VISIBLE);

		holder.ggvsIcon.setVisibility(View.GONE);
		holder.timeIcon.setVisibility(View.GONE);
		holder.orderIdView.setVisibility(View.GONE);
		holder.groupLayout.setVisibility(View.GONE);

		holder.swipeLayout.setVisibility(View.GONE);
	}

	/**
	 * Hides the whole order content, including the bordered background, and shows only the
	 * accept/reject buttons.
	 */
	void showAcceptRejectRow(ViewHolder holder) {
		holder.background.setVisibility(View.GONE);

		holder.nameView.setVisibility(View.GONE);
		holder.plzView.setVisibility(View.GONE);
		holder.addressView.setVisibility(View.GONE);
		holder.cityView.setVisibility(View.GONE);
		holder.timeView.setVisibility(View.GONE);
		holder.typeIcon.setVisibility(View.GONE);
		holder.orderIdView.setVisibility(View.GONE);
		holder.shipmentIcon.setVisibility(View.GONE);
		holder.noteView.setVisibility(View.GONE);
		holder.vazView.setVisibility(View.GONE);
		holder.statusView.setVisibility(View.GONE);

		holder.ggvsIcon.setVisibility(View.GONE);
		holder.timeIcon.setVisibility(View.GONE);
		holder.orderIdView.setVisibility(View.GONE);
		holder.groupLayout.setVisibility(View.GONE);

		holder.swipeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Grundeinstellungen für Header mit Unterstreichung
	 * 
	 * @param holder
	 * @param gruppierung
	 * @param underline
	 */
	protected void styleGroupRow(ViewHolder holder, boolean gruppierung, boolean underline) {
		if (gruppierung) {
			holder.nameView.setTextColor(Color.parseColor("#633e96"));
			if (underline) {
				holder.nameView.setBackgroundResource(R.drawable.underline);
			} else {
				holder.nameView.setBackgroundColor(Color.TRANSPARENT);
			}
			holder.plzView.setVisibility(View.GONE);
			holder.addressView.setVisibility(View.GONE);
			holder.cityView.setVisibility(View.GONE);
			holder.timeView.setVisibility(View.GONE);
			holder.typeIcon.setVisibility(View.GONE);
			holder.orderIdView.setVisibility(View.GONE);
			holder.background.setBackgroundColor(Color.TRANSPARENT);
			holder.shipmentIcon.setVisibility(View.GONE);
			holder.noteView.setVisibility(View.GONE);
			holder.vazView.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.GONE);
			holder.ggvsIcon.setVisibility(View.GONE);
			holder.timeIcon.setVisibility(View.GONE);
			holder.orderIdView.setVisibility(View.GONE);
			holder.groupLayout.setVisibility(View.GONE);
		} else {
			holder.background.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.my_border_job));
			// The name's paint flags are copied from the postcode view with bit 0x100 cleared.
			holder.nameView.setPaintFlags(holder.plzView.getPaintFlags()
					& ~0x100);
			holder.nameView.setTextColor(Color.BLACK);
			holder.nameView.setBackgroundColor(Color.TRANSPARENT);

			holder.nameView.setVisibility(View.VISIBLE);
			holder.plzView.setVisibility(View.VISIBLE);
			holder.addressView.setVisibility(View.VISIBLE);
			holder.cityView.setVisibility(View.VISIBLE);
			holder.timeView.setVisibility(View.VISIBLE);
			holder.typeIcon.setVisibility(View.VISIBLE);
			// VAZ starts hidden; getView shows it again only when its condition holds.
			holder.vazView.setVisibility(View.GONE);
		}
	}

	/**
	 * Created once per inflated row and kept as the row's tag, so all fields refer to views of
	 * that one row.
	 */
	protected class ViewHolder {
		public LinearLayout background;
		public TextView nameView;
		public TextView addressView;
		public TextView plzView;
		public TextView cityView;
		public TextView statusView;
		public TextView noteView;
		public TextView orderIdView;
		public TextView timeView;
		public ImageView timeIcon;
		public ImageView typeIcon;
		public ImageView ggvsIcon;
		public TextView vazView;
		public ImageView shipmentIcon;

		public ImageView groupIcon;
		public TextView countView;
		public RelativeLayout groupLayout;
		public String colorValue;

		public int iconState; // 10,20 for abholer ,zusteller

		// A+A layout
		public LinearLayout swipeLayout;
		public Button rejectButton;
		public Button acceptButton;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Created and executed on the UI thread: the constructor captures the bound item and current
	 * size, doInBackground draws the bitmap, and onPostExecute applies it on the UI thread.
	 */
	@SuppressWarnings("unchecked")
	protected class BarcodeTask extends AsyncTask {
		/**
		 * Holding the ImageView weakly lets a discarded row be collected while the task still
		 * runs.
		 */
		private final WeakReference imageViewRef;
		private String orderId;

		AuftragItem order;

		int viewHeight = 0, viewWidth = 0;
		boolean withBarcode = false;
		boolean withStatusName = false;
		int status = 0;

		/**
		 * Counts rows fully drawn; applyBitmap shows nothing when it stays 0.
		 */
		int drawnLines = 0;

		@Override
		protected Object doInBackground(Object[] params) {
			return renderBitmap((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyBitmap((Bitmap) result);
		}

		/**
		 * Width and height may still be 0 here if the row has not been laid out yet; renderBitmap
		 * then waits for a measured width.
		 */
		public BarcodeTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			order = (AuftragItem) imageView.getTag();
			imageViewRef = new WeakReference(imageView);
			viewHeight = imageView.getHeight();
			viewWidth = imageView.getWidth();
		}

		/**
		 * Zeichnet die Sendungen des Auftrags als Bitmap für den ImageView
		 * 
		 * @param params
		 *          0=Auftrags-Kennung, 1 und 2 = Flags, 3 = Typ
		 * @return das Bitmap oder null
		 */
		protected Bitmap renderBitmap(String... params) {
			orderId = params[0];
			withBarcode = Boolean.parseBoolean(params[1]);
			withStatusName = Boolean.parseBoolean(params[2]);
			status = Integer.parseInt(params[3]);
			int idxBarcode = 0, idxDescription = 0;
			QueryResult result = null;
			if (withBarcode) {
				result = JobDatabase.queryColli(orderId, 31);
				idxBarcode = result.getColumnIndex("Barcode");
				idxDescription = result.getColumnIndex("statusname");
			} else if (withStatusName) {
				if (status == 10) {
					result = JobDatabase.queryColli(orderId, 41);
					idxBarcode = result.getColumnIndex("Barcode");
					idxDescription = result.getColumnIndex("statusname");
				} else {
					result = JobDatabase.queryColli(orderId, 42);
					idxBarcode = result.getColumnIndex("Barcode");
					idxDescription = result.getColumnIndex("statusname");
				}
			} else {
				result = JobDatabase.queryShipmentsForJob(orderId);
				idxBarcode = 0;
				idxDescription = 0;
			}

			// get a reference to the ImageView
			ImageView iv = (ImageView) imageViewRef.get();
			if (iv == null) {
				return null;
			}

			int offset = 0;
			int textSize = GlobalApp.getItemSize(); // ich brauch nur die Größe
			float lineHeight = textSize + 2;

			// An empty result yields null, which applyBitmap ignores, so the icon stays invisible.
			if (!result.moveToFirst()) {
				result.close();
				return null;
			}

			// warten, bis der View gemessen ist
			try {
				if (viewWidth == 0) {
					do {
						Thread.sleep(2);
						viewWidth = iv.getWidth();
					} while (viewWidth <= 0);
					viewHeight = iv.getHeight();
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			final Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);

			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			p.setColor(Color.TRANSPARENT);
			c.drawPaint(p);

			p.setColor(Color.BLACK);
			p.setTextSize(textSize);

			// Columns are spaced by measured glyph widths: with "6" 10 px and "W" 15 px, the count
			// column ends at 45 and the name starts at 45 + 2·15 + 5·10 = 125.
			float sx = 0.0f;
			float fontWidthW = p.measureText("W");
			float fontWidth = p.measureText("6");
			float offsetAnzeigeX = sx;

			int Anzeigeanzahl = 2;
			float offsetANZX = offsetAnzeigeX + (fontWidth * 4.5f);

			int AnzeigePLZ = 5;
			float offsetPLZX = offsetANZX + fontWidthW * Anzeigeanzahl
					+ (fontWidth * AnzeigePLZ);
			// Line n has its baseline at n·lineHeight, e.g. base 20 gives lineHeight 22 and
			// baselines at 22, 44 and 66.
			int line = 1;
			do {
				float sy = line;
				if (withBarcode) {
					String stext = result.getStringAt(idxBarcode) + " "
							+ result.getStringAt(idxDescription);

					c.drawText(stext, offsetPLZX, offset + sy * lineHeight, p);
				} else if (withStatusName) {
					String name = result.getStringAt(idxBarcode);
					String status2 = result.getStringAt(idxDescription);

					c.drawText(name + " " + status2, offsetPLZX, offset + sy * lineHeight, p);

				} else {
					// Column 1 is read both as an int for the right-aligned count and as a string
					// that decides whether the count is drawn; column 2 starts at the count edge,
					// column 3 is right-aligned before the name, and column 0 is the name.
					int ANZ = result.getIntAt(1);
					String PLZStr = result.getStringAt(1);
					String Ort = result.getStringAt(2);
					int Menge = result.getIntAt(3);
					String MengeStr = result.getStringAt(3);
					String Name = result.getStringAt(0);

					if (PLZStr != null && PLZStr.length() > 0) {
						// rechts ausgerichtet
						p.setTextAlign(Paint.Align.RIGHT);
						c.drawText(String.valueOf(ANZ), offsetANZX - fontWidth / 2, offset + sy
								* lineHeight, p);
						p.setTextAlign(Paint.Align.LEFT);
					}

					if (Ort != null && Ort.length() > 0) {
						c.drawText(Ort, offsetANZX, offset + sy * lineHeight, p);
					}

					if (MengeStr != null && MengeStr.length() > 0) {
						// rechts ausgerichtet
						p.setTextAlign(Paint.Align.RIGHT);
						c.drawText(String.valueOf(Menge), offsetPLZX - fontWidth / 2,
								offset + sy * lineHeight, p);
						p.setTextAlign(Paint.Align.LEFT);
					}

					if (Name != null && Name.length() > 0) {
						// Only on the last row that still fits, and only if more records follow,
						// is the name shortened one character at a time until it leaves room for
						// "...". If the width left is smaller than "..." itself, the loop stops
						// once the name is empty.
						if (offset + (sy + 1) * lineHeight > viewHeight && !result.isLast()) {
							while (Name.length() > 0 && p.measureText(Name) > (viewWidth - offsetPLZX - p
									.measureText("..."))) {
								Name = Name.substring(0, Name.length() - 1);
							}
						}
						c.drawText(Name, offsetPLZX, offset + sy * lineHeight, p);
					}

					if (offset + (sy + 1) * lineHeight > viewHeight && !result.isLast()) {
						p.setTextAlign(Paint.Align.RIGHT);
						c.drawText("...", viewWidth, offset + sy * lineHeight, p);
						p.setTextAlign(Paint.Align.LEFT);
						break;
					}
				}
				line++;
				// The break above skips this count, so the ellipsis line is not counted; with
				// height 40 and lineHeight 22 the first line already breaks, drawnLines stays 0
				// and the bitmap is never shown.
				drawnLines++;
			} while (result.moveToNext());

			result.close();

			return bitmap;
		}

		/**
		 * Runs on the UI thread. The bitmap is used only if the view still carries the same item
		 * instance; if the view's size changed since the task was created, the bitmap is discarded
		 * and a new task with the same parameters redraws at the new size.
		 */
		protected void applyBitmap(Bitmap bitmap) {
			if (bitmap == null)
				return;

			if (imageViewRef != null) {
				ImageView imageView = (ImageView) imageViewRef.get();
				if (imageView != null) {
					final AuftragItem bitmapData = (AuftragItem) imageView.getTag();

					if (bitmapData == order) {
						if (imageView.getWidth() != viewWidth
								|| imageView.getHeight() != viewHeight) {
							new BarcodeTask(imageView).execute(new String[] { orderId,
									String.valueOf(withBarcode), String.valueOf(withStatusName),
									String.valueOf(status) });
						} else if (drawnLines != 0) {
							imageView.setImageBitmap(bitmap);
							imageView.setVisibility(View.VISIBLE);
						}

					}
				}
			}
		}

	}

}
