package com.game.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.component.factory.ComponentFactory;
import com.game.store.modulation.fragment.CardListFragment;
import com.product.info.consts.ApiConfig;
import com.qihoo.utils.thread.LooperThread;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's Application for tests (robolectric.properties): it starts as the app does, with the list and API
 * servers pointed at this machine (a closed port) unless a test points them at its own server, and after each
 * test lets the start's background threads finish their queued work inside that test, so none of it runs into
 * the next test's start with a finished test's context.
 */
public class TestGameStoreApplication extends GameStoreApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        if (System.getProperty(CardListFragment.LIST_URL_KEY) == null) {
            System.setProperty(CardListFragment.LIST_URL_KEY, "http://127.0.0.1:9/list?s=1");
        }
        if (System.getProperty(ApiConfig.BASE_URL_KEY) == null) {
            System.setProperty(ApiConfig.BASE_URL_KEY, "http://127.0.0.1:9");
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        drain(ComponentFactory.threads.worker);
        drain(ComponentFactory.download.taskRunner);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drain(LooperThread thread) {
        if (thread == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        thread.postTask(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
