package values;

import kr.co.fenlera.base.R;

/** R.string under the name the code reads. */
public final class StringRes {
    public static final int app_schema = R.string.app_schema;
}
