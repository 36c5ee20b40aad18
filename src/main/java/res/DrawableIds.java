package res;

import kr.co.fenlera.base.R;

/** R.drawable under the name the code reads. */
public final class DrawableIds {
    public static final int ic_launcher = R.drawable.ic_launcher;
}
