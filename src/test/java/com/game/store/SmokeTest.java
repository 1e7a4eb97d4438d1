package com.game.store;

import static org.junit.Assert.assertEquals;

import com.qihoo.utils.AppEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void applicationSetsEnvironment() {
        assertEquals("com.game.store", AppEnv.packageName);
    }
}
