/*
 * Turns a set of text filter fields into a selection string with positional arguments.
 * buildSelection serializes the fields through toJsonString, reads them back, and turns each
 * non-empty one into a LIKE clause.
 */
package com.alnerix.sapp.lappserviceutils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ListTransactionFilter {
    public String id = "";
    public String customer_number = "";
    public String tracking_number = "";
    public String trace_number = "";
    public String customer_ref_number = "";
    public String free = "";

    public Pair<String, String[] > buildSelection() throws JSONException {
        HashMap<String, String> selectionMap = new HashMap<>();
        // Round-tripping through JSON lets the loop walk the fields by key name; the keys are the
        // fixed literals in toJsonString, so field values only ever appear as arguments.
        JSONObject json = new JSONObject(toJsonString());
        JSONObject selectionJson = json.getJSONObject("ListTransactionFilter");
        Iterator<String> keys = selectionJson.keys();
        String value;
        while(keys.hasNext()) {
            String key = keys.next();
            String sqlKey = key;
            value = selectionJson.optString(key);
            // Empty fields are skipped, and so are null ones, because JSONObject.put with a null
            // value leaves the key out. When no field is left, both parts of the returned pair are
            // null.
            if(value != null && !value.isEmpty())
                selectionMap.put(sqlKey, value);
        }

        if(!selectionMap.isEmpty()) {
            StringBuffer query = new StringBuffer();
            String[] selectionArgs = new String[selectionMap.size()];
            List<String> keys2 = new ArrayList<>(selectionMap.keySet());
            String searchKey = "";
            // Clause order follows the HashMap's unspecified key order, but clause i and
            // selectionArgs[i] are filled in the same pass, so they stay paired. Example:
            // trace_number "12%" and free "x" give "trace_number LIKE ? AND free LIKE ?" with args
            // ["12%", "x"], or both in reverse order.
            for (int i = 0; i < keys2.size(); i++) {
                searchKey = keys2.get(i);
                selectionArgs[i] = selectionMap.get(searchKey);
                if (i == 0) {
                    query.append(searchKey).append(" LIKE ?");
                } else {
                    query.append(" AND ").append(searchKey).append(" LIKE ?");
                }
            }
            return Pair.create(query.toString(), selectionArgs);
        } else
            return Pair.create(null, null);
    }

    public String toJsonString() throws JSONException {

        JSONObject selection = new JSONObject();
        selection.put("id", id);
        selection.put("customer_number", customer_number);
        selection.put("tracking_number", tracking_number);
        selection.put("trace_number", trace_number);
        selection.put("customer_ref_number", customer_ref_number);
        selection.put("free", free);

        JSONObject json = new JSONObject();
        json.put("ListTransactionFilter", selection);

        return json.toString();
    }


}
