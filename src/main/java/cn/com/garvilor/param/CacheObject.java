package cn.com.garvilor.param;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key-value cache of the app (user data, lines, settings), kept in SharedPreferences.
 * initCache must run before the first read or write; the application does it in attachBaseContext.
 */
public class CacheObject {

    /**
     * Created eagerly, but preferences stay null until initCache runs, so an earlier get or put
     * throws a NullPointerException.
     */
    private static final CacheObject INSTANCE = new CacheObject();

    private SharedPreferences preferences;

    private CacheObject() {
    }

    public static CacheObject getInstance() {
        return INSTANCE;
    }

    public void initCache(Context context) {
        preferences = context.getSharedPreferences("fst_cache", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background; the next get sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
