/*
 * Maps skin names to day/night and translucent/opaque style resources, builds themed drawables,
 * and caches drawables by resource id. The public arrays form parallel tables: the entry at index
 * i of each names, styles or colors the same theme. The style lookups use that index to move
 * between a skin name and a style id, and applyThemeStyle maps a style id back to a skin name and
 * day flag through the inherited setters. The drawable builders load a LayerDrawable or
 * GradientDrawable, then tint its "icon_solid" layer with a theme attribute color, a given color,
 * or a 1-pixel stroke.
 */
package com.zalsabex.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.norretro.theme.ThemeHelper;
import com.qihoo.utils.AndroidUtilsCompat;

public class SkinThemeManager extends ThemeHelper {

    //定义常用的一些皮肤名字
    public static final String SKIN_ORANGE = "orange";
    public static final String SKIN_BOY = "boy";
    public static final String SKIN_PINK = "pink";
    public static final String SKIN_MALE = "male";
    public static final String SKIN_FEMALE = "female";
    public static final String SKIN_OLD = "old";
    public static final String SKIN_BLUE = "blue";

    //当前默认皮肤名字
    public static String DEFAULT_SKIN_NAME = "green";
    //当前默认皮肤参数
    public static String[] DEFAULT_SKIN_COLORS = new String[]{"#1ec2b6"};

    /**
     * Keyed by drawable resource id and filled only by loadCachedDrawable. It is emptied by
     * clearDrawableCache.
     */
    private static final SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    /**
     * Callers that pass a context get the same cached Drawable instance for a given id on every
     * call, so they share one object. A null context always loads a fresh drawable and skips the
     * cache.
     */
    public static Drawable loadCachedDrawable(Context context, int drawableId) {
        Drawable cdrawable;
        if (null == context) {
            cdrawable = AndroidUtilsCompat.getDrawable(appContext.getResources(), drawableId);
        } else {
            cdrawable = drawableCache.get(drawableId);
            if (null == cdrawable) {
                cdrawable = AndroidUtilsCompat.getDrawable(appContext.getResources(), drawableId);
                // A failed load is not cached, so the next call for that id tries again.
                if (cdrawable != null) {
                    drawableCache.put(drawableId, cdrawable);
                }
            }
        }
        return cdrawable;
    }

    /**
     * Clears this class's drawable cache and then the inherited cache, so both are emptied
     * together.
     */
    public static void clearDrawableCache() {
        drawableCache.clear();
        clearCache();
    }

    /**
     * 在白天和夜间主题之间切换，保持当前皮肤
     */
    public static void switchTheme() {
        // Flips the current day/night flag, keeps the current skin name, and always asks for the
        // opaque (NoTranslucent) variant.
        applyThemeStyle(getThemeStyleForSkin(getSkinName(), !isDayMode(), true));
    }

    /**
     * 获取主题Style
     *
     * @param noTranslucent 是否使用不透明(NoTranslucent)的Style
     */
    public static int getThemeStyle(boolean noTranslucent) {
        return getThemeStyleForSkin(getSkinName(), isDayMode(), noTranslucent);
    }

    /**
     * 根据主题名字获取主题Style，找不到时使用第一个主题
     */
    public static int getThemeStyleByName(String skinName, boolean isListDay) {
        // Falls back to index 0 (green) when skinName matches no entry in THEME_NAMES. For
        // example, "Purple" matches index 4 ignoring case and returns AppThemePurple or its night
        // style.
        int style = isListDay ? THEME_STYLES[0] : NIGHT_THEME_STYLES[0];
        for (int i = 0; i < THEME_NAMES.length; i++) {
            if (THEME_NAMES[i].equalsIgnoreCase(skinName)) {
                style = isListDay ? THEME_STYLES[i] : NIGHT_THEME_STYLES[i];
                break;
            }
        }
        return style;
    }

    /**
     * 获取主题Style
     */
    public static int getThemeStyleForSkin(String skinName, boolean isListDay, boolean noTranslucent) {
        int themeStyle;

        // The defaults come from index 0 of the chosen table, so an unknown skin name yields the
        // first theme in the requested variant.
        if (isListDay) {
            themeStyle = noTranslucent ? THEME_STYLES_NO_TRANSLUCENT[0] : THEME_STYLES[0];
        } else {
            themeStyle = noTranslucent ? NIGHT_THEME_STYLES_NO_TRANSLUCENT[0] : NIGHT_THEME_STYLES[0];
        }

        int length = skinNames.length;
        for (int i = 0; i < length; i++) {
            // Unlike getThemeStyleByName, this compares case-sensitively against the inherited
            // skinNames. Index i must line up with the style tables.
            if (skinNames[i].equals(skinName)) {
                themeStyle = isListDay ? (noTranslucent ? THEME_STYLES_NO_TRANSLUCENT[i] : THEME_STYLES[i]) : (noTranslucent ? NIGHT_THEME_STYLES_NO_TRANSLUCENT[i] : NIGHT_THEME_STYLES[i]);
                break;
            }
        }
        return themeStyle;
    }

    /**
     * Order matters: index i here selects THEME_STYLES[i], the NoTranslucent and night tables, and
     * THEME_COLORS[i]. Each table has 11 entries, so adding a theme means appending to all of them
     * at the same position.
     */
    public static String[] THEME_NAMES = {"green", "blue", "pink", "orange", "purple", "red", "grey", "old", "male", "female", "boy"};

    //theme对应的style
    public static int[] THEME_STYLES = {
            R.style.AppThemeGreen, R.style.AppThemeBlue, R.style.AppThemePink,
            R.style.AppThemeOrange, R.style.AppThemePurple, R.style.AppThemeRed,
            R.style.AppThemeBlack, R.style.AppThemeOld, R.style.AppThemeMale,
            R.style.AppThemeFemale, R.style.AppThemeBoy};
    //theme对应的style，NoTranslucent
    public static int[] THEME_STYLES_NO_TRANSLUCENT = {
            R.style.AppThemeGreen_NoTranslucent, R.style.AppThemeBlue_NoTranslucent, R.style.AppThemePink_NoTranslucent,
            R.style.AppThemeOrange_NoTranslucent, R.style.AppThemePurple_NoTranslucent, R.style.AppThemeRed_NoTranslucent,
            R.style.AppThemeBlack_NoTranslucent, R.style.AppThemeOld_NoTranslucent, R.style.AppThemeMale_NoTranslucent,
            R.style.AppThemeFemale_NoTranslucent, R.style.AppThemeBoy_NoTranslucent};

    //theme对应的夜晚style
    public static int[] NIGHT_THEME_STYLES = {
            R.style.AppThemeGreen_night, R.style.AppThemeBlue_night, R.style.AppThemePink_night,
            R.style.AppThemeOrange_night, R.style.AppThemePurple_night, R.style.AppThemeRed_night,
            R.style.AppThemeBlack_night, R.style.AppThemeOld_night, R.style.AppThemeMale_night,
            R.style.AppThemeFemale_night, R.style.AppThemeBoy_night};
    //theme对应的夜晚style，NoTranslucent
    public static int[] NIGHT_THEME_STYLES_NO_TRANSLUCENT = {
            R.style.AppThemeGreen_night_NoTranslucent, R.style.AppThemeBlue_night_NoTranslucent, R.style.AppThemePink_night_NoTranslucent,
            R.style.AppThemeOrange_night_NoTranslucent, R.style.AppThemePurple_night_NoTranslucent, R.style.AppThemeRed_night_NoTranslucent,
            R.style.AppThemeBlack_night_NoTranslucent, R.style.AppThemeOld_night_NoTranslucent, R.style.AppThemeMale_night_NoTranslucent,
            R.style.AppThemeFemale_night_NoTranslucent, R.style.AppThemeBoy_night_NoTranslucent};

    /**
     * Each theme's entry is an array of hex color strings, holding one color in every row shown.
     */
    public static String[][] THEME_COLORS = new String[][]{
            {"#1ec2b6"},//green theme
            {"#3aa3f4"},//blue theme
            {"#ff4fa2"},//pink theme
            {"#ff992c"},//orange theme
            {"#9272e5"},//purple theme
            {"#fa5153"},//red theme
            {"#676b9c"},//grey theme
            {"#59a91e"},//old theme
            {"#535353"},//male theme
            {"#920d03"},//female theme
            {"#b08643"}};//boy theme

    /**
     * Reverse lookup from a style id to a skin name and day flag. At each index the night styles
     * are tested before the day styles. A style found in no table leaves the name "AppThemeGreen"
     * with day mode on.
     */
    public static void applyThemeStyle(int style) {

        String skinName = "AppThemeGreen";
        boolean isDay = true;

        //白天和夜晚都遍历完
        for (int i = 0; i < NIGHT_THEME_STYLES.length; i++) {
            if (style == NIGHT_THEME_STYLES[i] || style == NIGHT_THEME_STYLES_NO_TRANSLUCENT[i]) {
                skinName = skinNames[i];
                isDay = false;
                break;
            }
            if (style == THEME_STYLES[i] || style == THEME_STYLES_NO_TRANSLUCENT[i]) {
                skinName = skinNames[i];
                isDay = true;
                break;
            }
        }
        // The name and day flag are stored through the inherited setters, and later style lookups
        // read them back through getSkinName and isDayMode.
        setSkinName(skinName);
        setDayMode(isDay);

    }

    /**
     * Case-insensitive position in THEME_NAMES. "Pink" gives 2, while an empty or unknown name
     * gives 0.
     */
    public static int getSkinIndex(String skinName) {
        int skinIndex = 0;
        if (!TextUtils.isEmpty(skinName)) {
            for (int i = 0; i < THEME_NAMES.length; i++) {
                if (skinName.equalsIgnoreCase(THEME_NAMES[i])) {
                    skinIndex = i;
                    break;
                }
            }
        }
        return skinIndex;
    }

    /**
     * Reads the fill color from the theme attribute attrId, falling back to defaultColor, then
     * tints the layer's solid shape through applyLayerColor.
     */
    private static Drawable createThemedLayerDrawable(Context context, int layerResId, int attrId, int defaultColor) {
        return applyLayerColor(context, layerResId, ((Integer) getThemeAttr(context, attrId, 1, Integer.valueOf(defaultColor))).intValue());
    }

    /**
     * Reads the stroke and fill colors from separate theme attributes, each falling back to the
     * same defaultColor.
     */
    private static Drawable createLayerDrawableThemed(Context context, int layerResId, int strokeAttrId, int fillAttrId, int defaultColor) {
        return createGradientDrawable(context, layerResId, ((Integer) getThemeAttr(context, strokeAttrId, 1, Integer.valueOf(defaultColor))).intValue(), ((Integer) getThemeAttr(context, fillAttrId, 1, Integer.valueOf(defaultColor))).intValue());
    }

    /**
     * Loads whichever drawable id getThemedResId picks for the current theme from resId and
     * attrId.
     */
    private static Drawable getThemedDrawable(Context context, int resId, int attrId) {
        return AndroidUtilsCompat.getDrawable(context.getResources(), getThemedResId(context, resId, attrId));
    }

    /**
     * Fills the "icon_solid" layer with fillColor and gives it a 1-pixel stroke in the theme's
     * icon shadow color, or #33000000 if the attribute is absent. A layer list without that layer
     * is returned untinted.
     */
    private static Drawable applyLayerColor(Context context, int layerResId, int fillColor) {
        LayerDrawable layerDrawable = (LayerDrawable) AndroidUtilsCompat.getDrawable(context.getResources(), layerResId);
        if (layerDrawable != null) {
            GradientDrawable solidGradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.icon_solid);
            if (solidGradientDrawable != null) {
                solidGradientDrawable.setColor(fillColor);
                //描边颜色取自主题属性，默认#33000000
                solidGradientDrawable.setStroke(1, (int) getThemeAttr(context, R.attr.themeIconshadowColorValue, 1, Integer.valueOf(Color.parseColor("#33000000"))));
                layerDrawable.setDrawableByLayerId(R.id.icon_solid, solidGradientDrawable);
            }
            return layerDrawable;
        }
        return null;
    }

    /**
     * Same as applyLayerColor, except the caller supplies the stroke color instead of it being
     * read from the theme.
     */
    public static Drawable createSolidLayerDrawable(Context context, int layerResId, int fillColor, int strokeColor) {
        LayerDrawable layerDrawable = (LayerDrawable) AndroidUtilsCompat.getDrawable(context.getResources(), layerResId);
        if (layerDrawable != null) {
            GradientDrawable solidGradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.icon_solid);
            if (solidGradientDrawable != null) {

                solidGradientDrawable.setColor(fillColor);
                solidGradientDrawable.setStroke(1, strokeColor);
                layerDrawable.setDrawableByLayerId(R.id.icon_solid, solidGradientDrawable);
            }
            return layerDrawable;
        }
        return null;
    }

    /**
     * Tints the solid layer as applyLayerColor does, and also swaps the "icon" layer for
     * iconResId, even when the solid layer is absent.
     */
    private static Drawable createLayerWithIcon(Context context, int layerResId, int fillColor, int iconResId) {
        LayerDrawable layerDrawable = (LayerDrawable) AndroidUtilsCompat.getDrawable(context.getResources(), layerResId);
        if (layerDrawable != null) {
            GradientDrawable solidGradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.icon_solid);
            if (solidGradientDrawable != null) {
                solidGradientDrawable.setColor(fillColor);
                int strokeColor = (int) getThemeAttr(context, R.attr.themeIconshadowColorValue, 1, Integer.valueOf(Color.parseColor("#33000000")));
                solidGradientDrawable.setStroke(1, strokeColor);
                layerDrawable.setDrawableByLayerId(R.id.icon_solid, solidGradientDrawable);
            }
            layerDrawable.setDrawableByLayerId(R.id.icon, AndroidUtilsCompat.getDrawable(context.getResources(), iconResId));
            return layerDrawable;
        }
        return null;
    }

    /**
     * Expects resId to be a single shape drawable. It applies a 1-pixel stroke and a fill, and
     * returns null if loading fails.
     */
    private static Drawable createGradientDrawable(Context context, int resId, int strokeColor, int fillColor) {
        GradientDrawable gradientDrawable = (GradientDrawable) AndroidUtilsCompat.getDrawable(context.getResources(), resId);
        if (gradientDrawable != null) {
            gradientDrawable.setStroke(1, strokeColor);
            gradientDrawable.setColor(fillColor);
            return gradientDrawable;
        }
        return null;
    }

    /**
     * Builds the progress-button background from the library's cpb_background shape, using the app
     * context and not a caller's context. The stroke width comes from the cpb_btn_stroke_width
     * dimension, converted to whole pixels.
     */
    public static Drawable createProgressButtonBackground(int cornerRadius, int fillColor, int strokeColor) {

        Drawable drawable = appContext.getResources().getDrawable(
                com.norretro.R.drawable.cpb_background);
        GradientDrawable gradientDrawable = null;
        if (null != drawable) {
            // mutate() gives this drawable its own state, so the color, radius and stroke set here
            // do not spread to other drawables loaded from the same resource.
            gradientDrawable = (GradientDrawable) drawable.mutate();
            gradientDrawable.setColor(fillColor);
            gradientDrawable.setCornerRadius(cornerRadius);
            int stroke = (int) appContext.getResources().getDimension(
                    com.norretro.R.dimen.cpb_btn_stroke_width);
            gradientDrawable.setStroke(stroke, strokeColor);
        }
        return gradientDrawable;
    }

}
