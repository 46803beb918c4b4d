// Stand-in for Firebase Remote Config, which no registry here serves. Its server is a map that
// starts empty and that only a test's own call fills.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
  private static final Map<String, String> serverValues = new HashMap<>();
  private static FirebaseRemoteConfig instance;
  private volatile Map<String, String> defaults = new HashMap<>();
  private volatile Map<String, String> activated = new HashMap<>();

  private FirebaseRemoteConfig() {
  }

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) {
      instance = new FirebaseRemoteConfig();
    }
    return instance;
  }

  /** For a test's own call: what the server holds from now on. */
  public static synchronized void setServerValues(Map<String, ?> values) {
    serverValues.clear();
    serverValues.putAll(asStrings(values));
  }

  public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
    this.defaults = asStrings(defaults);
    return Tasks.forResult(null);
  }

  /** Completes with whether anything new was activated. */
  public Task<Boolean> fetchAndActivate() {
    Map<String, String> fetched;
    synchronized (FirebaseRemoteConfig.class) {
      fetched = new HashMap<>(serverValues);
    }
    boolean changed = !fetched.equals(activated);
    activated = fetched;
    return Tasks.forResult(changed);
  }

  public boolean getBoolean(String key) {
    return Boolean.parseBoolean(getString(key));
  }

  public long getLong(String key) {
    try {
      return Long.parseLong(getString(key));
    } catch (NumberFormatException notANumber) {
      return 0L;
    }
  }

  /** The activated value, else the default, else "". */
  public String getString(String key) {
    String value = activated.get(key);
    if (value == null) {
      value = defaults.get(key);
    }
    return value == null ? "" : value;
  }

  private static Map<String, String> asStrings(Map<String, ?> values) {
    Map<String, String> strings = new HashMap<>();
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      strings.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    return strings;
  }
}
