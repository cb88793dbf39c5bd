/*
 * Runs sign-up from the register form. register() checks the three fields locally, stores the
 * email and password in credentials, shows a non-cancelable loading dialog and starts a
 * RegisterEvent with this screen as its listener. asyncInitDataResultListener receives both that
 * result and the result of the follow-up LoginEvent, which reuses the same credentials, so
 * credentials and loadingDialog must be set before either event answers. A nonzero code at either
 * step closes the dialog and shows the message, and a successful login replaces the task with
 * FstMainActivity.
 */
package cn.com.garvilor.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.com.garvilor.asyncevent.InitDataResultListener;
import cn.com.garvilor.asyncevent.LoginEvent;
import cn.com.garvilor.asyncevent.RegisterEvent;
import cn.com.garvilor.base.BaseAppCompatActivity;
import cn.com.garvilor.dialog.LoadingDialog;
import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.ResultStatusCurrent;
import cn.com.garvilor.utils.AstarUtility;

import com.belvetec.ang.FstMainActivity;
import com.garvilor.R;
import com.garvilor.databinding.ActivityAstarRegisterBinding;

import org.apache.commons.lang3.StringUtils;

/**
 * Register screen: checks the fields, creates the account, logs in with it and opens the main
 * screen.
 */
public class RegisterActivity extends BaseAppCompatActivity implements InitDataResultListener {

    private ActivityAstarRegisterBinding binding;
    private LoadingDialog loadingDialog;
    private String[] credentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAstarRegisterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        AstarUtility.forceDisableEdgeToEdge(getWindow(), this);

        binding.btnRegister.setOnClickListener(v -> register());
        // The login link only closes this screen, which returns to whatever screen started it.
        binding.tvLogin.setOnClickListener(v -> finish());
    }

    private void register() {
        // The email is trimmed, but both passwords are compared and sent exactly as typed, so
        // trailing spaces count.
        String email = binding.erUserName.getText().toString().trim();
        String password = binding.erPsw.getText().toString();
        String passwordAgain = binding.erPswR.getText().toString();
        if (StringUtils.isBlank(email) || StringUtils.isBlank(password) || StringUtils.isBlank(passwordAgain)) {
            Toast.makeText(this, R.string.accounts_blank_field, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AstarUtility.validateEmail(email)) {
            Toast.makeText(this, R.string.accounts_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(passwordAgain)) {
            Toast.makeText(this, R.string.accounts_password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }
        credentials = new String[]{email, password};
        loadingDialog = new LoadingDialog(mContext, getString(R.string.accounts_registering));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        RegisterEvent registerEvent = new RegisterEvent(this);
        registerEvent.setInitDataResultListener(this);
        registerEvent.execute(credentials);
    }

    @Override
    public void asyncInitDataResultListener(ResultStatusCurrent resultStatusCurrent) {
        // Results that arrive while isActive() is false are ignored, so no dialog change, toast or
        // follow-up login happens then.
        if (!isActive()) {
            return;
        }
        if (resultStatusCurrent.getCode() != 0) {
            loadingDialog.dismiss();
            Toast.makeText(this, resultStatusCurrent.getMsg(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Registered: log in with the same credentials; the dialog stays until that answers.
        if (resultStatusCurrent.getType() == AstarConstants.REGISTER_EVENT) {
            LoginEvent loginEvent = new LoginEvent(this);
            loginEvent.setInitDataResultListener(this);
            loginEvent.execute(credentials);
            return;
        }
        // Any other successful type, which is the login result started above, ends the flow;
        // NEW_TASK with CLEAR_TASK drops the register and login screens from the back stack.
        loadingDialog.dismiss();
        Intent intent = new Intent(this, FstMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
