/*
 * Exercises a few small static helpers and the free-data signature builder. The first test feeds
 * lookup, pattern and intent-targeting calls with plain inputs. The second recomputes the
 * signature with the JDK MD5 digest and compares the result to
 * FreeDataSignUtils.buildFreeDataSign.
 */
package com.product.info.consts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.qihoo.utils.DeviceUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.UrlSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class ConstsTest {

    @Test
    public void smallPublicCalls() throws Exception {
        // Matching is case-sensitive and accepts text after ".patch", so "a.patch2" matches and
        // "a.PATCH" does not. A null name gives false rather than throwing.
        assertTrue(Consts.isPatchFile("/d/a.patch"));
        assertTrue(Consts.isPatchFile("a.patch2"));
        assertFalse(Consts.isPatchFile("a.PATCH"));
        assertFalse(Consts.isPatchFile(null));

        // Lowercase known names map to 2, 3 and 4. "Game" differs only in case and gets 1, so the
        // lookup is case-sensitive.
        assertEquals(2, Consts.getCategoryId("game"));
        assertEquals(3, Consts.getCategoryId("ebook"));
        assertEquals(4, Consts.getCategoryId("onebox"));
        assertEquals(1, Consts.getCategoryId("Game"));

        // A null package does not throw and yields 20022.
        assertEquals(9, StatusCodeConsts.getAppTypeByPackage("com.qihoo.browser"));
        assertEquals(20022, StatusCodeConsts.getAppTypeByPackage(null));

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        // The target is set twice over: as the intent's package and as its component, both being
        // the app's own package.
        ActionConsts.setTransitServiceTarget(intent);
        assertEquals(context.getPackageName(), intent.getPackage());
        assertEquals(context.getPackageName(), intent.getComponent().getPackageName());
    }

    @Test
    public void freeDataSignIsRepeatedMd5OfPackageVersionAndData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int version = DeviceUtils.getVersionCodeEx();
        String md5 = LogUtils.isEnable() ? "debug_sign_md5_placeholder" : "release_sign_md5_placeholder";
        // The input concatenates URL segment 4, package name, version code, signing digest string,
        // query and last argument, in that order. Changing the order would change every digest.
        String input = UrlSegment.getSegment(4) + context.getPackageName() + version + md5 + "q=1" + "100";
        String expected = null;
        // version % 8 + 1 rounds, each over the first half of the previous digest
        for (int i = 0; i <= version % 8; i++) {
            // Each round formats the MD5 as 32 lowercase hex digits, zero-padded. For example,
            // version 10 gives 10 % 8 + 1 = 3 rounds, and the second and third rounds hash only
            // the previous 16 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            expected = String.format("%032x", new BigInteger(1, digest));
            input = expected.substring(0, 16);
        }
        assertEquals(expected, FreeDataSignUtils.buildFreeDataSign(context, "q=1", "100"));
        // A different query must give a different signature, showing that the query is part of the
        // input.
        assertNotEquals(expected, FreeDataSignUtils.buildFreeDataSign(context, "q=2", "100"));
    }
}
