/*
 * A dialog whose body is an inflated input layout; its field accessors work only after onCreate
 * has set that view.
 */
package com.nortetra.dhammapada;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import app.resources.ViewIds;
import app.resources.LayoutIds;

class InputDialog extends AlertDialog {

	EditText getInputField()
	{
		return (EditText)findViewById(ViewIds.input);
	}
	
	String getInputText()
	{
		return ((EditText)findViewById(ViewIds.input)).getText().toString();
	}
	
	InputDialog(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    // The view is set before the base onCreate, so the layout is included when the dialog
	    // builds its content.
	    setView(getLayoutInflater().inflate(LayoutIds.dialogInput, null));
	    super.onCreate(savedInstanceState);
	}
}
