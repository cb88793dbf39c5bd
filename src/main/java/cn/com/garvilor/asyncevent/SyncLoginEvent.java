package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.ResultStatusCurrent;

/**
 * The login of LoginEvent run on the calling thread; the result is returned, not delivered.
 */
public class SyncLoginEvent {

    private final Context ctx;

    public SyncLoginEvent(Context ctx) {
        this.ctx = ctx;
    }

    public ResultStatusCurrent execute(String[] params) {
        return new LoginEvent(ctx).login(params);
    }
}
