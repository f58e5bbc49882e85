/*
 * Shows a video from whichever source the launching intent's extras name first: an existing local
 * file plays in the VideoView with a MediaController, a Youtube value is opened in the YouTube app
 * after the user confirms, a URL is handed to WebFrame, and otherwise a dialog is shown and the
 * activity closes. If the intent carries no extras at all, the layout is shown and nothing else
 * happens.
 */
package de.pridevex.android.AMSMobile;

import app2.ModuleManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import de.AMSMobileDemo.R;

import java.io.File;

public class VideoFrame extends Activity
{
	Context context;
	VideoView videoView;
	String youtubeUrl;
	String url;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoframe);
		this.context = getApplicationContext();
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
        {
			String path = (String) extras.getString("File");
			youtubeUrl = (String) extras.getString("Youtube");
			url = (String) extras.getString("URL");
			log("Info:File:"+path+" Youtube:"+youtubeUrl+" Url:"+url);
			videoView = (VideoView) this.findViewById(R.id.videoView);
			videoView.setKeepScreenOn(true);
			videoView.setMediaController(new MediaController(this));
			// A path that is set but names a missing file falls through to the Youtube, URL and
			// fallback branches, so a stale local path does not block the other sources.
			if(path!=null && (new File(path)).exists())
			{
				videoView.setVideoPath(path);
				videoView.requestFocus();
				videoView.start();
			}
			else if(youtubeUrl!=null)
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.Hilfe);
				adb.setMessage(R.string.VideoAufYoutubeAnsehen);
			  	adb.setPositiveButton("Ok",new DialogInterface.OnClickListener()
					{
					  	public void onClick(DialogInterface dialog, int which) 
					  	{
						 	log("Youtube wird gestartet");
							// The Youtube extra is appended unchanged after the vnd.youtube:
							// scheme; for example, abc123 becomes vnd.youtube:abc123.
							Intent myIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+youtubeUrl));
							startActivity(myIntent);
							// The activity closes once the external intent starts, so Back from
							// YouTube skips the empty video screen.
							finish();
					  	}
					});
				  	adb.setNegativeButton("Nein",new DialogInterface.OnClickListener()
					{
					  	public void onClick(DialogInterface dialog, int which) 
					  	{
						  	log("Youtube wird nicht gestartet");
							finish();
					  	}
					});
				  	adb.show();					
			}
			else if(url!=null)
			{
				 log("URL wird geöffnet");
				 Intent i = new Intent(this, WebFrame.class);
				 i.putExtra("URL", url);
				 startActivity(i);
				 // Finishing right after the hand-off keeps this empty screen out of the back
				 // stack behind WebFrame.
				 this.finish();
				 return;
			}
			else
			{
				log("Fenster wird wieder geschlossen");
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.Hilfe);
				adb.setMessage(R.string.KeinVideoVerfuegbar);
				adb.setNegativeButton("Ok",new DialogInterface.OnClickListener()
				{
				  	public void onClick(DialogInterface dialog, int which) 
				  	{
					  	finish();
				  	}
				});
				adb.show();
			}
        }
	}
	/**
	 * Each message gets the VideoFrame:: prefix and is written at info level under the AMS tag.
	 */
	void log(String msg)
	{
		ModuleManager.getInstance().getDataStore().info("AMS", "VideoFrame::"+msg);
	}
}
