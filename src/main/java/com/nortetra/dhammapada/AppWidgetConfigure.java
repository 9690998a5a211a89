/*
 * Lets the user pick the starting chapter for a newly placed widget and then draws it. onCreate
 * sets RESULT_CANCELED first, so leaving without confirming cancels the widget. It fills a picker
 * adapter from TextLoader.loadIndex and previews the first entry; choosing from the picker dialog
 * updates selectedIndex and the preview. Confirming stores the choice as a packed position,
 * redraws the widget through AppWidget.updateWidget and returns RESULT_OK with the widget id.
 */
package com.nortetra.dhammapada;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.compat.NotificationHelper;
import spans.OutlineSpan;
import app.ui.adapters.HtmlEntryAdapter;
import app.ui.adapters.PlainEntry;

import java.util.ArrayList;

public class AppWidgetConfigure extends Activity {
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	TextView previewView;
	/**
	 * Raw list from TextLoader.loadIndex; each element is cast to PlainEntry when shown.
	 */
	ArrayList entries;
	String formatTemplate;
	/**
	 * Zero-based index into entries; it starts at the first entry, which confirming stores unless
	 * the picker changed it.
	 */
	int selectedIndex = 0;
	private HtmlEntryAdapter adapter;

	private void onEntrySelected(DialogInterface dialog, int which) {
		selectedIndex = which;
		PlainEntry entry = (PlainEntry) entries.get(which);
		previewView.setText(String.format(formatTemplate, entry.label, entry.body,
				entry.footer));
	}

	private void showPicker(View view) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setAdapter(adapter, (dialog, which) -> onEntrySelected(dialog, which));

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			NotificationHelper.applyDialogTheme(dialog, getTheme());
		}
	}

	private void closeConfigure(View view) {
		finish();
	}

	private void confirmSelection(View view) {
		// Index times 256 puts it in the high byte with verse 0; AppWidget adds one when decoding,
		// so index 2 stores 512, which decodes to chapter 3, verse 0.
		SettingsActivity.setWidgetSetting(AppWidgetConfigure.this, appWidgetId, selectedIndex * 256);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppWidgetConfigure.this);
		AppWidget.updateWidget(AppWidgetConfigure.this, appWidgetManager, appWidgetId, null);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		SettingsActivity.applyTheme(this, this);
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.appwidget_configure);
		TextView header = (TextView) findViewById(R.id.title);

		SpannableString text = new SpannableString(getString(R.string.appwidget_hint));
		// The title outline is black at alpha 0x60 and one eighth of the title's text size wide.
		text.setSpan(new OutlineSpan(Color.argb(0x60, 0, 0, 0), header.getTextSize() / 8.0f), 0,
				text.length(), 0);
		header.setText(text);

		entries = TextLoader.loadIndex(this);
		adapter = new HtmlEntryAdapter(this, R.layout.preference_item, entries);
		formatTemplate = getString(R.string.appwidget_template);
		HtmlEntryAdapter.setTemplate(formatTemplate);

		previewView = (TextView) findViewById(R.id.preview);
		PlainEntry entry = (PlainEntry) entries.get(selectedIndex);
		previewView.setText(String.format(formatTemplate, entry.label, entry.body,
				entry.footer));

		ImageButton btn = (ImageButton) findViewById(R.id.button_more);
		btn.setOnClickListener(view -> showPicker(view));
		previewView.setOnClickListener(view -> showPicker(view));

		btn = (ImageButton) findViewById(R.id.button_cancel);
		btn.setOnClickListener(view -> closeConfigure(view));

		btn = (ImageButton) findViewById(R.id.button_ok);
		btn.setOnClickListener(view -> confirmSelection(view));

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Without a widget id there is nothing to configure; the activity closes with the
			// RESULT_CANCELED set earlier.
			finish();
		}
	}
}
