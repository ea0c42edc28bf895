/*
 * Makes sure article content for a list of item ids is cached on disk. Ids with no cached content,
 * whether from a missing file or a null read, are gathered and fetched from the server in one
 * batch request. Each returned content has its image sizes adjusted to the screen width from the
 * given DisplayMetrics and is then written to a file path built from the cache filename and the
 * item id. Item ids come from the constructor or from setItemIds and must be set before the task
 * runs.
 */
package com.qualeto.android.activity.task;

import android.util.DisplayMetrics;

import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class BatchLoadArticlesTask extends SafeAsyncTask<Void> {

	private static final Logger logger = new Logger(BatchLoadArticlesTask.class);

	private HttpHelper httpHelper;

	private FileHelper fileHelper;

	private JacksonMapper jacksonMapper;

	private DisplayMetrics displayMetrics;

	private List<String> itemIds;

	private String articleCacheFilename;

	private TypeReference<LinkedHashMap<String, MobileItemContent>> typeRef;

	public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper,
	    JacksonMapper jacksonMapper, DisplayMetrics displayMetrics,
	    String articleCacheFilename) {
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.displayMetrics = displayMetrics;
		this.articleCacheFilename = articleCacheFilename;
		// The anonymous subclass captures the full generic type, so Jackson can build a
		// LinkedHashMap of item id to content that keeps the response's order.
		this.typeRef = new TypeReference<LinkedHashMap<String, MobileItemContent>>() {};
	}

	public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper,
	    JacksonMapper jacksonMapper, DisplayMetrics displayMetrics,
	    String articleCacheFilename, List<String> itemIds) {
		this(httpHelper, fileHelper, jacksonMapper, displayMetrics,
		    articleCacheFilename);
		this.itemIds = itemIds;
	}

	public void setItemIds(List<String> itemIds) {
		this.itemIds = itemIds;
	}

	public Void call() throws Exception {
		List<String> needLoadItemIds = new ArrayList<String>();
		for (String itemId : itemIds) {
			String content = null;
			try {
				content = fileHelper.readAsString(Utils.filePath(
				    articleCacheFilename, itemId));
			} catch (FileNotFoundException e) {
				logger.d("Article content hasn't been cached, itemId: " + itemId);
			}
			// A missing file, caught above, and a null read both count as not cached; any other
			// read error propagates and ends the task.
			if (content == null) {
				needLoadItemIds.add(itemId);
			}
		}

		// When every id is already cached, no request is made at all.
		if (!needLoadItemIds.isEmpty()) {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("itemId[]", needLoadItemIds);
			String response = httpHelper.getAsString("batch/item/contents/v3",
			    httpParams);
			Map<String, MobileItemContent> itemIdToItemContent = jacksonMapper
			    .fromJson(response, getTypeRef());
			String newContent;
			for (Map.Entry<String, MobileItemContent> e : itemIdToItemContent
			    .entrySet()) {
				newContent = Utils.convertImageSize(e.getValue().getItemContent(),
				    displayMetrics.widthPixels);
				// Only ids present in the response are written, so an id the server leaves out
				// stays uncached and is requested again on a later run.
				fileHelper.write(newContent, Utils.filePath(articleCacheFilename,
				    e.getKey()), false);
			}
		}
		return null;
	}

	TypeReference<LinkedHashMap<String, MobileItemContent>> getTypeRef() {
		return typeRef;
	}

}
