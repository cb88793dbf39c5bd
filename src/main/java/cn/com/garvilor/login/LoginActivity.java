/*
 * Validates the typed email and password, shows a blocking dialog and starts a LoginEvent with
 * this activity as the listener. The listener call arrives on the main thread and closes the
 * dialog. It then either shows the server's or the network message, or opens FstMainActivity as
 * the only screen of a new task and finishes this one.
 */
package cn.com.garvilor.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Toast;

import cn.com.garvilor.asyncevent.InitDataResultListener;
import cn.com.garvilor.asyncevent.LoginEvent;
import cn.com.garvilor.base.BaseAppCompatActivity;
import cn.com.garvilor.dialog.LoadingDialog;
import cn.com.garvilor.param.ResultStatusCurrent;
import cn.com.garvilor.utils.AstarUtility;

import com.belvetec.ang.FstMainActivity;
import com.garvilor.R;
import com.garvilor.databinding.ActivityAstarLoginBinding;

import org.apache.commons.lang3.StringUtils;

/**
 * Login screen: checks the fields, logs in and opens the main screen.
 */
public class LoginActivity extends BaseAppCompatActivity implements InitDataResultListener {

    private ActivityAstarLoginBinding binding;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAstarLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        AstarUtility.forceDisableEdgeToEdge(getWindow(), this);

        // Switches between plain and hidden password text, then places the cursor at the end of
        // the text.
        binding.cbDisplayPassword.setOnCheckedChangeListener((button, checked) -> {
            binding.etPsw.setTransformationMethod(checked
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            binding.etPsw.setSelection(binding.etPsw.length());
        });
        binding.btnLogin.setOnClickListener(v -> login());
        binding.tvRegister.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        // Password recovery opens the backend root plus password in whichever outside app handles
        // the link.
        binding.tvFindPsw.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(AstarUtility.getRootUrl() + "password"))));
    }

    private void login() {
        // Only the email is trimmed; the password is sent exactly as typed.
        String email = binding.etUserName.getText().toString().trim();
        String password = binding.etPsw.getText().toString();
        if (StringUtils.isBlank(email) || StringUtils.isBlank(password)) {
            Toast.makeText(this, R.string.accounts_blank_field, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both checks run before any request, so bad input never shows the dialog or reaches the
        // server.
        if (!AstarUtility.validateEmail(email)) {
            Toast.makeText(this, R.string.accounts_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // Not cancelable, so the dialog closes only in asyncInitDataResultListener.
        loadingDialog = new LoadingDialog(mContext, getString(R.string.accounts_logging_in));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        LoginEvent loginEvent = new LoginEvent(this);
        loginEvent.setInitDataResultListener(this);
        loginEvent.execute(new String[]{email, password});
    }

    @Override
    public void asyncInitDataResultListener(ResultStatusCurrent resultStatusCurrent) {
        // The result can arrive after the screen is finishing or destroyed, and in that case it is
        // dropped along with the dialog handling.
        if (!isActive()) {
            return;
        }
        loadingDialog.dismiss();
        // Any code other than 0 is a failure. msg is then the server's text, or the network error
        // string for code -1.
        if (resultStatusCurrent.getCode() != 0) {
            Toast.makeText(this, resultStatusCurrent.getMsg(), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, FstMainActivity.class);
        // NEW_TASK combined with CLEAR_TASK removes this screen and any earlier ones from the
        // task, so back does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
