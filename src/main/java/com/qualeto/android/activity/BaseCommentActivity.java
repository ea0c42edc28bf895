/*
 * Lets a logged-in user write a comment on the item named by the itemId extra. The comment can be
 * fresh, a reply that gets an "@name:" prefix, or a repost prefilled with "//@name:" and the
 * earlier text. A counter shows how many of the 300 allowed characters are left, measured on the
 * text as it will be sent. Publishing first loads the user's details so a one-time prompt can be
 * shown before the first comment; AddCommentTask then posts the comment and returns the new
 * comment id, text and replied id to the caller. A user who is not logged in is sent to login and
 * this screen closes.
 */
package com.qualeto.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.activity.task.AddPromptTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectExtra;

public abstract class BaseCommentActivity extends EditActivity {

    @Inject
    protected HttpHelper httpHelper;
    @Inject
    protected LoadUserDetailInfoTask loadUserDetailInfoTask;
    @Inject
    protected BaseUserService userService;

    @InjectExtra("itemId")
    private String itemId;
    /**
     * Optional extras stay null when absent. A null repliedUserScreenName means no reply prefix,
     * and a null rcid is still put into the request.
     */
    @InjectExtra(value = "rcid", optional = true)
    private String repliedCommentId;
    @InjectExtra(value = "replyTo", optional = true)
    private String repliedUserScreenName;
    @InjectExtra(value = "replyToWeiboScreenName", optional = true)
    private String replyToWeiboScreenName;
    @InjectExtra(value = "repostComment", optional = true)
    private String repostComment;

    private static final int COMMENT_MAX_LENGTH = 300;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login is checked before any view setup, so the subclass top bar and the edit box are
        // built only for a logged-in user.
        if (userService.isLoggedIn()) {
            initTopBar(replyToWeiboScreenName, repliedUserScreenName);
            initEditLayout();
        } else {
            BaseLoginActivity.startWithNext(this);
            finish();
        }
    }

    protected abstract void initTopBar(String replyToWeiboScreenName, String repliedUserScreenName);

    protected void clickOnPublish() {
        // The length is checked on the comment as sent, "@name:" reply prefix included, as the
        // counter in updateCommentState counts it.
        int editTextLength = Utils.getDisplayLength(completeComment(editBox.getText().toString()));
        // Over the limit, only a toast is shown and nothing is sent; a length of exactly 300 is
        // accepted.
        if (editTextLength > COMMENT_MAX_LENGTH) {
            ToastUtil.show(getApplicationContext(),
                    String.format(getString(R.string.toast_comment_text_limit), COMMENT_MAX_LENGTH),
                    Toast.LENGTH_SHORT);
        } else {
            loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {
                @Override
                protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                    // When the user has not yet seen the first-comment prompt, the comment is
                    // posted only from the dialog's first button. That button also records the
                    // prompt, so the dialog is skipped next time.
                    if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_COMMENT)) {
                        new UserPromptDialogBuilder(context, R.string.first_action_hint_like_comment) {
                            @Override
                            public void onClickButton1() {
                                new AddCommentTask(context).execute();
                                new AddPromptTask(BaseCommentActivity.this.getApplicationContext())
                                        .execute(MobilePrompt.FIRST_COMMENT);
                            };
                        }.show();
                    } else {
                        new AddCommentTask(context).execute();
                    }
                }
            });
        }
    }

    @Override
    protected void initEditLayout() {
        super.initEditLayout();
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCommentState(editBox.getText().toString());
            }
        });
        // Without a repost the initial text stays empty, so the counter starts from the reply
        // prefix alone and the button starts disabled.
        String text = "";
        if (repostComment == null) {
            editBox.setHint(R.string.comment_edit_hint);
        } else {
            editBox.setText(text = "//@" + replyToWeiboScreenName + ":" + repostComment);
        }
        updateCommentState(text);
    }

    private String completeComment(String inputText) {
        // Example: replying to a user named "reader" with "hello" sends "@reader:hello"; without
        // repliedUserScreenName the input is sent unchanged.
        return (repliedUserScreenName == null ? "" : "@" + repliedUserScreenName + ":") + inputText;
    }

    private void updateCommentState(String text) {
        // The remaining count can go below zero, because typing is not cut off at the limit. The
        // button state depends only on the typed text, so a reply prefix alone does not enable it.
        delete.setText(String.valueOf(COMMENT_MAX_LENGTH - Utils.getDisplayLength(completeComment(text))));
        updateBtnState(text.length() > 0);
    }
    protected abstract void updateBtnState(boolean enabled);

    public void showAtUserListPage(View view) {
        Utils.startActivityForResult(this, R.string.uri_at_user_list_component, null,
                R.id.request_code_at_user_list_activity);
    }

    private class AddCommentTask extends ProgressWithLoginAccessTask<JsonNode> {

        protected AddCommentTask(Context context) {
            super(context, R.string.progressing_text_comment);
        }

        @Override
        public JsonNode call() throws Exception {
            // The comment is rebuilt from the edit box when the task runs, prefix included.
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("id", itemId);
            httpParams.put("c", getCompleteComment());
            httpParams.put("rcid", repliedCommentId);
            return httpHelper.post("comment/add", httpParams);
        }

        @Override
        protected void onSuccess(JsonNode result) throws Exception {
            ToastUtil.show(BaseCommentActivity.this, R.string.toast_comment_succeed, Toast.LENGTH_SHORT);
            Intent intent = new Intent();
            // The response must contain a commentId text field. It is returned with the full
            // comment and the replied id, so the caller can show the new entry without reloading.
            intent.putExtra("commentId", result.get("commentId").getTextValue());
            intent.putExtra("comment", getCompleteComment());
            intent.putExtra("rcid", repliedCommentId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_comment_error, Toast.LENGTH_SHORT);
        }

        private String getCompleteComment() {
            return completeComment(editBox.getText().toString());
        }
    }

}
