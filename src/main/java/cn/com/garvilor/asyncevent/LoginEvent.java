/*
 * Posts email, password and AstarUtility.getUUID() to api/login. sendsToken is false, so no cached
 * token is added, and the base class calls store only when the code is 0.
 */
package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.utils.AstarUtility;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Logs in with {email, password}. On success stores userData {email, token}, userDataInfo and
 * uXXX {u, p, t = session end, epoch ms} for the automatic login.
 */
public class LoginEvent extends BaseAsyncEvent {

    public LoginEvent(Context ctx) {
        super(ctx, AstarConstants.SECOND_EVENT);
    }

    public void execute(String[] params) {
        post("api/login", params("email", params[0], "password", params[1], "uuid", AstarUtility.getUUID()));
    }

    @Override
    protected boolean sendsToken() {
        return false;
    }

    @Override
    protected void store(Object data, Map<String, String> params) {
        // The cast assumes data is a JSON object. The token kept here is the one the base request
        // adds to later calls.
        JSONObject d = (JSONObject) data;
        JSONObject userData = new JSONObject();
        userData.put("email", d.getString("email"));
        userData.put("token", d.getString("token"));
        CacheObject.getInstance().putString("userData", userData.toJSONString());

        JSONObject userDataInfo = new JSONObject();
        // Each key is copied unchanged, and a key missing from data gives null there.
        for (String key : new String[]{"username", "email", "level", "leftTime", "expiration"}) {
            userDataInfo.put(key, d.get(key));
        }
        CacheObject.getInstance().putString("userDataInfo", userDataInfo.toJSONString());

        JSONObject uXXX = new JSONObject();
        // u and p are taken from the sent form, not from the answer, so they are the values the
        // user typed.
        uXXX.put("u", params.get("email"));
        uXXX.put("p", params.get("password"));
        // getLongValue yields 0 when expire is absent.
        uXXX.put("t", d.getLongValue("expire"));
        CacheObject.getInstance().putString("uXXX", uXXX.toJSONString());
    }
}
