/*
 * Sets up the game store's shared components by filling static fields on ComponentFactory, with
 * one entry point per kind of process: initAll for the main process, initDownloadProcess for the
 * download process and initPushOnly for push alone. Steps run in a fixed order because later ones
 * use what earlier ones stored; for example, the listener hub and local APK manager get GameStore
 * attached right after they are created. Networking is configured through a runnable handed to
 * Volley's lazy init. registerCardTypes binds numeric card and item types to view classes and to
 * factories that build their templates from page data and JSON config.
 */
package com.obmedex.games;

import android.content.Context;

import com.ads.manager.AdsManager;
import com.android.volley.VolleyLog;
import com.android.volleypro.interceptor.InterceptorManager;
import com.android.volleypro.interceptor.impl.AntiSpiderInterceptor;
import com.android.volleypro.interceptor.impl.CookiesInterceptor;
import com.android.volleypro.interceptor.impl.UserAgentInterceptor;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.calvaza.manager.LocalApkManager;
import com.apk.report.ReportService;
import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;
import com.norretro.modulation.template.factory.CardTemplateFactory;
import com.norretro.modulation.template.factory.ItemTemplateFactory;
import com.norretro.modulation.template.factory.TemplateFactoryHolder;
import com.norretro.modulation.template.item.ItemTemplate;
import com.norretro.modulation.view.CardViewRegistry;
import com.component.config.ConfigComponent;
import com.component.config.LazyComponent;
import com.component.deeplink.DeepLinkDispatcher;
import com.component.factory.ComponentFactory;
import com.component.factory.ComponentFactory2;
import com.component.factory.ComponentSettings;
import com.component.listener.ListenerHub;
import com.component.task.ScheduledTasks;
import com.data.cache.DataCache;
import com.download.client.DownloadInfoManager;
import com.download.client.DownloadManagerProxy;
import com.game.store.event.GameStoreEventSender;
import com.game.store.event.GameStoreListener;
import com.game.store.game.GameStore;
import com.game.store.modulation.view.impl.ContainerCard1;
import com.game.store.modulation.view.impl.ContainerCard10;
import com.game.store.modulation.view.impl.ContainerCard11;
import com.game.store.modulation.view.impl.ContainerCard12;
import com.game.store.modulation.view.impl.ContainerCard13;
import com.game.store.modulation.view.impl.ContainerCard14;
import com.game.store.modulation.view.impl.ContainerCard15;
import com.game.store.modulation.view.impl.ContainerCard16;
import com.game.store.modulation.view.impl.ContainerCard17;
import com.game.store.modulation.view.impl.ContainerCard18;
import com.game.store.modulation.view.impl.ContainerCard19;
import com.game.store.modulation.view.impl.ContainerCard2;
import com.game.store.modulation.view.impl.ContainerCard20;
import com.game.store.modulation.view.impl.ContainerCard21;
import com.game.store.modulation.view.impl.ContainerCard22;
import com.game.store.modulation.view.impl.ContainerCard23;
import com.game.store.modulation.view.impl.ContainerCard24;
import com.game.store.modulation.view.impl.ContainerCard25;
import com.game.store.modulation.view.impl.ContainerCard26;
import com.game.store.modulation.view.impl.ContainerCard27;
import com.game.store.modulation.view.impl.ContainerCard3;
import com.game.store.modulation.view.impl.ContainerCard4;
import com.game.store.modulation.view.impl.ContainerCard5;
import com.game.store.modulation.view.impl.ContainerCard6;
import com.game.store.modulation.view.impl.ContainerCard7;
import com.game.store.modulation.view.impl.ContainerCard8;
import com.game.store.modulation.view.impl.ContainerCard9;
import com.game.store.modulation.view.impl.ContainerItem3;
import com.game.store.modulation.view.impl.ContainerItem7;
import com.game.store.modulation.view.impl.ContainerItem8;
import com.helper.bootstrap.HelperBootstrap;
import com.install.manager.InstallManager;
import com.login.manager.LoginManager;
import com.network.config.AntiSpiderConfig;
import com.obmedex.business.account.AccountBusiness;
import com.obmedex.business.feedback.FeedbackBusiness;
import com.obmedex.business.game.GameBusinessService;
import com.obmedex.business.like.LikeHelper;
import com.obmedex.business.payment.PaymentBusiness;
import com.obmedex.business.rank.RankBusiness;
import com.obmedex.business.search.SearchBusiness;
import com.obmedex.business.share.ShareBusiness;
import com.obmedex.games.push.PushService;
import com.product.info.base.card.CardBuilder1;
import com.product.info.base.card.CardBuilder11;
import com.product.info.base.card.AppInfo;
import com.product.info.base.card.CommentItem;
import com.product.info.base.card.ItemBuilder2;
import com.product.info.base.card.ItemBuilder3;
import com.product.info.base.card.ItemBuilder7;
import com.product.info.base.card.ItemBuilder8;
import com.product.info.base.card.AppScore;
import com.product.info.base.card.CommentDetail;
import com.product.info.base.card.UserComment;
import com.product.info.base.card.StarRating;
import com.product.info.base.card.AppLike;
import com.product.info.base.card.TypedItem;
import com.product.info.base.card.BooleanItem;
import com.product.info.base.card.TypedBooleanItem;
import com.product.info.base.card.AppDetail;
import com.product.info.base.card.NewsItem;
import com.product.info.base.card.NewsPhotoItem;
import com.product.info.base.card.NewsTextItem;
import com.product.info.base.card.TopicInfo;
import com.product.info.base.card.TopicAlbum;
import com.product.info.base.card.TopicDetail;
import com.product.info.base.card.CopyableItem;
import com.product.info.base.card.TemplateCard7;
import com.product.info.base.card.TemplateCard8;
import com.product.info.base.card.TemplateCard9;
import com.product.info.base.card.DefaultTemplateCard;
import com.product.info.tracker.ProductTracker;
import com.qihoo.appstore.selfupdate.SelfUpdate;
import com.qihoo.downloadmanager.DownloadManager;
import com.qihoo.p2pdownload.P2pEngine;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.thread.PriorityThreadFactory;

import org.json.JSONObject;

/**
 * 游戏商店初始化中心
 */

public class AppInitializer {

    private static final String initTag = "Initialization";

    /**
     * Main-process setup. ComponentSettings is initialized first because initVolley's deferred
     * setup reads its cookie store, cache directory and user agent. Every ComponentFactory field
     * here is a static assignment, so calling this again replaces each stored object with a fresh
     * one.
     */
    public void initAll() {

        ComponentSettings.init();

        initVolley();

        ComponentFactory.gameBusinessService = new GameBusinessService();

        DeepLinkDispatcher.init();

        ComponentFactory.configComponent = new ConfigComponent();

        HelperBootstrap.init(ContextUtils.getApplicationContext());

        ComponentFactory.componentFactory2 = new ComponentFactory2();
        // The main-process variant; the download process calls initDownloadProcess on its own new
        // instance instead.
        ComponentFactory.componentFactory2.initMainProcess();

        ComponentFactory.localApkManager   = new LocalApkManager();
        ComponentFactory.dataCache         = new DataCache();

        // Both download objects are shared singletons from getInstance, unlike the surrounding
        // fields, which are built with new.
        ComponentFactory.downloadInfoManager    = DownloadInfoManager.getInstance();
        ComponentFactory.downloadManagerProxy   = DownloadManagerProxy.getInstance();

        // The hub must exist before listeners are added. The single GameStore instance is
        // registered both with the hub and as an observer of localApkManager, which is why the APK
        // manager is created earlier in this method.
        ComponentFactory.listenerHub = new ListenerHub();
        ComponentFactory.listenerHub.addListener((GameStore.getInstance()));
        ComponentFactory.listenerHub.addListener(new GameStoreListener());
        ComponentFactory.localApkManager.addObserver(GameStore.getInstance());

        ComponentFactory.reportService = new ReportService();

        ComponentFactory.installManager = new InstallManager();

        ComponentFactory.adsManager = new AdsManager();
        // The event sender is attached straight after construction, so the ads manager has it
        // before any later step here runs.
        ComponentFactory.adsManager.setEventSender(new GameStoreEventSender());

        // init runs now, but start is deferred until the branch below, after the rank, account,
        // search and feedback objects exist.
        ComponentFactory.LoginSwitch = new LoginManager();
        ComponentFactory.LoginSwitch.init();

        ComponentFactory.selfUpdate = SelfUpdate.getIntance();

        ComponentFactory.likeHelper = new LikeHelper();

        ComponentFactory.rankBusiness = new RankBusiness();

        ComponentFactory.accountBusiness = new AccountBusiness();

        ComponentFactory.searchBusiness = new SearchBusiness();

        ComponentFactory.feedbackBusiness = new FeedbackBusiness();

        // When logging is on, start is posted to the main handler 5000 ms later, so the rest of
        // initAll finishes first; otherwise it starts synchronously at this point.
        if(LogUtils.isEnable()) {
            AppEnv.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ComponentFactory.LoginSwitch.start();
                }
            }, 5000);
        } else {
            ComponentFactory.LoginSwitch.start();
        }

        // Tracking starts before GameStore.init and before the card types are registered.
        ProductTracker.init();

        // GameStore was already attached to the hub and APK manager above; its own init runs only
        // now.
        GameStore.getInstance().init();

        ComponentFactory.lazyComponent = new LazyComponent();

        // Card views and template factories are registered before payment, share, scheduled tasks
        // and push are set up.
        registerCardTypes();

        ComponentFactory.paymentBusiness  = new PaymentBusiness();

        ComponentFactory.shareBusiness = new ShareBusiness();

        ScheduledTasks.getInstance().start();

        // Push is the last step; initPushOnly uses the same helper when a process needs nothing
        // else.
        initPushEngine();
    }

    /**
     * Only starts product tracking.
     */
    public void initWithContext(Context context) {
        ProductTracker.init();
    }

    /**
     * Download-process setup: networking, config and the download variant of ComponentFactory2,
     * then the DownloadManager singleton is initialized on the calling thread. The P2P engine and
     * tracking start on a separate named thread, so this method returns without waiting for them,
     * and lazyComponent may be assigned before that thread finishes.
     */
    public void initDownloadProcess() {

        initVolley();

        ComponentFactory.configComponent = new ConfigComponent();

        ComponentFactory.componentFactory2 = new ComponentFactory2();
        ComponentFactory.componentFactory2.initDownloadProcess();

        DownloadManager dm = DownloadManager.getInstance();
        dm.init();
        PriorityThreadFactory.newThread("Initialization-onCreateDownloadProcess", new Runnable() {
            @Override
            public void run() {
                // On the background thread, ProductTracker.init runs only after the P2P engine
                // call returns.
                P2pEngine.initP2pEngine(ContextUtils.getApplicationContext(), LogUtils.getLogPath());
                ProductTracker.init();
            }
        }).start();

        ComponentFactory.lazyComponent = new LazyComponent();

    }

    public void initPushOnly(){

        initPushEngine();

    }

    public void onStartup() {


    }

    /**
     * Static, so lazyComponent can be set without an AppInitializer instance; any earlier
     * LazyComponent is replaced.
     */
    public static void initComponentB() {
        ComponentFactory.lazyComponent = new LazyComponent();
    }

    /**
     * Volley debug logging follows LogUtils. The interceptor setup is passed to lazyInit as a
     * runnable rather than done here, so the ComponentSettings values are read whenever that
     * runnable runs.
     */
    private static void initVolley(){
        VolleyLog.DEBUG = LogUtils.isEnable();
        VolleyHttpClient.lazyInit(new Runnable() {

            @Override
            public void run() {
                // One CookiesInterceptor instance is shared: it is added as a request interceptor
                // below and, in mode 1, also as a response interceptor, so both directions use the
                // same cookie store.
                CookiesInterceptor cookiesInterceptor = new CookiesInterceptor(ComponentSettings.getCookieStore());
                VolleyHttpClient.getInstance().setCacheDir(ComponentSettings.getCacheDir());
                // Request interceptors are added in this order: user agent, cookies, then
                // anti-spider when mode is 1.
                InterceptorManager.getInstance().addRequestInterceptor(new UserAgentInterceptor(ComponentSettings.getUserAgent()));
                InterceptorManager.getInstance().addRequestInterceptor(cookiesInterceptor);

                // Mode 1 adds both the anti-spider request interceptor and the cookie response
                // interceptor; any other mode leaves only the user agent and cookie request
                // interceptors.
                if(1 == AntiSpiderConfig.mode) {
                    InterceptorManager.getInstance().addRequestInterceptor(new AntiSpiderInterceptor());
                }

                if(AntiSpiderConfig.mode == 1) {
                    InterceptorManager.getInstance().addResponseInterceptor(cookiesInterceptor);
                }

            }
        });
    }


    /**
     * Fills two tables for the card system. CardViewRegistry maps type numbers to container view
     * class names, and the two anonymous factories stored in TemplateFactoryHolder build templates
     * from those numbers. Card types are 1 to 27, and item types use codes ending in 001, e.g.
     * 3001 maps to the ContainerItem3 view and the ItemBuilder3 template.
     */
    public void registerCardTypes() {
        //游戏商店
        CardViewRegistry.register(1, ContainerCard1.class.getName());
        CardViewRegistry.register(2, ContainerCard2.class.getName());
        CardViewRegistry.register(3, ContainerCard3.class.getName());
        CardViewRegistry.register(4, ContainerCard4.class.getName());
        CardViewRegistry.register(5, ContainerCard5.class.getName());
        CardViewRegistry.register(6, ContainerCard6.class.getName());
        CardViewRegistry.register(7, ContainerCard7.class.getName());
        CardViewRegistry.register(8, ContainerCard8.class.getName());
        CardViewRegistry.register(9, ContainerCard9.class.getName());
        CardViewRegistry.register(10, ContainerCard10.class.getName());
        CardViewRegistry.register(11, ContainerCard11.class.getName());
        CardViewRegistry.register(12, ContainerCard12.class.getName());
        CardViewRegistry.register(13, ContainerCard13.class.getName());
        CardViewRegistry.register(14, ContainerCard14.class.getName());
        CardViewRegistry.register(15, ContainerCard15.class.getName());
        CardViewRegistry.register(16, ContainerCard16.class.getName());
        CardViewRegistry.register(17, ContainerCard17.class.getName());
        CardViewRegistry.register(18, ContainerCard18.class.getName());
        CardViewRegistry.register(19, ContainerCard19.class.getName());
        CardViewRegistry.register(20, ContainerCard20.class.getName());
        CardViewRegistry.register(21, ContainerCard21.class.getName());
        CardViewRegistry.register(22, ContainerCard22.class.getName());
        CardViewRegistry.register(23, ContainerCard23.class.getName());
        CardViewRegistry.register(24, ContainerCard24.class.getName());
        CardViewRegistry.register(25, ContainerCard25.class.getName());
        CardViewRegistry.register(26, ContainerCard26.class.getName());
        CardViewRegistry.register(27, ContainerCard27.class.getName());

        // Item views share the registry with cards; the codes 3001, 7001 and 8001 do not collide
        // with card numbers 1 to 27.
        CardViewRegistry.register(3001, ContainerItem3.class.getName());
        CardViewRegistry.register(7001, ContainerItem7.class.getName());
        CardViewRegistry.register(8001, ContainerItem8.class.getName());

        TemplateFactoryHolder.cardTemplateFactory = new CardTemplateFactory() {
            @Override
            public CardTemplate createCard(Context context, int cardType, long page_index, long position_index, TemplateData templateData, JSONObject templateConfig) {
                CardTemplate cardTemplate = null;
                if (cardType == 1) {
                    cardTemplate = CardBuilder1.create(context, page_index, position_index, templateData, templateConfig);
                }  else if (cardType == 2) {
                    cardTemplate = BooleanItem.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 3) {
                    cardTemplate = CopyableItem.create(context, page_index, position_index, templateData, templateConfig);
                }else if (cardType == 7) {
                    cardTemplate = TemplateCard7.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 8) {
                    cardTemplate = TemplateCard8.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 9 || cardType == 71) {
                    cardTemplate = TemplateCard9.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 11) {
                    cardTemplate = CardBuilder11.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 12) {
                    cardTemplate = AppInfo.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 13) {
                    cardTemplate = CommentItem.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 14) {
                    cardTemplate = AppScore.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 15) {
                    cardTemplate = CommentDetail.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 16) {
                    cardTemplate = UserComment.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 17) {
                    cardTemplate = StarRating.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 18) {
                    cardTemplate = AppLike.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 19) {
                    cardTemplate = TypedItem.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 20) {
                    cardTemplate = TypedBooleanItem.parse(context, page_index, position_index, templateData, templateConfig);
                }  else if (cardType == 21) {
                    cardTemplate = AppDetail.parse(context, page_index, position_index, templateData, templateConfig);
                }  else if (cardType == 22) {
                    cardTemplate = NewsItem.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 23) {
                    cardTemplate = NewsPhotoItem.create(context, page_index, position_index, templateData, templateConfig);
                } else if (cardType == 24) {
                    cardTemplate = NewsTextItem.create(context, page_index, position_index, templateData, templateConfig);
                } else if(cardType == 25) {
                    cardTemplate = TopicInfo.create(context, page_index, position_index, templateData, templateConfig);
                } else if(cardType == 26) {
                    cardTemplate = TopicAlbum.create(context, page_index, position_index, templateData, templateConfig);
                } else if(cardType == 27) {
                    cardTemplate = TopicDetail.create(context, page_index, position_index, templateData, templateConfig);
                }else {
                    if(LogUtils.isEnable()) {
                        // The message carries the unmatched number, e.g. "card_type: 4".
                        throw new RuntimeException("card_type: " + cardType);
                    }
                }
                return cardTemplate;
            }
        };

        TemplateFactoryHolder.itemTemplateFactory = new ItemTemplateFactory() {
            @Override
            public ItemTemplate createItem(Context context, int itemType, ItemTemplate itemTemplate, long pageIndex, long positionIndex, TemplateData templateData, JSONObject templateConfig) {
                ItemTemplate item = null;
                if(1001 == itemType) {
                    item = DefaultTemplateCard.create(context, itemTemplate, pageIndex, positionIndex, templateData, templateConfig);
                } else if(2001 == itemType) {
                    item = ItemBuilder2.create(context, itemTemplate, pageIndex, positionIndex, templateData, templateConfig);
                }
                else if(3001 == itemType) {
                    item = ItemBuilder3.create(context, itemTemplate, pageIndex, positionIndex, templateData, templateConfig);
                }
                else if(7001 == itemType) {
                    item = ItemBuilder7.create(context, itemTemplate, pageIndex, positionIndex, templateData, templateConfig);
                }  else if (8001 == itemType) {
                    item = ItemBuilder8.create(context, itemTemplate, pageIndex, positionIndex, templateData, templateConfig);
                } else if(18001 == itemType) {
                    item = DefaultTemplateCard.create(context, itemTemplate, pageIndex, positionIndex, templateData, templateConfig);
                } else if(19001 == itemType) {
                    item = DefaultTemplateCard.create(context, itemTemplate, pageIndex, positionIndex, templateData, templateConfig);
                } else if(20001 == itemType) {
                    item = ItemBuilder2.create(context, itemTemplate, pageIndex, positionIndex, templateData, templateConfig);
                } else {
                    if(LogUtils.isEnable()) {
                        throw new RuntimeException("itemType: " + itemType);
                    }
                }
                return item;
            }
        };
    }

    /**
     * Builds a new PushService on each call, replacing ComponentFactory.pushService, and
     * initializes it with the application context.
     */
    private void initPushEngine() {
        ComponentFactory.pushService = new PushService();
        ComponentFactory.pushService.init(ContextUtils.getApplicationContext());
    }
}
