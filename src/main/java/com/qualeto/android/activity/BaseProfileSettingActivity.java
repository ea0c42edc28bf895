/*
 * Edits the logged-in user's profile description. The box is prefilled from the stored user, and a
 * text watcher shows how many of 100 display-length units remain on the delete button, in red once
 * negative. The same button, when the box is not empty, asks before clearing it. saveProfile
 * refuses over-long text, otherwise posts it in the background. A true "success" replaces the
 * stored user with the returned one and closes the screen; a false reply or an error shows a
 * toast.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseProfileSettingActivity extends TrackedRoboActivity {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private BaseUserService userService;
    @Inject
    private JacksonMapper jacksonMapper;

    /**
     * Measured with Utils.getDisplayLength rather than the character count.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 100;

    private EditText editText;
    /**
     * The delete button both shows the remaining count and clears the text when clicked.
     */
    private Button delete;

    /**
     * Reused for every save; RoboAsyncTask makes a new run on each execute.
     */
    protected SaveProfileTask saveProfileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);

        initTopbar();
        initViews();
        saveProfileTask = new SaveProfileTask(this);
    }

    protected abstract void initTopbar();

    private void initViews() {
        editText = (EditText) findViewById(R.id.edit_box);
        delete = (Button) findViewById(R.id.delete);

        editText.setText(userService.getLoginUserInfo().getUser().getDescription());
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int numRemain = getEditTextRemainCount();
                delete.setText(String.valueOf(numRemain));
                // Red once the text is over the limit; for example, a display length of 103 shows
                // -3.
                delete.setTextColor(numRemain < 0 ? Color.RED : Color.BLACK);
            }
        });

        int numRemain = getEditTextRemainCount();
        // The starting count is set without a color, so the button keeps its layout color until
        // the first edit.
        delete.setText(String.valueOf(numRemain));
    }

    public void clickOnDelete(View view) {
        // An empty box opens no confirmation dialog.
        if(editText.length() == 0) {
            return;
        }

        new MessageDialog.ConfirmDialogBuilder(this,
                R.string.confirm_to_clear) {
            @Override
            protected void onConfirm() {
                // Clearing fires the text watcher, which resets the counter to 100.
                editText.getText().clear();
            }
        }.show();
    }

    /**
     * Negative means the text is over the limit by that many units.
     */
    private int getEditTextRemainCount() {
        return MAX_DESCRIPTION_LENGTH
                - Utils.getDisplayLength(editText.getText().toString());
    }

    protected void saveProfile() {
        int numRemian = getEditTextRemainCount();
        // Exactly 0 remaining is still allowed.
        if (numRemian < 0) {
            ToastUtil.show(BaseProfileSettingActivity.this,
                    R.string.toast_profile_beyong_words, Toast.LENGTH_SHORT);
            return;
        }

        saveProfileTask.execute();
    }

    public class SaveProfileTask extends ProgressAsyncTask<JsonNode> {

        public SaveProfileTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            // Sends the box's text as-is under "profile".
            params.put("profile", editText.getText().toString());
            return httpHelper.post("setting/profile", params);
        }

        @Override
        protected void onSuccess(JsonNode node) throws Exception {
            Boolean success = jacksonMapper.fromJson(node, Boolean.class, "success");
            // On success the result is set before finish() so the caller sees RESULT_OK, and the
            // stored user is replaced by the server's "loginUser".
            if(success) {
                setResult(RESULT_OK);
                MobileUser user = jacksonMapper.fromJson(node, MobileUser.class, "loginUser");
                userService.updateUser(user);
                finish();
            } else {
                ToastUtil.show(BaseProfileSettingActivity.this, R.string.toast_profile_modification_error, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void processOwnException(Exception e)
                throws RuntimeException {
            ToastUtil.show(BaseProfileSettingActivity.this, R.string.toast_profile_modification_error, Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.coverTranslucentEffect(this, skinMode);
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        editText.setTextColor(getResources().getColor(R.color.color_12));
        delete.setTextColor(getResources().getColor(R.color.color_9));
        Utils.updateViewBackgroundResource(editText, R.drawable.round_corner_item_single_bg_normal_night);
        Utils.updateViewBackgroundResource(delete, R.drawable.delete_button_bg_night);
    }
}
