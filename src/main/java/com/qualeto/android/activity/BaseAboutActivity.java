/*
 * Shared base for about screens: it sets the about layout and then calls the subclass's
 * initTopBar, so the views exist before the title is set. updateSkins applies the translucent
 * cover for the given mode, then sets fixed background and text colors on the container, title and
 * content.
 */
package com.qualeto.android.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class BaseAboutActivity extends TrackedRoboActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initTopBar();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.coverTranslucentEffect(this, skinMode);
		Resources res = getResources();
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		((TextView)findViewById(R.id.title)).setTextColor(res.getColor(R.color.color_21));
		((TextView)findViewById(R.id.content)).setTextColor(res.getColor(R.color.color_21));
	}

	protected abstract void initTopBar();
}
