/*
 * Abstract base of the workflow form fields. The static create method parses a definition of the
 * form position#code|arg|... and picks the subclass from the letters in the first code token. It
 * then stores the message number with setValue and lets the field add views in showDetails; any
 * failure is logged, reported and yields null. Subclasses share a static counter for activity
 * request codes, derive bundle keys from their position, and answer the abstract value, state,
 * type and validation calls.
 */
package ais.workflow;

import app2.ModuleManager;
import ais.log.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;

import de.pridevex.android.AMSMobile.MainFrame;

/**
 * Basisklasse für Workflowformularfelder.
 *
 */
public abstract class FormField {
	int position=0;
	protected String value;
	String parts[];
	/**
	 * Shared by every field and never reset here, so request codes keep growing for the life of
	 * the process.
	 */
	public static int counter=0; //für Request-Codes
	private static Logger log;
	
	protected FormField(LinearLayout layout,int position, String[] parts) {
		this.position=position;
		this.parts=parts;
	}

	public int getPosition() {
		return position;
	}
	
	protected void setValue(String value) {
		this.value = value;
	}

	protected void showDetails() throws Exception {
	}

	public int nextId() {
		counter++;
		return counter;
	}
	
	/**
	 * For position 12 the prefix is SI12_, which serves as the bundle key and as the stem of
	 * content descriptions.
	 */
	public String getKeyPrefix() {
		String ret="SI"+String.valueOf(position);
		ret+="_";
		return ret;
	}

	public static FormField create(LinearLayout layout,String string,String statusNr) {
		FormField a=null;
		if (log == null) {
			log = ModuleManager.getInstance().createLogger("customdialogitem::");
		}
		String argsString = "";
		try {
			// For "12#T|x" the position is 12 and the args are [T, x]. Without a # the index is
			// -1, so substring throws and control goes to the catch.
			int separatorPos=string.indexOf("#");
			String positionString=string.substring(0,separatorPos);
			int position=Integer.parseInt(positionString);
			argsString=string.substring(separatorPos+1);
			String[] args=argsString.split("\\|");
			// The letters are tested with contains in this order, so the first match wins: a code
			// holding both T and B gives a TextField.
			if (args[0].contains("T")) {	//TextField
				a=new TextField(layout,position,args);
			}  else if (args[0].contains("I")) { //IntegerField
				a=new IntegerField(layout,position,args);
			}  else if (args[0].contains("F")) { //PhotoField
				a=new PhotoField(layout,position,args);
			}  else if (args[0].contains("S")) { //SignatureField
				a=new SignatureField(layout,position,args);
			}  else if (args[0].contains("N")) { //Decimalfield
				a=new DecimalField(layout,position,args);
			}  else if (args[0].contains("Y")) { //CheckBoxField
				a=new CheckboxField(layout,position,args);
			}  else if (args[0].contains("c")) { //SpinnerField
				a=new SpinnerField(layout,position,args);
			}  else if (args[0].contains("D")) { //DateTimeField
				a=new DateTimeField(layout,position,args);
			}  else if (args[0].contains("i")) { //MessageField
				a=new MessageField(layout,position,args);
			}  else if (args[0].contains("f")) { //HighResPhotoField
				a=new HighResPhotoField(layout,position,args);
			}  else if (args[0].contains("B")) { //BarcodeField
				a=new BarcodeField(layout,position,args);
			}  else if (args[0].contains("3")) { //ChoiceField
				a=new ChoiceField(layout,position,args);
			} else {
				throw new Exception("WorkflowNotFound");
			}
			// setValue must run before showDetails, because showDetails reads value.
			a.setValue(statusNr);
			a.showDetails();
		} catch (Exception e) {
			log.logDebug("Workflowfehler args:'"+argsString+"' "+e.toString());
			MainFrame.sendStatus(statusNr, 39999, "Workflowfeher");
			Crashlytics.setString("MsgNo", statusNr);
			Crashlytics.setString("args", argsString);
			Crashlytics.logException(e);
			Crashlytics.setString("MsgNo", null);
			Crashlytics.setString("args", null);
		}
		// Null when parsing or construction failed, so callers must check for it.
		return a;
	}
	
	public abstract String getValue();

	public abstract void restoreState(Bundle savedInstanceState);
	public abstract void saveState(Bundle b);
	
	public abstract String getType();
	
	public abstract boolean isValid();
	public abstract String getErrorMessage();

	/**
	 * Default no-op for fields that start no activities.
	 */
	public void onActivityResult(int r, int resultCode, Intent data) {
	}
	public void onDestroy() {
	}
}
