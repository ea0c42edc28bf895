/*
 * Adapts the item infos of a MobileReaderModule, which the adapter creates itself, to two row
 * types: a plain article row and an article-with-images row. The module's position-to-type map
 * picks the row type for each position. Each row keeps its ArticleItem holder in its tag, and
 * display receives the image loader, the item, the position, and the policy and hide flags set
 * through the setters. notifyDataSetChanged calls updateModule before redrawing, so the type map
 * matches the current items.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileReaderModule;

public class ItemInfoListBaseAdapter extends BaseAdapter {
    private Context context;
    private MobileReaderModule readerModule;
    private ImageDisplayPolicy imageDisplayPolicy;
    private boolean hideWebSiteName;
    private boolean hideDisplayTime;
    protected ImageLoader imageLoader;

    public ItemInfoListBaseAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        readerModule = new MobileReaderModule();
        this.imageLoader = imageLoader;
    }

    public MobileReaderModule getReaderModule() {
        return readerModule;
    }

    public int getCount() {
        return readerModule.getItemInfos().size();
    }

    public long getItemId(int position) {
        return position;
    }

    public MobileItemInfo getItem(int position) {
        return readerModule.getItemInfos().get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // ArticleImagesItem is used through the ArticleItem type. The tag therefore always holds
        // something that display can be called on.
        ArticleItem articleItem = null;
        if (convertView == null) {
            int viewType = getItemViewType(position);
            // The switch handles exactly the two type constants, which matches the count of 2 from
            // getViewTypeCount. ListView hands back only rows of the same type as the position, so
            // the tag cast further down fits the row.
            switch (viewType) {
                case MobileReaderModule.TYPE_ARTICLE_ITEM:
                    convertView = View.inflate(context, R.layout.article_item, null);
                    articleItem = new ArticleItem(convertView);
                    break;
                case MobileReaderModule.TYPE_ARTICLE_IMGAES_ITEM:
                    convertView = View.inflate(context, R.layout.article_images_item, null);
                    articleItem = new ArticleImagesItem(convertView);
                    break;
            }
            convertView.setTag(articleItem);
            convertView.setOnClickListener(null);
        } else {
            articleItem = (ArticleItem) convertView.getTag();
        }
        articleItem.display(imageLoader, getItem(position), position, imageDisplayPolicy, hideWebSiteName, hideDisplayTime);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // The value is read from the module's map, and the map is only as current as the last
        // updateModule call.
        return readerModule.getViewPositionToType().get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void notifyDataSetChanged() {
        // updateModule must run before super.notifyDataSetChanged. The list asks getItemViewType
        // for each position while redrawing, so item infos changed through getReaderModule only
        // show correctly when this override is used.
        readerModule.updateModule();
        super.notifyDataSetChanged();
    }

    public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy) {
        this.imageDisplayPolicy = imageDisplayPolicy;
    }

    public void setHideWebSiteName(boolean hideWebSiteName) {
        this.hideWebSiteName = hideWebSiteName;
    }

    public void setHideDisplayTime(boolean hideDisplayTime) {
        this.hideDisplayTime = hideDisplayTime;
    }
}
