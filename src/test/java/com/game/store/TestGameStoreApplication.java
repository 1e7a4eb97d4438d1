package com.game.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.component.factory.ComponentFactory;
import com.qihoo.utils.thread.LooperThread;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's Application for tests (robolectric.properties): it starts as the app does, and after each test lets
 * the start's background threads finish their queued work inside that test, so none of it runs into the next
 * test's start with a finished test's context.
 */
public class TestGameStoreApplication extends GameStoreApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        if (ComponentFactory.threads != null) {
            drain(ComponentFactory.threads.worker);
        }
        if (ComponentFactory.download != null) {
            drain(ComponentFactory.download.taskRunner);
        }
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
