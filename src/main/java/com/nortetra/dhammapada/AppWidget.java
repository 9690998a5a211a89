/*
 * Draws each home-screen widget as a verse card and moves it forward or back through the text on
 * every update broadcast. updateWidget reads the widget's packed position from SettingsActivity
 * and loads that verse through TextLoader. It styles the card from the user's settings and wires
 * three click targets: the card and header open MainActivity, and the next and previous buttons
 * send update broadcasts back to this provider. onReceive records whether a broadcast asked for
 * the previous verse before the base class dispatches to onUpdate, which steps and stores each
 * position and then redraws.
 */
package com.nortetra.dhammapada;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.RemoteViews;

import app.compat.NotificationHelper;
import app.ui.adapters.VerseEntry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {
	/**
	 * Set by onReceive from the broadcast's previous extra and read by onUpdate within the same
	 * dispatch; false when the extra is absent, so updates without it step forward.
	 */
	private boolean showPrevious;

	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.appwidget4);

		// When shown, the background image is drawn at half opacity (0x80 of 255); platforms
		// before Jelly Bean only offer setAlpha for this.
		if (SettingsActivity.isShowBackground(context)) {
			views.setImageViewResource(R.id.background,
					SettingsActivity.getBackgroundResource(context));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				views.setInt(R.id.background, "setImageAlpha", 0x80);
			else
				views.setInt(R.id.background, "setAlpha", 0x80);

			views.setViewVisibility(R.id.background, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.background, View.INVISIBLE);
		}

		// The divider is tinted with the opaque form of the widget colour and given that colour's
		// own alpha as opacity; for example 0x80336699 gives tint 0xff336699 at alpha 0x80. The
		// branches differ only in which setter the platform offers.
		int backgroundColor = SettingsActivity.getWidgetBgColor(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			views.setInt(R.id.divider, "setColorFilter", backgroundColor | 0xff000000);
			views.setInt(R.id.divider, "setImageAlpha", Color.alpha(backgroundColor));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			views.setInt(R.id.divider, "setColorFilter", backgroundColor | 0xff000000);
			views.setInt(R.id.divider, "setAlpha", Color.alpha(backgroundColor));
		} else {
			// Below Ice Cream Sandwich the same tint and alpha go through RemoteViews'
			// setDrawableParameters, found by name via reflection; the first match is invoked, no
			// match leaves the divider untinted, and reflection failures are rethrown unchecked.
			try {
				final Class<?> clazz = Class.forName(RemoteViews.class
						.getName());
				final Method[] methods = clazz.getDeclaredMethods();

				if (methods.length > 0)
					for (int i = 0, length = methods.length; i < length; i++) {
						if (methods[i].getName().equals(
								"setDrawableParameters")) {
							methods[i].setAccessible(true);
							methods[i].invoke(views, R.id.divider, false,
									Color.alpha(backgroundColor), backgroundColor | 0xff000000,
									PorterDuff.Mode.SRC_ATOP, 0);
							break;
						}
					}
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		views.setViewVisibility(R.id.divider, View.VISIBLE);

		int typeface = SettingsActivity.getTypefaceSetting(context);
		float textSize = SettingsActivity.getWidgetTextSize(context);
		String label = "";
		String caption = "";

		// the setting packs the chapter index in the high byte and the verse in the low byte
		int setting = SettingsActivity.getWidgetSetting(context, appWidgetId);
		// Example: setting 0x0305 gives chapter 3 + 1 = 4 and verse 5; the stored high byte is an
		// index that is one less than the chapter passed to TextLoader.
		int chapter = (setting & 0xff00) / 256 + 1;
		int verse = (setting & 0xff);
		// Any failure while loading or formatting leaves caption and label as empty strings, so
		// the widget is still drawn, just without text.
		try {
			VerseEntry entry = TextLoader.loadItem(context, chapter, verse);
			// Newlines become <br/> before the HTML parse, which would otherwise fold raw line
			// breaks into spaces; the result is flattened back to plain text.
			caption = NotificationHelper.fromHtml(entry.body.toString().replace("\n", "<br/>"), 0).toString();
			label = String.format("%s (%s)",
					context.getString(R.string.texts_source), entry.range);
		} catch (Exception e) {

		}

		int textColor = SettingsActivity.getWidgetTextColor(context);

		SpannableString ss = new SpannableString(caption);
		// Typeface setting 1 spans the whole caption with serif and 2 with sans-serif; any other
		// value keeps the view's default font.
		if (typeface == 1) {
			TypefaceSpan tsp = new TypefaceSpan("serif");
			ss.setSpan(tsp, 0, caption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (typeface == 2) {
			TypefaceSpan tsp = new TypefaceSpan("sans-serif");
			ss.setSpan(tsp, 0, caption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		views.setFloat(R.id.body, "setTextSize", textSize);
		views.setInt(R.id.body, "setTextColor", textColor);
		views.setTextViewText(R.id.body, ss);

		views.setInt(R.id.button_next, "setTextColor", textColor);
		views.setInt(R.id.button_previous, "setTextColor", textColor);
		views.setInt(R.id.textverse, "setTextColor", textColor);
		views.setTextViewText(R.id.textverse, label);

		// Create an intent to launch MainActivity
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// MainActivity receives the displayed chapter and verse plus VIEW 4; NEW_TASK is needed to
		// start an activity from this non-activity context, and the other flags bring an existing
		// instance forward.
		intent.putExtra("CHAPTER", chapter);
		intent.putExtra("VERSE", verse);
		intent.putExtra("VIEW", 4);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setClass(context, MainActivity.class);

		// Request codes are spaced 100000 apart per widget with offsets 0, 1 and 2 so each
		// widget's three PendingIntents stay separate; the next and previous intents differ only
		// in extras, which PendingIntent matching ignores, so a shared code would let
		// FLAG_UPDATE_CURRENT overwrite one with the other.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				appWidgetId * 100000, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		views.setOnClickPendingIntent(R.id.header, pendingIntent);
		views.setOnClickPendingIntent(R.id.card, pendingIntent);

		// The button broadcasts name only this widget, so onUpdate steps just this one.
		int[] widgetIds = new int[1];
		widgetIds[0] = appWidgetId;

		// Broadcast that moves the widget to the next verse
		Intent nextIntent = new Intent(context, AppWidget.class);
		nextIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		pendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 100000 + 1,
				nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.button_next, pendingIntent);

		Intent prevIntent = new Intent(context, AppWidget.class);
		prevIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		// This extra is what onReceive turns into showPrevious.
		prevIntent.putExtra("previous", true);
		pendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 100000 + 2,
				prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.button_previous, pendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Resizing redraws the current verse without stepping the stored position.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		updateWidget(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Drops the stored position of each removed widget.
		for (int appWidgetId : appWidgetIds) {
			SettingsActivity.removeWidgetSetting(context, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Set here because the base onReceive dispatches this action to onUpdate, which reads the
		// flag; any other action leaves it unchanged.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			showPrevious = false;
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				showPrevious = bundle.getBoolean("previous", false);
			}
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Each update broadcast, including periodic ones from the system, moves the stored
		// position before drawing.
		for (int appWidgetId : appWidgetIds) {
			int setting = SettingsActivity.getWidgetSetting(context, appWidgetId);

			if (showPrevious) {
				setting = TextLoader.previousPosition(setting);
			} else {
				setting = TextLoader.nextPosition(setting);
			}

			// Saved before drawing because updateWidget reads the position back from settings
			// rather than taking it as an argument.
			SettingsActivity.setWidgetSetting(context, appWidgetId, setting);

			Bundle options = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				options = NotificationHelper.getAppWidgetOptions(appWidgetManager, appWidgetId);

			updateWidget(context, appWidgetManager, appWidgetId, options);
		}
	}
}
