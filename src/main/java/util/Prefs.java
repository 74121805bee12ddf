/*
 * Keeps the game's settings in one private SharedPreferences file and buffers puts in memory until
 * commit writes them all at once. Every typed getter goes through getString, so a pending value
 * wins over the stored one and is parsed the same way. Callers share one instance, which is
 * replaced when a different application context appears.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's settings over SharedPreferences. Values are written as strings and read back typed:
 * getBoolean parses "true", getInt "100". Puts are held until commit() writes them; needsSave()
 * tells whether any are pending. Reads see pending puts at once.
 */
public class Prefs {
    private static final String FILE_NAME = "game_prefs";
    private static Prefs instance;

    private final Context appContext;
    private final SharedPreferences preferences;
    /**
     * Key to string value; a key appears here only between its put and the next commit.
     */
    private final Map<String, String> pending = new HashMap<>();

    private Prefs(Context appContext) {
        this.appContext = appContext;
        this.preferences = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application; a new application (as after a restart) gets a new one.
     */
    public static synchronized Prefs getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (instance == null || instance.appContext != appContext) {
            instance = new Prefs(appContext);
        }
        return instance;
    }

    /**
     * True when values were put since the last commit.
     */
    public static synchronized boolean needsSave() {
        // Looks only at the current instance; before any getInstance call it is false.
        return instance != null && !instance.pending.isEmpty();
    }

    public synchronized void putString(String key, String value) {
        pending.put(key, value);
    }

    /**
     * Writes the pending values to storage.
     */
    public synchronized void commit() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously on the calling thread, and the buffer is cleared only
        // afterwards, so values stay readable throughout; a null value passed to the editor
        // removes the key.
        editor.commit();
        pending.clear();
    }

    public synchronized String getString(String key, String def) {
        if (pending.containsKey(key)) {
            return pending.get(key);
        }
        return preferences.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getString(key, null);
        if (value == null) {
            return def;
        }
        // Any text but "true", ignoring case, reads as false, not as def.
        return Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int def) {
        try {
            String value = getString(key, null);
            // Trimmed, so " 100 " reads as 100; text that does not parse returns def.
            return value != null ? Integer.parseInt(value.trim()) : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            String value = getString(key, null);
            return value != null ? Long.parseLong(value.trim()) : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
