/*
 * Email and password login screen: the login button validates both fields, then either toasts the
 * first validation error or runs LoginTask with the entered values, while the register button
 * opens registration. Both hand on the inherited remainInCurrentActivity flag, so the base class
 * decides whether this screen stays after logging in or registering.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.task.LoginTask;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseLoginActivity {
    @InjectView(R.id.email)
    private EditText emailField;
    @InjectView(R.id.password)
    private EditText passwordField;
    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(getString(R.string.login));
    }

    @Override
    public void clickOnLoginBtn(View v) {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        ValidatorHelper validatorHelper = new ValidatorHelper();
        // Both checks run before hasError is read; however many fail, only the first recorded
        // error is shown.
        validatorHelper.validate(ValidatorHelper.EMAIL_VALIDATOR, email).validate(ValidatorHelper.PASSWORD_VALIDATOR, password);
        if (validatorHelper.hasError()) {
            ToastUtil.show(this, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
        } else {
            // LoginTask receives the field text exactly as entered, with no trimming here.
            new LoginTask(this, remainInCurrentActivity).execute(email, password);
        }
    }

    public void clickOnRegisterBtn(View v) {
        RegistrationActivity.startFrom(this, remainInCurrentActivity, null);
    }

}
