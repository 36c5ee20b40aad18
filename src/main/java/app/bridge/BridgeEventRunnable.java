package app.bridge;

import kr.co.fenlera.base.component.BridgeEvent;

public final class BridgeEventRunnable implements Runnable {

    public final int action;
    
    @Override
    public final void run() {
    	switch (this.action) {
			case 0:
				BridgeEvent.GOBoOk50$lambda$109(this.value, this.bridgeEvent);
				return;
			case 1:
				BridgeEvent.GOBooK1$lambda$107(this.value, this.bridgeEvent);
				return;
			default:
				BridgeEvent.GOBooK2$lambda$108(this.value, this.bridgeEvent);
				return;
		}
    }

    /**
     * This form always sets action 2, which lands in the default branch, the same as any action
     * other than 0 or 1.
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
