/*
 * Resends article view records that were saved to a file earlier, as background work. call() reads
 * the item ids from that file and, when any exist, starts a RecordArticleViewTask for them; that
 * task deletes the file when it succeeds.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class FlushViewRecordsTask extends QualetoAsyncTask<Void> {

	@Inject
	private FileHelper fileHelper;

	@Inject
	private HttpHelper httpHelper;

	public FlushViewRecordsTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		final String missedRecordItemsFilename = context
		    .getString(R.string.path_missed_record_items_filename);
		List<String> itemIds = fileHelper.read(missedRecordItemsFilename,
		    new TypeReference<ArrayList<String>>() {});
		// An empty list sends nothing. The file is removed only after the records are accepted, so
		// a failed send keeps them for a later flush.
		if (!itemIds.isEmpty()) {
			new RecordArticleViewTask(context, httpHelper) {

				@Override
				protected void onSuccess(Void t) throws Exception {
					fileHelper.delete(missedRecordItemsFilename, true);
				}

			}.execute(itemIds);
		}

		return null;
	}

	public void execute() {
		setBackgroudWork(true);
		super.execute();
	}

}
