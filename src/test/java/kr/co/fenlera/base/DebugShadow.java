package kr.co.fenlera.base;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps no debugging switch: this one records it. */
@Implements(WebView.class)
public class DebugShadow extends ShadowWebView {
    static boolean on;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        on = enabled;
    }
}
