/*
 * Settings screen built in code. onCreate fills one layout through FormBuilder with table sections
 * for settings, system, location, features, order options and miscellaneous items, and adds a CAN
 * bus section when it is available; values come mostly from AppSettings and SharedPreferences. The
 * language row and the text-to-speech checkbox are the only rows given handlers here: the first
 * opens the flag picker and the second saves its state to preferences. The options menu, offered
 * when CAN bus is enabled, opens the CAN info and CAN settings screens, and the home item closes
 * the screen.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.log.Logger;
import app.tools.FormBuilder;
import app.tools.GlobalApp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class Einstellungen extends android.support.v7.app.AppCompatActivity
{
	LinearLayout settingsLayout;	// the full settings layout constructed by rowBuilder
	FormBuilder rowBuilder = null;

	/**
	 * Logger whose prefix is used by the flag-row click and by both error paths in onCreate.
	 */
	final Logger logger = ModuleManager.getInstance().createLogger("Einstellungen::");


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The whole build runs in one try block. An exception stops it, keeps the sections already
		// added, and is only printed and logged.
		try
		{
			// Umgebungssprache
			MainFrame.applyLocale(this);

			// Ohne Titelleiste starten
			if (GlobalApp.isSmallScreen())
			{
				// Android accepts window features only before content is set, so this call comes
				// before super.onCreate and setContentView.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			super.onCreate(savedInstanceState);
			setContentView(R.layout.vieweinstellung);

			// Wenn Schriftgröße modifiziert werden soll
			if (GlobalApp.isSmallScreen())
			{
				TextView v = (TextView) findViewById(R.id.TextViewSendungsbearbeitung);
				if (v != null)
				{
					// On small screens the header text is drawn 2 units larger than the item size,
					// e.g. 16 for an item size of 14.
					v.setTextSize(GlobalApp.getItemSize() + 2);
				}
			}

			setTitle(R.string.Einstellungen);

			AppUtils.currentScreen = 126;

			settingsLayout = (LinearLayout) findViewById(R.id.LinearLayoutEinstellungen);

			int FontSize = GlobalApp.getItemSize();

			// The builder is created once per activity instance and is bound to settingsLayout and
			// the current item size.
			if (rowBuilder == null)
			{
				rowBuilder = new FormBuilder(this, settingsLayout, FontSize);
			}

			// This title replaces the one set a few steps earlier.
			setTitle(R.string.ais_app_name);

			{
				/**************************************************************************
				 *
				 * Einstellungen
				 *
				 **************************************************************************/
				TableLayout settingsSection = rowBuilder.addTableSection(getString(R.string.Einstellungen));

				// Declared final so the checkbox listener below can write to the same preferences
				// object.
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);

				// Sprachflagge
				{
					// Tapping the language row logs the click and opens the Flaggen screen.
					android.view.View.OnClickListener l = new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							logger.logInfo("Click");
							Intent i = new Intent(Einstellungen.this, Flaggen.class);
							startActivity(i);
						}
					};
					String strLocale = AppSettings.getInstance().getLanguage();
					// An empty language code shows the German flag, just as "de" does, and a code
					// outside this chain adds no language row at all. Codes are matched exactly,
					// so "el" uses the flagge_gr_kl drawable and a different letter case misses
					// every branch.
					if (strLocale.equals("de") || strLocale.length() == 0)
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_de_kl), l);
					}
					else if (strLocale.equals("en"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_usa_kl), l);
					}
					else if (strLocale.equals("fr"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_fr_kl), l);
					}
					else if (strLocale.equals("nl"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_nl_kl), l);
					}
					else if (strLocale.equals("ro"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_ro_kl), l);
					}
					else if (strLocale.equals("pl"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_pl_kl), l);
					}
					else if (strLocale.equals("hu"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_hu_kl), l);
					}
					else if (strLocale.equals("cz"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_cz_kl), l);
					}
					else if (strLocale.equals("sk"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_sk_kl), l);
					}
					else if (strLocale.equals("it"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_it_kl), l);
					}
					else if (strLocale.equals("si"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_si_kl), l);
					}
					else if (strLocale.equals("es"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_es_kl), l);
					}
					else if (strLocale.equals("fi"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_fi_kl), l);
					}
					else if (strLocale.equals("sv"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_sv_kl), l);
					}
					else if (strLocale.equals("tr"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_tr_kl), l);
					}
					else if (strLocale.equals("ru"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_ru_kl), l);
					}
					else if (strLocale.equals("hr"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_hr_kl), l);
					}
					else if (strLocale.equals("bg"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_bg_kl), l);
					}
					else if (strLocale.equals("el"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_gr_kl), l);
					}
					else if (strLocale.equals("vi"))
					{
						rowBuilder.addFlagRow(settingsSection, getString(R.string.Sprache), strLocale, getResources().getDrawable(R.drawable.flagge_vi_kl), l);
					}
				}
				// One-time migration: when the boolean key is absent, it is set from the old
				// string key. It becomes true only when that value is "1" and false otherwise,
				// including when the old key is missing.
				if (!prefs.contains("enabletext2speech"))
				{
					boolean enableautotexttospeech = "1".equals(prefs.getString("enableautotexttospeech", ""));	// Migrate old settings
					prefs.edit().putBoolean("enabletext2speech", enableautotexttospeech).commit();
				}
				CompoundButton.OnCheckedChangeListener listener2 = new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Each toggle is committed at once and synchronously, so the value
						// survives leaving the screen.
						prefs.edit().putBoolean("enabletext2speech", isChecked).commit();
					}
				};
				// Since the key was written just above if it was absent, the true default here
				// applies only if that write did not take effect.
				rowBuilder.addCheckBox(settingsSection, getString(R.string.TextmeldungVorlesen), prefs.getBoolean("enabletext2speech", true), listener2);
			}

			{
				/**************************************************************************
				 *
				 * System
				 *
				 **************************************************************************/
				TableLayout systemSection = rowBuilder.addTableSection(getString(R.string.System));

				// System rows are read-only label/value pairs, and port numbers are turned into
				// strings for display.
				rowBuilder.addLabelValueRow(systemSection, getString(R.string.Server), AppSettings.getInstance().getServer());
				rowBuilder.addLabelValueRow(systemSection, getString(R.string.Port), String.valueOf(AppSettings.getInstance().getPort()));
				// The SSL server and port rows appear only when SSL is enabled.
				if (AppSettings.getInstance().isSslEnabled())
				{
					rowBuilder.addLabelValueRow(systemSection, "SSL " + getString(R.string.Server), AppSettings.getInstance().getSslServer());
					rowBuilder.addLabelValueRow(systemSection, "SSL " + getString(R.string.Port), String.valueOf(AppSettings.getInstance().getSslPort()));
				}
				// The Wifi rows appear only when a Wifi server name is set, that is, for a
				// non-empty string.
				if (AppSettings.getInstance().getWifiServer().length() > 0)
				{
					rowBuilder.addLabelValueRow(systemSection, "Wifi " + getString(R.string.Server), AppSettings.getInstance().getWifiServer());
					rowBuilder.addLabelValueRow(systemSection, "Wifi " + getString(R.string.Port), String.valueOf(AppSettings.getInstance().getWifiPort()));
				}
				rowBuilder.addLabelValueRow(systemSection, "URA", AppSettings.getInstance().getDeviceId());
				rowBuilder.addLabelValueRow(systemSection, "Clientname", AppSettings.getInstance().getClientName());
				// Both passwords are shown masked on this screen.
				rowBuilder.addLabelValueRow(systemSection, "Passwort", maskSecret(AppSettings.getInstance().getPassword()));
				rowBuilder.addLabelValueRow(systemSection, "Passwort2", maskSecret(AppSettings.getInstance().getPassword2()));
				rowBuilder.addLabelValueRow(systemSection, getString(R.string.Version), AppUtils.getInstance().getVersionName());
				rowBuilder.addLabelValueRow(systemSection, getString(R.string.Dispay), Integer.toString(GlobalApp.getShortSide()) + " x " + Integer.toString(GlobalApp.getLongSide()) + "px");

				//  Try to query Google Play Services version
				{
					try
					{
						// Looks up the installed Google Play Services package. If it is absent the
						// lookup throws, the catch logs it, and no row is added.
						String googlePlayVersion = GlobalApp.appContext.getPackageManager().getPackageInfo("com.google.android.gms", 0 ).versionName;

						// Normalize String
						if (googlePlayVersion.indexOf(' ') > 0)
						{
							// cut at ' '
							googlePlayVersion = googlePlayVersion.substring(0, googlePlayVersion.indexOf(' '));
						}

						rowBuilder.addLabelValueRow(systemSection, "Google Play Services", googlePlayVersion);
					}
					catch(Exception e)
					{
						// A failure here affects only this row, and the remaining sections are
						// still built.
						logger.logDebugException("Error", e);
					}
				}
			}

			{
				/**************************************************************************
				 *
				 * Ortung
				 *
				 **************************************************************************/
				TableLayout locationSection = rowBuilder.addTableSection(getString(R.string.Ortung));

				// The three tracking thresholds are shown as plain numbers without units.
				rowBuilder.addLabelValueRow(locationSection, getString(R.string.Zeittrigger), String.valueOf(AppSettings.getInstance().getTimeTriggerSec()));
				rowBuilder.addLabelValueRow(locationSection, getString(R.string.Streckentrigger), String.valueOf(AppSettings.getInstance().getDistanceTriggerM()));
				rowBuilder.addLabelValueRow(locationSection, getString(R.string.Richtungstrigger), String.valueOf(AppSettings.getInstance().getBearingThreshold()));

				// The POI count row is left out when the shared jobs collection is empty.
				if (!AppSettings.jobs.isEmpty())
				{
					// POI anzahl aufzeigen
					rowBuilder.addLabelValueRow(locationSection, getString(R.string.POIanz), String.valueOf(AppSettings.jobs.size()));
				}
			}

			{
				/**************************************************************************
				 *
				 * Features
				 *
				 **************************************************************************/
				TableLayout featuresSection = rowBuilder.addTableSection(getString(R.string.Features));

				// These checkboxes get no listener, so this activity stores nothing when one is
				// toggled. They mirror the current settings and whether the apps are installed.
				rowBuilder.addCheckBox(featuresSection, getString(R.string.GoogleMapsNavi), AppSettings.getInstance().isGoogleMapsEnabled());
				rowBuilder.addCheckBox(featuresSection, getString(R.string.BrilabexNaviinstalliert), AppUtils.isBrilabexInstalled());
				rowBuilder.addCheckBox(featuresSection, getString(R.string.Fahreranmeldung), AppSettings.getInstance().isDriverLoginEnabled());

				rowBuilder.addCheckBox(featuresSection, getString(R.string.CANbus), AppSettings.getInstance().isCanBus());

				rowBuilder.addCheckBox(featuresSection, getString(R.string.Baracoda), AppSettings.getInstance().isBaracodaEnabled());
				if (AppSettings.getInstance().isBaracodaEnabled())
				{
					rowBuilder.addCheckBox(featuresSection, getString(R.string.BaracodaSoftwareinstalliert), AppUtils.isBaracodaInstalled());
				}
			}

			{
				/**************************************************************************
				 *
				 * Auftragseinstellungen
				 *
				 **************************************************************************/
				TableLayout orderSection = rowBuilder.addTableSection(getString(R.string.Auftragseinstellungen));

				// This label comes from AppSettings.getText with a key rather than directly from
				// the resources.
				rowBuilder.addCheckBox(orderSection, AppSettings.getInstance().getText(R.string.Sendungsbearbeitung, "sendungsbearbeitung"), AppSettings.getInstance().isShipmentProcessing());
				rowBuilder.addCheckBox(orderSection, getString(R.string.Auftragsfoto), AppSettings.getInstance().isAuftragsFotoEnabled());
				// The stored flags mean "disabled", so they are negated to show whether rejecting
				// and cancelling are allowed.
				rowBuilder.addCheckBox(orderSection, getString(R.string.Ablehnenerlaubt), !AppSettings.getInstance().isRejectDisabled());
				rowBuilder.addCheckBox(orderSection, getString(R.string.Stornierenerlaubt), !AppSettings.getInstance().isStornoDisabled());
				rowBuilder.addCheckBox(orderSection, getString(R.string.Ladehilfsmittel), AppSettings.getInstance().isLadehilfsmittelEnabled());

				rowBuilder.addCheckBox(orderSection, getString(R.string.EnableQuittung), AppSettings.getInstance().isReceiptEnabled());
				rowBuilder.addCheckBox(orderSection, getString(R.string.QuittungNameNeeded), AppSettings.getInstance().isReceiverNameRequiredZustellung());
				rowBuilder.addCheckBox(orderSection, getString(R.string.EnableQuittungAbholung), AppSettings.getInstance().isPickupReceiptEnabled());
				rowBuilder.addCheckBox(orderSection, getString(R.string.QuittungNameNeededAbholer), AppSettings.getInstance().isReceiverNameRequiredAbholung());

				rowBuilder.addCheckBox(orderSection, getString(R.string.Quittungsfoto), AppSettings.getInstance().isQuittungsFotoEnabled());
			}

			{
				/**************************************************************************
				 *
				 * Sonstiges
				 *
				 **************************************************************************/
				TableLayout otherSection = rowBuilder.addTableSection(getString(R.string.Sonstiges));

				// The helper-app row appears only when that package is installed, and it is then
				// always checked.
				if (AppUtils.isPackageInstalled("ais.workaround"))
				{
					rowBuilder.addCheckBox(otherSection, getString(R.string.HelferApp), true);
				}

				rowBuilder.addCheckBox(otherSection, getString(R.string.GPSZeitPruefung), AppSettings.getInstance().isGpsTimeCheck());

				rowBuilder.addCheckBox(otherSection, getString(R.string.SDCardSpeicherung), AppSettings.getInstance().isUseExternal());

				rowBuilder.addCheckBox(otherSection, "GPS Flaw", AppSettings.getInstance().isGpsFlaw());

				// These two rows show the shared AppUtils error flags as they are at the moment
				// the screen is built.
				rowBuilder.addCheckBox(otherSection, "-1 GPS", AppUtils.gpsErrorFlag);

				rowBuilder.addCheckBox(otherSection, "-1 System", AppUtils.systemErrorFlag);

				// Auto restart shows as on only if restart is not globally disabled and the
				// setting is on. The interval row is shown either way.
				rowBuilder.addCheckBox(otherSection, getString(R.string.AutoNeustart), !AppSettings.restartDisabled && AppSettings.getInstance().isAutoRestart());
				rowBuilder.addLabelValueRow(otherSection, getString(R.string.AutoNeustartZyklus), Integer.toString(AppSettings.getInstance().getAutoRestartInterval()));

				int kMGpsMsgCount = AppSettings.getInstance().getGpsMessageCount();
				// The GPS message count row is left out when the count is zero or negative.
				if (kMGpsMsgCount > 0)
				{
					rowBuilder.addLabelValueRow(otherSection, "GPS Msg", Integer.toString(kMGpsMsgCount));
				}

			}

			/**************************************************************************
			 *
			 * CANbus
			 *
			 **************************************************************************/
			// CAN Infos
			boolean showCanSection = false;
			// The CAN section needs both a CAN-capable module and the CAN bus setting; either one
			// alone shows nothing.
			if (ModuleManager.getInstance().isCanAvailable() && AppSettings.getInstance().isCanBus())
			{
				// show extra can section if enabled and supported
				showCanSection = true;
			}

			if (showCanSection)
			{
				TableLayout canSection = rowBuilder.addTableSection(getString(R.string.CANbus));

				// Shows the CAN device name held in SettingsStore.
				rowBuilder.addLabelValueRow(canSection, getString(R.string.BTGeraet), SettingsStore.getInstance().getCanName());
			}
		}
		catch (Exception e)
		{
			// The error is printed and also logged at debug level, and the activity stays open
			// with whatever was built.
			e.printStackTrace();
			logger.logDebugException("Error", e);
		}

	}

	/**
	 * The menu is inflated only when CAN bus is enabled. The Bluetooth item is made visible only
	 * if its menu setting is on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		if (AppSettings.getInstance().isCanBus())
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.einstellungen_menu, menu);

			if(AppSettings.getInstance().isBluetoothMenuEnabled())
			{
				MenuItem item = menu.findItem(R.id.einstellungen_menu_bluetooth);
				if (item != null)
				{
					item.setVisible(true);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A failure to start either CAN screen is logged and otherwise ignored.
		if (item.getItemId() == R.id.einstellungen_menu_can)
		{
			try
			{
				Intent intent = new Intent(this, CanInfo.class);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Log.e("AMS", "Starte CANInfo Fenster", e);
			}
		}
		else if (item.getItemId() == R.id.einstellungen_menu_canSettings)
		{
			try
			{
				Intent intent = new Intent(this, CANbusSettings.class);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Log.e("AMS", "Starte CANSettings Fenster", e);
			}
		}
		else if (item.getItemId() == android.R.id.home)	// zurück
		{
			// The home/up item closes this screen.
			finish();
		}

		// Every item, handled or not, is passed on to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns an empty string for a missing or empty secret and a fixed eight stars otherwise, so
	 * the length of the real value is not shown.
	 */
	private static String maskSecret(String value)
	{
		return (value == null || value.length() == 0) ? "" : "********";
	}

}
