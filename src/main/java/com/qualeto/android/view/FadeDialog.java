/*
 * Shows a subclass-supplied view inside a dialog with a triangle pointer, placed from the
 * coordinates given to the constructor. The constructor only stores those coordinates. onCreate
 * inflates the frame and appends getView() to its container. It then anchors the window to the
 * bottom edge with a vertical offset and a width tied to the screen. Last, it moves the triangle
 * sideways by the stored x value.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualeto.android.R;
import com.qualeto.android.util.Constants;

public abstract class FadeDialog extends Dialog {
    private int positionOnScreenX;
    private int positionOnScreenY;

    public FadeDialog(Context context, int positionOnScreenX, int positionOnScreenY) {
        super(context, R.style.FadeDialog);
        setCanceledOnTouchOutside(true);
        this.positionOnScreenX = positionOnScreenX;
        this.positionOnScreenY = positionOnScreenY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fade_dialog);

        ImageView triangle = (ImageView) findViewById(R.id.triangle);
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // getView() is called each time onCreate runs, so it should return a view that has no
        // parent yet; a view that is already attached cannot be added here.
        container.addView(getView());

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        // With BOTTOM gravity the window's y offset counts up from the bottom edge, so
        // positionOnScreenY is a distance above the screen bottom, not below its top.
        params.y = positionOnScreenY;
        params.width = (int) (screenWidth * Constants.DIALOG_WIDTH_RATIO);
        window.setAttributes(params);

        LinearLayout.LayoutParams triangleParams = (LinearLayout.LayoutParams) triangle.getLayoutParams();
        // The x coordinate becomes a plain left margin inside the triangle's parent layout, so it
        // is measured from that layout's left edge.
        triangleParams.leftMargin = positionOnScreenX;
        triangle.setLayoutParams(triangleParams);
    }

    protected abstract View getView();
}
