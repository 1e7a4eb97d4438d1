/*
 * Maps a package to integer install states and decides which states are final. getInstallState
 * returns STATE_NONE for a null name and STATE_INSTALLED_360 when the safety-mode check matches;
 * otherwise it returns the state ApkUtils derives from the installed app and version code.
 */
package com.game.store.modulation.download;

import android.text.TextUtils;

import com.component.factory.ComponentSettings;
import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.SafetyFieldUtils;

public class InstallStateUtils {

    public static final int STATE_NONE = 0;
    public static final int STATE_INSTALLED = 1;
    public static final int STATE_UPDATABLE = -1;
    public static final int STATE_INSTALLED_360 = -3;
    public static final int STATE_INVALID = -2;

    public static boolean isSupported(String packageName, int versionCode, boolean localOnly) {
        return true;
    }


    /**
     * 最终状态，即各种业务是否要停留的状态
     */
    public static boolean isFinished(int state, boolean contains360) {
        // The final states differ by mode: with contains360, STATE_UPDATABLE (-1) is not final but
        // STATE_INSTALLED_360 (-3) is; STATE_INVALID (-2) is final in neither.
        if (contains360) {
            return (state == STATE_NONE || state == STATE_INSTALLED_360);
        } else {
            return (state == STATE_NONE || state == STATE_INSTALLED || state == STATE_UPDATABLE);
        }
    }

    public static boolean isInstalled(int state) {
        return state == STATE_INSTALLED;
    }

    public static boolean isUpdatable(int state) {
        return state == STATE_UPDATABLE;
    }

    public static int getInstallState(String packageName, int versionCode, boolean includeInQueue) {
        PredicateUtils.safeCheck(TextUtils.isEmpty(packageName) ? false : true);
        if (packageName == null) {
            return STATE_NONE;
        }
        // This check runs before ApkUtils, so a match here wins over the real install state.
        if (SafetyFieldUtils.isInstallFor360OS(packageName, ComponentSettings.getSafetyMode())) {
            return STATE_INSTALLED_360;
        }
        return ApkUtils.getInstallState(ApkUtils.getInstalledApp(ContextUtils.getApplicationContext(), packageName),
                versionCode, includeInQueue);
    }
}
