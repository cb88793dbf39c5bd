package cn.com.garvilor.asyncevent;

import cn.com.garvilor.param.CacheObject;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Loads the list of backend roots and DNS servers and stores them as `rootUrl` and `rootDns`.
 */
public class RootUrlEvent extends BaseAsyncEvent {

    public RootUrlEvent() {
        // This asks the current root for the list of roots. Without a context, a failure has a
        // null message.
        super(null, null);
    }

    public void execute() {
        post("api/rootUrl", params());
    }

    @Override
    protected void store(Object data, Map<String, String> params) {
        JSONObject d = (JSONObject) data;
        // Both values are kept as the raw strings from the answer.
        CacheObject.getInstance().putString("rootUrl", d.getString("rootUrl"));
        CacheObject.getInstance().putString("rootDns", d.getString("rootDns"));
    }
}
