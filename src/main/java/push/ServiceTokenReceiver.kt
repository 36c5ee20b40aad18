package push

import kr.co.fenlera.base.core.gcm.WFirebaseMessageService

/** Stores the FCM token the token task answers. */
class ServiceTokenReceiver(val service: WFirebaseMessageService, val kind: Int) : SuccessCallback {
    override fun invoke(result: Any?) {
        service.storeGcmKey(result as String)
    }
}
