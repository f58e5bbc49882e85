/*
 * Dispatches one broadcast receiver on the intent action. It handles app-type-checked
 * bring-to-front requests, camera new-picture notices passed to the status helper, log text,
 * outgoing messages queued for the center, configuration files and their checksums, scanner
 * broadcasts that are decoded and logged, and navigation info refreshes. The TOFRONT_ prefix check
 * runs first and may end the process. The picture check stands alone, and after it exactly one
 * branch of the following if/else chain runs at most.
 */
package app.tools;

import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import ais.log.Logger;
import app2.AppSettings;
import app2.AppUtils;
import app2.FileLogger;
import app2.ModuleManager;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.pridevex.android.AMSMobile.MainFrame;

import java.io.File;

public class IntentReceiver extends BroadcastReceiver
{
	static private Logger log = ModuleManager.getInstance().createLogger( "IntentReceicer::" );
	/**
	 * Public and static so other code can disable process termination for a mismatching TOFRONT_
	 * action; it also makes the ALIVE branch skip its APPTYPE handling.
	 */
	public static boolean suppressKill = false;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		FileLogger fileLogger = ModuleManager.getInstance().getDataStore(); 
				
		// TOFRONT-Intents muessen zum eigenen App-Typ passen, sonst wird die App beendet
		String actionName = intent.getAction();
		boolean isToFront = false;
		if (actionName.startsWith("ais.tools.IntentReceiver.TOFRONT_") == true) {
			isToFront = true;
			String cString = "ais.tools.IntentReceiver.TOFRONT_";
			// The mode picks the expected suffix, and testMode is checked before tpMode. For
			// example, in testMode the action TOFRONT_AIS mismatches and the app is closed unless
			// suppressKill is set. A match keeps isToFront true, which later selects the
			// bring-to-front branch.
			if (AppSettings.testMode) cString += "APP";
			else if (AppSettings.tpMode) cString += "TP";
			else cString += "AIS";
			if (cString.equals(actionName) == false) {				
				isToFront = false;
				if (suppressKill == false)
				{
					Log.w( "AISRECEIVE", "wrong intent! closing App!" );
					AppUtils.closeApp();
					android.os.Process.killProcess( android.os.Process.myPid() );
				}
			}
		}
		
		
		if( 
			(intent.getAction().equals("android.hardware.action.NEW_PICTURE") ) || 
		    (intent.getAction().equals("com.android.camera.NEW_PICTURE") )
		  )
		{
			// smth. has changed in external storage => pic taken?
			ContentResolver cr = context.getContentResolver();			
			// Reads the file path from the MediaStore DATA column of the URI carried by the
			// intent. An existing file becomes a file URI; otherwise the string is parsed as a
			// URI.
			Cursor query = cr.query(intent.getData(), null, null, null, null);
			if (query.moveToFirst()) {
				String fileName = query.getString(query
						.getColumnIndex(MediaStore.Images.Media.DATA));
				File pictureFile = new File(fileName);
				Uri pictureUri = null;

				if (pictureFile.exists()) {
					pictureUri = Uri.fromFile(pictureFile);
				} else {
					pictureUri = Uri.parse(fileName);
				}
				
				// The URI is passed on only when AisListener currently has a statusHelper.
				if (AisListener.getInstance().statusHelper != null) {
					AisListener.getInstance().statusHelper.onUri(pictureUri);
				}
			}

			// Closes the cursor whether or not a row was found.
			query.close();
		}
		if( intent.getAction().equals("ais.tools.IntentReceiver.Information") )		 
		{
			Bundle b = intent.getExtras(); 		
			// Nur wenn eine gültige Message empfangen wurde
			if (b != null)
			{
				int priority = b.getInt( "Type" );	
				String text = b.getString( "Text" );
				
				intent.removeExtra( "Type" );
				intent.removeExtra( "Text" );
				
				// Missing or empty text ends onReceive. Priority 1 logs at debug, 2 at info and 3
				// at warn; any other value, including a missing Type read as 0, logs nothing.
				if( text == null || text.length() < 1 ) { return; }
				
				if( (priority > 0) && (text != null) )
				{					
					switch( priority )
					{
						
						case 1:
							
							fileLogger.debug( "","Intent::" + text );
							
							break;
							
						case 2:
							
							fileLogger.info( "","Intent::" + text );
							
							break;
							
						case 3:

							fileLogger.warn( "","Intent::" + text );
							
							break;
					}
					
				}
			}
			
		}
		else if( "ais.tools.IntentReceiver.Communication".equals( intent.getAction() ) )		 
		{
			fileLogger.info( "","COMMUNICATION :)" );
			
			Bundle b = intent.getExtras(); 	
			if (b != null)
			{
				int priority = b.getInt( "Type" );	
				String message = b.getString( "Text" );
				
				// Only Type 1 with non-empty text is sent, as bytes in the platform default
				// charset, through a new MessageSender with argument 6.
				if( (priority == 1) && (message != null) )
				{
					if(message.length() > 0)
					{
						message = "" + message + "";
						
						MessageSender sender = new MessageSender();
						sender.send(message.getBytes(), 6);
					}
				}
			}
		}
		else if( "ais.tools.IntentReceiver.Exit".equals( intent.getAction() ) )		 
		{
			log.logDebug("ais-center wurde beendet!");
			// Outgoing messages separate their fields with #, and the device message prefix is
			// always the last field.
			MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("$AISCENTEREXIT#" + AppUtils.getInstance().getMessagePrefix() + "#"));
		}
		else if( "ais.tools.IntentReceiver.Send".equals( intent.getAction() ) )		 
		{
			// Text defaults to empty; for example, Text abc with prefix P and no Mapcopy queues
			// $AISCENTER#abc#P#, and with Mapcopy true it queues $AISMAPCOPY#abc#P#.
			String message = "";
			
			if (intent.hasExtra( "Text"))
				message = intent.getStringExtra("Text");
			
			if (intent.getBooleanExtra("Mapcopy", false) == true)
			{
				log.logDebug("mapcopy sendet: " + message);
				MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("$AISMAPCOPY#" + message + "#" + AppUtils.getInstance().getMessagePrefix() + "#"));
			}
			else
			{
				log.logDebug("ais-center sendet: " + message);
				MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("$AISCENTER#" + message + "#" + AppUtils.getInstance().getMessagePrefix() + "#"));
			}			
		}
		else if( "ais.tools.IntentReceiver.SendFile".equals( intent.getAction() ) )	
		{		
			handleSendFile(intent);
		}
		else if( "ais.tools.IntentReceiver.CRC".equals( intent.getAction() ) )		 
		{
			// Each checksum extra that is present is written into the default shared preferences
			// and saved in one commit, and ConfigSyncer is then started. Missing extras appear as
			// 0 in the log, and any exception goes to Crashlytics instead of the caller.
			try
			{
				// Settings-Objekt holen
				SharedPreferences multi = PreferenceManager.getDefaultSharedPreferences( GlobalApp.appContext );
				SharedPreferences.Editor edit = multi.edit();
				
				long crcCenter = 0;
				if( intent.hasExtra( "AisCenterXml" ) )
				{
					crcCenter = intent.getLongExtra( "AisCenterXml", 0 );
					
					edit = edit.putLong( "", crcCenter );							        	        															
				}

				long crcDevice = 0;
				if( intent.hasExtra( "AisCenterDeviceXml" ) )
				{
					crcDevice = intent.getLongExtra( "AisCenterDeviceXml", 0 );
					
					edit = edit.putLong( "", crcDevice );				        															
				}
													
				long crcConfig = 0;
				if( intent.hasExtra( "AISCenterConfigXml" ) )
				{
					crcConfig = intent.getLongExtra( "AISCenterConfigXml", 0 );
					
					edit = edit.putLong( "", crcConfig );	
				}
									
				if( intent.hasExtra( "" ) )
				{
					edit = edit.putLong( "AISCenterCRCapn", intent.getLongExtra( "", 0 ) );	
				}
				
				edit.commit();
				
				log.logDebug("ais-center sendet crc: ais_center.xml: " + crcCenter + "ais_center_device.xml: " + crcDevice + "ais_center_config.xml: " + crcConfig);					
													
				// Neue crcs gesetzt! => syncen starten
				new ConfigSyncer().syncConfig();	
			}
			catch (Exception exception)
			{
				Crashlytics.logException(exception);
			}
		}
		else if( "ais.aismobile.ALIVE".equals( intent.getAction() ) )			
		{
			  intent.getExtras(); 		
			  String type = "";
			  String lType = intent.getStringExtra("APPTYPE");
			  String source = null;

			  // The branch does anything only when an APPTYPE extra is present and kills are not
			  // suppressed; the expected type comes from the mode flags, and source is only
			  // logged.
			  if (lType != null && suppressKill == false)
			  {
				  if (AppSettings.tpMode)
					  type = "";
				  else if (AppSettings.testMode)
					  type = "TEST";

				  if (type.equals(lType) == false)
				  {
					  // fremder App-Typ: derzeit keine Aktion
					  boolean killSuppressed = suppressKill;
				  }
				  
				  // Quelle ermitteln, von der die APP gestartet wurde.
				  source = intent.getStringExtra("source");
				  if (source != null)
				  {
					  Log.i( "", "App started from: " + source );
					  log.logDebug("App started from: " + source);
				  }					  			  			  

				  Log.w("", "Restart AIS CENTER");
			  }
		}
		else if( "ais.aismobile.SCAN".equals( intent.getAction() ) )
		{
			fileLogger.info( "", "SCAN!!!" );
			
			// Each scanner broadcast branch here runs the intent through ScanDataReader.read and
			// only writes the marker and the result to the file log; no scan is forwarded.
			String scanResult = ScanDataReader.read( intent );
			
			fileLogger.info( "", scanResult );
		}
		else if( "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA".equals( intent.getAction() ) )
		{
			fileLogger.info( "", "Bluebird-Scan Daten decodiert!!!" );
			
			String scanResult = ScanDataReader.read( intent );
			
			fileLogger.info( "", scanResult );
		}
		else if( "ais.ScanFromGetacZ710".equals( intent.getAction() ) )
		{
			fileLogger.info( "", "Getac Z710 Scan!!!" );
			
			String scanResult = ScanDataReader.read( intent );
			
			fileLogger.info( "", scanResult );
		}
		else if( "".equals( intent.getAction() ) )
		{
			fileLogger.info( "", "" );
			
			String scanResult = ScanDataReader.read( intent );
			
			fileLogger.info( "", scanResult );
		}		
		else if( "com.cognex.mxconnect.action.READ_RESULT_RECEIVED".equals( intent.getAction() ) )
		{
			fileLogger.info( "", "Cogenx Scan!!!" );
			
			String scanResult = ScanDataReader.read( intent );
			
			fileLogger.info( "", scanResult );
		}
		else if( "com.honeywell.intent.action.SCAN_RESULT".equals( intent.getAction() ) )
		{
			fileLogger.info( "", "Honeywell Scan!!!" );
			
			String scanResult = ScanDataReader.read( intent );
			
			fileLogger.info( "", scanResult );
		}
		else if( "ais.tools.IntentReceiver.TOFRONT".equals( intent.getAction() ) || (isToFront == true) )
		{
			log.logDebug("bringToFront");
			
			// App nach vorne bringen
			Class<?> className = AppUtils.currentActivityClass;
			if( className == null ) 
			{
				log.logDebug("bringToFront : MainFrame.class");
				className = MainFrame.class;
			}
			else
			{
				log.logDebug( "bringToFront class:" + className.getName() );	
			}
			
			Intent aisIntent = new Intent( GlobalApp.appContext, className );
			// NEW_TASK is needed to start an activity from the application context. SINGLE_TOP
			// reuses an instance already on top, and MAIN with LAUNCHER brings back the existing
			// task.
			aisIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
			aisIntent.setAction( Intent.ACTION_MAIN );
			aisIntent.addCategory( Intent.CATEGORY_LAUNCHER );					  	   
			GlobalApp.appContext.startActivity( aisIntent );
				
		}
		else if( "ais.tools.IntentReceiver.CALCNAVIINFO".equals( intent.getAction() ) )
		{
			log.logDebug("ais.tools.IntentReceiver.CALCNAVIINFO empfangen");
			
			// ist der Event fuer ein individuelles Navi?
			String naviName = intent.getStringExtra("NaviName");
			
			// Wenn nicht, fuer alle Navis gleichermassen machen!
			for(NaviClient navi : NaviClient.getInstances(GlobalApp.appContext))
			{
				// A null NaviName selects every client; otherwise compareTo needs an exact,
				// case-sensitive name match. Each selected client requests infos and cancels its
				// calc alarm.
				if(naviName == null || navi.getNaviName().compareTo(naviName) == 0)
				{
					navi.requestInfos();
					navi.cancelCalcAlarm();
				}				
			}			
		}
	}
	
	/**
	 * Takes the first extra present in the fixed order below as the payload key, decodes its bytes
	 * and saves them under fileName. A single file (SeveralFiles false) is handed over at once. In
	 * a multi-file transfer, files are only saved until the one marked IsLastFile, which defaults
	 * to true; then every .txt file in the aisCenter_files data directory is sent.
	 */
	private void handleSendFile(Intent intent)
	{
		String keyString = "";
		String fileName = "";	
		String handleOverFileName = "";
		
		if( intent.hasExtra( "AisCenterXml" ) )
		{
			keyString = "AisCenterXml";	
			fileName = "";
			handleOverFileName = "";
		}
		else if( intent.hasExtra( "AisCenterDeviceXml" ) )
		{
			keyString = "AisCenterDeviceXml";	
			fileName = "";
			handleOverFileName = "";
		}
		else if( intent.hasExtra( "AISCenterConfigXml" ) )
		{
			keyString = "AISCenterConfigXml";	
			fileName = "";
			handleOverFileName = "";
		}
		else if( intent.hasExtra( "" ) )
		{
			keyString = "";	
			fileName = "";
			handleOverFileName = "";
		}
		else if( intent.hasExtra( "AISCenterCustomer" ) )
		{
			keyString = "AISCenterCustomer";	
			fileName = "";
			handleOverFileName = "";
		}
		else if( intent.hasExtra( "Log" ) )
		{
			keyString = "Log";	
			// A missing FileNum becomes 0. The number followed by .txt is appended to fileName,
			// and the handover name ends with the number and #.
			int logFileNum = intent.getIntExtra( "FileNum", 0 );
			fileName += logFileNum;
			fileName += ".txt";
			handleOverFileName = "" + logFileNum + "#";
		}		
		byte[] config = intent.getByteArrayExtra( keyString );				
		byte[] data = AppUtils.decodeBytes(config);
		AppUtils.saveFile(data, fileName);			
		
		boolean severalFiles = intent.getBooleanExtra( "SeveralFiles", false );
		boolean isLastFile = intent.getBooleanExtra( "IsLastFile", true );
	
		if( severalFiles == false )
		{
			AppUtils.handOverFile(data, handleOverFileName, "" );
		}
		else if( isLastFile == true )
		{			
			String externPath =GlobalApp.appContext.getApplicationInfo().dataDir + "/aisCenter_files";
			File backupDir = new File( externPath );
			MessageSender.sendFiles( backupDir, "ais:center", ".txt" );		
		}
	}

}
