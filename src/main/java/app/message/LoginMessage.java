/*
 * Login frame with number 0 (so not numbered), status CODE_60 and command CODE_02. Its payload, in
 * ISO-8859-1, is user, password, client name, "120" and customer id, each followed here by 0xFF
 * characters ("120" by two) and joined by AppUtils.join.
 */
package app.message;

import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionEnums.CommandCode;
import app2.ConnectionEnums.StatusCode;

import java.io.UnsupportedEncodingException;

public class LoginMessage extends Message2
{
	
	public LoginMessage(String user, String password, String customerId)
	{
		super(0, StatusCode.CODE_60);
		this.state=CommandCode.CODE_02;
		String field = AppUtils.getInstance().join(new String[]{user+(char)255,password+(char)255,AppSettings.getInstance().getClientName()+(char)255,"120"+(char)255+(char)255,customerId});
		
		try
		{
			this.payload=field.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}
	
}
