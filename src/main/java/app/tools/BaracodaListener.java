/*
 * Attaches a Handler to the BaracodaSession singleton when constructed, so session events arrive
 * as Messages whose TYPE extra is 1 for a scan or 2 for a state change; both are only logged, and
 * a state change also reads the session's current state. stop() waits half a second, then detaches
 * the handler.
 */
package app.tools;

import ais.log.Logger;
import app2.ModuleManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class BaracodaListener
{	
	final Handler handler = new Handler()
	{		
		@Override
		public void handleMessage( Message msg )
		{			
			log.logDebug("BaraCoda Handler");
			// event received
			Bundle b = msg.getData();
			int type = b.getInt("TYPE");
			
			switch( type )
			{
				case 1: // neuer Code
					{
						log.logDebug("BARA_NEWCODE");
					}
					break;					
				case 2: // Status geaendert
					{
						log.logDebug("BARA_STATECHANGED:" + BaracodaSession.getInstance().getState() + " : " + BaracodaSession.getInstance().getReadableState());
					}
					break;
			}
		}
	};
	
	
	private Logger log;
	
	
	
	/**
	 * The Handler field is initialised before this body runs, so the session always receives a
	 * non-null handler here.
	 */
	public BaracodaListener()
	{
		log = ModuleManager.getInstance().createLogger("BaracodaTester:");
		
		BaracodaSession.getInstance().setHandler(handler);		
	}
	
	public void stop()
	{
		// Pause
		try
		{
			Thread.sleep(500);
		}
		catch( InterruptedException e )
		{
			e.printStackTrace( );
		}
		
		// The session clears whatever handler it holds, so a newer listener attached since this
		// one would be detached as well.
		BaracodaSession.getInstance().clearHandler(handler);		
	}

}
