/*
 * Checks, under Robolectric, how DynamicSkinHelper reads a skin's state, version and install path
 * from the "dynamic_skin_file" preferences. The test seeds the selected skin id and one per-skin
 * JSON entry, then asserts the helper's answers. It also checks that setSkinPath changes what the
 * helper reports and what ThemeHelper reads back.
 */
package com.zalsabex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DynamicSkinHelperTest {

    @Test
    public void stateVersionAndPathFromPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File skinDir = context.getFilesDir();
        // commit rather than apply, so the seeded values are written before the helper reads them.
        context.getSharedPreferences("dynamic_skin_file", Context.MODE_PRIVATE).edit()
                .putString("selected_skin_id", "skin_red_ver_2")
                .putString("skin_blue_ver_1", "{\"path\":\"/none\",\"openVoice\":false}")
                .commit();

        assertEquals(DynamicSkinHelper.STATE_INACTIVE, DynamicSkinHelper.getSkinState(context, "skin_select_data_default_ver_0"));
        // The selected id is version 2 while the query is version 3, so a skin is expected to
        // count as active by its name whatever its version.
        assertEquals(DynamicSkinHelper.STATE_ACTIVE, DynamicSkinHelper.getSkinState(context, "skin_red_ver_3"));
        // Blue has a stored entry but is not selected, so it is inactive; gold has no entry at
        // all, so it is missing.
        assertEquals(DynamicSkinHelper.STATE_INACTIVE, DynamicSkinHelper.getSkinState(context, "skin_blue_ver_2"));
        assertEquals(DynamicSkinHelper.STATE_MISSING, DynamicSkinHelper.getSkinState(context, "skin_gold_ver_1"));

        // One-element array used as an out-parameter, into which the helper is expected to write
        // the stored version, "1" from skin_blue_ver_1.
        String[] level = new String[1];
        assertTrue(DynamicSkinHelper.isSkinVersionOutdated(context, "skin_blue_ver_3", 3, level));
        assertEquals("1", level[0]);
        // Asking about the stored version itself is expected to report not outdated.
        assertFalse(DynamicSkinHelper.isSkinVersionOutdated(context, "skin_blue_ver_1", 3));

        // The selected red skin has no stored entry yet, so it only counts as installed once
        // setSkinPath records the app's files directory for it.
        assertFalse(DynamicSkinHelper.isCurrentSkinInstalled(context));
        DynamicSkinHelper.setSkinPath(context, "skin_red_ver_2", skinDir.getAbsolutePath());
        assertTrue(DynamicSkinHelper.isCurrentSkinInstalled(context));
        DynamicSkinHelper.setSkinPath(context, "skin_blue_ver_1", skinDir.getAbsolutePath());
        // setSkinPath on an existing entry is expected to replace only its path, so the JSON read
        // back keeps openVoice false.
        JSONObject blue = new JSONObject(com.norretro.theme.ThemeHelper.getSkinConfig(context, "skin_blue_ver_1"));
        assertEquals(skinDir.getAbsolutePath(), blue.getString("path"));
        assertFalse(blue.getBoolean("openVoice"));
    }
}
