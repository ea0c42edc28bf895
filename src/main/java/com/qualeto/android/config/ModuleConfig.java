/*
 * Guice module shared by the app. It binds AQuery, an ExecutorManager and a JSON mapper that can
 * read ProcessItem map keys as instances, and it provides singleton services built from the
 * Android context. The HttpHelper provider reads the package's manifest metadata and passes it to
 * setHttpHeader, which subclasses extend to add headers. DisplayMetrics is computed once from the
 * default display and shared by the services that take it.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.RecordArticleViewTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.ExecutorManager;
import com.qualeto.model.service.JacksonMapper;

import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdKeyDeserializer;
import org.codehaus.jackson.map.module.SimpleModule;

public class ModuleConfig extends AbstractModule {
	protected final Context context;

	public ModuleConfig(Context context) {
		this.context = context;
	}

	@Override
	protected void configure() {
		// The anonymous mapper subclass only registers a key deserializer, so that maps keyed by
		// ProcessItem can be read back from JSON.
		bind(JacksonMapper.class).toInstance(new JacksonMapper(false) {
			@Override
			protected SimpleModule createModule() {
				SimpleModule module = super.createModule();
				module.addKeyDeserializer(ProcessItem.class, PROCESS_ITEM_DESERIALIZER);
				return module;
			}
		});
		this.bind(AQuery.class).toInstance(new AQuery(this.context));
		this.bind(ExecutorManager.class).toInstance(new ExecutorManager(this.context));
	}

	@Provides
	@Singleton
	DisplayMetrics displayMetrics(WindowManager windowManager) {
		DisplayMetrics dm = new DisplayMetrics();
		// Fills dm in place with the default display's size and density.
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	@Provides
	@Singleton
	RecordArticleViewTask recordArticleViewTask(HttpHelper httpHelper) {
		return new RecordArticleViewTask(this.context, httpHelper);
	}

	@Provides
	@Singleton
	LoadUserDetailInfoTask loadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper,
			JacksonMapper jacksonMapper, BaseUserService userService) {
		return new LoadUserDetailInfoTask(httpHelper, fileHelper, jacksonMapper, userService);
	}

	@Provides
	@Singleton
	ArticleBatchDownloadService articleBatchDownloadService(ExecutorManager executorManager,
			NetworkHelper networkHelper, HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper,
			DisplayMetrics displayMetrics) {
		return new ArticleBatchDownloadService(executorManager, networkHelper, httpHelper, fileHelper, jacksonMapper,
				displayMetrics, context.getString(R.string.path_article_filename));
	}

	@Provides
	@Singleton
	HttpHelper httpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper, String appStore)
			throws PackageManager.NameNotFoundException {
		HttpHelper httpHelper = new HttpHelper(jacksonMapper, networkHelper);
		// GET_META_DATA is required here: without it appInfo.metaData is null and the getString
		// call in setHttpHeader would fail.
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
		setHttpHeader(appInfo.metaData, httpHelper);
		return httpHelper;
	}

	protected void setHttpHeader(Bundle metaData, HttpHelper httpHelper) {
		// Registers the channel value from manifest metadata as an extra request header on this
		// helper.
		httpHelper.putExtraHeader("X-App-Store", metaData.getString("UMENG_CHANNEL"));
	}

	/**
	 * Parses a key whose text holds pairs inside square brackets. The text between the first '['
	 * and the first ']' is split on commas, and the value after '=' in the first two pairs becomes
	 * the constructor arguments. Example: "X[a=5,b=7]" becomes ProcessItem("5", "7").
	 */
	private static final StdKeyDeserializer PROCESS_ITEM_DESERIALIZER = new StdKeyDeserializer(ProcessItem.class) {
		@Override
		protected Object _parse(String key, DeserializationContext ctxt) throws Exception {
			String[] pairs = key.substring(key.indexOf("[") + 1, key.indexOf("]")).split(",");
			String channelIdStr = pairs[0].split("=")[1];
			// The literal text "null", as written for a missing channel id, is turned back into a
			// real null.
			if ("null".equals(channelIdStr)) {
				channelIdStr = null;
			}
			return new ProcessItem(channelIdStr, pairs[1].split("=")[1]);
		}
	};
}
