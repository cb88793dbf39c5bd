package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.AstarConstants;

/**
 * Changes the user's password; the server checks the old one.
 */
public class ChangePassEvent extends BaseAsyncEvent {

    public ChangePassEvent(Context ctx) {
        super(ctx, AstarConstants.CHANGE_PASS);
    }

    /**
     * The base class adds the token. Nothing cached changes, even on success.
     */
    public void execute(String oldPassword, String newPassword) {
        post("api/changePass", params("oldPassword", oldPassword, "newPassword", newPassword));
    }
}
