package cn.com.garvilor.asyncevent;

import cn.com.garvilor.param.CacheObject;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Loads the newest version's data and stores it as `versionData`
 * {updateVersion, updateUrl, updateInfo, forceUpdate}.
 */
public class CheckVersionEvent extends BaseAsyncEvent {

    public CheckVersionEvent() {
        // There is no context or type, so a failed result has a null message and a null type.
        super(null, null);
    }

    public void execute() {
        post("api/version", params());
    }

    @Override
    protected void store(Object data, Map<String, String> params) {
        // The whole answer data replaces the cached versionData.
        CacheObject.getInstance().putString("versionData", JSON.toJSONString(data));
    }
}
