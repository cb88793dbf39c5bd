package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.AstarConstants;

/**
 * Ends the session on the server; the caller clears the cached user.
 */
public class LogoutEvent extends BaseAsyncEvent {

    public LogoutEvent(Context ctx) {
        super(ctx, AstarConstants.ZERO_EVENT);
    }

    public void execute(String username) {
        // The base class sends the token along with the username. Nothing cached changes here.
        post("api/logout", params("username", username));
    }
}
