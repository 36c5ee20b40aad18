/*
 * Routes a dialog button click to one of two static BridgeEvent handlers chosen by an action code
 * fixed at construction.
 */
package app.bridge;

import android.content.DialogInterface;

import app.ui.BaseActivity;
import kr.co.fenlera.base.component.BridgeEvent;

public final class BridgeEventClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        // Action 0 goes to the agree handler; any other value, not only 1, goes to the refuse
        // handler.
        switch (this.action) {
            case 0:
                BridgeEvent.marketingAgreeClick(this.activity, dialogInterface, i);
                return;
            default:
                BridgeEvent.marketingRefuseClick(this.activity, dialogInterface, i);
                return;
        }
    }

    public BridgeEventClickListener(BaseActivity baseActivity, int i) {
        this.action = i;
        this.activity = baseActivity;
    }
    public final int action;
    public final BaseActivity activity;
}
