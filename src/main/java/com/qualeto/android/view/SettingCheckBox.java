/*
 * Wraps a titled checkbox row in a LinearLayout. The checkbox's checked state, change listener and
 * tag are exposed as if they belonged to this view. The XML constructor also reads an optional
 * title attribute. updateSkins switches the checkbox drawable and title colour between the DAY
 * mode and any other mode.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.ThemeChanger;
import com.qualeto.android.activity.domain.SkinMode;

public class SettingCheckBox extends LinearLayout implements ThemeChanger {
    private CheckBox checkBox;
    private TextView settingTitle;

    public SettingCheckBox(Context context) {
        super(context);
        initViews(context);
    }

    public SettingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

        // The title is applied only when set in XML.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingCheckBox);
        String title = array.getString(R.styleable.SettingCheckBox_title);
        if(title != null) {
            setTitle(title);
        }
        array.recycle();
    }

    private void initViews(Context context) {
        // The row fills the parent's width, and its height is fixed to the
        // round_corner_item_height dimension.
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.round_corner_item_height));
        // Inflating with a null root ignores the layout file's own root layout params, so the
        // params built above are the ones used.
        addView(LayoutInflater.from(context).inflate(R.layout.setting_check_box, null), lp);
        // These lookups find the inflated children because addView has just placed them inside
        // this layout.
        this.settingTitle = (TextView) findViewById(R.id.setting_title);
        this.checkBox = (CheckBox) findViewById(R.id.setting_check_box);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        // Every mode other than DAY gets the night drawable and colour.
        if (skinMode == SkinMode.DAY) {
            checkBox.setButtonDrawable(R.drawable.setting_checkbox);
            settingTitle.setTextColor(getResources().getColor(R.color.color_14));
        } else {
            checkBox.setButtonDrawable(R.drawable.setting_checkbox_night);
            settingTitle.setTextColor(getResources().getColor(R.color.color_4));
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener){
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public boolean isChecked(){
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked){
        checkBox.setChecked(checked);
    }

    public void setTitle(String title) {
        settingTitle.setText(title);
    }

    /**
     * Tags set on this view are stored on the inner checkbox, so an OnCheckedChangeListener that
     * calls getTag() on the CompoundButton it receives sees the same value.
     */
    public void setTag(Object tag){
        checkBox.setTag(tag);
    }

    public Object getTag(){
        return checkBox.getTag();
    }
}
