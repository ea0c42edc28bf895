/*
 * A popup menu of share targets built from the share_to_app string array. show(ArticleInfo) stores
 * the article that a later click shares. Positions 0 and 1 open the share activity for SINA or QQ.
 * Position 2 builds share text and starts a send action. The context passed in must be an Activity
 * for the first two entries.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.BaseShareActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.adapter.ArrayPopupMenuAdapter;
import com.qualeto.android.adapter.PopupMenuAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

public class ShareMenu extends PopupMenu<String> {

    @Inject
    private FileHelper fileHelper;
    private ArticleInfo articleInfo;
    /**
     * Kept as the constructor's context because it is cast to Activity when the share activity is
     * started.
     */
    private Context context;

    public ShareMenu(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected PopupMenuAdapter<String> createAdapter(Context context) {
        return new ArrayPopupMenuAdapter(context, R.array.share_to_app);
    }

    @Override
    protected void onMenuItemClicked(View menuItem, int position) {
        // Positions must follow the order of R.array.share_to_app; any other position does
        // nothing.
        switch (position) {
            case 0:
                BaseShareActivity.startFrom((Activity)context, MobileSocialConnectApp.SINA, articleInfo.getItemId());
                break;
            case 1:
                BaseShareActivity.startFrom((Activity)context, MobileSocialConnectApp.QQ, articleInfo.getItemId());
                break;
            case 2:
                String content = Utils.createShareContent(context, 280, fileHelper,articleInfo);
                // If no share text could be built (null), nothing is sent, and the menu still
                // closes.
                if (content != null) {
                    Utils.startActionSend(getContext(), articleInfo.getItemId(), articleInfo.getTitle(), content);
                }
                break;
        }
    }

    /**
     * Menu clicks use articleInfo, so the menu should be opened through this method. The inherited
     * show() leaves articleInfo at its last value, which is null if none was set before.
     */
    public void show(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        show();
    }
}
