/*
 * Follows driver 1's tachograph work state from AIS1 records and turns changes into work-state
 * events. Records with event 2 are compared with the previous record, which is saved to a
 * FileObjectStore after each one so gaps across restarts can be detected. On the first record it
 * reports an unknown state when there is no history, when the Id jumps by more than 2, or, without
 * an Id, after more than 120 seconds. Otherwise a switch from 3 to 2 is held as state 5 until the
 * next differing minute decides it. Other event numbers only handle a logoff.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.AIS1;
import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.FileObjectStore;
import ais.can.listener.AisRecordListener;

import java.util.Date;

@Deprecated
public class TachoStateHandler extends DriveStateBase implements AisRecordListener
{
	/**
	 * Holds the timestamp of a held 3-to-2 switch; it is reset to 0 once the held state is
	 * resolved.
	 */
	int workStartTs=0;
	int lastTs;
	public TachoStateHandler()
	{
		super();
		
		this.history=new FileObjectStore("ev_"+"ais1.txt",AIS1.class);
		
		driveLog.logInfo("NO_MinuteRule");
	}

	@Override
	public void onRecord(int event, AIS1 list) 
	{
		if (event==2)
		{
			boolean proceedEvent=true;
			// The history is also reloaded whenever lastRecord is null, not only on the first
			// record.
			if (!this.initialized||this.lastRecord==null)
			{
				this.lastRecord=this.history.load();
				this.initialized=true;
				lastTs=list.TS;
				if (this.lastRecord==null||this.lastRecord.TS<1)
				{
					//Kein altes Objekt gefunden , status besorgen 
					driveLog.logInfo("TachoState SendUnkown-> No Object");
					// Any positive drive time forces the record's state to 3.
					if (list.WS1DriveTime>0)
						list.WS1LastState=3;
					else
						list.WS1LastState=list.WS1LastMinute;
					//Send Status unknown
					CanState.sendWheelState(true, list.WS1LastState, (byte) 4, list.TS, list.Driver1);
					if(CanParameters.isUseDriver2()||(list.Driver2.length()>10&&CanParameters.isUseDriver2Auto()))
					{
						CanState.sendWheelState(false, list.WS2LastMinute, (byte) 4, list.TS, list.Driver2);
					}	

					proceedEvent=false;
				}
				else
				{
					// A held state 5 loaded from history counts as 3.
					if (this.lastRecord.WS1LastState==5)
						this.lastRecord.WS1LastState=3;
					if (list.WS1DriveTime>0)
						list.WS1LastState=3;
					else
						list.WS1LastState=list.WS1LastMinute;
					if (list.Id>0)
					{
						// Example: odometers 1200.7 and 1195.2 give (int)5.5 = 5, so the proof
						// string is "DIFF|5|-1".
						if (Math.abs(list.Id-this.lastRecord.Id)>2)
						{
							//Send Status unknown
							String proofS = String.format("DIFF|%1$s|-1", (int)(list.Odometer-this.lastRecord.Odometer));
							driveLog.logInfo("TachoState WS1 UNKNOWN AIS");
							list.WS1LastState=list.WS1LastMinute;  
							CanState.sendWheelPair1(this.lastRecord.TS, list.TS, this.lastRecord.WS1LastState, list.WS1LastMinute, this.lastRecord.Driver1, list.Driver1, proofS);		
							// This branch checks the stored driver-2 string from CanPrefs, while
							// the other branches check the record's Driver2.
							if(CanParameters.isUseDriver2()||(CanPrefs.getDrv2().length()>10&&CanParameters.isUseDriver2Auto()))
							{
								CanState.sendWheelPair2(this.lastRecord.TS, list.TS, this.lastRecord.WS2LastMinute, list.WS2LastMinute, this.lastRecord.Driver2, list.Driver2,null);		
							}				
							proceedEvent=false;
							this.lastRecord=list;
							this.history.save(list);
						}
					}
					else 
					{
						// Without an Id, a gap of more than 120 seconds between records is treated
						// as an unknown period.
						if (list.TS-this.lastRecord.TS>120)
						{
							
							int distance=(int) Math.abs(list.Odometer-this.lastRecord.Odometer);
							if (distance<2&&list.WS1==0&&this.lastRecord.TS==0)
							{
								//Start und standzeit
								driveLog.logInfo("Pause bleibt");
								list.WS1LastState=0;
							}
							else 
							{
								String dist=String.format("DIFF|%1$s|-1", distance);
								//Send Status unknown
								list.WS1LastState=list.WS1LastMinute;
								CanState.sendWheelPair1(this.lastRecord.TS, list.TS, this.lastRecord.WS1LastState, list.WS1LastState, this.lastRecord.Driver1, list.Driver1,dist);
								if(CanParameters.isUseDriver2()||(list.Driver2.length()>10&&CanParameters.isUseDriver2Auto()))
								{
									CanState.sendWheelPair2(this.lastRecord.TS, list.TS, this.lastRecord.WS2LastMinute, list.WS2LastMinute, this.lastRecord.Driver2, list.Driver2,null);		
								}				
								proceedEvent=false;
								this.lastRecord=list;
								this.history.save(list);
							}
						}
					}
				}
				
			}
			// Skipped after any unknown-state report, but the record is still saved below.
			if (proceedEvent)
			{
				
				// A positive drive time overrides any other minute value with 3.
				if (list.WS1DriveTime>0&&list.WS1LastMinute!=3)
				{
					driveLog.logInfo("AUTODRIVE "+list.WS1LastMinute+" - "+list.WS1DriveTime+" TS:"+AppUtils.TimeFormatter.format(new Date(list.TS*1000L)));
					list.WS1LastMinute=3;
				}
				// The next record resolves a held state 5. A non-driving minute sends a change
				// from 3 to that minute, stamped with workStartTs. A driving minute drops the held
				// work and keeps 3.
				if (this.lastRecord.WS1LastState==5)//Arbeit oder Pause 
				{
					//Vorher eine Arbeit
					if (list.WS1LastMinute!=3)//Nicht Fahren
					{
						list.WS1LastState=list.WS1LastMinute;
						changeWorkState(list, list.WS1LastMinute,(byte) 3, true, this.workStartTs,null,false);
						driveLog.logInfo("TSMin WX1 ChgA 3 to "+list.WS1LastState+" : "+AppUtils.TimeFormatter.format(new Date(this.workStartTs*1000L)));
						EventDispatcher.storeValues(list.WS1LastState, list.TS);
					}
					else
					{
						driveLog.logInfo("Arbeit verwerfen");
						list.WS1LastState=3;
						
					}
					this.workStartTs=0;
				}
				else if (this.lastRecord.WS1LastState!=list.WS1LastMinute)
				{
					//Wechsel Fahren->Arbeit,Pause
					if (this.lastRecord.WS1LastState==3&&list.WS1LastMinute==2)
					{
						//Eingeklammerte Arbeit
						driveLog.logInfo("Wechsel Fahren-> Arbeit -> warten:"+AppUtils.TimeFormatter.format(new Date(list.TS*1000L)));
						list.WS1LastState=5;
						this.workStartTs=list.TS;//timestamp merken
					}
					else
					{
						//Event direkt verschicken
						list.WS1LastState=list.WS1LastMinute;
						changeWorkState(list, list.WS1LastState, this.lastRecord.WS1LastState, true, list.TS,null,false);
						
						driveLog.logInfo("TSMin WX1 ChgB "+this.lastRecord.WS1LastState+" to "+list.WS1LastState+" : "+AppUtils.TimeFormatter.format(new Date(list.TS*1000L)));
						EventDispatcher.storeValues(list.WS1LastState, list.TS);
					}
					
				}
				else 
				{
					list.WS1LastState=list.WS1LastMinute;
				}
			}
			// Every event-2 record becomes the new reference and is saved, whichever branch ran.
			this.lastRecord=list;
			this.history.save(list);
			lastTs=list.TS;
		}
		else if (this.lastRecord!=null&&this.initialized)
		{
			if (list.StateAisWorkFlow==1)
			{
				// A logoff sends a change to 0 and saves the record as the new reference.
				if (list.WS1==0)
				{
				//Ausloggen
					list.WS1LastMinute=0;
					list.WS1LastState=0;
					changeWorkState(list, (byte)0, this.lastRecord.WS1LastState, true, list.TS,null,false);
					driveLog.logInfo("TSMin WX1 Logoff "+this.lastRecord.WS1LastState+" to "+list.WS1LastState+" : "+AppUtils.TimeFormatter.format(new Date(list.TS*1000L)));
					EventDispatcher.storeValues(list.WS1LastState, list.TS);
					this.lastRecord=list;
					this.history.save(list);
					lastTs=list.TS;
				}
			}
						
		}
		
	}

}
