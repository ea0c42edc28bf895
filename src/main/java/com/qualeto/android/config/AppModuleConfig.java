/*
 * Extends the base injection module with app-specific bindings: an ArticlePageFactory instance,
 * singleton providers for the image download service and the authentication task, and one more
 * request header read from manifest metadata.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.qualeto.android.activity.task.AuthenticateTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.ExecutorManager;
import com.qualeto.android.model.service.ImageDownloadService;

public class AppModuleConfig extends ModuleConfig {
	
	public AppModuleConfig(Context context) {
		super(context);
	}

	@Override
	protected void configure() {
		// This keeps the base bindings for the mapper, AQuery and the executor manager. Without
		// it, those types would have no binding.
		super.configure();
		bind(ArticlePageFactory.class).toInstance(new ArticlePageFactory(this.context));
	}
	
	@Provides
	@Singleton
	ImageDownloadService imageDownloadService(ExecutorManager executorManager, FileHelper fileHelper,
			DisplayMetrics displayMetrics) {
		// The service gets the screen width in pixels from the singleton DisplayMetrics that the
		// base module provides.
		return new ImageDownloadService(executorManager, fileHelper, displayMetrics.widthPixels, context);
	}
	
	@Provides
	@Singleton
	AuthenticateTask authenticateTask(HttpHelper httpHelper, BaseUserService userService) {
		return new AuthenticateTask(httpHelper, userService);
	}
	
	@Override
	protected void setHttpHeader(Bundle metaData, HttpHelper httpHelper) {
		super.setHttpHeader(metaData, httpHelper);
		// This adds to the base module's header rather than replacing it. If the metadata key is
		// missing, Bundle.getString yields null as the header value.
		httpHelper.putExtraHeader("X-Auto-App-Id", metaData.getString("QUALETO_AUTO_APP_ID"));
	}
}
