/*
 * Abstract base for screens with a text box and a delete button: onCreate looks up both views, and
 * a subclass calls initEditLayout afterwards to wire delete, which asks for confirmation before
 * clearing and does nothing on empty text. When the activity started with
 * request_code_at_user_list_activity returns RESULT_OK, "@name " is inserted at the cursor.
 * updateSkins applies night-style resources.
 */
package com.qualeto.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;

public abstract class EditActivity extends TrackedRoboActivity {
    protected EditText editBox;

    protected Button delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be in place and contain edit_box and delete by now; otherwise
        // both fields are null and later calls fail.
        editBox = (EditText) findViewById(R.id.edit_box);
        delete = (Button) findViewById(R.id.delete);
    }

    protected void initEditLayout() {
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Empty text skips the dialog entirely, so there is nothing to confirm.
                if (editBox.getText().length() != 0) {
                    new MessageDialog.ConfirmDialogBuilder(EditActivity.this,
                            R.string.confirm_to_clear_comment) {

                        @Override
                        protected void onConfirm() {
                            clearText();
                        }

                    }.show();
                }
            }
        });
    }

    public void clearText() {
        editBox.getText().clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == R.id.request_code_at_user_list_activity
                && resultCode == RESULT_OK) {
            // Example: text "hi " with the cursor at the end and friendName "Ann" becomes "hi @Ann
            // ".
            editBox.getText().insert(editBox.getSelectionStart(),
                    "@" + data.getStringExtra("friendName") + " ");
            editBox.setSelection(editBox.getSelectionStart());
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.coverTranslucentEffect(this, skinMode);
        Resources res = getResources();
        Utils.updateViewBackgroundResource(findViewById(R.id.layout_edit_container),
                R.drawable.round_corner_item_single_bg_night);
        editBox.setTextColor(res.getColor(R.color.color_12));
        editBox.setHintTextColor(res.getColor(R.color.color_9));
        delete.setTextColor(res.getColor(R.color.color_12));
        Utils.updateViewBackgroundResource(delete, R.drawable.delete_button_bg_night);
    }

}
