/*
 * Shows a list of channels for offline download and controls a bound download service through
 * Messenger messages. onCreate starts a background task that reads the saved channel list and
 * drops channels switched off in preferences. The subclass then builds one row per channel through
 * addItem. On the first load the task binds the service and starts it with the item list; after
 * that, the handler applies the progress, unfinished, sync and timer messages the service sends
 * back. Each row's button carries a working tag: once it is false, later progress for that item is
 * ignored.
 */
package com.qualeto.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseOfflineDownloadActivity<T extends IdModel> extends TrackedRoboActivity {
    private static final Logger logger = new Logger(BaseOfflineDownloadActivity.class);
    private TextView button;
    private TextView progress;
    private LinearLayout downloadChannelList;
    private LayoutInflater inflater;
    /**
     * Maps each item to its child position in downloadChannelList; addView appends, so the index
     * the subclass passes to addItem must equal the current child count, for which
     * getCurrentDownloadChannelCount is provided. It is cleared together with the row views on
     * reload.
     */
    private Map<ProcessItem, Integer> processItemToIndex;
    private AddProcessItemsTask addProcessItemsTask;
    private Messenger incomingMessenger;
    private Messenger serviceMessenger;
    private ServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_download);
        button = (TextView) findViewById(R.id.button);
        progress = (TextView) findViewById(R.id.progress);
        downloadChannelList = (LinearLayout) findViewById(R.id.channel_list);
        initTopBar();

        inflater = LayoutInflater.from(this);
        processItemToIndex = new LinkedHashMap<ProcessItem, Integer>();
        addProcessItemsTask = new AddProcessItemsTask(this);
        // False means this is the first load, so onSuccess binds the service instead of only
        // resetting the button.
        addProcessItemsTask.execute(false);

        updateTotleProgress(0);

        incomingMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (what == R.id.offline_download_msg_update_progress) {
                    Bundle bundle = msg.getData();
                    // The class loader must be set before reading ProcessItem parcelables, or
                    // unparcelling the app's own class fails.
                    bundle.setClassLoader(getClassLoader());
                    updateTotleProgress(bundle.getFloat("totle"));
                    ProcessItem processItem = bundle.getParcelable("processItem");
                    if (processItem != null) {
                        final float progressValue = bundle.getFloat("progress");
                        Integer index = processItemToIndex.get(processItem);
                        if (index == null) {
                            logger.w("processItemToIndex doesn't contain key: " + processItem);
                        } else {
                            View view = downloadChannelList.getChildAt(index);
                            final TextView itemButton = (TextView) view.findViewById(R.id.button);
                            // A null or true tag counts as still working; only an explicit false,
                            // which marks a finished, cancelled or unfinished row, blocks the
                            // update.
                            if (!Boolean.FALSE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                                TextView itemProgress = (TextView) view.findViewById(R.id.progress);
                                itemProgress.setText(Utils.getPercentage(progressValue) + "%");
                                // A completed item clears its percentage, shows a tick and is
                                // marked not working, so repeated 100% messages change nothing.
                                if (Utils.isComplete(progressValue)) {
                                    itemProgress.setText(null);
                                    itemButton.setBackgroundResource(R.drawable.ic_tick);
                                    itemButton.setTag(R.id.process_item_working_tag, false);
                                }
                            }
                        }
                    }
                } else if (what == R.id.offline_download_msg_unfinished) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    ProcessItem processItem = bundle.getParcelable("processItem");
                    Integer index = processItemToIndex.get(processItem);
                    if (index == null) {
                        logger.w("processItemToIndex doesn't contain key: " + processItem);
                    } else {
                        final TextView itemButton = (TextView) downloadChannelList.getChildAt(index).findViewById(R.id.button);
                        // The total is updated only when the item was still working, so a late
                        // unfinished report for a cancelled row leaves both the row and the total
                        // alone.
                        if (!Boolean.FALSE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                            updateTotleProgress(bundle.getFloat("totle"));
                            itemButton.setTag(R.id.process_item_working_tag, false);
                            itemButton.setBackgroundResource(0);
                            itemButton.setText(R.string.unfinished);
                        }
                    }
                } else if (what == R.id.offline_download_msg_sync) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    List<ProcessItem> processItems = bundle.getParcelableArrayList("processItems");
                    List<ProcessItem> canceledProcessItems = bundle.getParcelableArrayList("canceledProcessItems");
                    List<ProcessItem> unfinishedProcessItems = bundle.getParcelableArrayList("unfinishedProcessItems");
                    // Finished items are those known here that the service lists as neither
                    // pending, cancelled nor unfinished; for example, known {A,B,C,D}, pending {A}
                    // and cancelled {B} leave {C,D} marked with a tick.
                    List<ProcessItem> finishedItems = new ArrayList<ProcessItem>(processItemToIndex.keySet());
                    finishedItems.removeAll(processItems);
                    finishedItems.removeAll(canceledProcessItems);
                    finishedItems.removeAll(unfinishedProcessItems);
                    updateItemBtnStates(finishedItems, R.drawable.ic_tick, 0);
                    updateItemBtnStates(canceledProcessItems, 0, R.string.canceled);
                    updateItemBtnStates(unfinishedProcessItems, 0, R.string.unfinished);
                    updateTotleProgress(bundle.getFloat("totle"));
                } else if (what == R.id.offline_download_msg_start_timing_download) {
                    // The button tag is null until the service connects, so a timed start only
                    // switches the UI when downloading is known to be stopped.
                    Boolean started = (Boolean) button.getTag();
                    if (started != null && !started) {
                        setStartButton(true);
                        updateProcessItemStates(false);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        });
    }

    /**
     * Marks each listed row as not working and applies the given background; a text resource of 0
     * leaves the current text unchanged. Items without a row are only logged.
     */
    private void updateItemBtnStates(List<ProcessItem> processItems, int btnBgResId, int textResId) {
        for (ProcessItem processItem : processItems) {
            Integer index = processItemToIndex.get(processItem);
            if (index == null) {
                logger.w(processItem + " has been removed from user subscriptions.");
            } else {
                final TextView itemButton = (TextView) downloadChannelList.getChildAt(index).findViewById(R.id.button);
                itemButton.setTag(R.id.process_item_working_tag, false);
                itemButton.setBackgroundResource(btnBgResId);
                if (textResId != 0) {
                    itemButton.setText(textResId);
                }
            }
        }
    }

    protected int getCurrentDownloadChannelCount() {
        return downloadChannelList.getChildCount();
    }

    /**
     * The button is tagged with its item so onCancel can find the row, and it starts out marked as
     * working.
     */
    protected void addItem(int index, ProcessItem item, int backgroundResId) {
        View view = inflater.inflate(R.layout.progress_view_item, downloadChannelList, false);

        view.setBackgroundResource(backgroundResId);
        final int padding = getResources().getDimensionPixelOffset(R.dimen.more_bg_item_padding);
        view.setPadding(padding, 0, padding, 0);

        ((TextView) view.findViewById(R.id.title)).setText(item.getName());

        final View itemButton = view.findViewById(R.id.button);
        itemButton.setTag(R.id.process_item_tag, item);
        itemButton.setTag(R.id.process_item_working_tag, true);

        downloadChannelList.addView(view);
        processItemToIndex.put(item, index);
        // imageLoader is not declared here, so it comes from the superclass; night mode swaps in
        // the night icon and text colours for the new row.
        if (!imageLoader.isDayMode()) {
            Utils.updateViewBackgroundResource(view.findViewById(R.id.button), R.drawable.ic_discard_night);
            ((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_4));
            ((TextView) view.findViewById(R.id.button)).setTextColor(getResources().getColor(R.color.color_4));
        }
    }

    private void updateTotleProgress(float totle) {
        progress.setText(Utils.getPercentage(totle) + "%");
        // Reaching completion flips the main button back to its start state, as if downloading had
        // stopped.
        if (Utils.isComplete(totle)) {
            setStartButton(false);
        }
    }

    private void sendMsgToService(Message msg) {
        // Messages sent before the service connects or after it disconnects are dropped without
        // any notice.
        if (serviceMessenger != null) {
            try {
                // replyTo points the service at this activity's handler, so its replies reach
                // handleMessage.
                msg.replyTo = incomingMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                logger.e(e);
            }
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.coverTranslucentEffect(this, skinMode);
        Resources res = getResources();
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        Utils.updateViewBackgroundResource(findViewById(R.id.layout_download_progress), R.drawable.round_corner_item_single_bg_night);
        ((TextView) findViewById(R.id.title)).setTextColor(res.getColor(R.color.color_4));
        button.setTextColor(res.getColor(R.color.color_4));
        Utils.updateViewBackgroundResource(button, R.drawable.ic_btn_state_2_bg_night);
    }

    protected abstract void initTopBar();

    protected abstract TypeReference<List<T>> getChannelsTypeRef();

    protected abstract ProcessItem create(T channel);

    protected abstract void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState, List<T> channels);

    protected abstract Intent createDownloadServiceIntent();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload: current downloads stop, rows and the index map are
        // cleared, and the task runs again with restartService true, so the existing binding is
        // kept.
        if (resultCode == RESULT_OK) {
            sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
            downloadChannelList.removeAllViews();
            processItemToIndex.clear();
            addProcessItemsTask.execute(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The client is unregistered while serviceMessenger is still valid, before unbinding.
        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_unregister_client));
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    public void onCancel(View view) {
        // A cancel needs a connected service and a row that is still working; the row is marked
        // not working before the message is sent, so later progress messages for that item are
        // ignored.
        if (serviceMessenger != null && !Boolean.FALSE.equals(view.getTag(R.id.process_item_working_tag))) {
            ProcessItem processItem = (ProcessItem) view.getTag(R.id.process_item_tag);
            view.setTag(R.id.process_item_working_tag, false);

            TextView itemProgress = (TextView) downloadChannelList.getChildAt(processItemToIndex.get(processItem)).findViewById(R.id.progress);
            itemProgress.setText(null);
            view.setBackgroundDrawable(null);
            ((TextView) view).setText(R.string.canceled);

            Message msg = Message.obtain(null, R.id.offline_download_msg_cancel_subscription);
            Bundle bundle = new Bundle();
            bundle.putParcelable("processItem", processItem);
            msg.setData(bundle);
            sendMsgToService(msg);
        }
    }

    public void startOrStopDownload(View view) {
        // The tag is null until the service connects or a reload sets it, and in that case a click
        // does nothing.
        Boolean preStarted = (Boolean) view.getTag();
        if (preStarted != null) {
            if (preStarted) {
                sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
                setStartButton(false);
            } else {
                // With no rows, starting does nothing, and the button keeps showing the start
                // text.
                if (processItemToIndex.keySet().isEmpty()) {
                    return;
                }
                Message msg = Message.obtain(null, R.id.offline_download_msg_start_to_download);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("processItems", new ArrayList<ProcessItem>(processItemToIndex.keySet()));
                msg.setData(bundle);
                sendMsgToService(msg);
                setStartButton(true);
            }
            // Only starting resets the total to 0%; stopping keeps the last total on screen.
            if (!preStarted) {
                updateTotleProgress(0);
            }
            updateProcessItemStates(preStarted);
        }
    }

    private void setStartButton(boolean started) {
        // The tag records the state used by the timed-start message and by the next click: true
        // means downloading.
        button.setText(started ? R.string.stop_downlaoding: R.string.start_to_downlaod);
        button.setTag(started);
    }

    /**
     * When stopping (preStarted true), rows still working show as cancelled and every row becomes
     * not working. When starting, every row is reset to the discard icon and marked working again.
     */
    private void updateProcessItemStates(boolean preStarted) {
        for (Map.Entry<ProcessItem, Integer> e : processItemToIndex.entrySet()) {
            View view = downloadChannelList.getChildAt(e.getValue());
            TextView itemProgress = (TextView) view.findViewById(R.id.progress);
            TextView itemButton = (TextView) view.findViewById(R.id.button);
            if (preStarted) {
                if (Boolean.TRUE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                    itemProgress.setText(null);
                    itemButton.setBackgroundResource(0);
                    itemButton.setText(R.string.canceled);
                }
            } else {
                itemProgress.setText(null);
                itemButton.setText(null);
                itemButton.setBackgroundResource(R.drawable.ic_discard);
            }
            itemButton.setTag(R.id.process_item_working_tag, !preStarted);
        }
    }

    private class AddProcessItemsTask extends ProgressAsyncTask<List<T>> {

        @Inject
        private FileHelper fileHelper;
        /**
         * Set by execute(boolean) before the task runs and read in onSuccess to choose between
         * binding and only resetting the button.
         */
        private boolean restartService;
        private Map<ProcessItem, Boolean> processItemToDownloadState;

        protected AddProcessItemsTask(Context context) {
            super(context);
        }

        @Override
        public List<T> call() throws Exception {
            // Authentication is checked before any file or preference is read.
            userService.checkAuthentication();
            List<T> downloadChannels = fileHelper.read(
                    getResources().getStringArray(R.array.extra_undeletable_filenames)[0],
                    getChannelsTypeRef());
            // Items missing from the saved map are kept; only items whose state is explicitly
            // false are removed, and an empty default keeps every channel.
            processItemToDownloadState = prefHelper.get(new TypeReference<Map<ProcessItem, Boolean>>(){},
                    BaseOfflineDownloadSettingActivity.DOWNLOAD_CHANNEL_STATE,
                    new HashMap<ProcessItem, Boolean>());
            Iterator<T> iter = downloadChannels.iterator();
            while (iter.hasNext()) {
                if (Boolean.FALSE.equals(processItemToDownloadState.get(create(iter.next())))) {
                    iter.remove();
                }
            }
            return downloadChannels;
        }

        @Override
        protected void onSuccess(List<T> channels) throws Exception {
            // The subclass is expected to call addItem for each channel it shows, which fills
            // processItemToIndex.
            initDownloadList(processItemToDownloadState, channels);

            if (processItemToIndex.keySet().isEmpty()) {
                updateTotleProgress(0);
            }

            // Binding happens only on the first load. Once connected, the activity registers as a
            // client and the button shows the started state whenever there are rows, matching the
            // service started below.
            if (!restartService) {
                connection = new ServiceConnection() {
                    public void onServiceDisconnected(ComponentName name) {
                        serviceMessenger = null;
                    }

                    public void onServiceConnected(ComponentName name, IBinder service) {
                        serviceMessenger = new Messenger(service);
                        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_register_client));
                        setStartButton(!processItemToIndex.keySet().isEmpty());
                    }
                };
                bindService(createDownloadServiceIntent(), connection, BIND_AUTO_CREATE);
            } else {
                setStartButton(processItemToIndex.keySet().isEmpty() ? false : true);
            }

            // The service is started with the full current item list and login state on every
            // load, including reloads after RESULT_OK.
            Intent intent = createDownloadServiceIntent();
            intent.putParcelableArrayListExtra("processItems", new ArrayList<ProcessItem>(processItemToIndex.keySet()));
            intent.putExtra("isLoggedIn", userService.isLoggedIn());
            startService(intent);
        }

        @Override
        protected void processOwnException(Exception ex) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
        }

        /**
         * The flag must be stored before execute() starts the task, because onSuccess reads it.
         */
        public void execute(boolean restartService) {
            this.restartService = restartService;
            execute();
        }
    }
}
