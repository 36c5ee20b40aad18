/*
 * Wraps one of two static BridgeEvent calls in a Runnable, picked by an action code and applied to
 * the stored BridgeEvent.
 */
package app.bridge;

import kr.co.fenlera.base.component.BridgeEvent;

public final class BridgeEventTask implements Runnable {

    public final int action;

    @Override
    public final void run() {
        // Action 0 goes to the notice path; any other value goes to settings.
        switch (this.action) {
            case 0:
                BridgeEvent.goNoticeOnUi(this.bridgeEvent);
                return;
            default:
                BridgeEvent.goSettingOnUi(this.bridgeEvent);
                return;
        }
    }

    public BridgeEventTask(BridgeEvent bridgeEvent, int i) {
        this.action = i;
        this.bridgeEvent = bridgeEvent;
    }
    
    public final BridgeEvent bridgeEvent;
}
