/*
 * Stores the running application object in a private static field when it is created.
 */
package com.nortetra.dhammapada;

import android.app.Application;

public class DhammapadaApplication extends Application {
	private static DhammapadaApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

}
