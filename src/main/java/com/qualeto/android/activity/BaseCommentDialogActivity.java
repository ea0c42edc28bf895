/*
 * Shows the conversation a comment belongs to, loaded from comment/dialog/<commentId> into a list
 * through CommentDialogAdapter. Taps on a comment go to a CommentHandler created on first use; its
 * callbacks toggle the like state in place or reload the whole dialog after a deletion. A comment
 * posted from another screen comes back through onActivityResult and is appended locally. Nothing
 * is set up when shouldBlock() returns true.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.ProgressAsyncTask;
import com.qualeto.android.adapter.CommentDialogAdapter;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang.BooleanUtils;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectExtra;

public abstract class BaseCommentDialogActivity extends LoginAccessActivity {

    @Inject
    protected BaseUserService userService;
    @Inject
    protected LoadUserDetailInfoTask loadUserDetailInfoTask;

    @InjectExtra("commentId")
    private String commentId;

    protected CommentDialogAdapter adapter;
    private ListView messageDetailList;
    private CommentHandler commentHandler;
    private boolean hideUserInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldBlock()) {
            setContentView(R.layout.activity_comment_dialog);
            messageDetailList = (ListView) findViewById(R.id.comment_list);
            initTopBar();

            new LoadDialogTask(this).execute();
        }
    }

    protected abstract void initTopBar();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Appends the comment just posted as a local entry, stamped with the current user and
        // time. While the dialog is still loading there is no adapter yet, and the load then shows
        // what the server holds.
        if (resultCode == RESULT_OK && adapter != null) {
            adapter.add(new MobileCommentDetail(new MobileComment(data.getStringExtra("commentId"), userService
                    .getLoginUserInfo().getUser(), null, data.getStringExtra("comment"), Utils.now(), null), 0, false));
            // Scrolls to the entry just appended at the end.
            messageDetailList.setSelection(adapter.getCount() - 1);
        }
    }

    public void clickOnComment(View view) {
        if (commentHandler == null) {
            // The handler is built on the first tap and reused, so it keeps the
            // hideUserInformation value set before that tap; later calls to setHideUserInformation
            // do not reach it.
            commentHandler = new CommentHandler(this, userService, loadUserDetailInfoTask, hideUserInformation) {
                @Override
                protected void onCommentLiked(MobileCommentDetail commentDetail) {
                    // The flag is flipped first, then the count moves by the new state. A comment
                    // with 5 likes, not liked by the user, becomes liked with 6, and toggling
                    // again brings it back to 5.
                    commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
                    commentDetail.setLikeCount(commentDetail.getLikeCount()
                            + BooleanUtils.toInteger(commentDetail.isLikedByLogin(), 1, -1));
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected void onCommentDeleted(String commentId) {
                    // A deletion reloads the dialog, and the load replaces the adapter, rather
                    // than removing one row.
                    new LoadDialogTask(BaseCommentDialogActivity.this).execute();
                }
            };
        }
        // Each clickable comment view must carry its MobileCommentDetail as its tag.
        commentHandler.clickOnComment((MobileCommentDetail) view.getTag());
    }

    public void clickOnUser(View view) {

    }

    public void setHideUserInformation(boolean hideUserInformation) {
        this.hideUserInformation = hideUserInformation;
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.coverTranslucentEffect(this, skinMode);
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
    }

    public class LoadDialogTask extends ProgressAsyncTask<ArrayList<MobileCommentDetail>> {

        @Inject
        private HttpHelper httpHelper;

        public LoadDialogTask(Context context) {
            super(context);
        }

        @Override
        public ArrayList<MobileCommentDetail> call() throws Exception {
            // The server answer is read from its commentDetails field as a list of comment
            // details.
            return httpHelper.get("comment/dialog/" + commentId, Collections.EMPTY_MAP,
                    new TypeReference<ArrayList<MobileCommentDetail>>() {}, "commentDetails");
        }

        @Override
        protected void onSuccess(ArrayList<MobileCommentDetail> commentDetails) throws Exception {
            // Each successful load builds a new adapter with the login user, so earlier local
            // additions and like changes are replaced by the server's list.
            adapter = new CommentDialogAdapter(context, commentDetails, userService.getLoginUserInfo().getUser());
            messageDetailList.setAdapter(adapter);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_load_comment_dialog_list_fail, Toast.LENGTH_SHORT);
        }

    }

}
