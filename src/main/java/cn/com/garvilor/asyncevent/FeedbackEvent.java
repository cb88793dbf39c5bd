/*
 * Posts the text as content to api/feedback; the result, typed FEEDBACK, reaches the listener and
 * nothing is cached.
 */
package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.AstarConstants;

/**
 * Sends the user's feedback text.
 */
public class FeedbackEvent extends BaseAsyncEvent {

    public FeedbackEvent(Context ctx) {
        super(ctx, AstarConstants.FEEDBACK);
    }

    public void execute(String content) {
        post("api/feedback", params("content", content));
    }
}
