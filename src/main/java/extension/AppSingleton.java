/*
 * Passes each web view and intent hook to the registered extension modules in list order.
 * Settings, JavaScript interfaces and intents go to each module in turn. The user agent is passed
 * through the chain, and each module gets the previous module's result. With no modules, nothing
 * is applied and the agent comes back as given.
 */
package extension;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** Registry of the app's extension modules; each call hands its subject to every registered module. */
public class AppSingleton {
    public static AppSingleton instance = new AppSingleton();

    /**
     * Builds the registry again if the public field has been set to null.
     */
    public static synchronized AppSingleton getInstance() {
        if (instance == null) {
            instance = new AppSingleton();
        }
        return instance;
    }

    /** An extension module. */
    public interface Module {
        void applySettings(WebSettings settings);

        String getAgent(String agent);

        void addJavascriptInterfaces(WebView webView);

        void onIntent(Activity activity, Intent intent);
    }

    public final List<Module> listeners = new ArrayList<>();

    public void applySettings(WebSettings settings) {
        for (Module module : listeners) module.applySettings(settings);
    }

    public String getAgent(String agent) {
        for (Module module : listeners) agent = module.getAgent(agent);
        return agent;
    }

    public void addJavascriptInterfaces(WebView webView) {
        for (Module module : listeners) module.addJavascriptInterfaces(webView);
    }

    public void onIntent(Activity activity, Intent intent) {
        for (Module module : listeners) module.onIntent(activity, intent);
    }
}
