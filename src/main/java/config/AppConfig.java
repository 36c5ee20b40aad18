package config;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings. A Java system property of the same name overrides a value, which is how tests and
 * the start command point the app at the local stand-in of the push-service API.
 */
public class AppConfig {
    public static AppConfig instance;

    private final Map<String, String> values;

    public AppConfig(int capacity, boolean testBinary) {
        values = new HashMap<>(capacity);
        values.put("app.id", "kr.co.fenlera.base");
        values.put("app.testBinary", testBinary ? "YES" : "NO");
        values.put("api.url", "https://app.pushservice.example/api");
        values.put("api.key", "");
    }

    public String getConfigValue(String key) {
        String value = System.getProperty(key);
        return value != null ? value : values.get(key);
    }
}
