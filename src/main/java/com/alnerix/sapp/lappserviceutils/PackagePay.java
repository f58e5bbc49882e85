/*
 * Combines a Package and a Logistician into one payment-request message, and converts it to and
 * from JSON and XML by passing each half to the matching part. Parsing gives the same input to
 * both parts. JSON output nests each part under its own key, and XML output wraps both parts in a
 * packagePay root that carries the namespace declarations. Parse and write errors are printed and
 * swallowed, so a failure can leave the object only partly filled. The setters write straight into
 * the two public part fields, and the getters return those same instances.
 */
package com.alnerix.sapp.lappserviceutils;

import java.io.IOException;
import java.math.BigDecimal;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class PackagePay implements SAppMessageConverter {

	public  Package _package=new Package();
	public  Logistician _logistician=new Logistician();
	
	public PackagePay()
	{
		
	}

	public PackagePay(Package _package,Logistician _logistician)
	{
		this._package=_package;
		this._logistician=_logistician;
	}
	
	/**
	 * After trimming, text that starts with "{" and ends with "}" is read as JSON, and any other
	 * text is read as XML. A null argument leaves the two default empty parts set up by this(). A
	 * JSON syntax error is printed, and the parts stay empty.
	 */
	public PackagePay(String data)
	{
		this();
		if (data!=null)
			if ((data.trim().startsWith("{")) && (data.trim().endsWith("}")))
				try {
					fromJSON(new JSONObject(data));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			else
				fromXml(data);
	}
	
	/**
	 * The field initializers have already created both parts, so fromJSON fills those instances.
	 */
	public PackagePay(JSONObject jsonObject) {
		fromJSON(jsonObject);
	}

	@Override
	public void fromJSON(JSONObject jsonObject) {
				
		// The whole object goes to both parts, not the "logistician" and "package" sub-objects
		// that toJSON writes. Both parts share one try block, so an exception from the logistician
		// part skips parsing of the package part.
		try {
			_logistician.fromJSON(jsonObject);
			_package.fromJSON(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fromXml(String data) {
		
		// The two parts use separate try blocks here, so malformed content that stops the
		// logistician part still lets the package part try the same string.
		try {
			_logistician.fromXml(data);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			_package.fromXml(data);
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
		JSONObject jObj=new JSONObject();
		
		jObj.put("logistician",_logistician.toJSON());
		jObj.put("package",_package.toJSON());
		
		return jObj;
	}

	@Override
	public String toXml() {
		String xml=""; 
		try {
			xml=xml+"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"; 
			xml=xml+"<packagePay xmlns=\"http://www.shipment-checkout.example/sapp_v2.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"; 
			xml=xml+"                xsi:schemaLocation=\"https://portal.shipment-checkout.example/rest/sapp/sapp_v2.0.xsd\">\n";
			// Each part is appended in its own try block. If one part throws, its text is simply
			// left out, and the other part and the closing tag are still written.
			try {
				xml = xml + _logistician.toXml();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				xml = xml + _package.toXml();
			} catch (Exception e) {
				e.printStackTrace();
			}
			xml=xml+"</packagePay>\n"; 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xml;
	}

	@Override
	public WHAT what() {
		return WHAT.NewPayment;
	}

	/**
	 * Joins customer number, optional branch, reference number and tracking number with hyphens.
	 * For example, "100", "", "R1", "T9" gives "100-R1-T9", and with branch "B2" it gives
	 * "100-B2-R1-T9".
	 */
	public String buildKey() {
		
		return _package.customerNumber+(_package.customerBranch.isEmpty() ? "" : "-"+_package.customerBranch)+"-"+_package.customerReferenceNumber+"-"+_package.trackingNumber;
	}

	public Logistician getLogistician() {
		return _logistician;
	}

	public Package getPackage() {
		return _package;
	}

	public void setLogisticianBranch(String branch) {
		_logistician.branch=branch;
	}

	public void setLogisticianIdent(String ident) {
		_logistician.ident=ident;
	}
	
public void setLogisticianName(String name) {
		
		_logistician.name=name;
	}

public void setLogisticianProcessType(Logistician.PROCESS_TYPE processType) {
	_logistician.processType=processType;
}

public void setPackageAmountCOD(BigDecimal amount) {
	_package.amountCOD=amount;
}

public void setPackageAmountCard(BigDecimal amount) {
	_package.amountCard=amount;
}

public void setPackageCustomerBranch(String customerBranch) {
	_package.customerBranch=customerBranch;
}

public void setPackageCustomerName(String name) {
	_package.customerName=name;
}

public void setPackageCustomerNumber(String customerNumber) {
	_package.customerNumber=customerNumber;
}

public void setPackageCustomerReferenceNumber(String customerReferenceNumber) {
	_package.customerReferenceNumber=customerReferenceNumber;
}

public void setPackageCustomerType(Package.CUSTOMER_TYPE customerType) {
	_package.customerType=customerType;
}

public void setPackageEndCustomerEmail(String endCustomerEmail) {
	_package.endCustomerEmail=endCustomerEmail;
}

public void setPackageEndCustomerPhone(String endCustomerPhone) {
	_package.endCustomerPhone=endCustomerPhone;
}

public void setPackageFreeUse(String freeUse) {
	_package.freeUse=freeUse;
}

public void setPackageMessageId(String messageId) {
	_package.messageId=messageId;
}

public void setPackageTrackingNumber(String trackingNumber) {
	_package.trackingNumber=trackingNumber;
}

/**
 * Stores the version string on the package part, not on the logistician.
 */
public void useInterfaceVersion(String version) {
	_package.useInterfaceVersion=version;
}

}
