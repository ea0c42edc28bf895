/*
 * Loads cached data from a file, shows it on the UI thread, fetches fresh data through the
 * subclass, and writes that data back to the file. Subclasses supply getNew for fetching and
 * onData for display. call runs on the worker thread and blocks in updateUI until onData has
 * finished on the handler's thread, so any cached view appears before the fetch starts. Empty
 * results are never written.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.codehaus.jackson.type.TypeReference;

public abstract class ReadAndUpdateTask<T> extends QualetoAsyncTask<T> {

	@Inject
	protected HttpHelper httpHelper;

	@Inject
	private FileHelper fileHelper;
	private String filename;
	private boolean privateData;
	private TypeReference<T> typeRef;

	protected ReadAndUpdateTask(Context context, TypeReference<T> typeRef,
			Handler handler, String filename, boolean privateData) {
		super(context, handler);
		this.typeRef = typeRef;
		this.filename = filename;
		this.privateData = privateData;
	}

	@Override
	public T call() throws Exception {
		/**
		 * Shows the data read from file if there is any, otherwise the newly
		 * fetched data; the newly fetched data is then saved to file.
		 */
		T data = fileHelper.read(filename, typeRef);
		// With nothing cached, the fresh data is shown once; otherwise the cached data is shown,
		// and the fresh data is fetched and saved but not passed to onData here.
		if (isEmpty(data)) {
			data = getNew();
			updateUI(data);
		} else {
			updateUI(data);
			data = getNew();
		}
		save(data);
		return data;
	}

	private void updateUI(final T data) throws Exception {
		// The latch holds the calling thread until the posted Runnable ends; the one-element array
		// carries any exception from onData back so that it is rethrown here.
		final CountDownLatch latch = new CountDownLatch(1);
		final Exception[] exceptions = new Exception[1];
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					onData(data);
				} catch (Exception e) {
					exceptions[0] = e;
				} finally {
					latch.countDown();
				}
			}
		});
		latch.await();
		if (exceptions[0] != null) {
			throw exceptions[0];
		}
	}

	/*
	 * Default implementation only works for type T inherites from Collection or
	 * Map
	 */
	@SuppressWarnings("unchecked")
	protected boolean isEmpty(T data) {
		if (data == null) {
			return true;
		}
		if (data instanceof Collection<?>) {
			return ((Collection<?>) data).isEmpty();
		}
		if (data instanceof Map<?, ?>) {
			return ((Map<Object, Object>) data).isEmpty();
		}
		// Any non-null value that is neither a Collection nor a Map throws here, also when called
		// from save, so subclasses with such a T must override isEmpty.
		throw new IllegalArgumentException(
				"Default implementation only support type inherit from Collection or Map. While current type is: "
						+ data.getClass());
	}

	private void save(T data) throws IOException {
		if (!isEmpty(data)) {
			fileHelper.write(data, filename, privateData);
		}
	}

	protected abstract T getNew() throws IOException;

	protected abstract void onData(T data);
}
