/*
 * Downloads one URL on a background thread into a file and reports the outcome to a
 * DownloadCallback. The target is a named folder under internal or external storage, or the
 * external storage root when no folder is given. The busy flag stops start from spawning a second
 * thread while one is running, and errorCount records failures for callers that retry.
 */
package app.tools;

import ais.log.Logger;
import app2.ModuleManager;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class Downloader 
{
	String url;
	/**
	 * Taken from the caller, raised by one on general failures and set to 999 when a
	 * FileNotFoundException occurs.
	 */
	int errorCount;
	int priority;
	int internalStorage;
	String folder;
	boolean busy;
	
	static Logger log = ModuleManager.getInstance().createLogger("AISDL::");
	DownloadCallback callback;
	
	public Downloader( String url, int errorCount, int priority, int internalStorage, String folder)
	{
		this.url = url;
		this.errorCount = errorCount;
		this.priority = priority;
		this.internalStorage = internalStorage;
		this.folder = folder;
	}
	
	public int getPriority( ){
		return priority;
	}
	
	public int getErrorCount( ){
		return errorCount;
	}
	
	/**
	 * The callback is replaced even while busy; a running download reads the field when it
	 * reports, so it reports to the newest callback.
	 */
	public void start( DownloadCallback callback )
	{
		this.callback = callback;
		
		if (busy == false)
		{
			busy = true;
			Thread thread = new Thread( task );
			thread.setName("AisDownloader");
			thread.start();
		}
	}
	
	public String getUrl( ){
		return url;
	}
	
	public interface DownloadCallback
	{
		/**
		 * eC is 0 on success, 1 after a general exception, 2 after FileNotFoundException and 999
		 * when the URL yields no content; on failure filename carries "Error:" plus the message.
		 */
		public void onDownloadResult( boolean succeeded, Downloader downloader, String filename, int eC );			
	};
	
	
	Runnable task = new Runnable( )
	{
		
		@Override
		public void run( )
		{
			try {
				
				// Generiere Zieldatei
				log.logDebug("DL:Starte Download Synchron:" + url);
				boolean succeeded = false;

				
				URL xmlUrl = new URL( url );
				Object o = xmlUrl.getContent();
				
				if (o == null)
				{
					if (callback != null)
						callback.onDownloadResult( false, Downloader.this, url, 999);
					return;
				}
				
				String fileName = xmlUrl.getFile( );
				// Keeps everything after the last slash of the URL's file part, query included, so
				// /a/b/data.xml?x=1 becomes data.xml?x=1.
				fileName = fileName.substring( fileName.lastIndexOf( '/' ) + 1 );			
				
				File file = null;
				
				if (folder != null)
				{
					File folderDir;
					// A positive value selects the app's private files directory; zero or negative
					// selects external storage.
					if( internalStorage > 0 )
					{
						folderDir = new File(GlobalApp.appContext.getFilesDir(), folder);
					}
					else 
					{
						folderDir = new File(Environment.getExternalStorageDirectory(), folder);
					}
					
					file = new File(folderDir, fileName);
					// Creates the whole folder chain before createNewFile, which would otherwise
					// fail in a missing directory.
					folderDir.mkdirs();
				}
				else
				{
					fileName = Environment.getExternalStorageDirectory() + "/" + fileName;
					file = new File( fileName );
				}
				
				log.logDebug("Filename:" + fileName);
				
				file.createNewFile( );
								
				// Opening the stream truncates any existing file of that name, so an older copy is
				// overwritten.
				FileOutputStream fos = new FileOutputStream( file );
				
				byte []theChunk = new byte[ 512 ];
				
				// Stream öffnen			
				BufferedInputStream br = new BufferedInputStream((InputStream)o);
				int bytesRead = 0;
				
				try
				{
					do
					{
						bytesRead = br.read( theChunk );
						
						// Writes only positive read counts; the loop ends when read returns -1.
						if( bytesRead > 0 )
						{
							fos.write( theChunk, 0, bytesRead );
						}
						
					}
					while( bytesRead != -1 );
					
					succeeded = true;
					
					// Success is reported before the finally block closes both streams.
					if (callback != null)
						callback.onDownloadResult( succeeded, Downloader.this, fileName, 0);
				}
				finally
				{
					fos.close( );
					br.close( );
				}
				
			}
			catch( FileNotFoundException e )
			{			
				errorCount = 999;
				
				if (callback != null)
					callback.onDownloadResult( false, Downloader.this, "Error:" + e.getMessage(), 2);
			}
			catch( Exception e )
			{				
				errorCount++;
				
				log.logDebugException("", e);
				
				if (callback != null)
					callback.onDownloadResult( false, Downloader.this, "Error:" + e.getMessage(), 1);			
			}
			finally
			{								
				// Runs on every path, including the early return for null content, so start can
				// launch a new attempt afterwards.
				busy = false;
			}
		};		
	};

}
