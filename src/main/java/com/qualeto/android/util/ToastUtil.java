/*
 * Shows a centered toast built from the platform toast's default LinearLayout with an added white
 * 16sp TextView, and returns the toast after showing it.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.R;

public class ToastUtil {

	public static Toast show(Context context, int stringId, int duration) {
		// Resolves the string resource, then uses the text overload.
		return show(context, context.getString(stringId), duration);
	}

	public static Toast show(Context context, String text, int duration) {
		// The toast is made with null text and its default view is cast to LinearLayout to take
		// the extra TextView; a default view of any other type makes the cast throw
		// ClassCastException.
		Toast toast = Toast.makeText(context, null, duration);
		LinearLayout view = (LinearLayout) toast.getView();
		// toast的png背景图
		view.setBackgroundResource(R.drawable.common_dialog_bg);
		// 设置toast里信息的排版
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
		// 设置默认文本框
		TextView textView = new TextView(context);
		textView
				.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setText(text);
		// 将控件加到toast中显示
		view.addView(textView);
		// 居中显示
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return toast;
	}
}
