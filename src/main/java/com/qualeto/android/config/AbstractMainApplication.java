/*
 * Starts the app: builds the RoboGuice injector with the subclass's module, installs ACRA crash
 * reporting with a custom sender, and moves the image cache into the app's storage directory.
 */
package com.qualeto.android.config;

import android.app.Application;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.qualeto.android.util.Utils;

import java.io.File;

import org.acra.ACRA;

import roboguice.RoboGuice;

public abstract class AbstractMainApplication extends Application {

	@Override
	public void onCreate() {
		RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this),
				moduleConfig());

		ACRA.init(this);
		// This must come after setBaseApplicationInjector, because the ErrorSender constructor
		// injects its fields from that injector.
		ACRA.getErrorReporter().setReportSender(new ErrorSender(this));
		
		super.onCreate();
		
		AQUtility.setCacheDir(new File(Utils.getStorageDirectory(this), "images"));
	}
	
	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
	}

	protected abstract ModuleConfig moduleConfig();

}
