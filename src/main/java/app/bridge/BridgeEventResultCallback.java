/*
 * Forwards an activity result, with the stored BridgeEvent and string, to a static BridgeEvent
 * handler picked by an action code.
 */
package app.bridge;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import kr.co.fenlera.base.component.BridgeEvent;

public final class BridgeEventResultCallback implements ActivityResultCallback {

    public final int action;

    @Override
    public final void onActivityResult(Object obj) {
        // Action 0 takes the scan path and any other value takes the contact path; a result that
        // is not an ActivityResult throws ClassCastException.
        switch (this.action) {
	        case 0:
	            BridgeEvent.scanResult(this.bridgeEvent, this.value, (ActivityResult) obj);
	            return;
	        default:
	            BridgeEvent.contactResult(this.bridgeEvent, this.value, (ActivityResult) obj);
	            return;
        }
    }

    public BridgeEventResultCallback(BridgeEvent bridgeEvent, String str, int i) {
        this.action = i;
        this.bridgeEvent = bridgeEvent;
        this.value = str;
    }
 
    public final String value;
	public final BridgeEvent bridgeEvent;
}
