/*
 * Shows the logged-in user's avatar, email, screen name and profile description, and lets the user
 * change them. Edits happen in other activities or in the camera or gallery, each started with a
 * request code that onActivityResult matches to refresh the right view from userService. A new
 * avatar from either source is scaled and centre-cropped to a 120-pixel square and uploaded by
 * UploadAvatarTask, which shows it only after the server reports success. Each successful change
 * sets updateProfile, and finish turns that into RESULT_OK for the caller. Subclasses supply the
 * top bar through initTopBar.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.ProgressAsyncTask;
import com.qualeto.android.adapter.ArrayPopupMenuAdapter;
import com.qualeto.android.adapter.PopupMenuAdapter;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.PopupMenu;
import com.qualeto.model.domain.mobile.MobileUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public abstract class BaseAccountSettingActivity extends TrackedRoboActivity {

    @Inject
    private BaseUserService userService;
    @Inject
    private HttpHelper httpHelper;

    private ImageView avatar;
    private TextView screenName;
    private TextView description;
    private PopupMenu<String> chooseAvatarMenu;
    /**
     * Set once any change goes through, whether profile, screen name or avatar; read only in
     * finish to report RESULT_OK.
     */
    private boolean updateProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        initTopBar();
        initViews();
        // Menu entries come from the choose_avatar_from array. Position 0 opens the camera and
        // position 1 a gallery chooser, each with a request code handled in onActivityResult;
        // other positions do nothing.
        chooseAvatarMenu = new PopupMenu<String>(BaseAccountSettingActivity.this) {
            @Override
            protected PopupMenuAdapter<String> createAdapter(Context context) {
                return new ArrayPopupMenuAdapter(context, R.array.choose_avatar_from);
            }

            @Override
            protected void onMenuItemClicked(View v, int index) {
                switch (index) {
                    case 0:
                        // No output location is given, so the camera returns a small Bitmap in the
                        // result intent's "data" extra, which onActivityResult reads.
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                                R.id.request_code_image_capture_activity);
                        break;
                    case 1:
                        Intent getPictureIntent = new Intent();
                        getPictureIntent.setType("image/*");
                        getPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(getPictureIntent,
                                getString(R.string.select_picture)), R.id.request_code_image_pick_activity);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void finish() {
        // Without a change the result code is left as it was, so the caller gets no RESULT_OK.
        if (updateProfile) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The description is re-read from userService rather than from the result intent,
            // which this branch never reads.
            if (requestCode == R.id.request_code_profile_setting_activity) {
                TextUtil.setAccountInfo(description, StringUtils.defaultString(userService.getLoginUserInfo().getUser()
                                .getDescription()), getString(R.string.personal_profile), true,
                        imageLoader.skinMode());
                updateProfile = true;
            } else if (requestCode == R.id.request_code_image_capture_activity) {
                // A missing bitmap counts as a failed upload and only shows a toast.
                Bitmap bmp = data.getParcelableExtra("data");
                if (bmp != null) {
                    cropAndUploadImage(bmp);
                } else {
                    ToastUtil.show(this, R.string.toast_upload_avatar_fail, Toast.LENGTH_SHORT);
                }
            } else if (requestCode == R.id.request_code_image_pick_activity) {
                Uri selectedImage = data.getData();
                // The gallery result is a content Uri; the MediaColumns.DATA column of its row
                // gives a file path that BitmapFactory can decode.
                String[] filePathColumn = { MediaColumns.DATA };

                Cursor cursor = getContentResolver()
                        .query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    // The cursor is closed before decoding; the other branch closes it too.
                    cursor.close();
                    int dimension = 120;

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the image size without allocating pixels, so a
                    // large photo can be scaled down before it is loaded.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picturePath, opts);
                    // Example: a 3000x2000 photo gives min 2000, which sampleSize halves to 1000,
                    // 500, 250 and 125, stopping below 240 and returning 16, so the decoded image
                    // is about 187x125 and still at least 120 on its short side.
                    int inSampleSize = sampleSize(Math.min(opts.outWidth, opts.outHeight), dimension);

                    // A fresh Options object drops inJustDecodeBounds, so this pass returns real
                    // pixels.
                    opts = new BitmapFactory.Options();
                    opts.inSampleSize = inSampleSize;
                    // A path that is missing or not an image decodes to null, a failed pick.
                    Bitmap bmp = BitmapFactory.decodeFile(picturePath, opts);
                    if (bmp != null) {
                        cropAndUploadImage(bmp);
                    } else {
                        ToastUtil.show(this, R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    ToastUtil.show(this, R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
                }
            } else if (requestCode == R.id.request_code_weibo_bindding_activity
                    || requestCode == R.id.request_code_screen_name_setting_activity) {
                BaseUserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
                // Both the weibo binding and the screen name screens end here. Passing false
                // removes the chevron and click listener, so the screen name can no longer be
                // edited from this screen, while the background still follows whether an email row
                // sits above it.
                updateScreenNameBackground(false, loginUserInfo.getEmail() == null,
                        loginUserInfo.getUser().getScreenName());
                updateProfile = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract void initTopBar();

    /**
     * Returns a power-of-two sample size. While the short side is at least twice the target, it
     * halves the side and doubles the factor, at most ten times (factor 1024). A short side under
     * 2*dimension, or the -1 size left by an unreadable file, gives 1.
     */
    private int sampleSize(int min, int dimension) {
        int d = 1;
        for (int i = 0; i < 10; i++) {
            if (min < dimension * 2) {
                break;
            }
            min /= 2;
            d *= 2;
        }
        return d;
    }

    private void cropAndUploadImage(Bitmap bmp) {
        // Scales so the shorter side becomes 120 and the longer side keeps the aspect ratio, then
        // cuts out the centred 120x120 square. Example: 200x300 scales to 120x180 (300*120/200),
        // offsetY is (180-120)/2 = 30, and the crop spans rows 30 to 149.
        final int dimension = 120;
        int newHeight = dimension;
        int newWidth = dimension;
        if (bmp.getWidth() < bmp.getHeight()) {
            // Integer division rounds down, but the longer side still ends at 120 or more because
            // it was at least as long as the shorter one.
            newHeight = bmp.getHeight() * dimension / bmp.getWidth();
        } else {
            newWidth = bmp.getWidth() * dimension / bmp.getHeight();
        }
        bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
        int offsetX = 0;
        int offsetY = 0;
        // Square images take the else branch with newWidth 120, so offsetX is 0 and the crop is
        // the whole scaled image.
        if (newWidth < newHeight) {
            offsetY = (newHeight - dimension) / 2;
        } else {
            offsetX = (newWidth - dimension) / 2;
        }
        bmp = Bitmap.createBitmap(bmp, offsetX, offsetY, dimension, dimension);
        // The cropped bitmap goes to the task, which puts it in the avatar view only after a
        // successful upload.
        new UploadAvatarTask(this, bmp).execute();
    }

    private void initViews() {
        avatar = (ImageView) findViewById(R.id.avatar);
        screenName = (TextView) findViewById(R.id.screen_name);
        description = (TextView) findViewById(R.id.description);
        TextView email = (TextView) findViewById(R.id.email);

        // The login user is read once to fill every row; a user without an email has the email row
        // hidden.
        BaseUserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
        MobileUser loginUser = loginUserInfo.getUser();
        imageLoader.displayAvatar(loginUser.getImageName(), avatar);
        if (loginUserInfo.getEmail() == null) {
            email.setVisibility(View.GONE);
        } else {
            TextUtil.setAccountInfo(email, StringUtils.defaultString(loginUserInfo.getEmail()),
                    getString(R.string.login_email), false, imageLoader.skinMode());
        }

        // A screen name starting with an underscore is the only case where renaming is offered.
        // The email check picks the background shape that matches whether the email row is shown
        // above.
        updateScreenNameBackground(loginUser.getScreenName().startsWith("_"), loginUserInfo.getEmail() == null,
                loginUser.getScreenName());

        TextUtil.setAccountInfo(description, StringUtils.defaultString(loginUser.getDescription()),
                getString(R.string.personal_profile), true, imageLoader.skinMode());
    }

    /**
     * enableUpdateAction adds the chevron and a click listener that opens the screen name setting;
     * otherwise both are removed. loginUserInfoEmailNull selects a single rounded item when the
     * email row is hidden, or the lower half of a group when it is shown. Each background has a
     * day and a night drawable, chosen by the current skin mode.
     */
    private void updateScreenNameBackground(boolean enableUpdateAction, boolean loginUserInfoEmailNull,
            String currentUserScreenName) {
        if (enableUpdateAction) {
            screenName.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    imageLoader.isDayMode() ? R.drawable.triangle_right : R.drawable.triangle_right_night, 0);
            screenName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.startActivityForResult(BaseAccountSettingActivity.this,
                            R.string.uri_screenname_setting_component, null,
                            R.id.request_code_screen_name_setting_activity);
                }
            });
            if (loginUserInfoEmailNull) {
                Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_single_bg,
                        R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode());
            } else {
                Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_below_bg,
                        R.drawable.round_corner_item_below_bg_night, imageLoader.skinMode());
            }
        } else {
            screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            screenName.setOnClickListener(null);
            if (loginUserInfoEmailNull) {
                Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_single_bg_normal,
                        R.drawable.round_corner_item_single_bg_normal_night, imageLoader.skinMode());
            } else {
                Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_below_bg_normal,
                        R.drawable.round_corner_item_below_bg_normal_night, imageLoader.skinMode());
            }
        }
        // Padding is applied after the background and text are set, so the row's inner spacing is
        // this dimension resource whatever padding the new background drawable brings.
        int bgItemPadding = getResources().getDimensionPixelOffset(R.dimen.round_corner_bg_item_padding);
        TextUtil.setAccountInfo(screenName, currentUserScreenName, getString(R.string.login_name),
                enableUpdateAction, imageLoader.skinMode());
        screenName.setPadding(bgItemPadding, 0, bgItemPadding, 0);
    }

    /**
     * Takes a View to fit the form of a layout onClick handler; it only opens the avatar source
     * menu built in onCreate.
     */
    public void changeAvatar(View view) {
        chooseAvatarMenu.show();
    }

    /**
     * The request code lets onActivityResult refresh the description when the profile screen
     * returns RESULT_OK.
     */
    public void changeUserProfile(View view) {
        Utils.startActivityForResult(this, R.string.uri_profile_setting_component, null,
                R.id.request_code_profile_setting_activity);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        // Only coverTranslucentEffect receives skinMode. The rest applies night-style backgrounds,
        // the color_4 text colour and night chevrons directly.
        Utils.coverTranslucentEffect(this, skinMode);
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        Utils.updateViewBackgroundResource(findViewById(R.id.layout_item_avatar),
                R.drawable.round_corner_item_single_bg_night);
        Utils.updateViewBackgroundResource(findViewById(R.id.email),
                R.drawable.round_corner_item_above_bg_normal_night);
        Utils.updateViewBackgroundResource(description, R.drawable.round_corner_item_single_bg_night);
        ((TextView) findViewById(R.id.change_avatar)).setTextColor(getResources().getColor(R.color.color_4));
        ((TextView) findViewById(R.id.email)).setTextColor(getResources().getColor(R.color.color_4));
        screenName.setTextColor(getResources().getColor(R.color.color_4));
        ((TextView) findViewById(R.id.change_avatar)).setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.triangle_right_night, 0);
        description.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_right_night, 0);
    }

    /**
     * Compresses the cropped bitmap to PNG bytes and posts them as a multipart upload, showing
     * progress through ProgressAsyncTask.
     */
    private class UploadAvatarTask extends ProgressAsyncTask<Boolean> {

        private Bitmap bmp;

        protected UploadAvatarTask(Context context, Bitmap bmp) {
            super(context);
            this.bmp = bmp;
        }

        @Override
        public Boolean call() throws Exception {
            byte[] avatarData;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the quality argument 0 does not lower quality. A false
                // return from compress becomes an IOException, and the finally block closes the
                // stream on both paths.
                if (!bmp.compress(CompressFormat.PNG, 0, bos)) {
                    throw new IOException("Compress avatar image fail.");
                }
                avatarData = bos.toByteArray();
            } finally {
                bos.close();
            }

            // Sends the bytes as avatar.png with type image/png to setting/pic, passing
            // Boolean.class and the name "success" to describe the expected answer.
            return httpHelper.multipartPost("setting/pic",
                    avatarData,
                    "avatar.png",
                    "image/png",
                    Boolean.class,
                    "success");
        }

        @Override
        protected void onSuccess(Boolean result) throws Exception {
            // Only a TRUE result updates the visible avatar and marks the profile changed. Any
            // other value is raised as an IOException, so the upload counts as failed.
            if (Boolean.TRUE == result) {
                avatar.setImageBitmap(bmp);
                updateProfile = true;
            } else {
                throw new IOException("Update load avatar fail.");
            }
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // Failures show the same upload-failed toast used when the camera returns no bitmap.
            ToastUtil.show(context, R.string.toast_upload_avatar_fail, Toast.LENGTH_SHORT);
        }
    }

}
