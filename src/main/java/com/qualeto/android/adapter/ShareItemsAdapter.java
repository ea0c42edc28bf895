/*
 * Adapts a list of share targets to rows that are each a single TextView from share_item. The row
 * shows the target's icon above its title, and the title's resource id is stored as the row's tag,
 * so a handler can tell which target the row stands for.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ShareItemResource;

import java.util.List;

public class ShareItemsAdapter extends BaseAdapter {
    private LayoutInflater factory;
    private List<ShareItemResource> shareItems;

    public ShareItemsAdapter(Context context, List<ShareItemResource> shareItems) {
        this.factory = LayoutInflater.from(context);
        this.shareItems = shareItems;
    }

    public int getCount() {
        return shareItems.size();
    }

    public ShareItemResource getItem(int position) {
        return shareItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Nothing is cached in a holder, because the row root is cast straight to a TextView.
            // share_item must therefore have a TextView as its root.
            convertView = factory.inflate(R.layout.share_item, parent, false);
        }
        ShareItemResource shareItemRes = getItem(position);
        display((TextView) convertView, shareItemRes.getIconResId(), shareItemRes.getTitleResId());
        return convertView;
    }

    private void display(TextView textView, int iconResId, int textResId) {
        textView.setText(textResId);
        // The arguments are left, top, right and bottom, and 0 means no drawable, so the icon
        // appears only above the text.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        // The tag holds the text resource id as an Integer, and it is overwritten each time the
        // row is reused.
        textView.setTag(Integer.valueOf(textResId));
    }
}
