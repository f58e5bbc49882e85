/*
 * Holds the outcome of a payment: result, terminal, card, girocard process, trace number,
 * timestamp, amount, and the message and tracking identifiers. It converts this outcome to and
 * from JSON and XML. Parsing fills the fields in place. Keys or elements that are missing keep the
 * current value, and enum text that matches no constant falls back to Unknown in XML. Errors are
 * printed rather than thrown. toXml and toXmlNoHeader write the same child elements in the same
 * order, but only toXml adds the XML declaration and the namespace attributes. debug writes every
 * field to the Android log.
 */
package com.alnerix.sapp.lappserviceutils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PackagePayResult implements SAppMessageConverter {
	
	/**
	 * Unknown is the starting value. It is also what JSON parsing uses when the key is absent, and
	 * what XML parsing uses when the text names no constant.
	 */
	public static enum RESULT {
		
		Unknown,
		Success,
		Failure,
		CommunicationError,
		SuccessButMissingSignature
		
	};
	
	public static enum GIROCARD_PROCESS {Unknown,Lastschrift,ElectronicCash, ElectronicCashSplitting};

	/**
	 * Every field starts at a non-null default, so serialising a freshly built object writes empty
	 * strings, Unknown and 0.
	 */
	public String terminalId="";
	public RESULT paymentResult=RESULT.Unknown;
	public String messageId="";
	public String trackingNumber="";
	public Package.CARDS_ALLOWED card=Package.CARDS_ALLOWED.Unknown;
	public GIROCARD_PROCESS girocardProcess=GIROCARD_PROCESS.Unknown;
	public String traceNumber="";
	public String dateTime="";
	public BigDecimal amount = BigDecimal.ZERO;

	public PackagePayResult() {
	}

	/**
	 * Uses the same brace test as the request type to choose between JSON and XML. Any JSON
	 * exception, including an unknown enum name thrown by fromJSON, is printed here, and the
	 * fields set before it stay as they are.
	 */
	public PackagePayResult(String payload)
	{
		this();
		if (payload!=null)
			if ((payload.trim().startsWith("{")) && (payload.trim().endsWith("}")))
				try {
					fromJSON(new JSONObject(payload));
				} catch (Exception e) {
					e.printStackTrace();
				}
			else
				fromXml(payload);
					
	}

	public PackagePayResult(JSONObject jsonObject) {
		this();
		try {
			fromJSON(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fromJSON(JSONObject jsonObject) {
			// Here valueOf throws IllegalArgumentException when the key holds a name that matches
			// no constant. The exception leaves fromJSON and is caught by the constructors, so no
			// field after this one is read.
			paymentResult= RESULT.valueOf(jsonObject.optString("paymentResult", RESULT.Unknown.name()));
			// Unlike the lines that follow, this one has no fallback to the current value, so a
			// missing key sets terminalId to the empty string.
			terminalId=jsonObject.optString("terminalId");
			messageId=jsonObject.optString("messageId",messageId);
			trackingNumber=jsonObject.optString("trackingNumber",trackingNumber);
			girocardProcess=GIROCARD_PROCESS.valueOf(jsonObject.optString("girocardProcess", GIROCARD_PROCESS.Unknown.name()));
			traceNumber=jsonObject.optString("traceNumber",traceNumber);
			dateTime=jsonObject.optString("dateTime",dateTime);
			card = Package.CARDS_ALLOWED.valueOfSecure(jsonObject.optString("card", card.name()));
			try {
				// A missing key gives 0.00. Text that does not parse as a number is printed, and
				// the previous amount is kept.
				amount=new BigDecimal(jsonObject.optString("amount","0.00"));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	@Override
	public void fromXml(String data) {
		// Null or empty input returns at once and leaves every field untouched.
		if ((data==null) || (data.isEmpty()))
			return;
		try {
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// The resolver answers every external entity or DTD reference with empty content, so
			// the parser reads nothing from outside the given string.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputStream in=new ByteArrayInputStream(data.getBytes("UTF-8"));
			Document doc = builder.parse(in);
			// Elements are matched by tag name at any depth in the document. If several
			// packagePayResult elements appear, later ones overwrite the values taken from earlier
			// ones.
			NodeList nodes = doc.getElementsByTagName("packagePayResult");
			for (int a = 0; a < nodes.getLength(); ++a) {
				
				Node node = nodes.item(a);

				NodeList nodes2 = node.getChildNodes();

				// Only direct child elements are read, and unrecognised names are skipped. Each
				// child has its own try block, so one bad child does not stop the rest.
				for (int b = 0; b < nodes2.getLength(); ++b) {

					Node node2 = nodes2.item(b);
					
					try {
					
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
		
							if (node2.getNodeName().equals("paymentResult"))
								try {
									paymentResult=RESULT.valueOf(node2.getTextContent());
								} catch (Exception e) {
									paymentResult=RESULT.Unknown;
								}
							else if (node2.getNodeName().equals("amount")) {
								try {
									amount = new BigDecimal(node2.getTextContent());
								} catch (Exception e) {
									e.printStackTrace();
								}
							} 
							else if (node2.getNodeName().equals("card")) {
								try {
									// Unlike fromJSON, this uses plain valueOf, so text that
									// matches no constant sets Unknown.
									card = Package.CARDS_ALLOWED.valueOf(node2.getTextContent());
								} catch (Exception e) {
									card = Package.CARDS_ALLOWED.Unknown;
								}
							} 
							else if (node2.getNodeName().equals("girocardProcess")) {
								try {
									girocardProcess = GIROCARD_PROCESS.valueOf(node2.getTextContent());
								} catch (Exception e) {
									girocardProcess = GIROCARD_PROCESS.Unknown;
								}
							} 
							else if (node2.getNodeName().equals("terminalId"))
								terminalId=node2.getTextContent();
							else if (node2.getNodeName().equals("traceNumber"))
								traceNumber=node2.getTextContent();
							else if (node2.getNodeName().equals("dateTime"))
								dateTime=node2.getTextContent();
							else if (node2.getNodeName().equals("messageId"))
								messageId=node2.getTextContent();
							else if (node2.getNodeName().equals("trackingNumber"))
								trackingNumber=node2.getTextContent();
								
						}
					} catch (Exception e) {
						e.printStackTrace();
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
		
		JSONObject obj=new JSONObject();
		// A null enum is written as an empty string instead of throwing. card and amount are
		// written by name and by toString without such a check.
		obj.put("paymentResult", paymentResult!=null ? paymentResult.name() : "");
		obj.put("terminalId", terminalId);
		obj.put("messageId", messageId);
		obj.put("trackingNumber", trackingNumber);
		obj.put("girocardProcess", girocardProcess!=null ? girocardProcess.name() : "");
		obj.put("traceNumber", traceNumber);
		obj.put("dateTime", dateTime);
		obj.put("card", card.name());
		obj.put("amount", amount.toString());
		
		return obj;
	}


	
	@Override
	public String toXml() {

		StringBuffer results=new StringBuffer();
		
		results.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); 
		results.append("<packagePayResult xmlns=\"http://www.shipment-checkout.example/lapp-sapp_v1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
		results.append("\txsi:schemaLocation=\"https://portal-dev.shipment-checkout.example/rest/sapp/sapp_v1.0.xsd\">\n");
		results.append("\t\t<terminalId>"+terminalId+"</terminalId>\n");
		results.append("\t\t<paymentResult>"+paymentResult+"</paymentResult>\n");
		results.append("\t\t<trackingNumber>"+trackingNumber+"</trackingNumber>\n");
		results.append("\t\t<messageId>"+messageId+"</messageId>\n");
		results.append("\t\t<card>"+card+"</card>\n");
		results.append("\t\t<girocardProcess>"+girocardProcess.name()+"</girocardProcess>\n");
		results.append("\t\t<traceNumber>"+traceNumber+"</traceNumber>\n");
		results.append("\t\t<dateTime>"+dateTime+"</dateTime>\n");
		results.append("\t\t<amount>"+amount+"</amount>\n");
		results.append("</packagePayResult>\n"); 		
		
		return results.toString();
	}
	
	@Override
	public WHAT what() {
		return WHAT.Result;
	}

	public void debug() {
		Log.e("PackagePayResult", "*** *** *** *** ***");
		Log.e("PackagePayResult", "terminalId      => "+terminalId);
		Log.e("PackagePayResult", "paymentResult   => "+paymentResult);
		Log.e("PackagePayResult", "messageId       => "+messageId);			
		Log.e("PackagePayResult", "trackingNumber  => "+trackingNumber);	
		Log.e("PackagePayResult", "girocardProcess => "+girocardProcess);
		Log.e("PackagePayResult", "amount          => "+amount);
		Log.e("PackagePayResult", "traceNumber     => "+traceNumber);		
		Log.e("PackagePayResult", "dateTime        => "+dateTime);		
		Log.e("PackagePayResult", "card            => "+card);		
	}

	/**
	 * Same child elements and order as toXml, but with no XML declaration, no namespace attributes
	 * and no schema location on the root.
	 */
	public String toXmlNoHeader() {

		StringBuffer results=new StringBuffer();
		
		results.append("<packagePayResult>\n");
		results.append("\t\t<terminalId>"+terminalId+"</terminalId>\n");
		results.append("\t\t<paymentResult>"+paymentResult+"</paymentResult>\n");
		results.append("\t\t<trackingNumber>"+trackingNumber+"</trackingNumber>\n");
		results.append("\t\t<messageId>"+messageId+"</messageId>\n");
		results.append("\t\t<card>"+card+"</card>\n");
		results.append("\t\t<girocardProcess>"+girocardProcess.name()+"</girocardProcess>\n");
		results.append("\t\t<traceNumber>"+traceNumber+"</traceNumber>\n");
		results.append("\t\t<dateTime>"+dateTime+"</dateTime>\n");
		results.append("\t\t<amount>"+amount.toString()+"</amount>\n");
		results.append("</packagePayResult>\n"); 		
		
		return results.toString();
	}
		
}
