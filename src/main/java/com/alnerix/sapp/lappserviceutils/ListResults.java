/*
 * Collects PackagePayResult entries together with a separately kept amount sum, and converts both
 * to JSON and to XML. Only JSON can be read back: the string constructor accepts only
 * brace-delimited text and fromXml does nothing, so any other input leaves an empty list and a
 * zero sum.
 */
package com.alnerix.sapp.lappserviceutils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListResults implements SAppMessageConverter {

    /**
     * Not derived from the results: addResult leaves it unchanged, and only fromJSON or
     * setAmountSum change it.
     */
    private BigDecimal amountSum = BigDecimal.ZERO;
    private ArrayList<PackagePayResult> results = new ArrayList<>();

    public ListResults() {
    }

    public ListResults(String resultString) {
        if(resultString != null && resultString.trim().startsWith("{") && resultString.trim().endsWith("}")) {
            try {
                fromJSON(new JSONObject(resultString));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void addResult(PackagePayResult result) {
        results.add(result);
    }


    @Override
    public void fromJSON(JSONObject json) {
        amountSum = new BigDecimal(json.optString("amountSum","0.00"));
        // Cleared first, so repeated calls replace the list instead of appending to it.
        results.clear();
        JSONArray jsonArray = json.optJSONArray("results");
        for(int i = 0; i < jsonArray.length(); i++)
            results.add(new PackagePayResult(jsonArray.optJSONObject(i)));
    }

    @Override
    public void fromXml(String resultString) {
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Written as a string to keep the scale, matching the optString read in fromJSON.
        json.put("amountSum", amountSum.toString());
        JSONArray jsonArray = new JSONArray();
        for(PackagePayResult result : results)
            jsonArray.put(result.toJSON());
        json.put("results", jsonArray);
        return json;
    }

    @Override
    public String toXml() {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<ListResults xmlns=\"http://www.packagepay.com/lapp-sapp_v2.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        xml.append("\txsi:schemaLocation=\"https://portal.packagepay.com/rest/sapp/sapp_v2.0.xsd\">\n");
        xml.append("\t\t<results>");
        for(PackagePayResult result : results)
            xml.append(result.toXmlNoHeader());
        xml.append("\t\t</results>");
        xml.append("\t\t<amountSum>" + amountSum.toString() + "</amountSum>\n");
        xml.append("</ListResults>\n");
        return xml.toString();
    }

    @Override
    public WHAT what() {
        return WHAT.ListResults;
    }

    public BigDecimal getAmountSum() {
        return amountSum;
    }

    public void setAmountSum(BigDecimal amountSum) {
        this.amountSum = amountSum;
    }

    /**
     * Returns the live list, so a caller's changes show up in later toJSON and toXml output.
     */
    public ArrayList<PackagePayResult> getResults() {
        return results;
    }

    public void setResults(ArrayList<PackagePayResult> results) {
        this.results = results;
    }
}
