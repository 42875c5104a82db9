// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): its package does not resolve here, and no Firebase server.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig, without a server. The "server"
 * holds what the run staged with stageRemoteValues; with nothing staged, fetch fails as it does
 * offline. fetch takes the staged values, activate makes the fetched values active. Reads look at
 * the active values, then the defaults, then the static defaults ("" and false); a boolean is true
 * for 1, true, t, yes, y, on (any case), else false. Values are kept as strings, as the real
 * library keeps them (a default of 2.0 reads back as "2.0").
 */
public class FirebaseRemoteConfig {

    private static final Pattern TRUE_VALUES = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;
    private static Map<String, String> stagedValues;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activeValues = new HashMap<>();
    private Map<String, String> fetchedValues;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Test/run hook: the values the remote config server answers the next fetches with; null
     * makes the server unreachable again (fetch fails).
     */
    public static synchronized void stageRemoteValues(Map<String, ?> values) {
        stagedValues = values == null ? null : asStrings(values);
    }

    /** Test hook: forgets staged, fetched, active values and defaults (a fresh install). */
    public static synchronized void reset() {
        stagedValues = null;
        instance = null;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        synchronized (FirebaseRemoteConfig.class) {
            defaults.clear();
            defaults.putAll(asStrings(defaultsMap));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (FirebaseRemoteConfig.class) {
            if (stagedValues == null) {
                return Tasks.forException(new Exception("Remote config server not reachable"));
            }
            fetchedValues = new HashMap<>(stagedValues);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        synchronized (FirebaseRemoteConfig.class) {
            if (fetchedValues == null) {
                return Tasks.forResult(false);
            }
            activeValues.clear();
            activeValues.putAll(fetchedValues);
            fetchedValues = null;
        }
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        String value = lookUp(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = lookUp(key);
        return value != null && TRUE_VALUES.matcher(value).matches();
    }

    private String lookUp(String key) {
        synchronized (FirebaseRemoteConfig.class) {
            String value = activeValues.get(key);
            return value != null ? value : defaults.get(key);
        }
    }

    private static Map<String, String> asStrings(Map<String, ?> values) {
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            strings.put(entry.getKey(), value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value));
        }
        return strings;
    }
}
