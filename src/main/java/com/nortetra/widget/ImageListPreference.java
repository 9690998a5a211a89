/*
 * A list preference that shows an icon for the current choice and draws its choice dialog as rows
 * of label, icon and radio button. The constructor reads the icon array, default icon, row layout,
 * tint and background from XML attributes; tint and background may instead be looked up in shared
 * preferences by key. onBindView shows the icon for the stored value. onPrepareDialogBuilder
 * builds one ListItem per entry for ImageAdapter and forwards row clicks to ListPreference's own
 * click handling.
 */
package com.nortetra.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.compat.NotificationHelper;
import app.resources.StyleableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class ImageListPreference extends ListPreference 
{
	/**
	 * Zero means the default itemImage row layout is used.
	 */
	private int itemLayout;
	/**
	 * Zero means no colour filter is applied to dialog icons.
	 */
	private int iconTint = 0x0;
	/**
	 * Icon resource ids in array order, so icon i belongs to entry i.
	 */
	private List iconResources = new ArrayList();
	private int rowBackground;
	private int defaultIcon;
	
	public ImageListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Attributes and stored colours are read once here, so later changes to the tint or
		// background keys do not reach this instance.
		TypedArray additionalAttrs = context.obtainStyledAttributes(attrs, StyleableIds.imageListPreferenceAttrs);
	    try
	    {
		    int iconsArrayId = additionalAttrs.getResourceId(StyleableIds.iconsIndex, 0);

		    String keyTint = additionalAttrs.getNonResourceString(StyleableIds.iconTintKeyIndex);
		    String keyBackground = additionalAttrs.getNonResourceString(StyleableIds.iconBackgroundIndex);
		    // The background attribute is a literal colour or, in string form, a stored-value key.
		    if (keyBackground == null)
		    	rowBackground = additionalAttrs.getColor(StyleableIds.iconBackgroundIndex, 0x0);
		    defaultIcon = additionalAttrs.getResourceId(StyleableIds.defaultIconIndex, 0);
		    itemLayout = additionalAttrs.getResourceId(StyleableIds.itemLayoutIndex, 0);
		    
		    // The tint comes only from a stored value; with no key, or no stored value, it stays
		    // 0.
		    if (keyTint != null)
		    	iconTint = preferences.getInt(keyTint, iconTint);
		    if (keyBackground != null)
		    	rowBackground = preferences.getInt(keyBackground, rowBackground);
		    // With no icons attribute the id is 0 and the lookup throws; the catch leaves
		    // iconResources empty, so no icons are drawn.
		    TypedArray resources = context.getResources().obtainTypedArray(iconsArrayId);
		    for (int i = 0; i < resources.length(); i++)
		    	iconResources.add(resources.getResourceId(i, 0));
		    resources.recycle();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	// Recycled in finally, so the attribute array is released even when reading fails.
	    	additionalAttrs.recycle();
	    }
	    
		// This widget layout supplies the icon view that onBindView fills.
		setWidgetLayoutResource(LayoutIds.preferenceIcon);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		ImageView icon = (ImageView)view.findViewById(ViewIds.icon);
		if (icon!=null)
		{
			// The stored value is an integer index into the icon list; index 0 or no value shows no
			// icon.
			int index = getValue() != null ? Integer.parseInt(getValue()) : 0;
			if (index > 0 && index < iconResources.size())
			{
				icon.setImageResource((Integer)iconResources.get(index));
				// SRC_IN replaces the icon's colours with dark gray while keeping its shape,
				// marking the preference as disabled.
				if (!isEnabled())
					icon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		// An entry beyond the icon list gets icon 0, which the adapter replaces with defaultIcon;
		// checked marks the entry whose value equals the current value.
		List values = new ArrayList();
		int count = getEntries().length;
		for (int i = 0; i < count; i++)
			values.add(new ListItem(
				getEntries()[i], 
				iconResources.size() > i ? (Integer)iconResources.get(i) : 0, 
				getEntryValues()[i].equals(getValue())
			));
		
		int defaultLayout = LayoutIds.itemImage;
		int customLayout = itemLayout != 0 ? itemLayout : 
			defaultLayout;
		
		builder.setAdapter(
			new ImageAdapter(
				getContext(), 
				customLayout, 
				values
			),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Passes the chosen row index on to ListPreference's click handling.
					ImageListPreference.super.onClick(dialog, which);
				}
			}
		);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		// Runs after super.showDialog because getDialog returns the dialog only once it has been
		// created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			NotificationHelper.applyDialogTheme(
				(AlertDialog)getDialog(), 
				getContext().getTheme()
			);
	}
	
	/**
	 * Row model for the dialog; toString returns the label, so the base adapter's fallback row
	 * shows the label text.
	 */
	private class ListItem
	{
		ListItem(CharSequence label, int iconRes, boolean checked)
		{
			this(label.toString(), iconRes, checked);
		}
		
		ListItem(String label, int iconRes, boolean checked)
		{
			this.label = label;
			this.iconRes = iconRes;
			this.checked = checked;
		}
		
		private String label;
		private int iconRes;
		private boolean checked;

		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Caches the row's child views and is stored as the view tag, so recycled rows skip the
	 * lookups.
	 */
	private class ViewHolder
	{
		TextView text;
		ImageView icon;
		RadioButton radio;
	}
	
	private class ImageAdapter extends ArrayAdapter
	{
		ImageAdapter(Context context, int layout, List items) 
		{
			// The platform single-choice layout is used only by the fallback super.getView calls;
			// rows normally come from layoutRes.
			super(context, android.R.layout.select_dialog_singlechoice, items);
			layoutRes = layout;
			this.items = items;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view==null)
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
			       Context.LAYOUT_INFLATER_SERVICE
				);
				try
				{
					view = inflater.inflate(layoutRes, parent, false);
					holder = new ViewHolder();
					holder.text = (TextView)view.findViewById(ViewIds.text);
					holder.icon = (ImageView)view.findViewById(ViewIds.image);
					holder.radio = (RadioButton)view.findViewById(ViewIds.radio);
					view.setTag(holder);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// If the custom row layout cannot be inflated, the plain single-choice row of
					// the base adapter is used instead.
					return super.getView(position, null, parent);
				}
			}
			else
				holder = (ViewHolder)view.getTag();
			
			// A recycled view without a holder, such as one produced by the fallback path, is
			// drawn again by the base adapter.
			if (holder==null)
				return super.getView(position, view, parent);
				
			ListItem showingItem = (ListItem)items.get(position);
			holder.text.setText(showingItem.label);
			holder.icon.setImageResource(
				showingItem.iconRes != 0 ? showingItem.iconRes : defaultIcon
			);
			
			// A nonzero tint and background apply to every row alike; zero leaves the layout's own
			// colours.
			if (iconTint != 0)
				holder.icon.setColorFilter(iconTint);
			
			if (rowBackground != 0)
				view.setBackgroundColor(rowBackground);
			
			// The radio shows the checked state fixed when the dialog was built.
			holder.radio.setChecked(showingItem.checked);
			
			return view;
		}
		
		private int layoutRes;
		private List items;
	}
}
