/*
 * Checks what the Application's start leaves in the static component holders. One test walks
 * ComponentFactory by reflection and requires each value it reaches to be non-null, along with the
 * two template factories. The other test changes the process name and calls onCreate again. It
 * then checks by identity which components each process's start replaces and which it keeps.
 */
package com.obmedex.games;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.component.factory.ComponentFactory;
import com.norretro.modulation.template.factory.TemplateFactoryHolder;
import com.obmedex.games.push.PushService;
import com.qihoo.p2pdownload.P2pEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    /**
     * With a null owner only public static fields are read, and with an owner only that object's
     * public instance fields; a failure message names the class and field that was null.
     */
    private static void assertAllSet(Class<?> cls, Object owner) throws Exception {
        for (Field field : cls.getDeclaredFields()) {
            if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers()) == (owner == null)) {
                Object value = field.get(owner);
                assertNotNull(cls.getSimpleName() + "." + field.getName(), value);
                // getEnclosingClass is null for a top-level class, so the walk goes down only into
                // values whose class is declared inside ComponentFactory.
                if (value.getClass().getEnclosingClass() == ComponentFactory.class) {
                    assertAllSet(value.getClass(), value);
                }
            }
        }
    }

    @Test
    public void mainProcessStartFillsEveryComponent() throws Exception {
        // The Application has run initAll for the main process before the test.
        assertAllSet(ComponentFactory.class, null);
        assertNotNull(TemplateFactoryHolder.cardTemplateFactory);
        assertNotNull(TemplateFactoryHolder.itemTemplateFactory);
    }

    @Test
    public void eachOtherProcessRunsItsOwnStart() throws InterruptedException {
        // The Application picks the start by the name of the process it runs in.
        Application app = RuntimeEnvironment.getApplication();
        // The main process's instances are kept here so they can be compared by identity after
        // each restart.
        Object business = ComponentFactory.gameBusinessService;
        Object lazy = ComponentFactory.lazyComponent;
        PushService push = ComponentFactory.pushService;
        ShadowApplication.setProcessName(app.getPackageName() + ":download");
        app.onCreate();
        // The :download start replaces lazyComponent but keeps the business service and the push
        // service.
        assertSame(business, ComponentFactory.gameBusinessService);
        assertNotSame(lazy, ComponentFactory.lazyComponent);
        assertSame(push, ComponentFactory.pushService);
        // the engine starts on its own thread
        long end = System.currentTimeMillis() + 10000;
        // Polled for at most 10 s, with a 20 ms sleep between checks.
        while (P2pEngine.mEngine == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull(P2pEngine.mEngine);

        // The :push start replaces the push service and keeps the lazyComponent that the :download
        // start set.
        lazy = ComponentFactory.lazyComponent;
        ShadowApplication.setProcessName(app.getPackageName() + ":push");
        app.onCreate();
        assertNotSame(push, ComponentFactory.pushService);
        assertSame(lazy, ComponentFactory.lazyComponent);

        push = ComponentFactory.pushService;
        ShadowApplication.setProcessName(app.getPackageName() + ":tools");
        app.onCreate();
        // The :tools start replaces none of the three components checked.
        assertSame(push, ComponentFactory.pushService);
        assertSame(lazy, ComponentFactory.lazyComponent);
        assertSame(business, ComponentFactory.gameBusinessService);
    }
}
