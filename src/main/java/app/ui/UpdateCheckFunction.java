/*
 * Supplies a Kotlin one-argument function with two behaviours chosen by an action code: mode 0
 * checks a permission string and returns a Boolean, while any other mode takes AppUpdateInfo, may
 * start a Play Core update flow through the activity, and returns Unit.
 */
package app.ui;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kr.co.fenlera.base.core.WMainActivity;

public final class UpdateCheckFunction implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0:
                String permission = (String) obj;
                // Returns true when the permission is not granted, so a granted permission yields
                // false.
                return ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED;
            default:
                AppUpdateInfo updateInfo = (AppUpdateInfo) obj;
                // Covers both a newly available update and one that is already in progress.
                if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE || updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // Immediate is preferred over flexible; if neither type is allowed, nothing is
                    // launched.
                    if(updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        this.activity.getAppUpdateManager().startUpdateFlowForResult(updateInfo, this.activity.intentSenderLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                    } else if (updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        // The listener is registered before the flexible flow starts, so install
                        // state changes from that flow reach it.
                        this.activity.getAppUpdateManager().registerListener(new InstallStateListener(this.activity));
                        this.activity.getAppUpdateManager().startUpdateFlowForResult(updateInfo, this.activity.intentSenderLauncher, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build());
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
