/*
 * A centered dialog that shows a title and a message from the message_dialog layout, with one OK
 * button. Clicking OK dismisses the dialog and then calls the optional listener's onOKClick. The
 * layout is inflated and bound inside the constructor, so the views are ready as soon as the
 * object exists.
 */
package cn.com.garvilor.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvilor.R;

public class MessageDialog extends Dialog {
    private Context context;

    private View okBtn;

    private TextView titleTv, contentTv;


    private OnDialogClickListener dialogClickListener;

    public MessageDialog(Context context, String titleName, String content) {
        super(context);
        this.context = context;
        initialize(titleName, content);
    }

    private void initialize(String titleName, String content) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_dialog, null);
        setContentView(view);
        initWindow();

        titleTv = findViewById(R.id.title_name);
        titleTv.setText(titleName);

        contentTv = findViewById(R.id.text_view);
        contentTv.setText(content);


        okBtn = findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so the listener runs with it
                // already closed and may open another.
                MessageDialog.this.dismiss();
                if (dialogClickListener != null) {
                    dialogClickListener.onOKClick();
                }
            }
        });


    }

    private void initWindow() {
        Window window = getWindow();
        // A fully transparent background means only the inflated layout is drawn, without the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
        //设置自定义宽度
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Example: a screen 1080 px wide gives a dialog width of 864 px; the height is left as the
        // window has it.
        layoutParams.width = (int) (0.8 * screenWidth);//屏幕宽度的80%

        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }


    /**
     * The listener is read at click time, so it can be set after construction. With none set, OK
     * only dismisses.
     */
    public void setOnDialogClickListener(OnDialogClickListener dialogClickListener) {
        this.dialogClickListener = dialogClickListener;
    }

    public interface OnDialogClickListener {
        void onOKClick();

        void onCancelClick();
    }
}
