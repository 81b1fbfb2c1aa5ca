/*
 * init must run before getInstance, which returns null until then; App calls init in onCreate.
 * Values live in the private preferences file sp_cache, and put writes them asynchronously with
 * apply.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string cache on SharedPreferences; the Application gives it its context.
 */
public final class SpCache {
    private static SpCache instance;
    private final SharedPreferences preferences;

    private SpCache(Context context) {
        preferences = context.getSharedPreferences("sp_cache", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new SpCache(context);
    }

    public static SpCache getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * An empty string when nothing is stored.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }
}
