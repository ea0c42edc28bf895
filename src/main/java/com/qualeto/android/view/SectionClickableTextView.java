package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView in which appended sections can be clicked on their own.
 */
public class SectionClickableTextView extends TextView {

	public SectionClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void append(CharSequence text, SectionClickableSpan span) {
		SpannableString section = new SpannableString(text);
		section.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		append(section);
		if (getMovementMethod() == null) {
			setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Section drawn in the given colour; a click starts the intent, if there is one.
	 */
	public static class SectionClickableSpan extends ClickableSpan {
		private Context context;
		private int colorResId;
		private Intent intent;

		public SectionClickableSpan(Context context, int colorResId, Intent intent) {
			this.context = context;
			this.colorResId = colorResId;
			this.intent = intent;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(context.getResources().getColor(colorResId));
		}

		@Override
		public void onClick(View widget) {
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}
}
