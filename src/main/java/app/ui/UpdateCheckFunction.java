package app.ui;

import androidx.core.content.ContextCompat;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kr.co.fenlera.base.core.WMainActivity;

public final class UpdateCheckFunction implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0:
                // True when the permission is still missing, since checkSelfPermission returns 0
                // only when it is granted.
                String it = (String) obj;
                int code = WMainActivity.defaultCode;
                return Boolean.valueOf(ContextCompat.checkSelfPermission(this.activity, it) != 0);
            default:
                AppUpdateInfo it2 = (AppUpdateInfo) obj;
                int i = WMainActivity.defaultCode;
                // 2/3: update available or already in progress; type 1 = immediate, 0 = flexible
                if (it2.updateAvailability() == 2 || it2.updateAvailability() == 3) {
                    // An immediate update is preferred. A flexible update is tried only when
                    // immediate is not allowed, and nothing starts if neither is.
                    if(it2.isUpdateTypeAllowed(1)) {
                        this.activity.getAppUpdateManager().startUpdateFlowForResult(it2, this.activity.intentSenderLauncher, AppUpdateOptions.newBuilder(1).build());
                    } else if (it2.isUpdateTypeAllowed(0)) {
                        // The install-state listener is registered before the flexible flow
                        // starts, so no state change from that flow is missed.
                        this.activity.getAppUpdateManager().registerListener(new InstallStateListener(this.activity));
                        this.activity.getAppUpdateManager().startUpdateFlowForResult(it2, this.activity.intentSenderLauncher, AppUpdateOptions.newBuilder(0).build());
                    }
                }
                return Unit.INSTANCE;
        }
    }
    public UpdateCheckFunction(WMainActivity wMainActivity, int a) {
        this.action = a;
        this.activity = wMainActivity;
    }
    public final WMainActivity activity;
    public final int action;
}
