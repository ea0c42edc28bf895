/*
 * Shows a message dialog with either a horizontal ok/cancel row or, when both button texts are
 * null, a vertical button area for subclasses to fill. A null text id means that button is left
 * out. Every button click goes through onClick(View), which calls the abstract onClick(int) with
 * the view id and then dismisses. The nested builders create a configured anonymous subclass in
 * build(). Builder.show() builds and shows it, and each call makes a new dialog.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.util.Constants;

public abstract class MessageDialog extends Dialog implements View.OnClickListener {

    /**
     * Exposed so subclasses can compare the id passed to onClick(int) with the ok and cancel
     * buttons.
     */
    protected static final int OK_BUTTON_ID = R.id.ok;
    protected static final int CANCEL_BUTTON_ID = R.id.cancel;

    private String message;
    private Button okBtn;
    private Button cancelBtn;
    /**
     * Boxed so that null can mean "no such button"; a non-null value is a string resource id.
     */
    private Integer okBtnTextResId;
    private Integer cancelBtnTextResId;

    public MessageDialog(Context context, String message, Integer okBtnTextResId, Integer cancelBtnTextResId,
            boolean canceledOnTouchOutside) {
        super(context, R.style.CustomDialog);
        this.message = message;
        this.okBtnTextResId = okBtnTextResId;
        this.cancelBtnTextResId = cancelBtnTextResId;
        setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog);

        TextView messageView = (TextView) findViewById(R.id.message);
        messageView.setText(message);
        // message must be non-null, since contains() is called on it. A message with no newline is
        // centred; a multi-line one keeps the layout's own gravity.
        if (false == message.contains("\n")) {
            messageView.setGravity(Gravity.CENTER);
        }
        // The two button layouts exclude each other: with no horizontal buttons the horizontal row
        // is hidden and the vertical area stays for subclasses, otherwise the vertical area is
        // hidden.
        if (okBtnTextResId == null && cancelBtnTextResId == null) {
            findViewById(R.id.ok_or_cancel_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.vertical_buttons_layout).setVisibility(View.GONE);
            // The divider is shown only when both buttons are present, so a lone ok or cancel
            // button has no stray line beside it.
            if (okBtnTextResId == null || cancelBtnTextResId == null) {
                findViewById(R.id.vertical_line).setVisibility(View.GONE);
            }
            if (okBtnTextResId != null) {
                okBtn = (Button) findViewById(OK_BUTTON_ID);
                okBtn.setOnClickListener(this);
                okBtn.setText(okBtnTextResId);
            } else {
                findViewById(OK_BUTTON_ID).setVisibility(View.GONE);
            }
            if (cancelBtnTextResId != null) {
                cancelBtn = (Button) findViewById(CANCEL_BUTTON_ID);
                cancelBtn.setOnClickListener(this);
                cancelBtn.setText(cancelBtnTextResId);
            } else {
                findViewById(CANCEL_BUTTON_ID).setVisibility(View.GONE);
            }
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // The cast truncates: for example, a product of 971.9 pixels gives a width of 971.
        params.width = (int) (screenWidth * Constants.DIALOG_WIDTH_RATIO);
    }

    @Override
    public void onClick(View v) {
        // The subclass callback runs before dismiss(), so it still sees the dialog as showing.
        // Every click closes the dialog, including cancel, which has no callback of its own in the
        // shown subclasses.
        onClick(v.getId());
        dismiss();
    }

    protected abstract void onClick(int id);

    /**
     * Builds a dialog with confirm and cancel buttons that can also be cancelled by an outside
     * touch. Only the ok button reaches onConfirm(); cancel just closes.
     */
    public abstract static class ConfirmDialogBuilder extends Builder {
        private String message;

        public ConfirmDialogBuilder(Context context, int messageResId) {
            super(context);
            // The message string is resolved once, here, when the builder is constructed rather
            // than when the dialog is shown.
            this.message = context.getString(messageResId);
        }

        public ConfirmDialogBuilder(Context context, String message) {
            super(context);
            this.message = message;
        }

        @Override
        protected MessageDialog build() {
            return new MessageDialog(context, message, R.string.confirm, R.string.cancel, true) {
                @Override
                protected void onClick(int id) {
                    if (id == R.id.ok) {
                        onConfirm();
                    }
                }
            };
        }

        protected abstract void onConfirm();
    }

    /**
     * Builds a dialog with up to three vertical buttons. It passes null for both horizontal texts,
     * so the base class hides that row and keeps the ViewStub area. Each non-null text id inflates
     * one stub. The third, cancel-styled button has no branch in onClick(int), so it only closes
     * the dialog.
     */
    public abstract static class VerticalButtonLayoutDialog extends Builder {
        protected static final int BUTTON_1_ID = R.id.button_stub_1;
        protected static final int BUTTON_2_ID = R.id.button_stub_2;
        protected static final int BUTTON_3_ID = R.id.button_stub_3;
        private String message;
        private Integer button1TextResId;
        private Integer button2TextResId;
        private Integer cancelBtnTextResId;

        public VerticalButtonLayoutDialog(Context context, int messageResId, Integer button1TextResId,
                Integer button2TextResId, Integer cancelBtnTextResId) {
            super(context);
            this.message = context.getString(messageResId);
            this.button1TextResId = button1TextResId;
            this.button2TextResId = button2TextResId;
            this.cancelBtnTextResId = cancelBtnTextResId;
        }

        @Override
        protected MessageDialog build() {
            MessageDialog result = new MessageDialog(context, message, null, null, false) {

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    // The base onCreate must run first, because it sets the content view; the
                    // stubs can only be found after that.
                    super.onCreate(savedInstanceState);
                    if (button1TextResId != null) {
                        initStubButton(BUTTON_1_ID, button1TextResId, R.drawable.ok_vertical_btn);
                    }
                    if (button2TextResId != null) {
                        initStubButton(BUTTON_2_ID, button2TextResId, R.drawable.ok_vertical_btn);
                    }
                    if (cancelBtnTextResId != null) {
                        initStubButton(BUTTON_3_ID, cancelBtnTextResId, R.drawable.cancel_vertical_btn);
                    }
                }

                private void initStubButton(int btnResId, int textResId, int backgroundResId) {
                    // Inflating a ViewStub replaces it; the result is assumed to be a Button and
                    // takes the stub's inflatedId (its own id in the layout), which onClick
                    // compares against.
                    View button = ((ViewStub) findViewById(btnResId)).inflate();
                    ((Button) button).setText(textResId);
                    button.setBackgroundResource(backgroundResId);
                    // The listener is this anonymous dialog, so stub buttons follow the same path
                    // as the horizontal ones: onClick(View), then onClick(int), then dismiss.
                    button.setOnClickListener(this);
                }

                @Override
                protected void onClick(int id) {
                    if (id == BUTTON_1_ID) {
                        onClickButton1();
                    } else if (id == BUTTON_2_ID) {
                        onClickButton2();
                    }
                }
            };
            // Together with canceledOnTouchOutside being false, this means neither the back key
            // nor an outside touch closes the dialog; only its buttons do.
            result.setCancelable(false);
            return result;
        }

        protected abstract void onClickButton1();

        /**
         * No-op by default, so a subclass that shows only the first button has to override only
         * onClickButton1().
         */
        protected void onClickButton2() {
        }
    }

    /**
     * Holds the context for subclasses' build(). show() creates a new dialog on each call, so
     * calling it twice opens two separate dialogs.
     */
    public abstract static class Builder {
        protected Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public void show() {
            build().show();
        }

        protected abstract MessageDialog build();
    }
}
