/*
 * Builds a language-picker screen as a table in which each entry pairs a language name with its
 * flag image, and both views carry the language code as their tag. onCreate sets up the layout
 * parameters and one click listener shared by all entries, then calls addLanguage once per
 * language. addLanguage uses the fields isPortrait, currentRow and itemCount to decide when a new
 * row starts: one entry per row in portrait, two per row otherwise. Clicking either view of an
 * entry stores its code in AppSettings, reapplies the locale, starts a RestartTask on a new thread
 * and closes the activity.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.RestartTask;
import app.tools.GlobalApp;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class Flaggen extends Activity
{
	/**
	 * Set once in onCreate before any addLanguage call, and addLanguage reads it to choose between
	 * one and two entries per row.
	 */
	boolean isPortrait = false;
	LayoutParams textParams;
	LayoutParams flagParams;
	/**
	 * The row that addLanguage appends to. It is null until the first entry is added, then holds
	 * the most recently added row, which onCreate pads in landscape.
	 */
	TableRow currentRow;
	/**
	 * Counts the entries added so far; in landscape its parity tells addLanguage whether an entry
	 * opens a new row.
	 */
	int itemCount = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The locale is applied before super.onCreate and before the layout is inflated, so the
		// strings loaded below use it.
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flaggen);

		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		OnClickListener ol = new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Both the text and the image of an entry carry the same code as their tag, so a
				// click on either one yields the same language.
				String language = view.getTag().toString();
				ModuleManager.getInstance().getDataStore().info("Flaggen::", "Language changed: " + language);
				AppSettings asi = AppSettings.getInstance();
				asi.setLanguage(language);

				// The locale is reapplied at once for this context; the activity then finishes
				// while the restart task runs on its own thread.
				MainFrame.applyLocale(Flaggen.this);
				AppUtils.showToast("Neustart");
				RestartTask task = new RestartTask(1);
				Thread thread = new Thread(task);
				thread.start();
				finish();
			}
		};

		// The text cell has weight 100 and the flag has weight 1, so spare row width is split
		// 100:1 and almost all of it goes to the name.
		textParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textParams.weight = 100.0f;
		textParams.setMargins(20, 20, 20, 20);
		textParams.gravity = Gravity.CENTER_VERTICAL;

		flagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flagParams.weight = 1.0f;
		flagParams.setMargins(20, 20, 20, 20);
		flagParams.gravity = Gravity.CENTER_VERTICAL;

		setTitle(getResources().getString(R.string.BitteSpracheAuswaehlen));
		TableLayout layout = (TableLayout)findViewById(R.id.TableLayoutFlaggen);
		// The order of these calls is the order of the table. There are 20 entries, so in
		// landscape they fill 10 rows of two.
		addLanguage(layout, "български", "bg", getResources().getDrawable(R.drawable.flagge_bg_kl), ol);
		addLanguage(layout, "čeština", "cz", getResources().getDrawable(R.drawable.flagge_cz_kl), ol);
		addLanguage(layout, "deutsch", "de", getResources().getDrawable(R.drawable.flagge_de_kl), ol);
		addLanguage(layout, "ελληνικά", "el", getResources().getDrawable(R.drawable.flagge_gr_kl), ol);
		addLanguage(layout, "english", "en",getResources().getDrawable(R.drawable.flagge_usa_kl), ol);
		addLanguage(layout, "español", "es", getResources().getDrawable(R.drawable.flagge_es_kl), ol);
		addLanguage(layout, "français", "fr", getResources().getDrawable(R.drawable.flagge_fr_kl), ol);
		addLanguage(layout, "hrvatski", "hr", getResources().getDrawable(R.drawable.flagge_hr_kl), ol);
		addLanguage(layout, "magyar", "hu", getResources().getDrawable(R.drawable.flagge_hu_kl), ol);
		addLanguage(layout, "italiano", "it", getResources().getDrawable(R.drawable.flagge_it_kl), ol);
		addLanguage(layout, "nederlands", "nl", getResources().getDrawable(R.drawable.flagge_nl_kl), ol);
		addLanguage(layout, "polski", "pl", getResources().getDrawable(R.drawable.flagge_pl_kl), ol);
		addLanguage(layout, "românește", "ro", getResources().getDrawable(R.drawable.flagge_ro_kl), ol);
		addLanguage(layout, "русский", "ru", getResources().getDrawable(R.drawable.flagge_ru_kl), ol);
		addLanguage(layout, "slovenčina", "sk", getResources().getDrawable(R.drawable.flagge_sk_kl), ol);
		addLanguage(layout, "slovenščina", "si", getResources().getDrawable(R.drawable.flagge_si_kl), ol);
		addLanguage(layout, "svenska", "sv", getResources().getDrawable(R.drawable.flagge_sv_kl), ol);
		addLanguage(layout, "türkçe", "tr", getResources().getDrawable(R.drawable.flagge_tr_kl), ol);
		addLanguage(layout, "suomi", "fi", getResources().getDrawable(R.drawable.flagge_fi_kl), ol);
		addLanguage(layout, "Tiếng Việt", "vi", getResources().getDrawable(R.drawable.flagge_vi_kl), ol);

		// In landscape, two empty Views are appended to the last row. currentRow cannot be null
		// here because addLanguage has already run.
		if (!isPortrait)
		{
			View space1 = new View(this);
			currentRow.addView(space1);
			View space2 = new View(this);
			currentRow.addView(space2);
		}
	}

	public void addLanguage(TableLayout layout, String language, String tag, Drawable flag, OnClickListener ol)
	{
		itemCount++;
		// In landscape, the first call opens a row because currentRow is null; after that, a row
		// opens only on odd counts. For example, itemCount 1 opens a row, 2 joins it and 3 opens
		// the next.
		if (isPortrait || currentRow == null)
		{
			currentRow = new TableRow(this);
			layout.addView(currentRow);
		}
		else
		{
			if (itemCount % 2 == 1)
			{
				currentRow = new TableRow(this);
				layout.addView(currentRow);
			}
		}

		TextView tv = new TextView(this);
		tv.setText(language);
		tv.setTextColor(Color.WHITE);
		// The size is given in raw pixels, taken from GlobalApp.getItemSize.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		tv.setLayoutParams(textParams);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTag(tag);
		currentRow.addView(tv);
		tv.setOnClickListener(ol);

		ImageView image = new ImageView(this);
		image.setImageDrawable(flag);
		image.setOnClickListener(ol);
		image.setLayoutParams(flagParams);
		image.setBackgroundColor(Color.GRAY);
		image.setPadding(1, 1, 1, 1);
		image.setTag(tag);
		// The content description is built from the tag, for example "IV_FLAGGE_de" for tag de.
		image.setContentDescription("IV_FLAGGE_" + tag);
		currentRow.addView(image);
	}
}
