/*
 * Holds one user row: avatar, screen name, an optional description line and a follow button. The
 * follow button's image depends on the followed flag and on the day or night mode. Every display
 * overload first calls the four-argument form and then adjusts one thing: it replaces the shown
 * name, sets the follow button's visibility, or rebuilds the description from the user's counts.
 * The screen name, the user and the followed flag are stored as tags on the avatar, container and
 * follow button. updateResources switches the background and text colors for the skin mode.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;

public class NewFriendItem extends SkinViewHolder {
    private ImageView avatar;
    private TextView screenName;
    protected TextView description;
    private ImageButton follow;
    private LinearLayout container;

    public NewFriendItem(View view) {
        super(view);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        screenName = (TextView) view.findViewById(R.id.screen_name);
        description = (TextView) view.findViewById(R.id.description);
        follow = (ImageButton) view.findViewById(R.id.follow);
        container = (LinearLayout)view.findViewById(R.id.container);
    }

    public void display(ImageLoader imageLoader, MobileUser mobileUser, boolean followed, String discription) {
        final int btn_follow = R.drawable.btn_follow;
        String screenname = mobileUser.getScreenName();
        avatar.setTag(screenname);
        screenName.setText(screenname);
        container.setTag(screenname);
        imageLoader.displayRoundAvatar(mobileUser.getImageName(), avatar);
        // A null description hides the line with GONE, so it takes no space in the row. Any other
        // string, including an empty one, is shown.
        if (discription != null) {
            description.setVisibility(View.VISIBLE);
            description.setText(discription);
        } else {
            description.setVisibility(View.GONE);
        }
        // Only the image for a followed user differs between day and night. An unfollowed user
        // gets btn_follow in both modes.
        if (imageLoader.isDayMode()) {
            follow.setImageResource(followed ? R.drawable.btn_follow_cancel : btn_follow);
        } else {
            follow.setImageResource(followed ? R.drawable.btn_follow_cancel_night : btn_follow);
        }
        follow.setTag(mobileUser);
        // The keyed tag sits alongside the plain tag, so the follow button carries both the user
        // and the followed flag.
        follow.setTag(R.id.user_info_tag, followed);
    }

    public void display(ImageLoader imageLoader, MobileUser mobileUser, boolean followed, String description, String contactName) {
        display(imageLoader, mobileUser, followed, description);
        // Runs after display, so the contact name replaces the shown name while the tags still
        // hold the screen name.
        screenName.setText(contactName);
    }

    public void display(ImageLoader imageLoader, MobileUser mobileUser, boolean followed, String discription, boolean hideFollow) {
        display(imageLoader, mobileUser, followed, discription);
        follow.setVisibility(hideFollow ? View.GONE : View.VISIBLE);
    }

    public void display(final Context context, final ImageLoader imageLoader, MobileUser mobileUser, MobileUserDetail mobileUserDetail, boolean followed, boolean hideFollow) {
        description.setText("");

        // The description string is formatted with the following count and the fan count. After
        // this, the heart image and the count of likes on the user's comments are appended to it.
        display(imageLoader, mobileUser, followed, String.format(context.getString(R.string.user_list_item_description),
                    mobileUserDetail.getNumFollowings(), mobileUserDetail.getNumFans()));

        // The "<img/>" markup makes Html call this ImageGetter for a drawable. The day or night
        // heart is chosen from the loader's skin mode, and the drawable is given bounds of its
        // intrinsic size, because without bounds the image would not be drawn at a visible size.
        description.append(Html.fromHtml("<img/>", new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                if(imageLoader.skinMode() == SkinMode.NIGHT){
                    drawable = context.getResources().getDrawable(R.drawable.heart_night);
                }
                else{
                    drawable = context.getResources().getDrawable(R.drawable.heart);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        }, null));
        description.append(String.valueOf(mobileUserDetail.getNumCommentLikesByOthers()));
        // Set again here because the four-argument display does not touch the follow button's
        // visibility.
        follow.setVisibility(hideFollow ? View.GONE : View.VISIBLE);
    }

	@Override
	public void updateResources(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(container, 
        		                           R.drawable.round_corner_item_single_bg,
                                           R.drawable.round_corner_item_single_bg_night,
                                           skinMode);
        Utils.updateTextColor(screenName, R.color.comment_screen_name, R.color.color_4, skinMode);
        Utils.updateTextColor(description, R.color.user_description, R.color.color_9, skinMode);
	}
}
