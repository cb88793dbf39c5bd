/*
 * Builds a titleless dialog from dialog_loading and sets its message once in the constructor.
 * Callers decide whether it can be cancelled and call show and dismiss themselves.
 */
package cn.com.garvilor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.garvilor.R;

/**
 * A dialog with a progress spinner and a message.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.loading_message)).setText(message);
    }
}
