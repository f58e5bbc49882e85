/*
 * Holds a package record of customer data, references, amounts and customer type, and converts it
 * to and from JSON and XML. fromJSON and fromXml overwrite only the fields they find, so the
 * initial values serve as defaults. Both absorb malformed amounts rather than aborting the whole
 * read. toJSON and toXml write the fields back out, and toXml runs text through xmlEscape, which
 * Logistician also uses. equals compares four identifying strings, and the three nested enums
 * offer name lookups that return Unknown instead of throwing.
 */
package com.alnerix.sapp.lappserviceutils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Package {
    /**
     * transient only keeps a field out of Java object serialization. toJSON and toXml below still
     * write customerName, endCustomerPhone, endCustomerEmail and currencyCode.
     */
    public transient String customerName = "";
    public String customerNumber = "";
    public String customerBranch = "";
	public transient String endCustomerPhone = ""; 
	public transient String endCustomerEmail = ""; 
	public transient String currencyCode = "EUR";
	public String messageId = "";
	public String trackingNumber = "";
	public String customerReferenceNumber = "";
	public String freeUse = "";
	/**
	 * Amounts start at zero with scale 0, so toXml prints "0" until a value is parsed; a failed
	 * JSON parse resets them to "0.00" instead.
	 */
	public BigDecimal amountCard = new BigDecimal(0);	
	public BigDecimal amountCOD = new BigDecimal(0);
	
	public enum CUSTOMER_TYPE {
		Unknown, Forwarder, LogisticianPartner, Shop, AutomatedStation, PackagePayPrivate;
		/**
		 * Matches the exact, case-sensitive name and stops at the first hit. Null or any unmatched
		 * text, such as "shop", gives Unknown rather than an exception.
		 */
		public static CUSTOMER_TYPE valueOfSecure(String name){
			CUSTOMER_TYPE ct = CUSTOMER_TYPE.Unknown;
			if(name == null){
				return ct;
			}
			
			for(CUSTOMER_TYPE cType : CUSTOMER_TYPE.values()){
				if(name.compareTo(cType.name()) == 0){
					ct = cType;
					break;
				}
			}
			return ct;
		}
	} ;
	public CUSTOMER_TYPE customerType = CUSTOMER_TYPE.Unknown;
	public enum CARDS_ALLOWED { Unknown,
								Girocard,
								Maestro,
								VPay,
								MasterCard,
								VISA,
								AmericanExpress,
								IKEAFamily,
								DinersClub,
								JCB,
								UnionPay,
								Discover,
								IKANO,
								Cash,
								Cheque;
		/**
		 * Looks up a constant by position in declaration order: 0 gives Unknown and 5 gives VISA.
		 * Anything below 0, or at least 15 (the number of constants), gives Unknown. Inserting or
		 * reordering constants shifts every later index.
		 */
		public static CARDS_ALLOWED valueOf(int i){
			CARDS_ALLOWED[] vals = CARDS_ALLOWED.values();
			if(i > -1
			   && i < vals.length){
				return vals[i];
				}
			return CARDS_ALLOWED.Unknown;
		}
	
		/**
		 * Uses the same name matching as CUSTOMER_TYPE.valueOfSecure.
		 */
		public static CARDS_ALLOWED valueOfSecure(String name){
			CARDS_ALLOWED pt = CARDS_ALLOWED.Unknown;
			if(name == null){
				return pt;
			}
			
			for(CARDS_ALLOWED c : CARDS_ALLOWED.values()){
				if(name.compareTo(c.name()) == 0){
					pt = c;
					break;
				}
			}
			return pt;
		}

	} ;
	public String useInterfaceVersion = "";
	
	public enum GIROCARD_PROCESSING { Unknown, ElectronicCash, LastschriftOnline, LastschriftOnlineFallbackElectronicCash ;
		/**
		 * Uses the same matching: null or unmatched text gives Unknown.
		 */
		public static GIROCARD_PROCESSING valueOfSecure(String name){
			GIROCARD_PROCESSING gp = GIROCARD_PROCESSING.Unknown;
			if(name == null){
				return gp;
			}
			
			for(GIROCARD_PROCESSING g : GIROCARD_PROCESSING.values()){
				if(name.compareTo(g.name()) == 0){
					gp = g;
					break;
				}
			}
			return gp;
		}

	}

	public Package(){
	}
	
	/**
	 * Logs fields at info level under the tag "Package"; exceptions are printed, not thrown.
	 */
	public void debug(){
		try{
			Log.i("Package", "*** *** *** ***");
			Log.i("Package", "customerName              => " + this.customerName);
			Log.i("Package", "customerNumber            => " + this.customerNumber);
			Log.i("Package", "customerBranch            => " + this.customerBranch);
			Log.i("Package", "endCustomerPhone          => " + this.endCustomerPhone);
			Log.i("Package", "endCustomerEmail          => " + this.endCustomerEmail);
			Log.i("Package", "currencyCode              => " + this.currencyCode);
			Log.i("Package", "trackingNumber            => " + this.trackingNumber);
			Log.i("Package", "customerReferenceNumber   => " + this.customerReferenceNumber);
			Log.i("Package", "freeUse                   => " + this.freeUse);
			Log.i("Package", "amountCard                => " + this.amountCard);
			Log.i("Package", "amountCOD                 => " + this.amountCOD);
			Log.i("Package", "customerType              => " + this.customerType);
			Log.i("Package", "useInterfaceVersion       => " + this.useInterfaceVersion);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
    /**
     * Two packages are equal when customerNumber, customerBranch, trackingNumber and
     * customerReferenceNumber match exactly; names, amounts, type and the other fields are
     * ignored. Subclass instances pass the type check. Each compareTo needs both compared fields
     * non-null, or it throws NullPointerException.
     */
    @Override
    public boolean equals(Object p2){
    	if(p2 == null)
    		return false;
    	
    	if(!Package.class.isAssignableFrom(p2.getClass()))
    		return false;
		
    	boolean res = true;
    	
    	Package p2w = (Package)p2;
    	
    	res = res && this.customerNumber.compareTo(p2w.customerNumber) == 0;
    	res = res && this.customerBranch.compareTo(p2w.customerBranch) == 0;
    	res = res && this.trackingNumber.compareTo(p2w.trackingNumber) == 0;
    	res = res && this.customerReferenceNumber.compareTo(p2w.customerReferenceNumber) == 0;
    	
    	return res;
    }
    
    /**
     * Reads the object under the "package" key. A null argument, or a missing or null key, returns
     * without changes, and absent or null inner keys keep their current values. The outer catch
     * prints any failure and leaves fields assigned before it in place.
     */
    public void fromJSON(JSONObject jobj){
    	try {
    	  if (jobj == null ||
    	      !jobj.has("package") || 
  	              jobj.isNull("package")) {
   		        return;
  	  	  }
  	  	  JSONObject jsec = jobj.getJSONObject("package");
 	                
  	  	  if (jsec.has("messageId") && !jsec.isNull("messageId")) {
            messageId = jsec.getString("messageId");
          }
          if (jsec.has("customerName") && !jsec.isNull("customerName")) {
            customerName = jsec.getString("customerName");
          }
          if (jsec.has("customerBranch") && !jsec.isNull("customerBranch")) {
            customerBranch = jsec.getString("customerBranch");
          }
          if (jsec.has("customerType") && !jsec.isNull("customerType")) {
            try {
              CUSTOMER_TYPE ct = customerType;
              // The built-in valueOf throws IllegalArgumentException for an unknown name, which is
              // mapped to Unknown; a JSONException keeps the previous type.
              customerType = CUSTOMER_TYPE.valueOf(jsec.getString("customerType"));
            } catch(IllegalArgumentException iae){
              customerType = CUSTOMER_TYPE.Unknown;
            } catch(JSONException jex){
              jex.printStackTrace();
            }
          }
          if (jsec.has("customerNumber") && !jsec.isNull("customerNumber")) {
            customerNumber = jsec.getString("customerNumber");
          }
          if (jsec.has("customerReferenceNumber") && !jsec.isNull("customerReferenceNumber")) {
            customerReferenceNumber = jsec.getString("customerReferenceNumber");
          }
          if (jsec.has("freeUse") && !jsec.isNull("freeUse")) {
            freeUse = jsec.getString("freeUse");
          }
          if (jsec.has("trackingNumber") && !jsec.isNull("trackingNumber")) {
            trackingNumber = jsec.getString("trackingNumber");
          }
          if (jsec.has("endCustomerEmail") && !jsec.isNull("endCustomerEmail")) {
            endCustomerEmail = jsec.getString("endCustomerEmail");
          }
          if (jsec.has("endCustomerPhone") && !jsec.isNull("endCustomerPhone")) {
            endCustomerPhone = jsec.getString("endCustomerPhone");
          }
          if (jsec.has("amountCard") && !jsec.isNull("amountCard")) {
            try {
              // The amount is parsed from its string form, so "12.50" becomes 12.50 with scale 2.
              // Text such as "abc" throws, which resets the amount to 0.00.
              amountCard = new BigDecimal(jsec.getString("amountCard"));
            } catch (Exception e) {
              amountCard = new BigDecimal("0.00");
            }
          }
          if (jsec.has("useInterfaceVersion") && !jsec.isNull("useInterfaceVersion")) {
            useInterfaceVersion = jsec.getString("useInterfaceVersion");
          }
          if (jsec.has("currencyCode") && !jsec.isNull("currencyCode")) {
            currencyCode = jsec.getString("currencyCode");
          }
          if (jsec.has("amountCOD") && !jsec.isNull("amountCOD")) {
            try {
              amountCOD = new BigDecimal(jsec.getString("amountCOD"));
            } catch (Exception e) {
              amountCOD = new BigDecimal("0.00");
            }
          }
        } catch(Exception ex){
    	  ex.printStackTrace();
      }
    }
    
    /**
     * Parses the string as UTF-8 and visits the direct child elements of every <package> element,
     * with later elements overwriting earlier values. Parse errors propagate to the caller. A
     * NumberFormatException from an amount is caught per element, so that amount keeps its prior
     * value and the remaining elements are still read.
     */
    public void fromXml(String xmlsrc)
           throws IOException, ParserConfigurationException, SAXException {
    	 Document doc = DocumentBuilderFactory.newInstance()
	                		  			 			  .newDocumentBuilder()
	                		  			 			  .parse(new ByteArrayInputStream(xmlsrc.getBytes("UTF-8")));
 	 NodeList nodes;
 	 
   	 nodes = doc.getElementsByTagName("package");
 	 for(int i=0; i < nodes.getLength(); i++){
         NodeList childs = nodes.item(i).getChildNodes();
  		 for(int j=0; j < childs.getLength(); j++){
  			Node node = childs.item(j);
  			try{
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    // messageId and useInterfaceVersion are tested in a separate chain from the
                    // fields below. Each element has one name, so at most one branch across both
                    // chains runs.
                    if(node.getNodeName().equals("messageId")){
                  	  this.messageId = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("useInterfaceVersion")){
                      this.useInterfaceVersion = node.getTextContent();
                    }
                    if(node.getNodeName().equals("customerName")){
                      this.customerName = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("customerNumber")){
                      this.customerNumber = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("customerBranch")){
                      this.customerBranch = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("endCustomerPhone")){
                      this.endCustomerPhone = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("endCustomerEmail")){
                      this.endCustomerEmail = node.getTextContent();
                    }
 				    else if(node.getNodeName().equals("currencyCode")){
                      this.currencyCode = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("trackingNumber")){
                      this.trackingNumber = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("customerReferenceNumber")){
                      this.customerReferenceNumber = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("customerType")){
                      // Unknown text maps to CUSTOMER_TYPE.Unknown rather than throwing.
                      this.customerType = CUSTOMER_TYPE.valueOfSecure(node.getTextContent());
                    }
                    else if(node.getNodeName().equals("amountCard")){
                	  // Empty text is read as zero. Text such as "1,50" is not a valid BigDecimal
                	  // and throws NumberFormatException, which is caught below.
                	  this.amountCard = new BigDecimal(node.getTextContent().isEmpty()?"0":node.getTextContent());
                    }
                    else if(node.getNodeName().equals("amountCOD")){
                  	  this.amountCOD = new BigDecimal(node.getTextContent().isEmpty()?"0":node.getTextContent());
                    }
                    else if(node.getNodeName().equals("freeUse")){
                	  this.freeUse = node.getTextContent();
                    }              	  
                }
  			}
 			catch(NumberFormatException nfe){
 				nfe.printStackTrace();
 			}
 		}
  	 }
    }

	public BigDecimal getAmountCOD() {
		return amountCOD;
	}

	public void setAmountCOD(BigDecimal amountCOD) {
		this.amountCOD = amountCOD;
	}

	public BigDecimal getAmountCard() {
		return amountCard;
	}

	public void setAmountCard(BigDecimal amountCard) {
		this.amountCard = amountCard;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCustomerBranch() {
		return customerBranch;
	}

	public void setCustomerBranch(String customerBranch) {
		this.customerBranch = customerBranch;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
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

	public CUSTOMER_TYPE getCustomerType() {
		return customerType;
	}

	public void setCustomerType(CUSTOMER_TYPE customerType) {
		this.customerType = customerType;
	}

	public String getEndCustomerEmail() {
		return endCustomerEmail;
	}

	public void setEndCustomerEmail(String endCustomerEmail) {
		this.endCustomerEmail = endCustomerEmail;
	}

	public String getEndCustomerPhone() {
		return endCustomerPhone;
	}

	public void setEndCustomerPhone(String endCustomerPhone) {
		this.endCustomerPhone = endCustomerPhone;
	}

	public String getFreeUse() {
		return freeUse;
	}

	public void setFreeUse(String freeUse) {
		this.freeUse = freeUse;
	}

    /**
     * Adds the branch with a hyphen only when it is non-empty: number "1000" with branch "02"
     * gives "1000-02", and with branch "" gives "1000".
     */
    public String getFullCustomerNumber() {
      return customerNumber + (customerBranch.isEmpty()?"":"-" + customerBranch);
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

	public String getUseInterfaceVersion() {
		return useInterfaceVersion;
	}

	public void setUseInterfaceVersion(String useInterfaceVersion) {
		this.useInterfaceVersion = useInterfaceVersion;
	}
    
    /**
     * Fields go at the top level with no enclosing "package" key. Amounts are stored as their
     * toString text so the decimal digits survive, and customerType is put as the enum object
     * itself.
     */
    public JSONObject toJSON() throws JSONException{
  	  JSONObject jobj = new JSONObject();

  	  jobj.put("customerNumber", customerNumber);
		  jobj.put("customerName", customerName);
		  jobj.put("customerBranch", customerBranch);
		  jobj.put("endCustomerPhone", endCustomerPhone);
		  jobj.put("endCustomerEmail", endCustomerEmail);
		  jobj.put("currencyCode", currencyCode);
		  jobj.put("messageId", messageId);
		  jobj.put("trackingNumber", trackingNumber);
		  jobj.put("customerReferenceNumber", customerReferenceNumber);
		  jobj.put("freeUse", freeUse);
		  jobj.put("amountCard", amountCard.toString());
		  jobj.put("amountCOD", amountCOD.toString());
		  jobj.put("customerType", customerType);
		  jobj.put("useInterfaceVersion", useInterfaceVersion);
		
		  return jobj; 
    }
	
    /**
     * Builds an indented <package> fragment with each text field escaped; enum and amount values
     * go in as their toString text.
     */
    public String toXml(){
      String str = "";
      try
      {
        str += "" ;
  	  
        str += "   <package>\n";
        str += "      <customerName>" +xmlEscape(customerName)+ "</customerName>\n";
        str += "      <customerBranch>" +xmlEscape(customerBranch)+ "</customerBranch>\n";

        str += "      <customerType>" +customerType+ "</customerType>\n";
        // replaceAll reads its first argument as a regular expression, but "TEST-" holds no
        // special characters. Every occurrence is removed, so "TEST-1000" is written as "1000".
        str += "      <customerNumber>" +xmlEscape(customerNumber.replaceAll("TEST-", ""))+ "</customerNumber>\n";
        str += "      <customerReferenceNumber>" +xmlEscape(customerReferenceNumber)+ "</customerReferenceNumber>\n";
        str += "      <freeUse>" +xmlEscape(freeUse)+ "</freeUse>\n";
        str += "      <messageId>" +xmlEscape(messageId)+ "</messageId>\n";
        str += "      <trackingNumber>" +xmlEscape(trackingNumber)+ "</trackingNumber>\n";
      	str += "      <endCustomerEmail>" +xmlEscape(endCustomerEmail)+ "</endCustomerEmail>\n";
        str += "      <endCustomerPhone>" +xmlEscape(endCustomerPhone)+ "</endCustomerPhone>\n";
        str += "      <amountCard>" +amountCard+ "</amountCard>\n";
        str += "      <currencyCode>" +xmlEscape(currencyCode)+ "</currencyCode>\n";
        str += "      <amountCOD>" +amountCOD+ "</amountCOD>\n";
        str += "   </package>\n";
  		   	  
       } catch(Exception ex){
    	  ex.printStackTrace();
      }
	  
      return str;
    }

    /**
     * Replaces & first so that the & in entities added by the later replacements is not escaped
     * again: "a<b & c" becomes "a&lt;b &amp; c". Null is returned as null.
     */
    static String xmlEscape(String s){
      if(s == null){
        return null;
      }
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
	
}
