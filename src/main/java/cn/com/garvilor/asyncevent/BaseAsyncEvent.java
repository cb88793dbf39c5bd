package cn.com.garvilor.asyncevent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.ResultStatusCurrent;
import cn.com.garvilor.utils.AstarUtility;
import cn.com.garvilor.utils.MultiLanguageUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.garvilor.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared request work of the backend events: posts a form to AstarUtility.getRootUrl() + path,
 * reads the {code, msg, data} answer, lets the event store the data of a successful answer and
 * hands the result (with the event's type) to the listener on the main thread.
 */
public abstract class BaseAsyncEvent {

    /** Code of a request that got no usable answer. */
    private static final int CODE_NETWORK_ERROR = -1;

    /**
     * This applies to connecting and to reading separately, so an unreachable root ends the
     * request after about 15 s per phase instead of hanging the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    /** May be null (events started without a context). */
    protected final Context ctx;
    /**
     * Null for events made without a context (CheckVersionEvent, RootUrlEvent). It is copied into
     * every result.
     */
    private final Integer type;
    private InitDataResultListener listener;

    protected BaseAsyncEvent(Context ctx, Integer type) {
        this.ctx = ctx;
        this.type = type;
    }

    public void setInitDataResultListener(InitDataResultListener listener) {
        this.listener = listener;
    }

    /** Key/value pairs to a form parameter map. */
    protected static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // Keys and values alternate, so the count must be even; a key without a value throws.
        // LinkedHashMap sends the pairs in call order, and a repeated key keeps its first place
        // but takes the later value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Runs the request on a worker thread; the result reaches the listener on the main thread. */
    protected void post(String path, Map<String, String> params) {
        // Each call starts its own thread, with no queue. Two events may answer in either order.
        new Thread(() -> {
            ResultStatusCurrent result = request(path, params);
            // Listeners run on the main looper, so they may touch views directly.
            new Handler(Looper.getMainLooper()).post(() -> deliver(result));
        }).start();
    }

    /** Called on the main thread with the result. */
    protected void deliver(ResultStatusCurrent result) {
        // Without a listener the result is dropped, but store() has already run.
        if (listener != null) {
            listener.asyncInitDataResultListener(result);
        }
    }

    /** Stores the data of a successful answer; params are the ones sent. */
    protected void store(Object data, Map<String, String> params) {
    }

    /** Whether the session token goes with the request (not for login and register). */
    protected boolean sendsToken() {
        return true;
    }

    /**
     * Posts the form on the calling thread. When no answer comes, lineIndex moves on by one so
     * the next request tries the next root.
     */
    protected ResultStatusCurrent request(String path, Map<String, String> params) {
        ResultStatusCurrent result = new ResultStatusCurrent();
        result.setType(type);
        // This changes the caller's map: lang and token are added, so store() sees them as well.
        // Any lang given by the event is replaced.
        params.put("lang", lang());
        String userData = CacheObject.getInstance().getString("userData", "");
        // userData is written by LoginEvent. Before any login, no token is sent.
        if (sendsToken() && StringUtils.isNotBlank(userData)) {
            params.put("token", JSONObject.parseObject(userData).getString("token"));
        }
        JSONObject answer;
        try {
            // Paths like "api/login" are appended with no separator, so the root has to end with
            // '/'. The root is read per request, so a lineIndex change made by an earlier failure
            // takes effect here.
            answer = JSON.parseObject(send(AstarUtility.getRootUrl() + path, params));
        } catch (IOException | JSONException e) {
            int index = CacheObject.getInstance().getInt("lineIndex", 0);
            CacheObject.getInstance().putInt("lineIndex", index + 1);
            result.setCode(CODE_NETWORK_ERROR);
            // Events without a context get a null message.
            result.setMsg(ctx == null ? null : ctx.getString(R.string.accounts_network_error));
            return result;
        }
        // The server's code passes through unchanged. 0 means success; any other code keeps the
        // server's msg.
        result.setCode(answer.getInteger("code"));
        result.setMsg(answer.getString("msg"));
        if (result.getCode() == 0) {
            // This runs on the worker thread before deliver(), so the cache is already updated
            // when the listener hears of the success.
            store(answer.get("data"), params);
        }
        return result;
    }

    /** "zh" or "en": the app language where a context exists, else the saved or system one. */
    private String lang() {
        if (ctx != null) {
            return AstarUtility.getParamLocal(ctx);
        }
        String lang = AstarUtility.getLangCache();
        if (StringUtils.isBlank(lang)) {
            lang = MultiLanguageUtils.getSysPreferredLocale().getLanguage();
        }
        // Every language other than "zh" is sent as "en", e.g. "fr" becomes "en".
        return "zh".equals(lang) ? "zh" : "en";
    }

    private static String send(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // A null value is sent as an empty value. URLEncoder turns spaces into '+'.
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(StringUtils.defaultString(e.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body must be written and the stream closed before getInputStream(), which sends
            // the request.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
                // The answer is decoded as UTF-8 whatever charset the server declares.
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // This also runs when writing or reading throws.
            conn.disconnect();
        }
    }
}
