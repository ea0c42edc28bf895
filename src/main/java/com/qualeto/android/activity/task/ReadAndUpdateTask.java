/*
 * Shows locally stored data first and then replaces it with fresh data. call reads the file, hands
 * data to onData on the handler's thread, fetches new data through getNew, and saves that result
 * when it is not empty. The value call returns is always the one from getNew.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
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

    private TypeReference<T> typeRef;
    private String filename;
    private boolean privateData;

    protected ReadAndUpdateTask(Context context, TypeReference<T> typeRef, Handler uiHandler, String filename, boolean privateData) {
        super(context, uiHandler);
        this.typeRef = typeRef;
        this.filename = filename;
        this.privateData = privateData;
    }

    @Override
    public T call() throws Exception {
        T result;
        result = fileHelper.read(filename, typeRef);
        // With nothing stored, the new data is shown once; with stored data, the old copy is shown
        // before getNew runs. Either way onData runs once per call.
        if (isEmpty(result)) {
            result = getNew();
            updateUI(result);
        } else {
            updateUI(result);
            result = getNew();
        }
        save(result);
        return result;
    }

    /**
     * Blocks the background thread until onData has finished on the handler's thread; an exception
     * thrown there is carried back and rethrown from call.
     */
    private void updateUI(final T data) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final Exception[] exceptions = new Exception[1];
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onData(data);
                } catch (Exception e) {
                    exceptions[0] = e;
                    return;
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

    /**
     * An empty result is never written, so an empty fetch leaves the old file in place.
     */
    private void save(T result) throws IOException {
        if (!isEmpty(result)) {
            fileHelper.write(result, filename, privateData);
        }
    }

    /**
     * Null counts as empty. The default handles only Collection and Map; other result types must
     * override this method, or call throws IllegalArgumentException.
     */
    protected boolean isEmpty(T result) {
        boolean isEmpty;
        if (result == null) {
            isEmpty = true;
        } else if (result instanceof Collection) {
            isEmpty = ((Collection<?>) result).isEmpty();
        } else if (result instanceof Map) {
            isEmpty = ((Map<?, ?>) result).isEmpty();
        } else {
            throw new IllegalArgumentException("Default implementation only support type inherit from Collection or Map. While current type is: " + result.getClass());
        }
        return isEmpty;
    }

    protected abstract T getNew() throws IOException;

    protected abstract void onData(T data);
}
