/*
 * Shows a titled list of radio choices. A ValueConverter maps typed values to list positions and
 * back: toPosition picks the pre-checked row when the adapter is built, and fromPosition turns a
 * clicked row into the value passed to onSelected(). The dialog closes after a selection.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.util.Constants;

import java.util.List;

public abstract class RadioSelectionDialog<T> extends Dialog implements AdapterView.OnItemClickListener {

    private String title;
    private RadioSelectionDialogAdapter<T> adapter;
    private ValueConverter<T> converter;

    public RadioSelectionDialog(Context context, String title, List<String> choices, T selectedChoice, ValueConverter<T> converter) {
        super(context, R.style.CustomDialog);
        this.title = title;
        // With EnumConverter, selectedChoice must be non-null, because toPosition calls ordinal()
        // on it.
        this.adapter = new RadioSelectionDialogAdapter<T>(context, choices, converter.toPosition(selectedChoice));
        this.converter = converter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_selection_dialog);
        setCanceledOnTouchOutside(true);

        ((TextView) findViewById(R.id.title)).setText(title);

        ListView selectionList = (ListView) findViewById(R.id.selection_list);
        selectionList.setAdapter(adapter);
        selectionList.setOnItemClickListener(this);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        params.width = (int) (screenWidth * Constants.DIALOG_WIDTH_RATIO);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getChildCount() counts only the row views the list currently holds on screen, so only
        // those are unchecked here. Every row view is assumed to be a RadioButton.
        int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            ((RadioButton) parent.getChildAt(i)).setChecked(false);
        }
        ((RadioButton) view).setChecked(true);
        onSelected(converter.fromPosition(position));
        dismiss();
    }

    protected abstract void onSelected(T selectedValue);

    public interface ValueConverter<E> {
        E fromPosition(int position);

        int toPosition(E value);
    }

    /**
     * Maps positions to constants in declaration order, so the choices list must be in the same
     * order as the enum.
     */
    public static class EnumConverter<E extends Enum<E>> implements ValueConverter<E> {

        private Class<E> clazz;

        public EnumConverter(Class<E> clazz) {
            this.clazz = clazz;
        }

        @Override
        public E fromPosition(int position) {
            // getEnumConstants() returns constants in declaration order, so the index equals the
            // ordinal and this reverses toPosition. For enum {SMALL, MEDIUM, LARGE}, MEDIUM gives
            // 1, and 1 gives MEDIUM. A position outside the range throws
            // ArrayIndexOutOfBoundsException.
            return clazz.getEnumConstants()[position];
        }

        @Override
        public int toPosition(E value) {
            return value.ordinal();
        }
    }
}
