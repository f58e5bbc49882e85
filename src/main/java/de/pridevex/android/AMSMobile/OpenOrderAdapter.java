package de.pridevex.android.AMSMobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.List;

/**
 * The rows of RequestJoblist: for each open order that the server offers, its job number, and the
 * address with the time range and the note that RequestJoblist read for it. The adapter shows the
 * list it was made with, so that RequestJoblist's changes to that list show after
 * notifyDataSetChanged.
 */
public class OpenOrderAdapter extends ArrayAdapter<AuftragItem> {

	public OpenOrderAdapter(Context context, List<AuftragItem> orders) {
		super(context, android.R.layout.simple_list_item_2, orders);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		AuftragItem order = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(getContext().getString(R.string.Auftrag) + " " + order.zone);

		// RequestJoblist keeps the address in location (name), sideCode (street), district
		// (postcode) and subCode (town).
		StringBuilder details = new StringBuilder();
		append(details, order.location, "\n");
		append(details, order.sideCode, "\n");
		append(details, order.district, "\n");
		append(details, order.subCode, order.district != null ? " " : "\n");
		append(details, order.dateRange, "\n");
		append(details, order.comment, "\n");
		((TextView) view.findViewById(android.R.id.text2)).setText(details.toString());
		return view;
	}

	private static void append(StringBuilder text, String part, String separator) {
		if (part == null || part.length() == 0)
			return;
		if (text.length() > 0)
			text.append(separator);
		text.append(part);
	}
}
