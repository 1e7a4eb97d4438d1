package com.download.client;

import com.component.factory.ComponentFactory;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.downloadmanager.CheckDownloadCondition;
import com.qihoo.downloadservice.IDownloadSuccessAction;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.ToastUtil;

/**
 * The main process's side of downloading: creates and wires the service client, its helper,
 * the task engine, notifications, the success action and the group advancer, and holds the
 * connection to the download service.
 */
public class DownloadManagerProxy {

    /** One per process; package-visible so a test can start the client afresh. */
    static DownloadManagerProxy instance;

    public static synchronized DownloadManagerProxy getInstance() {
        if (instance == null) {
            instance = new DownloadManagerProxy();
        }
        return instance;
    }

    /**
     * Called before a download is queued; returning 102 with cancel[0] TRUE stops it.
     */
    public interface BeforeDownloadHandler {
        int onBeforeDownload(QHDownloadResInfo info, Boolean[] cancel);
    }

    public final DownloadServiceConnection serviceConnection = new DownloadServiceConnection();
    public final DownloadStatusDispatcher statusDispatcher = new DownloadStatusDispatcher();
    public final DownloadServiceClient serviceClient = new DownloadServiceClient(new ThreadStarter());
    public final DownloadNotificationManager notificationManager = new DownloadNotificationManager();
    private final DownloadTaskEngine taskEngine = new DownloadTaskEngine();
    public final DownloadServiceClientHelper downloader = new DownloadServiceClientHelper(notificationManager, null, taskEngine);
    public final IDownloadSuccessAction successAction = new DownloadSuccessAction();
    public final GroupDownloadAdvancer groupDownloadHandler = new GroupDownloadAdvancer();

    /** Stops a download whose file would not fit on the disk. */
    public final BeforeDownloadHandler beforeDownloadHandler = new BeforeDownloadHandler() {
        @Override
        public int onBeforeDownload(QHDownloadResInfo info, Boolean[] cancel) {
            long left = Math.max(0, Math.max(info.mResSize, info.mTotalBytes) - info.mCurrentBytes);
            cancel[0] = CheckDownloadCondition.checkDisk(info.savePath, left) != 0;
            if (cancel[0]) {
                ToastUtil.showShort(ContextUtils.getApplicationContext(), ContextUtils.getApplicationContext()
                        .getString(com.android.downloader.R.string.download_dlg_tip_no_disk));
                return 102;
            }
            return 0;
        }
    };

    private DownloadManagerProxy() {
        DownloadNotificationObserver notificationObserver = new DownloadNotificationObserver();
        ComponentFactory.downloadObservers.register(notificationObserver);
        ComponentFactory.packageHelper.addPackageChangeListener(notificationObserver);
    }

    public void startDownload(QHDownloadResInfo info, String from) {
        downloader.customDownload(info, null, from);
    }
}
