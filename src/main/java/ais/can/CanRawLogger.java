/*
 * Writes incoming text lines into numbered text files in an "fms" folder under external storage,
 * one line per entry, each prefixed by the whole seconds since that file was started and a "|"
 * separator. appendLine does the work: it checks storage permission once, opens a file named by
 * nextFileName, and rolls over once the file passes 250000 bytes. On rollover it zips the full
 * file, may enqueue the zip behind "$CANLOGZ#", and starts the next file. nextFileName prunes
 * entries so the folder stays under maxFiles. The static requestFile replies to a file request by
 * number and relies on the static logger and directory that a constructor call sets up.
 */
package ais.can;

import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import app.message.Message2;
import ais.log.Logger;
import app.tools.PermissionChecker;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CanRawLogger {
	
	/**
	 * Static and shared with requestFile; it stays null until the first constructor runs.
	 */
	static String logDirectory;
	static String currentFileName;
	
	/**
	 * Created by the first constructor only, and requestFile logs through it, so an instance must
	 * exist before requestFile is called.
	 */
	static Logger log;
	
	FileOutputStream output;
	File currentFile=null;
	byte[] newlineBytes;
	byte[] separatorBytes;
	Date startTime;
	/**
	 * 0 means permission not yet checked, 1 means granted, 2 means denied; once it is 2, every
	 * later call returns at once.
	 */
	int state=0;
	/**
	 * Twice the configured value, counted over every entry in the folder, .zip files included.
	 */
	int maxFiles=CanParameters.getMaxRawCanData()*2;
	public CanRawLogger()
	{
		output=null;
		if(log==null)log=ModuleManager.getInstance().createLogger("AMSCAN", "CANRawSaving::");
		logDirectory=Environment.getExternalStorageDirectory().getAbsolutePath();
		logDirectory=logDirectory+"/fms";
		try{
		newlineBytes="\n".getBytes("ISO-8859-1");
		separatorBytes="|".getBytes("ISO-8859-1");
		}
		catch(UnsupportedEncodingException ex)
		{
			log.logDebugException("Format", ex);
		}
		
		
	}
	
	
	public void appendLine(String line)
	{
		try{
			if(state==2)return;
			if(state==0)
			{
				if(PermissionChecker.hasStoragePermission()==false)
				{
					state=2;
					return;
				}
			
				state=1;
			}
			// On this branch only the start-time header goes into the new file; lines are appended
			// from the next call on.
			if(currentFile == null)
			{
				currentFileName=nextFileName();
				if(currentFileName==null)return;
				currentFile=new File(logDirectory,currentFileName);
				if(currentFile.exists())currentFile.delete();
				currentFile.createNewFile();
				output=new FileOutputStream(currentFile);
				startTime=	AppUtils.now() ;
				output.write(AppUtils.TimeFormatter.format(startTime).getBytes("ISO-8859-1"));
				output.write(newlineBytes);
			
				
				
			}
			else
			{
				// Size is checked before writing, so a file can exceed 250000 bytes by the last
				// line written.
				if(currentFile.length()>250000)
				{
					output.close();
					String zipName=zipFile(currentFile);
					try{
						if(CanParameters.isSendRawFiles())
						{
							File zipFile=new File(logDirectory,zipName);
							// The whole zip is read into memory, and its length is cast to int.
							byte[] buffer=new byte[(int) zipFile.length()];
							AppUtils.getInstance().readFile(zipFile, buffer, 0);
							byte[] prefix="$CANLOGZ#".getBytes();
							byte[] sendBuf2=new byte[prefix.length+buffer.length];
							System.arraycopy(prefix, 0, sendBuf2, 0, prefix.length);
							System.arraycopy(buffer, 0, sendBuf2, prefix.length, buffer.length);
							
							DataMessage msg=new DataMessage(sendBuf2);
							MessageQueue.getInstance().enqueue(msg);	
						}
						
					}catch(Exception ex){
						log.logDebugException("SendCANLOGZ:", ex);
					}
					
					
					currentFileName=nextFileName();
					// When no name is free, returns with output already closed and drops the
					// file, so the next call tries again to start a new one.
					if(currentFileName==null)
					{
						currentFile=null;
						return;
					}
					currentFile=new File(logDirectory,currentFileName);
					if(currentFile.exists())currentFile.delete();
					currentFile.createNewFile();
					output=new FileOutputStream(currentFile);
					startTime=	AppUtils.now() ;
					output.write(AppUtils.TimeFormatter.format(startTime).getBytes("ISO-8859-1"));
					output.write(newlineBytes);
				}
				// Example: a file started at 10:00:00.000 and a line at 10:01:05.700 gives 65, so
				// the line is written as "65|" plus its text.
				int deltaSec=(int)((AppUtils.currentMillis()- startTime.getTime())/1000);
				output.write(Integer.toString(deltaSec).getBytes("ISO-8859-1"));
				output.write(separatorBytes);
				output.write( line.getBytes("ISO-8859-1"));
				output.write(newlineBytes);
			}
		
		}catch(Exception ex){
			log.logDebugException("AddLine", ex);
			// Closing the stream and dropping currentFile makes the next call open a fresh file
			// instead of writing to a broken stream.
			try {if(output!=null)output.close();
			}catch(Exception ex2){}
			currentFile=null;
		}
	}

	/**
	 * Writes name + ".zip" into the log directory and returns that name; on any failure it returns
	 * the plain text name, so the caller sends the unzipped file. The text file itself is kept.
	 */
	private String zipFile(File currentFile2) {
		
		
		String name=currentFile2.getName();
		try{
		
		BufferedInputStream i=new BufferedInputStream(new FileInputStream(currentFile));
		FileOutputStream f=new FileOutputStream(new File( logDirectory, name+".zip"));
		ZipOutputStream s = new ZipOutputStream(new BufferedOutputStream( f));
		int n;
		 byte data[] = new byte[1024];
		 ZipEntry entry = new ZipEntry(currentFile2.getName());
		 s.putNextEntry(entry);
		 while((n=i.read(data,0,1024)) != -1) {
			 s.write(data, 0, n);
		 }
		 i.close();
		 s.close();
		 return name+".zip";
		}
		catch(Exception ex)
		{
			log.logDebugException("ZIP_EX:", ex);
		}
		return name;
	}


	/**
	 * Returns "FMS0.txt" when the folder has to be created. Otherwise it deletes the first
	 * list.length - maxFiles + 1 entries in the comparator's order; with maxFiles 20 and 22
	 * entries, 3 go and 19 stay. If deletes fail and the folder is still full, it returns null.
	 * Otherwise it returns the lowest unused FMSn.txt.
	 */
	String nextFileName() {
		
		try{
			File dirFile=new File(logDirectory);
			if(!dirFile.exists())
			{
				dirFile.mkdir();
				return "FMS0.txt";
			}
			File[] list=dirFile.listFiles();
			Arrays.sort(list, AppUtils.getInstance().getFileComparator() );
			if(list.length>=maxFiles)
			{
				int userCount=list.length-maxFiles+1;
				for(int cx=0;cx<userCount;cx++)
				{
					File selFile=list[cx];
					 if(selFile.delete())
					 {
						 
						 log.logDebug("Datei gelöscht:"+selFile.getName());
					 }
					 else
					 {
						 log.logDebug("Datei konnte nicht gelöscht werden"+selFile.getName());
					 }
					 
				}
			}
			
			
			if(dirFile.list().length>=maxFiles)
			{
				log.logInfo("GNFN zu viele Dateien!");
				return null;
			
			}
			int idx=0;
			while(true){
				
				
		
				String fileName="FMS"+Integer.toString(idx)+".txt";
				if((new File(logDirectory,fileName)).exists()==false ) return fileName;
				idx++;
			}
		}catch(Exception ex){
			log.logDebugException("GETNextFilename", ex);
		}
		return null;
	}


	public static String getLogDirectory() {
		return logDirectory;
	}


	public void close() {
		try {if(output!=null)output.close();
		}catch(Exception ex2){}
		
	}
	
	
	/**
	 * For filename "3" the zip "FMS3.txt.zip" is preferred and "FMS3.txt" is the fallback. A path
	 * outside the log folder or an empty read yields the NO_FILE_FOUND reply.
	 */
	public static void requestFile(String filename)
	{
		String tokenName="FMS"+filename+".txt";
		String zipFileName=tokenName+".zip";
		log.logDebug("TOK:"+tokenName);
		String text =null;
		File f=new File(logDirectory,zipFileName);
		if(f.exists() == false)
		{
			f=new File(logDirectory,tokenName);
		}
		if(isInLogDirectory(f))
		{
			text=AppUtils.getInstance().readFile(f) ;
		}
		else
		{
			text="";
		}
		if(text.length()==0)
		{
			text="$GETFILE#NO_FILE_FOUND#"+f.getAbsolutePath()+"#";
		}
		else
		{
			text=new StringBuffer().append("$GETFILE#").append(text).append("#").append(f.getAbsolutePath()).append("#").toString();
		}
		Message2 msg=MessageFactory.getInstance().buildTextMessage(CanBusThread.logFilePrefix, text) ;
		MessageQueue.getInstance().enqueue(msg);

	}

	/**
	 * Compares canonical paths. The trailing separator stops a sibling such as ".../fms2/x" from
	 * matching the base ".../fms".
	 */
	private static boolean isInLogDirectory(File f)
	{
		try{
			String base=new File(logDirectory).getCanonicalPath();
			if(!base.endsWith(File.separator))base=base+File.separator;
			return f.getCanonicalPath().startsWith(base);
		}catch(IOException ex){
			return false;
		}
	}


}
