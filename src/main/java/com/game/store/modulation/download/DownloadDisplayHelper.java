/*
 * Draws a download record's status on the circular button, the progress bar's description, the
 * size and speed texts and the paused tips bar. An item counts as installed when the package's
 * installed versionCode is at least the item's. Otherwise the item's newest record decides the
 * button, and with no record the button resets. Speed is worked out from the bytes and time saved
 * for each download id on the previous call.
 */
package com.game.store.modulation.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.component.factory.ComponentFactory;
import com.game.store.appui.R;
import com.game.store.widget.DownloadProgressBar;
import com.norretro.circular.progress.button.CircularProgressButton;
import com.product.info.base.card.model.BaseTemplateItem;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a download record (or a list item) on the download button and the progress views.
 */
public class DownloadDisplayHelper {

    /** Last bytes and time seen per download id, for the speed text. */
    private static final Map<String, long[]> lastBytes = new HashMap<String, long[]>();

    /** Open when the item's app is installed at its version or newer, else its record's state. */
    public static void bindButton(CircularProgressButton button, BaseTemplateItem item, int style) {
        // Finds the record with the highest versionCode whose serverId is the item id. It is null
        // for an empty id or when nothing matches.
        QHDownloadResInfo info = ComponentFactory.resInfoManager.getInfo(item.getId());
        if (isInstalled(item.packageName, item.versionCode)) {
            button.setProgress(CircularProgressButton.STATUS_OPEN, 0);
        } else if (info != null) {
            bindButton(button, info, style);
        } else {
            button.setProgress(CircularProgressButton.STATUS_RESET, 0);
        }
    }

    public static void bindButton(CircularProgressButton button, QHDownloadResInfo info, int style) {
        // The second setProgress argument is 1 only while the status is STATUS_RUNNING, and 0 for
        // every other status.
        button.setProgress(buttonState(info), info.mStatus == DownloadConsts.STATUS_RUNNING ? 1 : 0);
    }

    private static int buttonState(QHDownloadResInfo info) {
        int status = info.mStatus;
        // Codes 190 and 191 show as waiting, and 192 shows as a percentage.
        if (status == 190 || status == 191) {
            return CircularProgressButton.STATUS_WAITING;
        } else if (status == 192) {
            // Progress is capped at 99, so a record reporting 100 while still at 192 shows 99
            // until its status changes.
            return Math.min(99, info.getProgress());
        } else if (DownloadConsts.isPausingOrPaused(status) || status == 10495 || status == 10496) {
            return CircularProgressButton.STATUS_PAUSE;
        } else if (DownloadConsts.isStatusSuccess(status)) {
            // Success is checked against the installed version, so a finished but not yet
            // installed package shows complete rather than open.
            return isInstalled(info.resPackageName, info.versionCode)
                    ? CircularProgressButton.STATUS_OPEN : CircularProgressButton.STATUS_COMPLETE;
        } else if (DownloadConsts.isDownloadError(status)) {
            return CircularProgressButton.STATUS_ERROR;
        }
        return CircularProgressButton.STATUS_RESET;
    }

    private static boolean isInstalled(String packageName, int versionCode) {
        // A null PackageInfo counts as not installed. For example, installed versionCode 5 against
        // an item's 6 gives false, and 6 against 6 gives true.
        PackageInfo installed = ComponentFactory.packageHelper.getPackageInfo(packageName);
        return installed != null && installed.versionCode >= versionCode;
    }

    /** Waiting, running or paused: the progress views are shown. */
    public static boolean isDownloading(QHDownloadResInfo info) {
        return info != null && (DownloadConsts.isStatusDownloading(info.mStatus)
                || DownloadConsts.isPausingOrPaused(info.mStatus));
    }

    public static void bindProgress(Context context, QHDownloadResInfo info, DownloadProgressBar bar) {
        bar.setContentDescription(info.getProgress() + "%");
    }

    /** "done/total" on the left, the speed (or the paused word) on the right. */
    public static void bindSizeText(Context context, TextView left, TextView right, QHDownloadResInfo info) {
        left.setText(Formatter.formatShortFileSize(context, info.mCurrentBytes) + "/"
                + Formatter.formatShortFileSize(context, info.mTotalBytes));
        long now = TimeUtils.currentTimeMillis();
        long[] last = lastBytes.get(info.downloadId);
        // Any status other than running drops the saved sample, so speed after a resume is
        // measured afresh and not across the pause.
        if (info.mStatus != DownloadConsts.STATUS_RUNNING) {
            lastBytes.remove(info.downloadId);
            right.setText(DownloadConsts.isPausingOrPaused(info.mStatus) ? R.string.download_paused : R.string.download_waiting);
            return;
        }
        // No speed is written on the first running sample, or when the clock has not moved, which
        // also avoids a divide by zero. For example, 2,000,000 more bytes over 500 ms gives
        // 2,000,000 × 1000 / 500 = 4,000,000 bytes per second.
        if (last != null && now > last[1]) {
            // Clamped at zero in case the byte count fell since the last sample.
            long perSecond = Math.max(0, (info.mCurrentBytes - last[0]) * 1000 / (now - last[1]));
            right.setText(Formatter.formatShortFileSize(context, perSecond) + "/s");
        }
        // The sample is stored on every running call, so the next call measures speed from this
        // point.
        lastBytes.put(info.downloadId, new long[]{info.mCurrentBytes, now});
    }

    /** While paused the yellow bar tells so and offers to go on; otherwise the description shows. */
    public static void bindTips(Context context, QHDownloadResInfo info, TextView desc, TextView leftTips,
            TextView rightAction, View tipsBar) {
        boolean paused = DownloadConsts.isPausingOrPaused(info.mStatus);
        // Each view may be null and is then skipped. The tips bar and the description swap
        // visibility as the record pauses or goes on.
        if (tipsBar != null) {
            tipsBar.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
        if (leftTips != null) {
            leftTips.setText(paused ? R.string.download_paused : R.string.download_waiting);
        }
        if (rightAction != null) {
            // The action text is always the resume string, whatever the status.
            rightAction.setText(R.string.download_resume);
        }
        if (desc != null) {
            desc.setVisibility(paused ? View.GONE : View.VISIBLE);
        }
    }
}
