/*
 * Shows a list menu docked to the bottom of the screen. The constructor runs RoboGuice member
 * injection on the instance, so subclass @Inject fields are filled before their use. onCreate gets
 * the adapter from createAdapter(). Each item click is passed to onMenuItemClicked() and then
 * closes the menu. getTagContent() reads a menu row's tag back as the menu's item type.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualeto.android.R;
import com.qualeto.android.adapter.PopupMenuAdapter;

import roboguice.RoboGuice;

public abstract class PopupMenu<T> extends Dialog {

    public PopupMenu(Context context) {
        super(context, R.style.PopupMenu);
        // Injection runs inside the base constructor, before the subclass's field initializers. A
        // subclass @Inject field that has an initializer, even "= null", would overwrite the
        // injected value, so such fields must be declared without one.
        RoboGuice.getInjector(context).injectMembers(this);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_menu_list);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);

        ListView menuList = (ListView) findViewById(R.id.menu_list);
        menuList.setAdapter(createAdapter(getContext()));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClicked(view, position);
                // The subclass handler runs before dismiss(), so it can still use the dialog's
                // context while handling the click.
                dismiss();
            }
        });
        // The list is stretched to the full display width by changing its layout params in place.
        menuList.getLayoutParams().width = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    protected abstract PopupMenuAdapter<T> createAdapter(Context context);

    protected abstract void onMenuItemClicked(View menuItem, int position);

    /**
     * The cast is unchecked because of erasure, so a tag of the wrong type fails only where the
     * caller uses the result as a T.
     */
    @SuppressWarnings("unchecked")
    public T getTagContent(View menuItem) {
        return (T) menuItem.getTag();
    }
}
