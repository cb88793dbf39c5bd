/*
 * Posts to api/userInfo with the shared lang and token. On code 0 it replaces the cached
 * userDataInfo with the whole data object, whereas login copies only five keys into it.
 */
package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.CacheObject;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Refreshes the user's account state and stores it as `userDataInfo`.
 */
public class MainUserValidEvent extends BaseAsyncEvent {

    public MainUserValidEvent(Context ctx) {
        super(ctx, AstarConstants.USERVALID_EVENT);
    }

    public void execute() {
        post("api/userInfo", params());
    }

    @Override
    protected void store(Object data, Map<String, String> params) {
        CacheObject.getInstance().putString("userDataInfo", JSON.toJSONString(data));
    }
}
