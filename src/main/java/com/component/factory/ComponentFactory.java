package com.component.factory;

import com.ads.manager.AdsManager;
import com.apk.report.ReportService;
import com.component.config.ConfigComponent;
import com.component.config.LazyComponent;
import com.component.listener.ListenerHub;
import com.data.cache.DataCache;
import com.obmedex.business.account.AccountBusiness;
import com.obmedex.business.feedback.FeedbackBusiness;
import com.obmedex.business.game.GameBusinessService;
import com.obmedex.business.payment.PaymentBusiness;
import com.obmedex.business.rank.RankBusiness;
import com.obmedex.business.search.SearchBusiness;
import com.obmedex.business.share.ShareBusiness;
import com.obmedex.games.push.PushService;
import com.qihoo.appstore.selfupdate.SelfUpdate;

/**
 * Holds the app's components; each part puts its fields here and AppInitializer or
 * ComponentFactory2 fills them per process.
 */
public class ComponentFactory {

    // part A start: set by AppInitializer
    public static GameBusinessService gameBusinessService;
    public static ConfigComponent configComponent;
    public static ComponentFactory2 componentFactory2;
    public static DataCache dataCache;
    public static ListenerHub listenerHub;
    public static ReportService reportService;
    public static AdsManager adsManager;
    public static SelfUpdate selfUpdate;
    public static RankBusiness rankBusiness;
    public static AccountBusiness accountBusiness;
    public static SearchBusiness searchBusiness;
    public static FeedbackBusiness feedbackBusiness;
    public static LazyComponent lazyComponent;
    public static PaymentBusiness paymentBusiness;
    public static ShareBusiness shareBusiness;
    public static PushService pushService;

    // part L login: set by AppInitializer
    public static com.login.manager.LoginManager LoginSwitch;
    public static com.component.like.LikeService likeHelper;

    // part D download: set by AppInitializer (localApkManager, downloadInfoManager,
    // downloadManagerProxy, installManager) and by ComponentFactory2.initMainProcess (the rest)
    public static com.calvaza.manager.LocalApkManager localApkManager;
    public static com.download.client.DownloadInfoManager downloadInfoManager;
    public static com.download.client.DownloadManagerProxy downloadManagerProxy;
    public static com.install.manager.InstallManager installManager;
    /** One helper under the names its callers use: package lookups, checks, launch, update. */
    public static com.calvaza.manager.PackageHelper packageHelper, packageChecker, appLauncher, updateManager;
    public static com.component.download.DownloadActions downloadActions;
    public static com.download.client.ResInfoManager resInfoManager, downloads;
    public static com.install.manager.InstallManager installer, apkInstaller;
    public static com.install.manager.InstallSettings installSettings, settings;
    public static com.download.client.DownloadInterceptor downloadInterceptor;
    public static com.component.download.DownloadObservers downloadObservers;
    public static com.component.install.InstallObservers installObservers;
    public static com.component.pkg.PackageObservers packageObservers;
    public static com.download.client.DownloadCountTracker downloadCountTracker;
    public static final Threads threads = new Threads();
    public static final Download download = new Download();

    public static class Threads {
        /** One background thread under the two names its callers use. */
        public com.qihoo.utils.thread.LooperThread worker, workerThread;
        /** Runs AsyncTaskEx tasks (LikeHelper). */
        public final com.qihoo.utils.thread.TaskExecutor taskExecutor = new com.qihoo.utils.thread.TaskExecutor();
    }

    public static class Download {
        /** Runs the download database's work. */
        public com.qihoo.utils.thread.LooperThread taskRunner;
    }
}
