/*
 * Shows a list of FilterItem rows and narrows them by a case-insensitive substring match on each
 * item's display text. The constructor stores one list as both the current items and the
 * unfiltered originals. Each filter pass searches the originals, and publishResults swaps in the
 * current list that getCount, getItem and getView then read. resetItems points the current list
 * back at the originals. Each row is inflated from one layout and its label is tagged with its
 * item, so a click handler can recover the item from the view alone.
 */
package ais.tools.apdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter<T> extends ArrayAdapter implements Filterable {
    /**
     * These are the rows shown now. Each filter result replaces this list, so its size drives
     * getCount.
     */
    List<FilterItem> items;
    /**
     * Every filter pass searches this list, so a shorter query brings back matches that a longer
     * one removed.
     */
    List<FilterItem> originalItems;
    Context context;
    Filter filter;

    public FilterAdapter(List<FilterItem> items, Context ctx) {
        super(ctx, R.layout.filter_spinner_row, items);
        this.items = items;
        context = ctx;
        this.originalItems = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    public FilterItem getItemAt(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // FilterItem does not override hashCode, so the row ids follow object identity rather than
        // the item's content.
        return items.get(i).hashCode();
    }

    private static class ViewHolder {
        public TextView label;
        public Object value;
        public Object display;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder = new ViewHolder();

        // A new row looks up its label once. A recycled row reuses the holder that an earlier call
        // stored in its tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.filter_spinner_row, null);
            viewHolder.label = (TextView) rowView.findViewById(R.id.filter_spinner_text);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        FilterItem currentItem = items.get(position);
        viewHolder.label.setText(currentItem.getDisplay());
        // The description is "MCID_" followed by the value, so the value "7" gives "MCID_7".
        viewHolder.label.setContentDescription("MCID_" + currentItem.getValue());
        viewHolder.value = currentItem.getValue();
        viewHolder.display = currentItem.getDisplay();
        viewHolder.label.setTag(currentItem);
        rowView.setTag(viewHolder);
        return rowView;
    }

    public void resetItems() {
        this.items = originalItems;
    }


    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults oReturn = new FilterResults();
            List<FilterItem> results = new ArrayList<FilterItem>();
            if (constraint != null && constraint.length() > 0) {
                for (FilterItem g : originalItems) {
                    // Both sides are uppercased first, so the constraint "ber" matches the display
                    // "Berlin".
                    if (g.getDisplay().toUpperCase().indexOf(
                            constraint.toString().toUpperCase()) > -1) {
                        results.add(g);
                    }
                }
                oReturn.values = results;
                oReturn.count = results.size();
            } else {
                // A null or empty constraint returns every original item.
                oReturn.values = originalItems;
                oReturn.count = originalItems.size();
            }

            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // performFiltering never reports a negative count, so this branch always swaps in the
            // new list.
            if (results.count >= 0) {
                items = (List<FilterItem>) results.values;
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused after that.
        if (filter == null)
            filter = new ItemFilter();
        return filter;
    }
}
