/*
 * Asks the backend at api/activityConfig with only the shared lang and token parameters. When the
 * answer's code is 0, it caches the data re-serialized as JSON, and the ACTIVITY_CONFIG type lets
 * a listener tell this result apart from others.
 */
package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.CacheObject;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Loads the promotion setting and stores it as `activityConfig` {app_config_award}.
 */
public class ActivityConfigEvent extends BaseAsyncEvent {

    public ActivityConfigEvent(Context ctx) {
        super(ctx, AstarConstants.ACTIVITY_CONFIG);
    }

    public void execute() {
        post("api/activityConfig", params());
    }

    @Override
    protected void store(Object data, Map<String, String> params) {
        CacheObject.getInstance().putString("activityConfig", JSON.toJSONString(data));
    }
}
