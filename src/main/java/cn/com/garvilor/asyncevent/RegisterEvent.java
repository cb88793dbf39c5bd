package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.AstarConstants;

/**
 * Creates an account from {email, password}; stores nothing (the register screen logs in next).
 */
public class RegisterEvent extends BaseAsyncEvent {

    public RegisterEvent(Context ctx) {
        super(ctx, AstarConstants.REGISTER_EVENT);
    }

    public void execute(String[] params) {
        post("api/register", params("email", params[0], "password", params[1]));
    }

    @Override
    protected boolean sendsToken() {
        // No token is sent, even while someone is logged in.
        return false;
    }
}
