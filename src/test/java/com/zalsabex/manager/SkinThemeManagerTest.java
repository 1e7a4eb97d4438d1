/*
 * Checks how SkinThemeManager maps a skin name and day/night flags to theme styles, and that an
 * applied style shows up in activities built afterwards under Robolectric. The tests rely on theme
 * state the manager keeps between calls. applyThemeStyle and switchTheme are each checked through
 * an activity created after the change. switchTheme is expected to flip day to night while keeping
 * the skin. The drawable builders are expected to carry the colour they are given.
 */
package com.zalsabex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import com.game.store.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinThemeManagerTest {

    /**
     * Resolves the attribute through the activity's theme, following references, and returns the
     * raw data, which for colour attributes is the ARGB int. The assertion fails the test when the
     * theme does not define the attribute.
     */
    private static int themeColor(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(attr, value, true));
        return value.data;
    }

    @Test
    public void stylePerSkinAndDayNight() {
        // By these expectations, the second flag picks a NoTranslucent variant and a false first
        // flag picks a night variant. Grey maps to the Black styles and gold to the Green ones.
        assertEquals(R.style.AppThemeBlue_NoTranslucent, SkinThemeManager.getThemeStyleForSkin("blue", true, true));
        assertEquals(R.style.AppThemeBlack_night, SkinThemeManager.getThemeStyleForSkin("grey", false, false));
        assertEquals(R.style.AppThemeBoy_night_NoTranslucent, SkinThemeManager.getThemeStyleForSkin("boy", false, true));
        assertEquals(R.style.AppThemeGreen, SkinThemeManager.getThemeStyleForSkin("gold", true, false));
        // Name lookup is expected to ignore case, so "GREY" gives the same style as grey.
        assertEquals(R.style.AppThemeBlack_night, SkinThemeManager.getThemeStyleByName("GREY", false));
    }

    @Test
    public void switchThemeShowsOnNextActivity() {
        SkinThemeManager.applyThemeStyle(R.style.AppThemePink);
        Activity day = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Rows of THEME_COLORS are indexed by skin, and column 0 is the colour the theme must
        // expose as colorPrimary.
        int pink = Color.parseColor(SkinThemeManager.THEME_COLORS[SkinThemeManager.getSkinIndex("pink")][0]);
        assertEquals(pink, themeColor(day, android.R.attr.colorPrimary));
        // The day theme uses a dark translucent icon shadow, and the night theme below a light
        // one.
        assertEquals(Color.parseColor("#33000000"), themeColor(day, R.attr.themeIconshadowColorValue));

        SkinThemeManager.switchTheme();
        SkinThemeManager.clearDrawableCache(); // read back from preferences
        assertFalse(SkinThemeManager.isDayMode());
        assertEquals("pink", SkinThemeManager.getSkinName());
        // Built after the switch because the new style only reaches activities created afterwards;
        // colorPrimary must stay pink.
        Activity night = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(pink, themeColor(night, android.R.attr.colorPrimary));
        assertEquals(Color.parseColor("#33ffffff"), themeColor(night, R.attr.themeIconshadowColorValue));
        // isLightTheme resolves to 0, that is false, in the night theme.
        assertEquals(0, themeColor(night, android.R.attr.isLightTheme));
    }

    @Test
    public void tintedDrawablesCarrySkinColour() {
        SkinThemeManager.applyThemeStyle(R.style.AppThemeOrange_night);
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The skin name is read back from the manager after applying the orange night style, so
        // the expected colour follows whatever skin that style records.
        int orange = Color.parseColor(SkinThemeManager.THEME_COLORS[SkinThemeManager.getSkinIndex(SkinThemeManager.getSkinName())][0]);

        // The layer list must hold a GradientDrawable layer with id icon_solid, which is expected
        // to be filled with the solid colour passed in.
        LayerDrawable layer = (LayerDrawable) SkinThemeManager.createSolidLayerDrawable(activity, R.drawable.common_toobar_icon_back_layer, orange, Color.BLACK);
        GradientDrawable solid = (GradientDrawable) layer.findDrawableByLayerId(R.id.icon_solid);
        assertEquals(orange, solid.getColor().getDefaultColor());

        // The first argument is expected to become the corner radius unscaled, so 12 gives
        // getCornerRadius 12.
        GradientDrawable button = (GradientDrawable) SkinThemeManager.createProgressButtonBackground(12, orange, Color.WHITE);
        assertEquals(orange, button.getColor().getDefaultColor());
        assertEquals(12f, button.getCornerRadius(), 0f);
    }
}
