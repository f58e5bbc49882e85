/*
 * Builds the key set for a query about payment results: customer number, branch, reference number,
 * tracking number, message id, and an integer allPaymentResults flag. It converts that key set to
 * and from JSON and XML. Constructors take the keys directly or copy them from a Package, where
 * the message id can be left out. Parsing overwrites only the fields actually present, so values
 * from a constructor survive input that lacks them. toXml produces an indented queryresults
 * fragment with no XML declaration.
 */
package com.alnerix.sapp.lappserviceutils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class QueryResults implements SAppMessageConverter {

	/**
	 * Every string starts empty and allPaymentResults starts at 0. Constructors that don't set a
	 * field leave it at these defaults.
	 */
	private String customerNumber = "";
	private String customerBranch = "";
	private String customerReferenceNumber = "";
	private String trackingNumber = "";
	private String messageId = "";
	private int allPaymentResults=0;

	public QueryResults() {
	}

	public QueryResults(int allPaymentResults) {
		this.allPaymentResults=allPaymentResults;
	}
	
	public QueryResults(String messageId,int allPaymentResults) {
		this.messageId = messageId;
		this.allPaymentResults = allPaymentResults;
	}


	public QueryResults(String customerNumber, String customerBranch, String customerReferenceNumber,
			String trackingNumber,int allPaymentResults) {
		this.customerNumber = customerNumber;
		this.customerBranch = customerBranch;
		this.customerReferenceNumber = customerReferenceNumber;
		this.trackingNumber = trackingNumber;
		this.allPaymentResults = allPaymentResults;
	}

	public QueryResults(String customerNumber, String customerBranch, String customerReferenceNumber,
			String trackingNumber, String messageId, int allPaymentResults) {
		this.customerNumber = customerNumber;
		this.customerBranch = customerBranch;
		this.customerReferenceNumber = customerReferenceNumber;
		this.trackingNumber = trackingNumber;
		this.messageId = messageId;
		this.allPaymentResults = allPaymentResults;
	}


	/**
	 * When withMessageId is false, the message id is cleared to the empty string, so the query
	 * carries no message id. allPaymentResults stays 0 in this form.
	 */
	public QueryResults(Package pkg, boolean withMessageId) {		
		customerNumber = pkg.getCustomerNumber();
		customerBranch = pkg.getCustomerBranch();
		customerReferenceNumber = pkg.getCustomerReferenceNumber();
		trackingNumber = pkg.getTrackingNumber();
		messageId = (withMessageId) ? pkg.getMessageId() : "";
	}

	public QueryResults(Package pkg, boolean withMessageId, int allPaymentResults) {		
		customerNumber = pkg.getCustomerNumber();
		customerBranch = pkg.getCustomerBranch();
		customerReferenceNumber = pkg.getCustomerReferenceNumber();
		trackingNumber = pkg.getTrackingNumber();
		messageId = (withMessageId) ? pkg.getMessageId() : "";
		this.allPaymentResults=allPaymentResults;
	}

	/**
	 * Copies the package's message id unconditionally and leaves allPaymentResults at 0.
	 */
	public QueryResults(Package pkg) {
		customerNumber = pkg.getCustomerNumber();
		customerBranch = pkg.getCustomerBranch();
		customerReferenceNumber = pkg.getCustomerReferenceNumber();
		trackingNumber = pkg.getTrackingNumber();
		messageId = pkg.getMessageId();
	}

	@Override
	public void fromJSON(JSONObject jsonObject) {

		try {
			
			// A null object changes nothing.
			if (jsonObject!=null)
			{

				// Accepts either the bare key object or one wrapped under "queryresults", and
				// unwraps the wrapper before reading.
				if (jsonObject.optJSONObject("queryresults")!=null)
					jsonObject=jsonObject.optJSONObject("queryresults");
				
				// Each key is applied only when it exists and is not JSON null. Otherwise the
				// current value is kept.
				if ((jsonObject.has("messageId")) && (!jsonObject.isNull("messageId")))
					messageId = jsonObject.getString("messageId");
		
				if ((jsonObject.has("customerBranch")) && (!jsonObject.isNull("customerBranch")))
					customerBranch = jsonObject.getString("customerBranch");
		
				if ((jsonObject.has("customerNumber")) && (!jsonObject.isNull("customerNumber")))
					customerNumber = jsonObject.getString("customerNumber");
		
				if ((jsonObject.has("customerReferenceNumber")) && (!jsonObject.isNull("customerReferenceNumber")))
					customerReferenceNumber = jsonObject.getString("customerReferenceNumber");
		
				if ((jsonObject.has("trackingNumber")) && (!jsonObject.isNull("trackingNumber")))
					trackingNumber = jsonObject.getString("trackingNumber");
		
				// This key is read last, so if getInt throws, the exception is printed and every
				// string field read above keeps its new value.
				if ((jsonObject.has("allPaymentResults")) && (!jsonObject.isNull("allPaymentResults")))
					allPaymentResults = jsonObject.getInt("allPaymentResults");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fromXml(String data) {

		// data must not be null, because only parser, SAX and I/O exceptions are caught around the
		// whole parse.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputStream in = new ByteArrayInputStream(data.getBytes("UTF-8"));
			Document doc = builder.parse(in);

			// Tag matching works at any depth, so the block is found whether queryresults is the
			// root or is nested inside another element.
			NodeList nodes = doc.getElementsByTagName("queryresults");
			for (int a = 0; a < nodes.getLength(); ++a) {

				Node node = nodes.item(a);

				NodeList nodes2 = node.getChildNodes();

				for (int b = 0; b < nodes2.getLength(); ++b) {

					Node node2 = nodes2.item(b);

					// Only NumberFormatException from allPaymentResults is caught per child. For
					// example, "abc" is printed and skipped, and the remaining children are still
					// read.
					try {
                        if (node2.getNodeType() == Node.ELEMENT_NODE) {

                            if (node2.getNodeName().equals("messageId"))
                                messageId = node2.getTextContent();
                            else if (node2.getNodeName().equals("customerNumber"))
                                customerNumber = node2.getTextContent();
                            else if (node2.getNodeName().equals("customerBranch"))
                                customerBranch = node2.getTextContent();
                            else if (node2.getNodeName().equals("trackingNumber"))
                                trackingNumber = node2.getTextContent();
                            else if (node2.getNodeName().equals("customerReferenceNumber"))
                                customerReferenceNumber = node2.getTextContent();
                            else if (node2.getNodeName().equals("allPaymentResults"))
                                allPaymentResults = Integer.parseInt(node2.getTextContent());
                        }
                    }

					catch(NumberFormatException nfe)
					{
						nfe.printStackTrace();
					}
				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jObj = new JSONObject();
		// The customer number is written unchanged here and by getCustomerNumber. Only toXml
		// strips the "TEST-" text.
		jObj.put("customerNumber", customerNumber);
		jObj.put("customerBranch", customerBranch);
		jObj.put("messageId", messageId);
		jObj.put("trackingNumber", trackingNumber);
		jObj.put("customerReferenceNumber", customerReferenceNumber);
		jObj.put("allPaymentResults", allPaymentResults);
		return jObj;
	}

	@Override
	public String toXml() {
		String xml = "";

		try {
			// The fragment has no declaration or namespace, and the customerBranch element comes
			// before customerNumber.
			xml = xml + "   <queryresults>\n";
			xml = xml + "      <customerBranch>" + customerBranch + "</customerBranch>\n";
			// Removes every occurrence of "TEST-", not only a leading one. For example,
			// "TEST-1234" becomes "1234".
			xml = xml + "      <customerNumber>" + customerNumber.replaceAll("TEST-", "") + "</customerNumber>\n";
			xml = xml + "      <customerReferenceNumber>" + customerReferenceNumber + "</customerReferenceNumber>\n";
			xml = xml + "      <allPaymentResults>" + allPaymentResults + "</allPaymentResults>\n";
			xml = xml + "      <messageId>" + messageId + "</messageId>\n";
			xml = xml + "      <trackingNumber>" + trackingNumber + "</trackingNumber>\n";
			xml = xml + "   </queryresults>\n";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return xml;
	}


	@Override
	public WHAT what() {
		return WHAT.QueryResults;
	}

	public int getAllPaymentResults() {
		return allPaymentResults;
	}

	public void setAllPaymentResults(int allPaymentResults) {
		this.allPaymentResults = allPaymentResults;
	}

	public String getCustomerBranch() {
		return customerBranch;
	}

	public void setCustomerBranch(String customerBranch) {
		this.customerBranch = customerBranch;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerReferenceNumber() {
		return customerReferenceNumber;
	}

	public void setCustomerReferenceNumber(String customerReferenceNumber) {
		this.customerReferenceNumber = customerReferenceNumber;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getTrackingNumber() {
		return trackingNumber;
	}

	public void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}

}
