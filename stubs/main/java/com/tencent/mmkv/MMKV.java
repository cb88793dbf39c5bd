// Stand-in for the MMKV key-value library (com.tencent:mmkv), whose native core cannot load on the
// JVM: a small store on SharedPreferences, one preferences file per id.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;

    private static Context appContext;
    private final String id;

    private MMKV(String id) {
        this.id = id;
    }

    /** Must run before the first mmkvWithID; returns the root folder of the store. */
    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        return new File(appContext.getFilesDir(), "mmkv").getAbsolutePath();
    }

    /** The store named id; the mode is kept for the caller's sake (one process here). */
    public static MMKV mmkvWithID(String id, int mode) {
        // The mode is ignored here, unlike MMKV, where multi-process mode shares a store between
        // processes.
        return new MMKV(id);
    }

    // Looked up on each call, so a store always uses the context of the latest initialize.
    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("mmkv_" + id, Context.MODE_PRIVATE);
    }

    /** A null value removes the key. */
    public void encode(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void encode(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void encode(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void encode(String key, Set<String> value) {
        prefs().edit().putStringSet(key, value).apply();
    }

    public String decodeString(String key) {
        return prefs().getString(key, null);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /** A copy the caller may change. */
    public Set<String> decodeStringSet(String key) {
        Set<String> set = prefs().getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }

    public String[] allKeys() {
        return prefs().getAll().keySet().toArray(new String[0]);
    }
}
