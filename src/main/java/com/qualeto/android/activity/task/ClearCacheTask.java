/*
 * Deletes the files under the app's storage directory, keeping the app user info file and every
 * name listed in the extra_undeletable_filenames resource array. The keep list is built on the
 * worker thread and then used both to choose files and to choose which directories to search.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.qualeto.android.R;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;

import roboguice.util.SafeAsyncTask;

public abstract class ClearCacheTask extends SafeAsyncTask<Void> {

	private Context context;

	public ClearCacheTask(Context context) {
		this.context = context;
	}

	@Override
	public Void call() throws Exception {
		final List<String> undeletableFileNames = new ArrayList<String>();
		undeletableFileNames.add(BaseUserService.APP_USER_INFO_FILENAME);
		undeletableFileNames.addAll(Arrays.asList(context.getResources()
		    .getStringArray(R.array.extra_undeletable_filenames)));

		// The first filter drops files whose names are kept. The NotFileFilter, passed as the
		// directory filter, stops FileUtils.listFiles from descending into a directory with a kept
		// name, so that directory's contents survive as well.
		Collection<File> cacheFiles = FileUtils.listFiles(Utils
		    .getStorageDirectory(context), new IOFileFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return !undeletableFileNames.contains(name);
			}

			@Override
			public boolean accept(File file) {
				return !undeletableFileNames.contains(file.getName());
			}
		}, new NotFileFilter(new NameFileFilter(undeletableFileNames)));

		// deleteQuietly swallows failures, so a file that can't be deleted is left in place and no
		// error is raised.
		for (File file : cacheFiles) {
			FileUtils.deleteQuietly(file);
		}

		return null;
	}

}
