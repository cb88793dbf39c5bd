package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.CacheObject;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Loads the messages for the user and stores them as `userMess` [{id, title, content}].
 */
public class UserMessageEvent extends BaseAsyncEvent {

    public UserMessageEvent(Context ctx) {
        super(ctx, AstarConstants.USER_MESSAGE);
    }

    public void execute() {
        post("api/messages", params());
    }

    @Override
    protected void store(Object data, Map<String, String> params) {
        // The whole list replaces the earlier one on each success.
        CacheObject.getInstance().putString("userMess", JSON.toJSONString(data));
    }
}
