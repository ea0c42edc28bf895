/*
 * A tab container styled with vpiTabPageIndicatorStyle that remembers its position and limits its
 * width to a maximum.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.qualeto.android.R;

public class TabView extends FrameLayout {
    private int index;
    private int maxTabWidth;

    public TabView(Context context, int index, int maxTabWidth) {
        super(context, null, R.attr.vpiTabPageIndicatorStyle);
        this.index = index;
        this.maxTabWidth = maxTabWidth;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The tab is measured first at its natural size and re-measured exactly at the cap only if
        // it is too wide. For example, natural 300 with a cap of 200 gives 200. A cap of 0 or less
        // means no limit.
        if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxTabWidth,
                    MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    public int getIndex() {
        return index;
    }
}
