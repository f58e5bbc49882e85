/*
 * Shows web pages in a WebView, taking a list of sites and permitted hosts from the web.bin
 * config. The site marked default="1" is loaded with host checking, so links to unlisted hosts are
 * cancelled with a toast. A URL extra is then loaded without that check. Each config site becomes
 * an options-menu entry whose item id is its index in sites, and selecting one reloads it with
 * checking. Back steps through WebView history before closing the activity.
 */
package de.pridevex.android.AMSMobile;

import app.tools.ConfigFileReader;
import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.AMSMobileDemo.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebFrame extends AppCompatActivity 
{
	private Logger logger = ModuleManager.getInstance().createLogger("WEB::");
	/**
	 * Holds one configured site's URL and its menu title.
	 */
	class Site
	{
		public Site(String url,String title)
		{
			this.url = url;
			this.title = title;
		}
		public String url;
		public String title;
	}
	/**
	 * sites is null until the config is read; allowedHosts is read later by the WebViewClient when
	 * it decides on each navigation.
	 */
	List<Site> sites = null;
	List<String> allowedHosts = null;
	/**
	 * If several sites are marked default, the last one read wins.
	 */
	String startUrl = null;
	public void onCreate(Bundle savedInstanceState) 
	{
			MainFrame.applyLocale(this);
			super.onCreate(savedInstanceState);
	  		setContentView(R.layout.webframe);
  	    	if(savedInstanceState!=null)
  	    	{
  	    		WebView v = (WebView) this.findViewById(R.id.webView);
  	    		v.restoreState(savedInstanceState);
  	    	}
  	    	if(sites==null)
  	    	{
  	    		sites = new ArrayList<>();
  	    		allowedHosts = new ArrayList<>();
  	    		ConfigFileReader configFileReader = new ConfigFileReader("web.bin");
  	    	 	if(configFileReader.open("root", true))
  	    	 	{
	  	            while(configFileReader.advanceToStartTag())
	  	            {
	  	                String cmd = configFileReader.getElementName();
	  	                if("site".equals(cmd))
	  	                {
	  	                	String title = configFileReader.getAttribute("text");
	  	                	String language = AppSettings.getInstance().getLanguage();
	  	                	String isDefault = configFileReader.getAttribute("default");
	  	                	// For language "de", a non-empty text_de attribute replaces text;
	  	                	// otherwise the text title is kept.
	  	                	if(language.length()>0)
	  	                	{
	  	                		String tmp = configFileReader.getAttribute("text_"+language);
	  	                		if(tmp!=null && tmp.length()>=1)
	  	                			title = tmp;
	  	                	}
	  	                	String url = configFileReader.nextText();
	  	                	String host = extractHost(url);
	  	                	if(host.length()>0)
	  	                		allowedHosts.add(host);
	  	                	if("1".equals(isDefault))startUrl = url;
	  	                	logger.logDebug("SITE:" +title + " URL:"+url);
	  	                	sites.add(new Site(url,title));
	  	                }
	  	                else if("allow".equals(cmd))
	  	                {
	  	                	String host = configFileReader.nextText();
	  	                	logger.logDebug("Allow:" + host);
	  	                	allowedHosts.add(host);
	  	                }
	  	            }
	  	            configFileReader.close();
  	    	 	}
  	            if(startUrl!=null)
  	            {
  	            	loadStartPage(startUrl);
  	            }
  	    	}
  	    	Bundle extras = getIntent().getExtras();
  		    WebView view = (WebView) this.findViewById(R.id.webView);
  		    // loadUrl installs a new WebViewClient on every call, so this unchecked load replaces
  		    // the start page's client and later navigation is not host-checked. Extras without a
  		    // URL close the activity.
  		    if(view!=null && extras != null)
  		    {
  		    	String url = (String) extras.getString("URL");
  		    	if(url!=null)
  		    	{
  		    		loadUrl(url,false);
  		    	}
  		    	else
  		    	{
  		    		finish();
  		    	}
  		    }
		
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) 
        {
            switch (keyCode) 
            {
                // Back is consumed here: it goes back in page history if there is any and closes
                // the activity otherwise.
                case KeyEvent.KEYCODE_BACK:
                    WebView myWebView = (WebView) findViewById(R.id.webView);
                    if(myWebView!=null && myWebView.canGoBack())
                    	myWebView.goBack();
                    else
                    	finish();
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }
	/**
	 * Returns "" rather than throwing for a malformed URL; callers treat "" as no host.
	 */
	String extractHost(String url)
	{
		try
		{
			URL u = new URL(url);
			return u.getHost();
		}
		catch (Exception ex)
		{
			logger.logDebugException("GetHost:"+url, ex);
		}
		return "";
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	        super.onCreateOptionsMenu(menu);
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.webframe, menu);
	        if(sites!=null)
	        {
	    		// Item ids 0 to size-1 are the indexes that onOptionsItemSelected maps back to
	    		// sites.
	    		for(int i = 0; i < sites.size(); i++)
	    		{
	    			menu.add(Menu.NONE,i,Menu.NONE, sites.get(i).title);
	    		}
	        }
	        return true;
	}
	void loadStartPage(String url)
	{
		loadUrl(url,true);
	}
	/**
	 * A null url is ignored.
	 */
	void loadUrl(final String url,final boolean checkHosts)
	{
		if(url!=null)
		{
 		    	WebView view = (WebView) this.findViewById(R.id.webView);
	  	    	WebViewClient wvc = new WebViewClient() 
	    		{
	    			@Override
	    			public boolean shouldOverrideUrlLoading(WebView view, String url2) 
	    			{
		    			logger.logDebug("Change URL:" + url2);
	    				// With checking off, every navigation is left to the WebView.
	    				if(!checkHosts) return false;
	    				// only hosts listed in web.bin may be opened
	    				try
	    				{
	    					URL u = new URL(url2);
	    					String host = u.getHost();
    						for(String allowedHost : allowedHosts)
    						{
	    						if(host.equals(allowedHost))
	    						{
	    							return false;
	    						}
    						}
	    				}
		    			catch (Exception ex)
		    			{
			    			logger.logDebugException("Ex in Override:"+url2, ex);
		    			}
	    				logger.logDebug("Blockiere:" + url2);
    	                AppUtils.showToast("Blockiere Website");
	    				// Returning true cancels the navigation and keeps the current page.
	    				return true;
	    			}
	    		};
	    		WebChromeClient wvcc = new WebChromeClient();
	    		view.setWebViewClient(wvc);
	    		view.setWebChromeClient(wvcc);
	    		
	    		WebSettings settings = view.getSettings();
	    		settings.setJavaScriptEnabled(true);
	    		settings.setBuiltInZoomControls(true);
	    		settings.setJavaScriptCanOpenWindowsAutomatically(false);
	    		view.loadUrl(url);

		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		// Ids outside the sites range skip loading and go only to the superclass.
		if(id>=0 && id < sites.size())
		{
			loadStartPage(sites.get(id).url);
		}
		return super.onOptionsItemSelected(item);
	}
}
