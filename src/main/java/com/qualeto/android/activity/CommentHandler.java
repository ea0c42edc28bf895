/*
 * Builds and shows the action menu for a site comment and carries out the chosen action: delete,
 * reply, view the commenter, like or unlike, list the likers, or view the reply chain. The entries
 * depend on whether the logged-in user wrote the comment, on hideUserInformation, on the like
 * count and on whether the comment replies to another. Server results go to the abstract
 * onCommentDeleted and onCommentLiked, which subclasses implement to update their own lists.
 */
package com.qualeto.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.activity.domain.UserListIdType;
import com.qualeto.android.activity.task.AddPromptTask;
import com.qualeto.android.activity.task.DeleteCommentTask;
import com.qualeto.android.activity.task.LikeCommentTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.adapter.CommentPopupMenuAdapter;
import com.qualeto.android.adapter.PopupMenuAdapter;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.PopupMenu;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no comment state between taps, so one instance serves every comment on a screen;
 * subclasses supply the list updates.
 */
public abstract class CommentHandler {
    /**
     * Used as the context for the menu, the tasks and the screens started from the menu.
     */
    protected Activity activity;
    private BaseUserService userService;
    private LoadUserDetailInfoTask loadLoginUserDetailInfo;
    
    /**
     * False unless the four-argument constructor sets it; when true the view-user entry is left
     * out.
     */
    private boolean hideUserInformation;
    
    public CommentHandler(Activity activity, BaseUserService userService,
                LoadUserDetailInfoTask loadLoginUserDetailInfo) {
        this.activity = activity;
        this.userService = userService;
        this.loadLoginUserDetailInfo = loadLoginUserDetailInfo;
    }
    
    public CommentHandler(Activity activity, BaseUserService userService,
            LoadUserDetailInfoTask loadLoginUserDetailInfo, boolean hideUserInformation) {
        this(activity, userService, loadLoginUserDetailInfo);
        this.hideUserInformation = hideUserInformation;
    }

    /**
     * Needs a logged-in user, since it reads the login user's screen name. Example: another user's
     * comment, not liked, 2 likes, no replied id, hideUserInformation true gives reply, like,
     * like-users, cancel; an own comment with 0 likes and no replied id gives delete, cancel.
     */
    public void clickOnComment(final MobileCommentDetail detail) {
        final List<Integer> menuResIds = new ArrayList<Integer>();
        
        final MobileComment comment = detail.getComment();
        final String commenterScreenName;
        if (comment.getUser().getScreenName().
                equals(userService.getLoginUserInfo().getUser().getScreenName())) {
            menuResIds.add(R.string.menu_item_name_delete_comment);
            // commenterScreenName is null for own comments; only the non-own entries (view user,
            // reply) read it.
            commenterScreenName = null;
        } else {
            menuResIds.add(R.string.menu_item_name_reply);
            if (!hideUserInformation) {
                menuResIds.add(R.string.menu_item_name_view_user);
            }
            menuResIds.add(detail.isLikedByLogin() ? 
                    R.string.menu_item_name_dislike_comment : R.string.menu_item_name_like_comment);
            commenterScreenName = comment.getUser().getScreenName();
        }
        if (detail.getLikeCount() > 0) {
            menuResIds.add(R.string.menu_item_name_like_comment_users);
        }
        if (comment.getRepliedCommentId() != null) {
            menuResIds.add(R.string.menu_item_name_view_dialog);
        }
        // Cancel is always last and matches no branch in onMenuItemClicked.
        menuResIds.add(R.string.menu_item_name_cancel);
        
        PopupMenu<Integer> menuListDialog = new PopupMenu<Integer>(activity) {
            @Override
            protected PopupMenuAdapter<Integer> createAdapter(Context context) {
                return new CommentPopupMenuAdapter(context, menuResIds, commenterScreenName);
            }

            @Override
            protected void onMenuItemClicked(View view, int position) {
                // Tags hold the string resource ids added above, so entries are matched by
                // resource id, not by position.
                int tag = getTagContent(view);
                if (tag == R.string.menu_item_name_delete_comment) {
                    new DeleteCommentTask(activity) {
                        @Override
                        protected void onSuccess(Void t) throws Exception {
                            super.onSuccess(t);
                            // The subclass is told only after the server delete succeeds.
                            onCommentDeleted(getCommentId());
                        }
                    }.execute(comment.getId());
                } else if (tag == R.string.menu_item_name_view_user) {
                    Bundle bundle = new Bundle();
                    bundle.putString("screenName", commenterScreenName);
                    Utils.startActivity(activity, R.string.uri_user_component, bundle);
                } else if (tag == R.string.menu_item_name_reply) {
                    Bundle bundle = new Bundle();
                    bundle.putString("itemId", comment.getItem().getId());
                    bundle.putString("rcid", comment.getId());
                    bundle.putString("replyTo", commenterScreenName);
                    // CommentFragmentActivity.onActivityResult matches request code 9 to insert
                    // the new reply at the top of its list.
                    Utils.startActivityForResult(activity, R.string.uri_comment_component, 
                            bundle, 9);
                } else if (tag == R.string.menu_item_name_like_comment) {
                    // Loads the login user's details first to learn whether the first-like prompt
                    // has already been recorded.
                    loadLoginUserDetailInfo.execute(activity, false,
                            new LoadUserDetailInfoTask.LoadCallback() {
                        @Override
                        protected void onSuccess(Context context,
                                UserDetailInfo userDetailInfo) {
                            // On a first like, the like waits for the dialog's first button, which
                            // also records the prompt so later likes go straight to likeComment.
                            if (!userDetailInfo.getPrompts().contains(
                                    MobilePrompt.FIRST_COMMENT_LIKE)) {
                                new UserPromptDialogBuilder(context,
                                        R.string.first_action_hint_like_comment) {
                                    @Override
                                    public void onClickButton1() {
                                        likeComment(detail);
                                        new AddPromptTask(this.context).execute(MobilePrompt.FIRST_COMMENT_LIKE);
                                    }
                                }.show();
                            } else {
                                likeComment(detail);
                            }
                        }
                    });
                } else if (tag == R.string.menu_item_name_dislike_comment) {
                    // Unliking skips the prompt check.
                    likeComment(detail);
                } else if (tag == R.string.menu_item_name_like_comment_users) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", comment.getId());
                    bundle.putSerializable("userListIdType", UserListIdType.COMMENT_ID);
                    Utils.startActivity(activity, R.string.uri_user_list_component, bundle);
                } else if (tag == R.string.menu_item_name_view_dialog) {
                    Bundle bundle = new Bundle();
                    bundle.putString("commentId", comment.getId());
                    Utils.startActivity(activity, R.string.uri_comment_dialog_component, bundle);
                }
            }
        };
        menuListDialog.show();
    }
    
    /**
     * Sends the comment id with the liked state from before the change; onCommentLiked runs only
     * on success, and that is where CommentFragmentActivity flips the local state.
     */
    private void likeComment(final MobileCommentDetail detail) {
        new LikeCommentTask(activity) {
            @Override
            protected void onSuccess(Void t) throws Exception {
                super.onSuccess(t);
                onCommentLiked(detail);
            }
        }.execute(detail.getComment().getId(), detail.isLikedByLogin());        
    }
    
    /**
     * Called after a successful server delete with the deleted comment's id.
     */
    protected abstract void onCommentDeleted(String commentId);

    /**
     * Called after a successful like or unlike; the detail still holds the liked state from before
     * the call.
     */
    protected abstract void onCommentLiked(MobileCommentDetail detail);
}
