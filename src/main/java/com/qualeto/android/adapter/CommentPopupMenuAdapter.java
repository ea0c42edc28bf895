/*
 * Popup menu adapter whose entries are string resource ids. If a replied user name is given, the
 * entries at index 0 and 1 are formatted with that name, and every other entry uses its plain
 * string.
 */
package com.qualeto.android.adapter;

import android.content.Context;

import java.util.List;

public class CommentPopupMenuAdapter extends PopupMenuAdapter<Integer> {
    private String repliedUserName;

    public CommentPopupMenuAdapter(Context context, List<Integer> menuResIds, String repliedUserName) {
        super(context, menuResIds);
        this.repliedUserName = repliedUserName;
    }

    @Override
    protected String displayText(int index) {
        if (index <= 1 && repliedUserName != null) {
            return getContext().getString(getItem(index), repliedUserName);
        } else {
            return getContext().getString(getItem(index));
        }
    }
}
