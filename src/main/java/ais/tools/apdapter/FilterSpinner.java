/*
 * Shows a searchable list of the FilterItem objects passed in under the "list" extra and returns
 * the one the user picks. onCreate loads the items, binds them to a FilterAdapter, and wires an
 * edit field so that each text change runs the adapter's filter again. A click reads the item from
 * the tag on the row label. It then finishes with RESULT_OK, putting "success", "display" and
 * "value" into the starting Intent, which is returned as the result.
 */
package ais.tools.apdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.ArrayList;
import java.util.List;

public class FilterSpinner extends Activity {

    FilterAdapter adapter;
    List<FilterItem> items = new ArrayList<FilterItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_spinner);

        Bundle b = getIntent().getExtras();
        // The items are loaded before the adapter is built around the same list, so the first
        // layout already shows them.
        loadItems(b);

        ListView listView = (ListView) findViewById(R.id.listView_filter_spinner);


        adapter = new FilterAdapter(items, this);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView tv = (TextView) view.findViewById(R.id.filter_spinner_text);
                // FilterAdapter.getView set this tag to the row's item. A null tag leads to
                // "success" being false.
                FilterItem item = (FilterItem) tv.getTag();

                Intent data = getIntent();
                if (item != null) {
                    data.putExtra("success", true);
                    data.putExtra("display", item.getDisplay());
                    data.putExtra("value", item.getValue());
                } else {
                    data.putExtra("success", false);
                }
                // The result code is RESULT_OK even when no item was found, so the caller must
                // check "success".
                setResult(Activity.RESULT_OK, data);
                finish();
            }

        });

        registerForContextMenu(listView);

        listView.setTextFilterEnabled(true);

        EditText filter = (EditText) findViewById(R.id.editTxt_filter_spinner);
        filter.setHint("Filter");
        filter.requestFocus();

        filter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When text was deleted (count smaller than before, for example one character
                // removed gives before 1 and count 0), the adapter's list is pointed back at the
                // originals first.
                if (count < before) {
                    adapter.resetItems();
                }
                // Filter.filter works asynchronously, so the adapter's list changes later, once
                // the results are published.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


    }

    private void loadItems(Bundle b) {
        if (b != null) {
            // Each entry is cast to FilterItem, so any other Parcelable in the list throws a
            // ClassCastException.
            ArrayList<Parcelable> tmpList = b.getParcelableArrayList("list");

            if (tmpList != null) {
                for (Parcelable p : tmpList) {
                    items.add((FilterItem) p);
                }
            }
        }
    }

}
