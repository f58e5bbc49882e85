/*
 * Holds a logistician's identity (name, process type, ident, branch, language) and converts it to
 * and from JSON and XML. fromJSON and fromXml fill the public fields of an existing instance in
 * place. Each reads only the keys or elements it finds, so the object's current values act as
 * defaults. toJSON and toXml write the fields back out, and toXml reuses Package's escaping
 * helper. verify checks that the process type is known and that an ident is present where the type
 * needs one.
 */
package com.alnerix.sapp.lappserviceutils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Logistician {
	public enum PROCESS_TYPE { Unknown, Driver, Shop, AutomatedStation;
		/**
		 * Looks up a constant by its zero-based position in declaration order, so valueOf(1) gives
		 * Driver. An index of -1 or 4 is out of range and gives Unknown instead of throwing.
		 * Reordering the constants changes which index maps to which constant.
		 */
		public static PROCESS_TYPE valueOf(int i){
			PROCESS_TYPE[] vals = PROCESS_TYPE.values();
			if(i > -1
				&& i < vals.length){
				return vals[i];
			}
			return PROCESS_TYPE.Unknown;
		}
		
		/**
		 * Matches the exact, case-sensitive name and never throws: "Shop" gives Shop, but "shop",
		 * null or an empty string give Unknown.
		 */
		public static PROCESS_TYPE valueOfSecure(String name){
			if(name == null
				|| name.isEmpty()){
				return PROCESS_TYPE.Unknown;
			}
			
			for(PROCESS_TYPE pt : PROCESS_TYPE.values()){
				if(pt.name().compareTo(name) == 0){
					return pt;
				}
			}
			return PROCESS_TYPE.Unknown;
		}
	};

	public String name = "";
	public PROCESS_TYPE processType = PROCESS_TYPE.Unknown;
	/**
	 * Required when processType is Shop or AutomatedStation (see verify()).
	 */
	public String ident = "";
	public String branch = "";
	
	/** Standard is DE
	 */
	public LANGUAGE_CODES languageCode = LANGUAGE_CODES.DE;
		
	public Logistician(){
		super();
	}
		
	/**
	 * Logs every field at info level under the tag "Logistician"; any exception is printed instead
	 * of being passed on.
	 */
	public void debug(){
		try{
			Log.i("Logistician", "*** *** *** ***");
			Log.i("Logistician", "name         => " + this.name);
			Log.i("Logistician", "processType  => " + this.processType);
			Log.i("Logistician", "ident        => " + this.ident);
			Log.i("Logistician", "branch       => " + this.branch);
			Log.i("Logistician", "languageCode => " + this.languageCode);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

  /**
   * Reads the object stored under the "logistician" key. A null argument, or a missing or null
   * key, returns without changes, and each absent or null inner key keeps the field's current
   * value. The outer catch prints any failure, so fields assigned before it stay set and the
   * method never throws.
   */
  public void fromJSON(JSONObject jobj) { 
		try {
		    if (jobj == null ||
		        !jobj.has("logistician") || 
		         jobj.isNull("logistician")) {
			  return;
		    }
		    JSONObject jsec = jobj.getJSONObject("logistician");
		    
        if (jsec.has("name") && !jsec.isNull("name")) {
          name = jsec.getString("name");
        }					
        if (jsec.has("processType") && !jsec.isNull("processType")) {
          try{
            // The enum's built-in name lookup throws IllegalArgumentException for an unknown name
            // such as "Courier", and that case resets the field to Unknown. A JSONException leaves
            // the previous value in place.
            processType = PROCESS_TYPE.valueOf(jsec.getString("processType"));
          }
          catch(IllegalArgumentException iae){
            processType = PROCESS_TYPE.Unknown;
          }
          catch(JSONException jex){
            jex.printStackTrace();
          }
        }
        if (jsec.has("ident") && !jsec.isNull("ident")) {
          ident = jsec.getString("ident");
        }
        if (jsec.has("branch") && !jsec.isNull("branch")) {
          branch = jsec.getString("branch");
        }		
        if (jsec.has("languageCode") && !jsec.isNull("languageCode")) {
          try{
            // Same pattern as processType, except that an unknown code falls back to DE.
            languageCode = LANGUAGE_CODES.valueOf(jsec.getString("languageCode"));
          }
          catch(IllegalArgumentException iae){
            languageCode = LANGUAGE_CODES.DE;
          }
          catch(JSONException jex){
            jex.printStackTrace();
          }
        }				
			}
	    catch(Exception ex){
	        ex.printStackTrace();
		}
	}
	
    /**
     * Parses the whole string as UTF-8 and visits the direct child elements of every <logistician>
     * element in the document; if several are present, later ones overwrite earlier values. Parse
     * errors propagate to the caller, and this is returned so the call can be chained.
     */
    public Logistician fromXml(String xmlsrc)
           throws IOException, ParserConfigurationException, SAXException {
    	 Document doc = DocumentBuilderFactory.newInstance()
	                		  			 			  .newDocumentBuilder()
	                		  			 			  .parse(new ByteArrayInputStream(xmlsrc.getBytes("UTF-8")));
 	 NodeList nodes;
 	 
  	 nodes = doc.getElementsByTagName("logistician");
 	 for(int i=0; i < nodes.getLength(); i++){
         NodeList childs = nodes.item(i).getChildNodes();
  		  for(int j=0; j< childs.getLength(); j++){
  			  Node node = childs.item(j);
  			  try{
                   if(node.getNodeType() == Node.ELEMENT_NODE){
                         if(node.getNodeName().equals("name")){
                       	  this.name = node.getTextContent();
                         }
                         else if(node.getNodeName().equals("processType")){
                       	  // Unknown or empty text maps to Unknown instead of throwing.
                       	  this.processType = PROCESS_TYPE.valueOfSecure(node.getTextContent());
                         }
                         else if(node.getNodeName().equals("ident")){
                       	  this.ident = node.getTextContent();
                         }
                         else if(node.getNodeName().equals("branch")){
                       	  this.branch = node.getTextContent();
                         }
                         else if(node.getNodeName().equals("languageCode")){
                       	  this.languageCode = LANGUAGE_CODES.valueOfSecure(node.getTextContent());
                         }                           }
  			  }
  			  catch(NumberFormatException nfe){
  				  nfe.printStackTrace();
  			  }
  		  }
 	 }
 	 
     return this;
    }  
    
    /**
     * Fields are put at the top level of the returned object, with no enclosing "logistician" key,
     * and enums are stored by name.
     */
    public JSONObject toJSON() throws JSONException{
  	  JSONObject jobj = new JSONObject();
  	  
		 jobj.put("name", name);
		 jobj.put("processType", processType.name());
		 jobj.put("ident", ident);
		 jobj.put("branch", branch);
		 jobj.put("languageCode", languageCode.name());
		
		  return jobj; 
    }
	
    /**
     * Builds an indented <logistician> fragment. Free-text fields go through Package.xmlEscape,
     * while enum names are written as they are.
     */
    public String toXml(){
      String str = "";
      try
      {
        str += "" ;
  	  
        str += "   <logistician>\n";
        str += "      <name>" +Package.xmlEscape(name)+ "</name>\n";
        str += "      <processType>" +processType.name()+ "</processType>\n";
        str += "      <ident>" +Package.xmlEscape(ident)+ "</ident>\n";
        str += "      <branch>" +Package.xmlEscape(branch)+ "</branch>\n";
        str += "      <languageCode>" +languageCode.name()+ "</languageCode>\n";
        str += "   </logistician>\n";
      }
      catch(Exception ex){
    	  ex.printStackTrace();
      }
	  
      return str;
    }  	
	
    /**
     * Returns false for Unknown, and for Shop or AutomatedStation when ident is null or empty;
     * Driver passes with any ident. For example, Shop with ident "" fails and Shop with "12"
     * passes.
     */
    public boolean verify(){
    	switch(this.processType){
    		case Unknown:{
    			return false;
    		}
    		case Shop:
    		case AutomatedStation:{
    			if(this.ident == null  ||  this.ident.isEmpty()){
    				return false;
    			}
    			break;
    		}
    		case Driver:{
    			// Driver is allowed without ident.
    			break;
    		}
    	}
    	return true;
    }
    
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public PROCESS_TYPE getProcessType() {
		return processType;
	}
	public void setProcessType(PROCESS_TYPE processType) {
		this.processType = processType;
	}
	public String getIdent() {
		return ident;
	}
	public void setIdent(String ident) {
		this.ident = ident;
	}
	public String getBranch() {
		return branch;
	}
	public void setBranch(String branch) {
		this.branch = branch;
	}
	public LANGUAGE_CODES getLanguageCode() {
		return languageCode;
	}
	public void setLanguageCode(LANGUAGE_CODES languageCode) {
		this.languageCode = languageCode;
	}
	

}
