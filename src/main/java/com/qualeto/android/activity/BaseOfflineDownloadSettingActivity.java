/*
 * Runs the offline download settings screen: the download mode, an optional daily timed download
 * with its time, and which channels to include, capped at MAX_DOWNLOAD_CHANNEL. onCreate reads the
 * mode, timing flag and time from preferences right away. A background task then loads the saved
 * channel-state map and the channel list from a file and passes the list to the subclass's
 * initChannelList, which builds rows. Row changes update checkedCount and the shared map, save the
 * map, and set shouldSetAlarm when timing is on. The alarm is scheduled when the time dialog
 * closes, when loading finishes, or in finish(), whichever comes first with the map present.
 */
package com.qualeto.android.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.OfflineDownloadMode;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.ProgressAsyncTask;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * T is the channel model read from the channels file; subclasses turn each one into a ProcessItem
 * with create.
 */
public abstract class BaseOfflineDownloadSettingActivity<T extends IdModel> extends TrackedRoboFragmentActivity {
    public static final String DOWNLOAD_MODE = "offline_download_mode";
    public static final String DOWNLOAD_CHANNEL_STATE = "offline_download_channel_state";
    private static final String TIMING_DOWNLOAD = "offline_download_timing_download";
    private static final String DOWNLOAD_TIME = "offline_download_time";
    /**
     * The cap is enforced in three places: addItem when rows are built, the row listener on each
     * check, and launchOrCloseAll when enabling all.
     */
    public static final int MAX_DOWNLOAD_CHANNEL = 30;

    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private AlarmManager alarmManager;

    private SettingCheckBox timingDownload;
    private LinearLayout downloadTimeLayout;
    private TextView downloadTime;
    private TextView offlineDownloadModeDesc;
    private LinearLayout channelList;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private String channelsFilename;

    private String[] offlineDownloadModes;

    /**
     * Stays null until the background load assigns it, and the handlers use null to mean "not
     * loaded yet". A false value marks a channel the user switched off; a missing key counts as
     * on, both in addItem and in GetOfflineDownloadIntentTask.
     */
    private Map<ProcessItem, Boolean> processItemToDownloadState;
    /**
     * Number of rows currently checked; raised by addItem and by the row listener, lowered only by
     * the listener.
     */
    private int checkedCount;
    /**
     * Set when the alarm needs scheduling but the map was not ready or the channel choice changed;
     * setDownloadAlarm and turning timing off clear it.
     */
    private volatile boolean shouldSetAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_download_setting);

        // The first entry of this array names the file both the screen and the alarm intent read
        // channels from.
        channelsFilename = getResources().getStringArray(R.array.extra_undeletable_filenames)[0];
        offlineDownloadModes = getResources().getStringArray(R.array.offline_donwload_modes);

        offlineDownloadModeDesc = (TextView) findViewById(R.id.offline_download_mode_desc);
        timingDownload = (SettingCheckBox) findViewById(R.id.timing_download);
        downloadTimeLayout = (LinearLayout) findViewById(R.id.download_time_layout);
        downloadTime = (TextView) findViewById(R.id.download_time);
        channelList = (LinearLayout) findViewById(R.id.channel_list);
        initTopBar();

        OfflineDownloadMode mode = prefHelper.get(OfflineDownloadMode.class, DOWNLOAD_MODE, OfflineDownloadMode.DOWNLOAD_ALL);
        // The enum ordinal indexes the label array, so the array's order must follow
        // OfflineDownloadMode's declaration order.
        offlineDownloadModeDesc.setText(offlineDownloadModes[mode.ordinal()]);

        timingDownload.setChecked(prefHelper.get(boolean.class, TIMING_DOWNLOAD, false));
        // When the time row is shown below the checkbox, the checkbox uses the top-half
        // background; otherwise hideDownloadTimeLayout gives it the single-item one.
        if (timingDownload.isChecked()) {
            Utils.updateViewBackgroundResource(timingDownload, R.drawable.round_corner_item_above_bg,
                    R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode()
            );
        } else {
            hideDownloadTimeLayout();
        }
        Utils.updateViewBackgroundResource(downloadTimeLayout, R.drawable.round_corner_item_below_bg,
                R.drawable.round_corner_item_below_bg_night, imageLoader.skinMode()
        );
        // With no saved time, the current time is shown and saved as the default.
        setDownloadTime(prefHelper.get(long.class, DOWNLOAD_TIME, Utils.now().getTime()));

        timingDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before the channel map loads, the change is undone, because cancelling or
                // building the alarm intent needs the map.
                if (processItemToDownloadState == null) {
                    buttonView.toggle();
                } else {
                    prefHelper.save(isChecked, TIMING_DOWNLOAD);
                    if (isChecked) {
                        downloadTimeLayout.setVisibility(View.VISIBLE);
                        timingDownload.setBackgroundResource(imageLoader.isDayMode() ?
                                R.drawable.round_corner_item_above_bg : R.drawable.round_corner_item_above_bg_night);
                        // Turning timing on opens the picker at once; the alarm is scheduled when
                        // that dialog is dismissed, not here.
                        showDownloadTimeDialog(downloadTimeLayout);
                    } else {
                        hideDownloadTimeLayout();
                        // The cancel works because the task builds a PendingIntent with the same
                        // request code and intent as setDownloadAlarm, and AlarmManager matches on
                        // that, not on extras.
                        new GetOfflineDownloadIntentTask(getApplicationContext()) {
                            @Override
                            protected void onSuccess(PendingIntent pendingIntent) throws Exception {
                                alarmManager.cancel(pendingIntent);
                            }
                        }.execute();
                        // Stops a pending reschedule from bringing the alarm back in onSuccess or
                        // finish().
                        shouldSetAlarm = false;
                    }
                }
            }
        });

        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // With 30 rows already checked, a 31st check is undone and a toast shown;
                    // returning early skips the save so the map keeps false for that row.
                    if (checkedCount >= MAX_DOWNLOAD_CHANNEL) {
                        buttonView.toggle();
                        ToastUtil.show(BaseOfflineDownloadSettingActivity.this,
                                R.string.offline_download_channel_count_exceed, Toast.LENGTH_SHORT);
                        return;
                    }
                    ++checkedCount;
                } else {
                    --checkedCount;
                }

                // The tag is the row's ProcessItem, set in addItem, and serves as the map key.
                processItemToDownloadState.put((ProcessItem) buttonView.getTag(), isChecked);
                saveDownloadSubscriptionState();
            }
        };

        new ProgressAsyncTask<List<T>>(this) {
            @Inject
            private FileHelper fileHelper;

            @Override
            public List<T> call() throws Exception {
                // Assigned on the background thread before the channel file is read; a missing
                // preference gives an empty map, so every channel starts as on.
                processItemToDownloadState = prefHelper.get(new TypeReference<Map<ProcessItem, Boolean>>() {
                }, DOWNLOAD_CHANNEL_STATE, new HashMap<ProcessItem, Boolean>());
                return fileHelper.read(channelsFilename, BaseOfflineDownloadSettingActivity.this.getChannelsTypeRef());
            }

            @Override
            protected void onSuccess(List<T> channels) throws Exception {
                initChannelList(channels);

                // Covers a time picked while loading was still running, which onDismiss could only
                // flag.
                if (shouldSetAlarm) {
                    setDownloadAlarm();
                }
            }

            @Override
            protected void processOwnException(Exception e) throws RuntimeException {
                ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
            }
        }.execute();
    }

    /**
     * The subclass builds the channel rows from the loaded list; addItem is the helper for adding
     * one row.
     */
    protected abstract void initChannelList (List<T> channels);

    /**
     * A row starts checked when its saved state is true or absent and the cap still has room; for
     * example, with 30 already checked, a 31st row saved as true starts unchecked. The effective
     * state is written back to the map, but it is only persisted on the next save.
     */
    protected void addItem(ProcessItem processItem, int backgroundRestId) {
        SettingCheckBox item = new SettingCheckBox(this);
        item.setBackgroundResource(backgroundRestId);
        item.updateSkins(imageLoader.skinMode());
        item.setTitle(processItem.getName());
        boolean checked = false;
        if (checkedCount + 1 <= MAX_DOWNLOAD_CHANNEL) {
            Boolean state = processItemToDownloadState.get(processItem);
            if (state == null || state) {
                checked = true;
                ++checkedCount;
            }
        }
        item.setChecked(checked);
        // The listener is attached after setChecked so the initial state is not counted a second
        // time or saved.
        item.setOnCheckedChangeListener(onCheckedChangeListener);
        item.setTag(processItem);
        processItemToDownloadState.put(processItem, checked);
        channelList.addView(item);
    }

    private void hideDownloadTimeLayout() {
        downloadTimeLayout.setVisibility(View.GONE);
        Utils.updateViewBackgroundResource(timingDownload, R.drawable.round_corner_item_single_bg,
                R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode()
        );
    }

    /**
     * Takes a View so it can serve as a click handler; the argument is not used.
     */
    public void showDownloadTimeDialog(View view) {
        new TimePickerFragment().show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * A non-static inner fragment, so it can read the activity's preferences and fields directly.
     */
    @SuppressLint("ValidFragment")
    private class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        /**
         * Holds the saved time after onCreateDialog, or today's date with the picked hour and
         * minute after onTimeSet.
         */
        private Calendar c;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            c = Calendar.getInstance();
            c.setTimeInMillis(prefHelper.get(long.class, DOWNLOAD_TIME, Utils.now().getTime()));
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            return new TimePickerDialog(getActivity(), this,
                    hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // onDismiss also runs on cancel. Then c still holds the saved time, which gets rolled
            // forward day by day and re-saved. A time already past moves to its next coming day,
            // so the first alarm is not in the past. For example, picking 07:00 at 09:00 gives
            // tomorrow 07:00.
            while (c.before(Calendar.getInstance())) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Formats, shows and persists the rolled-forward time before scheduling, because
            // setDownloadAlarm reads it back from preferences.
            setDownloadTime(c.getTimeInMillis());
            // If the channel map has not loaded yet, scheduling is deferred to onSuccess or
            // finish().
            if (processItemToDownloadState != null) {
                setDownloadAlarm();
            } else {
                shouldSetAlarm = true;
            }
        }
    }

    /**
     * Shows the time and saves it. A 24-hour clock shows e.g. 07:05. Otherwise the AM/PM marker
     * comes first and is replaced with Chinese words, but only when it comes out as lowercase am
     * or pm.
     */
    private void setDownloadTime(long inTimeInMillis) {
        if (android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
            downloadTime.setText(android.text.format.DateFormat.format("kk:mm", inTimeInMillis));
        } else {
            String period = android.text.format.DateFormat.format("aa h:mm", inTimeInMillis).toString();
            period = period.replaceFirst("am", "上午");
            period = period.replaceFirst("pm", "下午");

            downloadTime.setText(period);
        }
        prefHelper.save(inTimeInMillis, DOWNLOAD_TIME);
    }

    /**
     * Clears the flag before the task runs, so a later finish() does not schedule twice.
     * RTC_WAKEUP with INTERVAL_DAY repeats every day at the saved wall-clock time, and a new alarm
     * with a matching intent replaces the old one.
     */
    private void setDownloadAlarm() {
        shouldSetAlarm = false;
        new GetOfflineDownloadIntentTask(getApplicationContext()) {
            @Override
            protected void onSuccess(PendingIntent pendingIntent) throws Exception {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        prefHelper.get(long.class, DOWNLOAD_TIME, Utils.now().getTime()),
                        AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        }.execute();
    }

    public void enableAll(View view) {
        launchOrCloseAll(true);
    }

    public void disableAll(View view) {
        launchOrCloseAll(false);
    }

    /**
     * Does nothing until the map loads. Rows are walked from last to first, so when enabling, rows
     * at index 30 and above are switched off before rows 0 to 29 are switched on, leaving at most
     * the first 30 checked.
     */
    private void launchOrCloseAll(boolean isChecked) {
        if (processItemToDownloadState != null) {
            boolean hasUpdated = false;
            SettingCheckBox item;
            for (int i = channelList.getChildCount() - 1; i >= 0; i--) {
                item = (SettingCheckBox) channelList.getChildAt(i);
                if (isChecked && i >= MAX_DOWNLOAD_CHANNEL) {
                    hasUpdated |= updateCheckState(item, false);
                } else {
                    hasUpdated |= updateCheckState(item, isChecked);
                }
            }
            // One save after all the changes, and only if some row actually changed.
            if (hasUpdated) {
                saveDownloadSubscriptionState();
            }
        }
    }

    /**
     * Returns true only when the row's state differed, and then also writes the new state into the
     * map.
     */
    private boolean updateCheckState(SettingCheckBox item, boolean checked) {
        boolean hasUpdated = false;
        if (item.isChecked() != checked) {
            item.setChecked(checked);
            processItemToDownloadState.put((ProcessItem) item.getTag(), checked);
            hasUpdated = true;
        }
        return hasUpdated;
    }

    @Override
    public void finish() {
        // Applies a reschedule that is still pending before the screen closes, so a channel or
        // time change made just before leaving still reaches the alarm.
        if (shouldSetAlarm) {
            setDownloadAlarm();
        }
        super.finish();
    }

    /**
     * Saves the whole map and marks the result OK for the caller. With timing on, the alarm is
     * flagged for rescheduling so its intent carries the new channel set.
     */
    private void saveDownloadSubscriptionState() {
        prefHelper.save(processItemToDownloadState, DOWNLOAD_CHANNEL_STATE);
        setResult(RESULT_OK);
        if (timingDownload.isChecked()) {
            shouldSetAlarm = true;
        }
    }

    /**
     * The current saved mode is preselected. A choice is saved at once and its label shown; it
     * does not touch the alarm.
     */
    public void showDownloadModeDialog(View view) {
        new RadioSelectionDialog<OfflineDownloadMode>(this,
                getString(R.string.offline_download_mode), Arrays.asList(offlineDownloadModes),
                prefHelper.get(OfflineDownloadMode.class, DOWNLOAD_MODE, OfflineDownloadMode.DOWNLOAD_ALL),
                new RadioSelectionDialog.EnumConverter<OfflineDownloadMode>(OfflineDownloadMode.class)) {
            @Override
            protected void onSelected(OfflineDownloadMode mode) {
                prefHelper.save(mode, DOWNLOAD_MODE);
                offlineDownloadModeDesc.setText(offlineDownloadModes[mode.ordinal()]);
            }
        }.show();
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        super.updateSkins(skinMode);
        Utils.coverTranslucentEffect(this, skinMode);
        Utils.updateViewBackgroundResource(findViewById(R.id.container), R.color.list_bg_color, R.color.color_6, skinMode);

        Utils.updateViewBackgroundResource(findViewById(R.id.layout_download_mode), R.drawable.round_corner_item_single_bg,
                R.drawable.round_corner_item_single_bg_night, skinMode);
        Utils.updateTextColor((TextView) findViewById(R.id.offline_title), R.color.color_14, R.color.color_4, skinMode);
        Utils.updateCompoundDrawablesWithIntrinsicBounds((TextView) findViewById(R.id.offline_download_mode_desc),
                0, 0, 0, 0, R.drawable.triangle_right, R.drawable.triangle_right_night, 0, 0, skinMode);

        SettingCheckBox timingDownloadCheckBox = (SettingCheckBox) findViewById(R.id.timing_download);
        timingDownloadCheckBox.updateSkins(skinMode);

        Utils.updateTextColor((TextView) findViewById(R.id.download_title), R.color.color_14, R.color.color_4, skinMode);
        Utils.updateCompoundDrawablesWithIntrinsicBounds((TextView) findViewById(R.id.download_time),
                0, 0, 0, 0, R.drawable.triangle_right, R.drawable.triangle_right_night, 0, 0, skinMode);

        Utils.updateTextColor((TextView) findViewById(R.id.select_channel), R.color.color_10, R.color.color_9, skinMode);
        Utils.updateViewBackgroundResource(findViewById(R.id.enable_all), R.drawable.ic_download_channel_btn_bg,
                R.drawable.ic_download_channel_btn_bg_night, skinMode);
        Utils.updateViewBackgroundResource(findViewById(R.id.disable_all), R.drawable.ic_download_channel_btn_bg,
                R.drawable.ic_download_channel_btn_bg_night, skinMode);
        Utils.updateTextColor((Button) findViewById(R.id.enable_all), R.color.color_14, R.color.color_4, skinMode);
        Utils.updateTextColor((Button) findViewById(R.id.disable_all), R.color.color_14, R.color.color_4, skinMode);
    }

    /**
     * Builds the daily alarm's service intent from a fresh read of the channels file. It keeps
     * every channel not explicitly false in the map, and request code 0 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent and replaces its extras.
     */
    private class GetOfflineDownloadIntentTask extends QualetoAsyncTask<PendingIntent> {
        @Inject
        private FileHelper fileHelper;

        protected GetOfflineDownloadIntentTask(Context context) {
            super(context);
        }

        @Override
        public PendingIntent call() throws Exception {
            List<T> channels = fileHelper.read(channelsFilename, getChannelsTypeRef());
            Iterator<T> iterator = channels.iterator();
            while (iterator.hasNext()) {
                T t = iterator.next();
                ProcessItem processItem = create(t);
                // Boolean.FALSE.equals keeps channels with no entry, such as ones added to the
                // file after the map was saved.
                if (Boolean.FALSE.equals(processItemToDownloadState.get(processItem))) {
                    iterator.remove();
                }
            }
            Intent intent = createDownloadServiceIntent();
            // The subclass decides which ProcessItems go to the service from the map and the
            // filtered channels.
            intent.putParcelableArrayListExtra("processItems", processItems(processItemToDownloadState, channels));
            intent.putExtra("timingDownload", true);
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Gives Jackson the list type for reading the channels file into T items.
     */
    protected abstract TypeReference<List<T>> getChannelsTypeRef();

    /**
     * Must give equal ProcessItems for the same channel across calls, because they are used as map
     * keys.
     */
    protected abstract ProcessItem create(T t);

    protected abstract Intent createDownloadServiceIntent();

    protected abstract ArrayList<ProcessItem> processItems(Map<ProcessItem, Boolean> processItemToDownloadState, List<T> channels);

    protected abstract void initTopBar();
}
