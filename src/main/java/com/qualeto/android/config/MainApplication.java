/*
 * Concrete application that supplies AppModuleConfig as the injection module used at startup.
 */
package com.qualeto.android.config;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class MainApplication extends AbstractMainApplication {

	@Override
	protected ModuleConfig moduleConfig() {
		return new AppModuleConfig(this);
	}
}
