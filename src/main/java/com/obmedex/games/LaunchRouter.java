/*
 * Decides where a launch activity sends the user and returns a number recording which route was
 * taken. resolveLaunchTarget tries four routers in a fixed order, and each returns 0 when it does
 * not apply. If none applies, it opens MainActivity. Each route that starts a screen either
 * finishes the launching activity at once or posts the start and finish 2000 ms later, as
 * ComponentSettings.canLaunchImmediately decides.
 */
package com.obmedex.games;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.component.deeplink.DeepLinkDispatcher;
import com.component.factory.ComponentSettings;
import com.game.store.game.GameActivity;
import com.game.store.home.MainActivity;
import com.qihoo.utils.ConvertUtils;
import com.qihoo.utils.DeepLinkAddress;
import com.qihoo.utils.IntentUtils;
import com.qihoo.utils.OemUtils;
import com.qihoo.utils.PredicateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchRouter {

    /**
     * Result codes are 1 for the default main screen, 2 for a launcher icon, 3 for the
     * GameActivity component, 4 for an empty action, 5 for the GAME action, 6 for a VIEW deep link
     * without srcType, 7 for a JSON address and 8 for launcherType 2. A deep link or src_type
     * extra may return its own number instead. The first router to return non-zero wins.
     */
    public int resolveLaunchTarget(Activity activity, Intent intent) {

        // 0 means the launch has not been routed yet
        int result = 0;

        if(intent != null) {

            String action = intent.getAction();

            Rect bounds = intent.getSourceBounds();

            ComponentName component = intent.getComponent();


            // Action routing runs only when the intent carries source bounds; without them, action
            // and component are not checked here.
            if(bounds != null) {
                result = routeByAction(activity, action, component);
            }

            if(result == 0) {
                result = routeViewDeepLink(activity, intent, action);
            }

            // A missing extra reads as 0, which matches neither launcherType router.
            int launcherType = IntentUtils.getIntExtra(intent, "launcherType", 0);

            if(result == 0) {
                result = routeJsonAddress(activity, intent, launcherType);
            }

            if(result == 0) {
                result = routeLauncherType(activity, intent, launcherType);
            }
        }

        // Fallback, also taken for a null intent. A non-empty src_type extra replaces the result
        // 1; e.g. "12" returns 12.
        if(result == 0) {
            startActivityDelayed(activity, MainActivity.class, false);
            result = 1;

            //应用内跳转时指定来源类型
            String srcType = IntentUtils.getStringExtra(intent, "src_type", "");

            if(!TextUtils.isEmpty(srcType)) {
                result = ConvertUtils.string2Int(srcType);
            }
        }

        return result;
    }


    /**
     * An empty action opens GameActivity on game-center OEMs and MainActivity otherwise. MAIN is
     * sorted by the component class name's suffix, and the GAME action opens GameActivity.
     * Anything else goes through safeCheck(false) and returns 0, so later routers can try.
     */
    private int routeByAction(Activity activity, String action, ComponentName component) {

        int result = 0;

        if(TextUtils.isEmpty(action)) {
            Class cls = OemUtils.isGameCenterOem ? GameActivity.class : MainActivity.class;
            startActivityDelayed(activity, cls, false);
            result = 4;

        } else if(action.equalsIgnoreCase(Intent.ACTION_MAIN)) {

            if(component != null) {

                String className = component.getClassName();

                if(!TextUtils.isEmpty(className)) {
                    if(className.endsWith("LauncherActivity")) { //桌面启动
                        Class cls = OemUtils.isGameCenterOem ? GameActivity.class : MainActivity.class;
                        startActivityDelayed(activity, cls, false);
                        result = 2;
                    } else if(className.endsWith("GameActivity")) {
                        result = 3;
                        startActivityDelayed(activity, GameActivity.class, false);
                    } else {
                        PredicateUtils.safeCheck(false);
                    }
                }

            } else {
                PredicateUtils.safeCheck(false);
            }

        } else if(action.equalsIgnoreCase("android.intent.action.GAME")) { //直接跳转到游戏界面
            startActivityDelayed(activity, GameActivity.class, false);
            result = 5;

        } else {
            PredicateUtils.safeCheck(false);
        }

        return result;
    }

    /**
     * A positive srcType query value becomes the result, e.g. srcType=9 returns 9; one that
     * converts to 0 or less gives 6. An invalid page returns 0.
     */
    private int routeViewDeepLink(Activity activity, Intent intent, String action) {
        int result = 0;
        if(Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            String uri = intent.getDataString();
            DeepLinkAddress deepLinkAddress = new DeepLinkAddress(uri);
            if(openDeepLink(activity, deepLinkAddress)) {
                String srcType = deepLinkAddress.getVal("srcType");
                result = ConvertUtils.string2Int(srcType);
                result = result > 0 ? result : 6;
            }
        }
        return result;
    }

    /**
     * The extra must be a JSON object string. A parse failure is printed and leaves 0, so routing
     * falls through.
     */
    private int routeJsonAddress(Activity activity, Intent intent, int launcherType) {
        int result = 0;
        if(1 == launcherType) {
            String userExtra = IntentUtils.getStringExtra(intent, "extra", "");
            try {
                JSONObject userExtraJsonObj = new JSONObject(userExtra);
                String address = userExtraJsonObj.optString("address");
                DeepLinkAddress deepLinkAddress = new DeepLinkAddress(address);
                if(openDeepLink(activity, deepLinkAddress)) {
                    result = 7;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private int routeLauncherType(Activity activity, Intent intent, int launcherType) {

        int result = 0;

        if(2 == launcherType) { //调起自身类型的跳转

            String address = intent.getDataString();

            if(openDeepLink(activity, new DeepLinkAddress(address))) {
                result = 8;
            }
        }

        return result;
    }

    /**
     * Returns only whether the page is valid. On the delayed path it returns before the link
     * opens.
     */
    private boolean openDeepLink(final Activity activity, final DeepLinkAddress address) {
        boolean result = address.isPageValid();

        if(result) {
            if(ComponentSettings.canLaunchImmediately()) {
                DeepLinkDispatcher.open(activity, address);
                activity.finish();
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeepLinkDispatcher.open(activity, address);

                        if(activity != null && !activity.isFinishing())
                            activity.finish();
                    }
                }, 2000);
            }
        }

        return result;
    }

    /**
     * If immediate launch is allowed, it starts and finishes now; if immediately is true, it
     * starts without finishing; otherwise both are posted 2000 ms later, with the finish skipped
     * when the activity is already finishing.
     */
    private void startActivityDelayed(final Activity activity, final Class activityClass, boolean immediately) {

        if(activityClass != null) {

            if(ComponentSettings.canLaunchImmediately()) {
                IntentUtils.startActivity(activity, activityClass);
                activity.finish();
            } else if(immediately) {
                IntentUtils.startActivity(activity, activityClass);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        IntentUtils.startActivity(activity, activityClass);

                        if(activity != null && !activity.isFinishing())
                            activity.finish();
                    }
                }, 2000);
            }
        }

    }

}
