/*
 * Wraps one of three static BridgeEvent calls, selected by an action code, in a Runnable carrying
 * a string and a BridgeEvent.
 */
package app.bridge;

import kr.co.fenlera.base.component.BridgeEvent;

public final class BridgeEventRunnable implements Runnable {

    public final int action;
    
    @Override
    public final void run() {
    	switch (this.action) {
			case 0:
				BridgeEvent.scannerOnUi(this.bridgeEvent, this.value);
				return;
			case 1:
				BridgeEvent.movePageOnUi(this.bridgeEvent, this.value);
				return;
			// Any action besides 0 and 1 lands here, and this call takes the string before the
			// BridgeEvent.
			default:
				BridgeEvent.browserUrlOnUi(this.value, this.bridgeEvent);
				return;
		}
    }

    /**
     * Presets action 2, which reaches the default branch.
     */
    public BridgeEventRunnable(String str, BridgeEvent bridgeEvent) {
    	this.action = 2;
        this.value = str;
        this.bridgeEvent = bridgeEvent;
    }

    public BridgeEventRunnable(BridgeEvent bridgeEvent, String str, int i) {
        this.action = i;
        this.bridgeEvent = bridgeEvent;
        this.value = str;
    }
    
    public final String value;
	public final BridgeEvent bridgeEvent;
}
