/*
 * Shows the open orders fetched from a web service as a list and lets the user request one, which
 * queues a request message for that order's zone. onCreate builds the list through setupList and
 * then loads data: either an HTTP GET on a worker thread, or a fixed local file in UI test mode.
 * Both paths hand the XML to parseOrders, which refills the shared orders list that the adapter
 * displays, and both store the raw text with saveToFile. loadFromFile parses that cached copy
 * again on a configuration change. reverseOrder replaces the list and its adapter together.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;
import app.message.DataMessage;
import app.tools.GlobalApp;
import ais.outbound.MessageQueue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RequestJoblist extends android.support.v7.app.AppCompatActivity {
	/**
	 * Static, so every instance of this activity shares one logger; it is created by the first
	 * onCreate and reused afterwards.
	 */
	private static Logger logger = null;
	
	/**
	 * Static reference to the dialog opened by the last list-item tap; it is dismissed and cleared
	 * when one of its options is chosen.
	 */
	private static AlertDialog activeDialog = null;
	
	/**
	 * Backing list of ordersAdapter. Because the adapter holds this exact list, any code that
	 * swaps in a new list (setupList, reverseOrder) must also create a new adapter.
	 */
	private List<AuftragItem> orders = null;
	
	private OpenOrderAdapter ordersAdapter;
	
	private ListView orderList;
	
	private ProgressDialog progressDialog = null;

	/**
	 * Action bar background whose alpha the scroll listener fades between 255 (opaque) and 0.
	 */
	private Drawable actionBarBackground = null;
	
	/**
	 * Set true at the end of onCreate's setup and false in onPause.
	 */
	private boolean resumed = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The locale is applied before super.onCreate, so the layout and strings loaded below
			// use it.
			MainFrame.applyLocale(this);
			super.onCreate(savedInstanceState);	
			
			/**
			 * Initialisierung des Loggers.
			 */
			if (logger == null) {
				logger = ModuleManager.getInstance().createLogger("RequestJoblist::");
			}
			logger.logDebug("onCreate");
			
			setTitle(R.string.Auftragsliste);
			
			setContentView(R.layout.auftragsliste);
			
			// Keeps the display awake while this window is visible.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			     
			setupList();
			
			resumed = true;
			
			// UI test mode reads a fixed file from external storage instead of calling the web
			// service; the refresh button below makes the same choice.
			if (AppSettings.getInstance().isUiTestMode())
				loadTestFile();
			else
				loadData();
			
			Button button = (Button)findViewById(R.id.button_aktualisieren);
			button.setVisibility(View.VISIBLE);
			
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (AppSettings.getInstance().isUiTestMode())
						loadTestFile();
					else
						loadData();
				}
			});
			
		} catch (Exception ex) {
			// Every setup failure is only logged and reported, so the activity may stay on screen
			// partly initialised.
			logger.logDebugException("OnCreate", ex);
			Crashlytics.logException(ex);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the progress dialog so it does not outlive the stopped window. Setting the
		// field to null also makes the worker thread in loadData skip its own dismiss.
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orders == null) {
			setupList();
			loadFromFile();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    // Adds one item with id 2, which onOptionsItemSelected handles by reversing the list
	    // order.
	    menu.add(0, 2, 0, R.string.Umsortieren).setIcon(android.R.drawable.ic_menu_preferences).setIntent(new Intent(android.provider.Settings.ACTION_SETTINGS));
	    
	    return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
		    logger.logDebug("Sortiere angeforderte Auftr\u00e4ge um.");
			reverseOrder();
			return true;
		}
		return super.onOptionsItemSelected(item);		
	}
	
	/**
	 * Wires the list view, the adapter and the tap dialog. It also chooses how the action bar
	 * behaves: hidden on small screens, faded by scrolling from API level 8 (FROYO), and replaced
	 * by a no-title window on older versions.
	 */
	private void setupList() {
		boolean useActionBar;
		if (GlobalApp.isSmallScreen()) {
			if (getSupportActionBar() != null)
				getSupportActionBar().hide();
			useActionBar = false;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			useActionBar = true;
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			useActionBar = false;
		}

		orderList = (ListView)findViewById(R.id.ListViewAuftragsliste);
		orderList.setClickable(true);
		
		// Starts with an empty list; items arrive later through parseOrders.
		orders = new ArrayList<AuftragItem>();
		ordersAdapter = new OpenOrderAdapter(this, orders);
		orderList.setAdapter(ordersAdapter);
		
		Resources resources = getResources();
		
		actionBarBackground = resources.getDrawable(R.drawable.ab_background);
		// Ensures the shared drawable starts fully opaque, since the scroll listener may have left
		// it at a lower alpha.
		actionBarBackground.setAlpha(255);
		
		final android.support.v7.app.ActionBar actionbar = getSupportActionBar();
		if (actionbar != null && useActionBar) {
			actionbar.setBackgroundDrawable(actionBarBackground);
			// fade the action bar out while the list is scrolled down
			orderList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@SuppressWarnings("deprecation")
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (orderList == null)
						return;
					if (orderList.getChildAt(0) != null) {
						int scroll;
						
						// Once any row other than the first is at the top, the bar is fully
						// transparent and hidden.
						if (firstVisibleItem > 0) {
							actionBarBackground.setAlpha(0);
							
							actionbar.hide();
							return;
						}
						scroll = -1 * orderList.getChildAt(0).getTop();						
						// At the very top the bar is opaque and shown.
						if (scroll == 0) {
							actionBarBackground.setAlpha(255);
							
							actionbar.show();
							return;
						}
						int trigger = 1;
						if ((RequestJoblist.this.getSupportActionBar() != null))
							trigger = RequestJoblist.this.getSupportActionBar().getHeight();
						// After scrolling past one bar height, the bar hides without computing a
						// partial alpha.
						if (scroll > trigger) { 
							actionBarBackground.setAlpha(0);
							
							actionbar.hide();
							return;
						}
						
						actionBarBackground.setAlpha(255 - (int)(((float)scroll / (float)trigger) * 255.0f));
						
						actionbar.show();
					}
				}
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
		}
		
		//Set click listener for list items = the orders
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// "Anfordern" is always offered. "Abschliessen" is added only when the setting
				// enables it, so the option's position in the dialog varies.
				List<CharSequence> possibilities = new LinkedList<CharSequence>();
				AlertDialog.Builder builder;
				
				possibilities.add(getResources().getString(R.string.Anfordern));
				if (AppSettings.getInstance().isCompleteOrderEnabled())
					possibilities.add(getResources().getString(R.string.Abschliessen));
				
				// The item is read from the current orders list; this stays correct after
				// reverseOrder because the adapter is rebuilt on that same list.
				final AuftragItem item = orders.get(position);
				
				builder = new AlertDialog.Builder(RequestJoblist.this);
				builder.setTitle(getResources().getString(R.string.Auftrag) + " " + item.zone);

				final CharSequence[] sequences = possibilities.toArray(new CharSequence[possibilities.size()]); 
				
				builder.setItems(sequences, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (activeDialog != null)
							activeDialog.dismiss();
						activeDialog = null;
						
						// The choice is matched by its label rather than by its index, because the
						// index of each option depends on which options were added.
						if (sequences[which].equals(getResources().getString(R.string.Anfordern))) {
							// Queues a message made of the app's prefix followed by "$REQJOB#",
							// the item's zone and "#". The item is then removed from the local
							// list, so it disappears before the next reload.
							MessageQueue.getInstance().enqueue(new DataMessage(AppUtils.getInstance().getMessagePrefix() + "$REQJOB#" + item.zone + "#"));					
							orders.remove(item);					
							// The adapter is refreshed through the main looper so the list view is
							// updated on the UI thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run () {
									if (ordersAdapter != null)
										ordersAdapter.notifyDataSetChanged();
								}
							});
						} else if (sequences[which].equals(getResources().getString(R.string.Abschliessen))) {
							// Completing an order only shows a toast here; no message is queued.
							AppUtils.showToast(getResources().getString(R.string.Abschliessen));
						}
					}
				});
				
				RequestJoblist.activeDialog = builder.create();
				RequestJoblist.activeDialog.show();
			}
		});
	}
	
	/**
	 * Disables the refresh button and shows an indeterminate progress dialog. A worker thread then
	 * performs the request; the button is enabled again once that thread finishes, whether it
	 * succeeded or failed.
	 */
	private void loadData() {
		logger.logDebug("LoadData");
		
		final Button refreshButton = (Button)findViewById(R.id.button_aktualisieren);
		refreshButton.setEnabled(false);
		
		progressDialog = ProgressDialog.show(RequestJoblist.this, getString(R.string.Information), getString(R.string.WarteAufAuftragsanfrage), true);
		
		//Start thread to execute web request
		Thread webThread = new Thread(new Runnable() {
			public void run() {
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = null;
				try {
					logger.logDebug("Thread:run");				
					// The URL is the configured service base followed by
					// "/GetOpenOrdersBySourcetyp/" and the client number, source number and source
					// type, separated by slashes.
					String sURL = AppSettings.getInstance().getWebServiceUrl() + "/GetOpenOrdersBySourcetyp/" + AppSettings.getInstance().getClientNumber() + "/" + AppSettings.getInstance().getSourceNumber() + "/" + AppSettings.getInstance().getSourceType();
					logger.logDebug("URL: " + sURL);
					HttpGet httpGet = new HttpGet(sURL);
		        
					response = httpClient.execute(httpGet);			
					// The status code is only logged; the body is read and parsed whatever the
					// code is.
					int statusCode = response.getStatusLine().getStatusCode();
					String statusLine = response.getStatusLine().getReasonPhrase();
					logger.logInfo("ResponseCode = " + statusCode);
					logger.logInfo("Message = " + statusLine);
				    
					HttpEntity httpEntity = response.getEntity();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					httpEntity.writeTo(output);
					// Decodes the body with the platform default charset.
					final String sXML = output.toString();
					// Parsing is posted to the UI thread, and the cache file always holds the raw
					// response text, even when it could not be parsed.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							parseOrders(sXML);
						}
					});
					// Written on the worker thread; by this point the parse has only been posted,
					// not necessarily run.
					saveToFile(sXML);
				} catch (ClientProtocolException e) {
					Crashlytics.logException(e);
					logger.logDebugException("ClientProtocolException in LoadData", e);
				} catch (IOException e) {
					Crashlytics.logException(e);
					logger.logDebugException("IOException in LoadData", e);
				} finally {
					// Releases the client's connections on success and on failure alike.
					httpClient.getConnectionManager().shutdown();
				}
				// enabling the refresh button in the ui thread again
				(new Handler(Looper.getMainLooper())).post(new Runnable() {
					public void run() {
						refreshButton.setEnabled(true);
					}
				});
				// Reached after both success and exceptions. It is skipped if onStop has already
				// cleared the field.
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}
		});
		webThread.start();
	}
	
	/**
	 * Test-mode loader. It reads the fixed file "UITest_Configs/Mobile/Test_039.Auftragsliste.xml"
	 * under external storage, decodes it as UTF-8, and parses it on the calling thread before
	 * caching it.
	 */
	private void loadTestFile() {
		try {
			String filename = "Test_039.Auftragsliste.xml";
		    File targetFile = new File(Environment.getExternalStorageDirectory() + "/" + "UITest_Configs/Mobile/" + filename);
		    // The buffer is sized from the file length and filled with a single read call.
		    byte[] fileContentBuf = new byte[(int)targetFile.length()];
		    FileInputStream fis = new FileInputStream(targetFile);
		    fis.read(fileContentBuf);
		    fis.close();
			String sXML = new String(fileContentBuf, "UTF-8");
			parseOrders(sXML);
			saveToFile(sXML);
		} catch (Exception ex) {
			logger.logDebugException("EnableImportMessages", ex);
		}
	}
	
	/**
	 * Clears orders and then rebuilds it from the feed. The expected nesting is
	 * getopenordersbysourcetypresponse > getopenordersbysourcetypresult > documentelement > one
	 * openorders element per order, and tag names are compared case-insensitively. A document with
	 * another structure ends with an empty list.
	 */
	private String[][] parseOrders(String result) {		
		orders.clear();
		
		XmlPullParser parser = Xml.newPullParser();
		 
		StringReader stringReader = new StringReader(result);
		
		try {
		    parser.setInput( stringReader );
		  
		    // pull the first event and move
		    int sEvent = parser.next();
		    if (sEvent != XmlPullParser.START_TAG) {
		    	logger.logWarning("Fehler beim Einlesen der Datei");
		    } else {
			    
			    parser.getName(); // Get the first tag which is usually the root tag
	
			    if (parser.getName().toLowerCase().compareTo("getopenordersbysourcetypresponse") == 0) {   
			    	// reach the next element after the root tag
			    	parser.next(); 
			    	if (parser.getName().toLowerCase().compareTo("getopenordersbysourcetypresult") == 0) {
				    	// reach the next dataset
				    	parser.next(); 
				    	if (parser.getName().toLowerCase().compareTo("documentelement") == 0) {
				    		// reach the first dataset
				    		parser.next();
	
						    	// Loop all elements
						    	while (parser.getName().toLowerCase().startsWith("openorders")) {
						            //now we are in the properties
						            // reach the first sub element in the tree
						            parser.next(); 	
						            // Within an order, the child elements are read in a fixed
						            // sequence: anr, auftragstypid, the a_ fields, the abholdatum
						            // dates, the e_ fields, the zustelldatum dates, hinweistext,
						            // ggvs and id. Each block after auftragstypid is optional, but
						            // none may appear out of this order.
						            AuftragItem item = new AuftragItem();
						            
						            if (parser.getName().toLowerCase().compareTo("anr") == 0) { // <anr> has been found
						            	item.zone = parser.nextText(); // reach the next dataset the text
	
						               	parser.next(); // reach the next dataset with the next tag <auftragstypid>
	
						               	if (parser.getName().toLowerCase().compareTo("auftragstypid") == 0) { // wait for the tag <auftragstypid>
						            		// The type code decides which address block fills the
						            		// item. Codes 10 and 30 take the a_ and abholdatum
						            		// values, and code 20 takes the e_ and zustelldatum
						            		// values and is also marked urgent. Other codes fill
						            		// neither block.
						            		item.typeCode = Integer.parseInt(parser.nextText());
					                    	if (item.typeCode == 20)
					                    		item.isUrgent = true;
						            		int status = parser.next(); // reach the next dataset with the next tag <a_adressname>
						            		if (parser.getName().toLowerCase().compareTo("a_adressname") == 0) { // wait for the tag <a_adressname>
						            			String text = parser.nextText();
						            			// Example: with typeCode 10 the location comes from
						            			// a_adressname, and the later e_adressname is read
						            			// but ignored.
						            			if ((item.typeCode == 10) || (item.typeCode == 30))
					                    			item.location = text;
						            			status = parser.next(); // reach the next dataset with the next tag <a_strasse>
						            		}
						            		if (parser.getName().toLowerCase().compareTo("a_strasse") == 0) { // wait for the tag <a_strasse>
						            			String text = parser.nextText();
						            			if ((item.typeCode == 10) || (item.typeCode == 30))
					                    			item.sideCode = text;
						            			status = parser.next(); // reach the next dataset with the next tag <a_postleitzahl>
	
						            		}
						            		if (parser.getName().toLowerCase().compareTo("a_postleitzahl") == 0) { // wait for the tag <a_postleitzahl>
						            			String text = parser.nextText();
						            			if ((item.typeCode == 10) || (item.typeCode == 30))
					                    			item.district = text;
						            			status = parser.next(); // reach the next dataset with the next tag <a_ort>
						            		}
						            		if (parser.getName().toLowerCase().compareTo("a_ort") == 0) { // wait for the tag <a_ort>
						            			String text = parser.nextText();
						            			if ((item.typeCode == 10) || (item.typeCode == 30))
					                    			item.subCode = text;
						            			status = parser.next(); // reach the next dataset with the next tag <abholdatum_von>
						            		}
					                    	if (parser.getName().toLowerCase().compareTo("abholdatum_von") == 0) { // wait for the tag <abholdatum_von>
					                    		String dateText = parser.nextText();
					                    		try {
					                        		if ((item.typeCode == 10) || (item.typeCode == 30))
					                    				item.rangeStart = AppUtils.dateParser.parse(dateText);
					               				}
					            				catch (ParseException ex) {
					            					logger.logDebugException("ParseException bei Parse (Abhol-)ZeitfensterVon in CacheData" , ex);
					            				}
					            				finally {
					            					// next() sits in finally, so a date that fails to
					            					// parse leaves the field unset but still moves the
					            					// parser on to the following tag.
					            					parser.next();
					            				}
					                    	}
					                    	if (parser.getName().toLowerCase().compareTo("abholdatum_bis") == 0) { // wait for the tag <abholdatum_bis>
					                    		String dateText = parser.nextText();
					                    		try {
					                        		if ((item.typeCode == 10) || (item.typeCode == 30)) {
					                    				item.rangeEnd = AppUtils.dateParser.parse(dateText);
					                    				// refreshDateRange runs only after rangeEnd has
					                    				// parsed successfully.
					                    				item.refreshDateRange();
					                    			}
					               				}
					            				catch (ParseException ex) {
					            					logger.logDebugException("ParseException bei Parse (Abhol-)ZeitfensterBis in CacheData" , ex);
					            				}
					            				finally {		            					
					            					status = parser.next();
					            				}
					                    	}
					
					            			if (parser.getName().toLowerCase().compareTo("e_adressname") == 0) { // wait for the tag <e_adressname>
					            				String text = parser.nextText();
					            				if (item.typeCode == 20)
					                    			item.location = text;
					            				status = parser.next(); // reach the next dataset with the next tag <e_strasse>
	
					            			}
					            			if (parser.getName().toLowerCase().compareTo("e_strasse") == 0) { // wait for the tag <e_strasse>
		                    					String text = parser.nextText();

	                    						if (item.typeCode == 20)
	                    							item.sideCode = text;

					            				status = parser.next(); // reach the next dataset with the next tag <e_postleitzahl>
					            			}
					            			if (parser.getName().toLowerCase().compareTo("e_postleitzahl") == 0) { // wait for the tag <e_postleitzahl>
					            				String text = parser.nextText();
					            				if (item.typeCode == 20)
					                    			item.district = text;
					            				status = parser.next(); // reach the next dataset with the next tag <e_ort>
					            			}

					            			if (parser.getName().toLowerCase().compareTo("e_ort") == 0) { // wait for the tag <e_ort>
					            				String text = parser.nextText();
					            				if (item.typeCode == 20)
					                    			item.subCode = text;
					            				status = parser.next(); // reach the next dataset with the next tag <zustelldatum_von>			       
					            			}
					            			
					            			if (parser.getName().toLowerCase().compareTo("zustelldatum_von") == 0) { // wait for the tag <zustelldatum_von>
					                    		String dateText = parser.nextText();
					                    		try {
					                        		if (item.typeCode == 20)
					                    				item.rangeStart = AppUtils.dateParser.parse(dateText);
					               				}
					            				catch (ParseException ex) {
					            					logger.logDebugException("ParseException bei Parse (Zustell-)ZeitfensterVon in CacheData" , ex);
					            				}
					            				finally {
					            					status = parser.next();
					            				}

					            			}
					                    	if (parser.getName().toLowerCase().compareTo("zustelldatum_bis") == 0) { // wait for the tag <zustelldatum_bis>
					                    		String dateText = parser.nextText();
					                    		try {
					                        		if (item.typeCode == 20) {
					                    				item.rangeEnd = AppUtils.dateParser.parse(dateText);
					                    				item.refreshDateRange();
					                    			}
					               				}
					            				catch (ParseException ex) {
					            					logger.logDebugException("ParseException bei Parse (Zustell-)ZeitfensterBis in CacheData" , ex);
					            				}
					            				finally {		            					
					            					status = parser.next();
					            				}
					                    	}
		                
					            			if (parser.getName().toLowerCase().compareTo("hinweistext") == 0) { // wait for the tag <hinweistext>
					            				String text = parser.nextText();
					            				item.comment = text;
					            				status = parser.next(); // reach the next dataset with the next tag <ggvs>
					            			}
										
					                    	if (parser.getName().toLowerCase().compareTo("ggvs") == 0) { // wait for the tag <ggvs>
					                    		String dateText = parser.nextText();
					                    		
					                    		// Any text other than "false", in any letter case,
					                    		// sets isCancelled, including an empty element.
					                    		if (dateText.toLowerCase().compareTo("false") != 0)
					                    			item.isCancelled = true;
					                			status = parser.next(); // reach the next dataset with the next tag <id>
					                    	}
					            			if (parser.getName().toLowerCase().compareTo("id") == 0) 
					            			{ // wait for the tag <id>
					            				// The id text is consumed only to move past it; it
					            				// is not stored.
					            				parser.nextText();
					            				status = parser.next(); 
					            			}
					            			// The item is kept only if the parser now stands on
					            			// the openorders end tag. An order whose children
					            			// break the expected sequence is dropped.
					            			if ((parser.getName().toLowerCase().startsWith("openorders")) && (status == XmlPullParser.END_TAG)) {
					            				orders.add(item);
					            				parser.next(); // reach the next dataset with the next element
					            			}
					            		}
						            }
						    	}
				    		}
			    		}
		    		}      
			    // refresh the list in the UI thread
			    new Handler(Looper.getMainLooper()).post(new Runnable() {
			    	public void run () {
			    		if (ordersAdapter != null)
			    			ordersAdapter.notifyDataSetChanged();
			    	}
			    });
		    }
		} catch (XmlPullParserException ex) {
	    	logger.logDebugException("XmlPullParserException in CacheData", ex);			    	
	    } catch (IOException ex) {
	    	logger.logDebugException("IOException in CacheData", ex);			    	
	    } 
	    finally {
	    	stringReader.close();
	    }
	    
		// Always returns null; the parsed result is left in orders.
		return null;
	}
	
	private void saveToFile(String xml) {
		OutputStreamWriter outputWriter = null;
		try {
			// MODE_PRIVATE replaces the file, so only the most recent response is kept, written in
			// the default charset.
			outputWriter = new OutputStreamWriter(openFileOutput("requestjoblist.xml", MODE_PRIVATE));
			outputWriter.write(xml);						     
		} catch (IOException ex) {
			logger.logDebugException("IOException in WriteToFile",ex);
		} finally {
			if (outputWriter != null) {
				try {
					outputWriter.close();
				} catch (IOException ex) {
					logger.logDebugException("IOException in WriteToFile",ex);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the list from the last saved response by reading it character by character and
	 * passing it to parseOrders. A missing file raises an IOException, which is logged, and the
	 * list stays empty.
	 */
	private void loadFromFile() {
		InputStreamReader inputReader = null;
		try {
			StringBuilder data = new StringBuilder();
			inputReader = new InputStreamReader(openFileInput("requestjoblist.xml"));
		    int ch; 
		    while (( ch = inputReader.read() ) != -1) {
				data.append((char) ch); 
			}
		    parseOrders(data.toString());
		} catch (IOException ex) {
			logger.logDebugException("IOException in LoadFromFile", ex);
		} finally {
			try {
				inputReader.close();
			} catch (Exception ex) {
				logger.logDebugException("Exception in LoadFromFile",ex);
			}
		}
	}
	
	/**
	 * Builds a reversed copy of the list, for example [A, B, C] becomes [C, B, A]. A new adapter
	 * is then attached, because the old adapter still points at the previous list.
	 */
	private void reverseOrder() {
		List<AuftragItem> reverseOrders = new ArrayList<AuftragItem>();
		
		for (int i = orders.size() - 1; i >= 0; i--) {
			reverseOrders.add(orders.get(i));
		}
		
		orders = reverseOrders;
		ordersAdapter = new OpenOrderAdapter(this, orders);
		orderList.setAdapter(ordersAdapter);
	}
}
