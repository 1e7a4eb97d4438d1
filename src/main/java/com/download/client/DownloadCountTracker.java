/*
 * Keeps a live count of visible downloads that are in progress and tells registered listeners when
 * it changes. Updates arrive through onDownloadChange on the UI thread; each one adds or removes
 * its id in a set, and downloadingCount is resynced to the set's size. Listeners receive all four
 * counters through onCountChanged only when that size actually moves, while notifyTaskChanged
 * forwards single task updates unconditionally.
 */
package com.download.client;

import com.component.download.DownloadCountListener;
import com.component.download.DownloadObserver;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.PredicateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 统计提示的管理
 */
public class DownloadCountTracker implements DownloadObserver {

    /**
     * 正在下载
     */
    public int downloadingCount;

    private int pausedCount;

    private int completedCount;

    private int failedCount;

    /**
     * 增量改变后的回调
     */
    private final List<DownloadCountListener> listeners;

    /**
     * 维护正在下载任务的Id
     */
    private final Set<String> activeIds;

    public DownloadCountTracker() {
        listeners = new ArrayList<DownloadCountListener>();
        activeIds = new HashSet<String>();
    }

    ////////////////////////////////////////////////////////////////////////////
    // For DownloadObserver
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDownloadChange(QHDownloadResInfo info) {
        PredicateUtils.safeCheckUIThread("");
        if (info == null) {
            return;
        }
        // A task that stops downloading or is hidden from the download list drops out of the set,
        // so the count covers only visible active tasks.
        boolean isDownloading = DownloadConsts.isStatusDownloading(info.mStatus) && QHDownloadResInfo.isShowInDownloadList(info);
        if (isDownloading) {
            activeIds.add(info.downloadId);
        } else {
            activeIds.remove(info.downloadId);
        }

        // Example: ids A and B are active and the count is 2; A completes and is removed, size 1
        // differs from 2, so the count becomes 1 and listeners fire once; a repeated update for B
        // leaves the size at 1 and fires nothing.
        if (activeIds.size() != downloadingCount) {
            downloadingCount = activeIds.size();
            notifyCountChanged();
        }
    }

    public void notifyTaskChanged(final QHDownloadResInfo info) {
        for (DownloadCountListener listener : listeners) {
            listener.onTaskChanged(info);
        }
    }

    public void addListener(DownloadCountListener listener) {
        PredicateUtils.safeCheckUIThread("");
        listeners.add(listener);
    }

    public void removeListener(DownloadCountListener listener) {
        PredicateUtils.safeCheckUIThread("");
        listeners.remove(listener);
    }

    /**
     * Listeners must not add or remove listeners inside onCountChanged, because the for-each over
     * the ArrayList would then throw ConcurrentModificationException.
     */
    private void notifyCountChanged() {
        for (DownloadCountListener listener : listeners) {
            listener.onCountChanged(downloadingCount, pausedCount, completedCount, failedCount);
        }
    }

}
