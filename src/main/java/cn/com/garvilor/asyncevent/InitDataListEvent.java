/*
 * Requests api/lines, either bare or with the user's email, and on code 0 caches the answer's data
 * as JSON under line. A non-quiet run shows a blocking dialog before posting. deliver, which runs
 * on the main thread, closes that dialog before the listener sees the result, whether it is a
 * success or a failure.
 */
package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.dialog.LoadingDialog;
import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.ResultStatusCurrent;

import com.alibaba.fastjson.JSON;
import com.garvilor.R;

import java.util.Map;

/**
 * Loads the line list and stores it as `line` (JSON array). When not quiet, a LoadingDialog shows
 * until the result arrives.
 */
public class InitDataListEvent extends BaseAsyncEvent {

    private final boolean quiet;
    private LoadingDialog loadingDialog;

    public InitDataListEvent(Context ctx, boolean quiet) {
        super(ctx, AstarConstants.FIRST_EVENT);
        this.quiet = quiet;
    }

    public void execute() {
        load(params());
    }

    /** params: {email} */
    public void execute(String[] params) {
        // Only params[0] is read, so the array must hold at least one element.
        load(params("email", params[0]));
    }

    private void load(Map<String, String> params) {
        if (!quiet) {
            // When not quiet, ctx must be non-null because both the dialog and getString use it.
            loadingDialog = new LoadingDialog(ctx, ctx.getString(R.string.accounts_loading));
            // Not cancelable, so the dialog stays up until deliver runs, which also happens after
            // a network error.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        post("api/lines", params);
    }

    @Override
    protected void deliver(ResultStatusCurrent result) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.deliver(result);
    }

    @Override
    protected void store(Object data, Map<String, String> params) {
        CacheObject.getInstance().putString("line", JSON.toJSONString(data));
    }
}
