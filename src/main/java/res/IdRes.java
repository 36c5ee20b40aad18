package res;

import kr.co.fenlera.base.R;

/** R.id under the name the code reads. */
public final class IdRes {
    public static final int main_fragment = R.id.main_fragment;
    public static final int wisa_intro_splash = R.id.wisa_intro_splash;
    public static final int wisa_marketing_webview = R.id.wisa_marketing_webview;
    public static final int wisa_navibar = R.id.wisa_navibar;
    public static final int wisa_webview = R.id.wisa_webview;
}
