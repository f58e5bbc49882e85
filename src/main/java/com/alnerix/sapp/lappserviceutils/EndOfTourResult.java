/*
 * Holds the outcome of an end-of-tour close-out (result, terminal, trace number, sum, timestamp,
 * receipt, message id) and converts it to and from JSON and XML. The string constructor picks the
 * format: trimmed text that starts with { and ends with } goes to fromJSON, anything else goes to
 * fromXml, and null keeps the defaults. toJSON and toXml write the same key and element names that
 * the two readers look for, so an object written out can be read back. Parse errors are printed
 * and swallowed, leaving fields at their defaults or at values set earlier.
 */
package com.alnerix.sapp.lappserviceutils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EndOfTourResult implements SAppMessageConverter {
    public enum RESULT {
        Unknown,
        Success,
        Failure,
        CommunicationError;

        /**
         * Matches the exact, case-sensitive constant name and maps null, empty or unmatched text
         * to Unknown instead of throwing, so "success" gives Unknown.
         */
        public static RESULT valueOfSecure(String value) {
            if (value != null && !value.isEmpty()) {
                for (RESULT type : RESULT.values()) {
                    if (type.name().compareTo(value) == 0)
                        return type;
                }
            }
            return RESULT.Unknown;
        }
    }

    public RESULT result = RESULT.Unknown;
    public String terminalId = "";
    public String traceNumber = "";
    /**
     * Zero with scale 2, the same "0.00" that both readers use as their fallback.
     */
    public BigDecimal closeOutSum = new BigDecimal("0.00");
    public String closeOutDateTime = "";
    public String closeOutReceipt = "";
    public String messageId = "";

    public EndOfTourResult(){
    }

    public EndOfTourResult(String resultString) {
        if(resultString != null) {
            if(resultString.trim().startsWith("{") && resultString.trim().endsWith("}")) {
                try {
                    // Catches a JSON syntax error and also a non-numeric closeOutSum thrown from
                    // fromJSON; fields assigned before the failing one keep their new values,
                    // later ones keep their defaults.
                    fromJSON(new JSONObject(resultString));
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                fromXml(resultString);
            }
        }
    }

    @Override
    public void fromJSON(JSONObject json) {
        // Missing keys fall back to the field defaults, so each call overwrites every field rather
        // than merging.
        result = RESULT.valueOfSecure(json.optString("result",""));
        terminalId = json.optString("terminalId","");
        messageId = json.optString("messageId","");
        traceNumber = json.optString("traceNumber","");
        // A non-numeric closeOutSum makes BigDecimal throw NumberFormatException out of this
        // method, leaving closeOutDateTime and closeOutReceipt unchanged.
        closeOutSum = new BigDecimal(json.optString("closeOutSum","0.00"));
        closeOutDateTime = json.optString("closeOutDateTime","");
        closeOutReceipt = json.optString("closeOutReceipt","");
    }

    @Override
    public void fromXml(String resultString) {

        DocumentBuilderFactory dbFactory;
        DocumentBuilder dBuilder;
        Document doc;

        try {

            if(resultString == null || resultString.isEmpty())
                return;

            dbFactory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations where the parser supports it, to keep external entities out
            try {
                // A parser that does not know this feature throws here, and parsing then goes on
                // with the factory's default settings.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dBuilder = dbFactory.newDocumentBuilder();
            // The text is encoded as UTF-8 bytes, the encoding that toXml declares.
            doc = dBuilder.parse(new ByteArrayInputStream(resultString.getBytes("UTF-8")));

            // Every endOfTourResult element is read in document order, so a later one overwrites
            // values from an earlier one; only direct element children are examined and unknown
            // names are ignored. Fields with no matching child keep their previous values.
            NodeList nList = doc.getElementsByTagName("endOfTourResult");

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                NodeList childs = nNode.getChildNodes();

                for (int j = 0; j < childs.getLength(); j++) {
                    Node child = childs.item(j);
                    try {
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            if (child.getNodeName().equals("result")) {
                                try {
                                    // The text is not trimmed, so surrounding whitespace makes
                                    // valueOf throw and the result becomes Unknown.
                                    result = RESULT.valueOf(child.getTextContent());
                                } catch (Exception ex) {
                                    result = RESULT.Unknown;
                                }
                            } else if (child.getNodeName().equals("terminalId"))
                                terminalId = child.getTextContent();
                            else if (child.getNodeName().equals("traceNumber"))
                                traceNumber = child.getTextContent();
                            else if (child.getNodeName().equals("closeOutDateTime"))
                                closeOutDateTime = child.getTextContent();
                            else if (child.getNodeName().equals("closeOutReceipt"))
                                closeOutReceipt = child.getTextContent();
                            else if (child.getNodeName().equals("messageId"))
                                messageId = child.getTextContent();
                            else if (child.getNodeName().equals("closeOutSum")) {
                                try {
                                    // An empty element gives 0.00; otherwise the text keeps its
                                    // own scale, e.g. "12.5" stays 12.5.
                                    closeOutSum = new BigDecimal(child.getTextContent().isEmpty() ? "0.00" : child.getTextContent());
                                } catch (Exception ex) {
                                    closeOutSum = new BigDecimal("0.00");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A failure on one child is printed and the loop continues with the next
                        // child.
                        ex.printStackTrace();
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("result", result.name());
        json.put("terminalId", terminalId);
        json.put("traceNumber", traceNumber);
        // Written as a string so the scale survives, e.g. 12.50 stays "12.50", and fromJSON reads
        // it back through optString.
        json.put("closeOutSum", closeOutSum.toString());
        json.put("closeOutDateTime", closeOutDateTime);
        json.put("closeOutReceipt", closeOutReceipt);
        json.put("messageId", messageId);
        return json;
    }

    @Override
    public String toXml() {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<endOfTourResult xmlns=\"http://www.packagepay.com/lapp-sapp_v2.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        xml.append("\txsi:schemaLocation=\"https://portal.packagepay.com/rest/sapp/sapp_v2.0.xsd\">\n");
        xml.append("\t\t<result>" + result + "</result>\n");
        xml.append("\t\t<terminalId>" + terminalId + "</terminalId>\n");
        xml.append("\t\t<messageId>" + messageId + "</messageId>\n");
        xml.append("\t\t<traceNumber>" + traceNumber + "</traceNumber>\n");
        xml.append("\t\t<closeOutSum>" + closeOutSum + "</closeOutSum>\n");
        xml.append("\t\t<closeOutDateTime>" + closeOutDateTime + "</closeOutDateTime>\n");
        // Other values are inserted as they are; only the receipt is wrapped in CDATA, so its line
        // breaks and markup characters stay literal text.
        xml.append("\t\t<closeOutReceipt><![CDATA[" + closeOutReceipt + "]]></closeOutReceipt>\n");
        xml.append("</endOfTourResult>\n");
        return xml.toString();
    }

    @Override // SAppMessageConverter
    public WHAT what() {
        return WHAT.EndOfTourResult;
    }

    public void debug() {
        Log.d("EndOfTourResult", "*** *** *** *** ***");
        Log.d("EndOfTourResult", "result           => " + result);
        Log.d("EndOfTourResult", "terminalId       => " + terminalId);
        Log.d("EndOfTourResult", "traceNumber      => " + traceNumber);
        Log.d("EndOfTourResult", "closeOutSum      => " + closeOutSum);
        Log.d("EndOfTourResult", "closeOutDateTime => " + closeOutDateTime);
        Log.d("EndOfTourResult", "messageId        => " + messageId);
        // The receipt is logged one line per call, split at newline characters.
        for (String s : closeOutReceipt.split("\\n"))
            Log.e("EndOfTourResult", "closeOutReceipt  => " + s);
    }
}
