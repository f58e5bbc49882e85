/*
 * Acknowledgement message with the given number, status CODE_01_STATUS, command CODE_00 and no
 * payload.
 */
package app.message;

import app2.ConnectionEnums.CommandCode;
import app2.ConnectionEnums.StatusCode;

public class AckMessage extends Message2
{
	
	public AckMessage(long msgNo)
	{
		super(msgNo, StatusCode.CODE_01_STATUS);
		this.state=CommandCode.CODE_00;
	}
	
}
