/*
 * Lists receivers as rows showing a round avatar and a screen name. Each row keeps a
 * ReceiverListItem holder in its tag, and the image loader's skin mode is applied after the
 * content is set. setReceivers replaces the list with the caller's list and redraws, and
 * getReceivers returns that same list object.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class ReceiverListAdapter extends BaseAdapter {

    private LayoutInflater factory;
    /**
     * Starts empty. After setReceivers it is the caller's list, so changes the caller makes to
     * that list appear at the next redraw. Passing null makes getCount throw a
     * NullPointerException.
     */
    private List<MobileUserInfo> infos;
    private ImageLoader loader;

    public ReceiverListAdapter(Context context) {
        this.factory = LayoutInflater.from(context);
        infos = new ArrayList<MobileUserInfo>();
        // Fetched from the RoboGuice injector. It loads the avatars and also supplies the skin
        // mode for each row.
        loader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
    }

    public void setReceivers(List<MobileUserInfo> infos) {
        this.infos = infos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    public List<MobileUserInfo> getReceivers() {
        return infos;
    }

    @Override
    public MobileUserInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReceiverListItem item = null;
        if (convertView == null) {
            convertView = factory.inflate(R.layout.receiver_list_item, parent, false);
            item = new ReceiverListItem(convertView);
            convertView.setTag(item);
        }else {
            item = (ReceiverListItem)convertView.getTag();
        }
        MobileUserInfo info = getItem(position);
        // Each MobileUserInfo must carry a user, because both the avatar and the name are read
        // from it.
        loader.displayRoundAvatar(info.getUser().getImageName(), item.receiverAvatar);
        item.receiverName.setText(info.getUser().getScreenName());

        // The row is restyled only when the mode has changed since it was last recorded on the
        // row.
        item.updateSkins(loader.skinMode());
        return convertView;
    }

    /**
     * Row holder. Its container is the inflated root itself, so receiver_list_item must have a
     * LinearLayout as its root.
     */
    private static class ReceiverListItem extends SkinViewHolder{
        LinearLayout container;
        LinearLayout itemLayout;
        ImageView receiverAvatar;
        TextView receiverName;

        ReceiverListItem(View view) {
            super(view);
            container = (LinearLayout)view;
            itemLayout = (LinearLayout)view.findViewById(R.id.layout_item);
            receiverAvatar = (ImageView)view.findViewById(R.id.avatar);
            receiverName = (TextView)view.findViewById(R.id.receiver_name);
        }

        @Override
        public void updateResources(SkinMode skinMode) {
            // The outer row takes a flat list background color, and the inner layout_item takes a
            // rounded-corner background, each with its day and night variant.
            Utils.updateViewBackgroundResource(container,
                                               R.color.list_bg_color,
                                               R.color.color_6,
                                               skinMode);

            Utils.updateViewBackgroundResource(itemLayout,
                                               R.drawable.round_corner_item_single_bg,
                                               R.drawable.round_corner_item_single_bg_night,
                                               skinMode);

            Utils.updateTextColor(receiverName, R.color.color_11, R.color.color_4, skinMode);
        }
    }
}
