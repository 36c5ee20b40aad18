package res;

import kr.co.fenlera.base.R;

/** R.layout under the name the code reads. */
public final class LayoutIds {
    public static final int activity_main = R.layout.activity_main;
    public static final int activity_noti = R.layout.activity_noti;
    public static final int d_push_agree = R.layout.d_push_agree;
    public static final int fragment_web_root = R.layout.fragment_web_root;
    public static final int view_intro = R.layout.view_intro;
}
