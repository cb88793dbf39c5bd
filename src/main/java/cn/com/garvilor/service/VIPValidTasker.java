package cn.com.garvilor.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

import java.text.ParseException;
import java.util.Date;

import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.TempCacheObject;

/**
 * Checks every minute whether the user's VIP time has run out while a VIP line is in use, and then
 * asks the callback to stop the proxy.
 */
public class VIPValidTasker {
    private static final long CHECK_PERIOD_MS = 60_000L;
    private static final VIPValidTasker INSTANCE = new VIPValidTasker();

    /**
     * Bound to the main looper, so each check and stopProxy run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    public interface Callback {
        void stopProxy();
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // The callback is read on every run, so one set later still takes effect; with none
            // set, the check only reschedules.
            if (callback != null && isVipTimeOver() && isOnVipLine()) {
                callback.stopProxy();
            }
            // Re-posts itself after every run, so once started it repeats each minute; nothing in
            // this class removes it.
            handler.postDelayed(this, CHECK_PERIOD_MS);
        }
    };

    public static VIPValidTasker getInstance() {
        return INSTANCE;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Starts the periodic check on the main thread. */
    public void startTask(Context context) {
        // Each call posts another chain of checks; callers read this flag to start the task only
        // once.
        TempCacheObject.isConnectionedUserValidService = true;
        handler.postDelayed(check, CHECK_PERIOD_MS);
    }

    /** True when userDataInfo's expiration ("yyyy-MM-dd HH:mm:ss") has passed. */
    private static boolean isVipTimeOver() {
        String userDataInfo = CacheObject.getInstance().getString("userDataInfo", "");
        if (StringUtils.isBlank(userDataInfo)) {
            return false;
        }
        String expiration = JSONObject.parseObject(userDataInfo).getString("expiration");
        if (StringUtils.isBlank(expiration)) {
            return false;
        }
        try {
            // An unparsable date counts as not expired, as does a missing user record or
            // expiration field.
            return DateUtils.parseDate(expiration, "yyyy-MM-dd HH:mm:ss").before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /** True when the current line is a VIP line ("vip" "1") of the stored line list. */
    private static boolean isOnVipLine() {
        String currentLine = CacheObject.getInstance().getString("currentLine", "");
        String lines = CacheObject.getInstance().getString("line", "");
        if (StringUtils.isAnyBlank(currentLine, lines)) {
            return false;
        }
        String id = JSONObject.parseObject(currentLine).getString("id");
        JSONArray lineArr = JSONArray.parseArray(lines);
        for (int i = 0; i < lineArr.size(); i++) {
            JSONObject line = lineArr.getJSONObject(i);
            // The current line's "id" is matched against each line's "node_id"; a current line
            // missing from the list counts as not VIP.
            if (StringUtils.equals(id, line.getString("node_id"))) {
                return "1".equals(line.getString("vip"));
            }
        }
        return false;
    }
}
