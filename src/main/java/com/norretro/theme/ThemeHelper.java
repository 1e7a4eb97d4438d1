package com.norretro.theme;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;

import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.SPUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The selected skin colour and day/night mode (kept in preferences), theme attribute lookup, and
 * the bookkeeping of downloaded skins in the "dynamic_skin_file" preferences.
 */
public class ThemeHelper {

    /** getThemeAttr type: the attribute's colour as an Integer. Any other type gives its resource id. */
    private static final int TYPE_COLOR = 1;

    private static final String THEME_FILE = "skin_theme";
    private static final String KEY_SKIN_NAME = "skin_name";
    private static final String KEY_DAY_MODE = "day_mode";

    private static final String SKIN_FILE = "dynamic_skin_file";
    private static final String KEY_SELECTED_SKIN = "selected_skin_id";
    private static final String DEFAULT_SKIN = "skin_select_data_default_ver_0";

    public static Context appContext = ContextUtils.getApplicationContext();

    /** Skin names, by index parallel to SkinThemeManager.THEME_NAMES and its style arrays. */
    public static String[] skinNames = {"green", "blue", "pink", "orange", "purple", "red", "grey", "old", "male", "female", "boy"};

    // The skin name and day mode as last read or set; null until then and after clearCache.
    private static String skinName;
    private static Boolean dayMode;

    public static void clearCache() {
        skinName = null;
        dayMode = null;
    }

    public static String getSkinName() {
        if (skinName == null) {
            skinName = (String) SPUtils.get(THEME_FILE, ContextUtils.getApplicationContext(), KEY_SKIN_NAME, skinNames[0]);
        }
        return skinName;
    }

    public static void setSkinName(String name) {
        skinName = name;
        SPUtils.put(THEME_FILE, ContextUtils.getApplicationContext(), KEY_SKIN_NAME, name);
    }

    public static boolean isDayMode() {
        if (dayMode == null) {
            dayMode = (Boolean) SPUtils.get(THEME_FILE, ContextUtils.getApplicationContext(), KEY_DAY_MODE, Boolean.TRUE);
        }
        return dayMode;
    }

    public static void setDayMode(boolean isDay) {
        dayMode = isDay;
        SPUtils.put(THEME_FILE, ContextUtils.getApplicationContext(), KEY_DAY_MODE, isDay);
    }

    /**
     * The value of attrId in the context's theme: a colour for TYPE_COLOR, else a resource id; def
     * when the theme does not set it (or, for TYPE_COLOR, sets no colour).
     */
    public static Object getThemeAttr(Context context, int attrId, int type, Object def) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrId, value, true)) {
            return def;
        }
        if (type == TYPE_COLOR) {
            boolean isColor = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
            return isColor ? Integer.valueOf(value.data) : def;
        }
        return value.resourceId != 0 ? Integer.valueOf(value.resourceId) : def;
    }

    /** The resource that the theme names for attrId, or resId when it names none. */
    public static int getThemedResId(Context context, int resId, int attrId) {
        return (Integer) getThemeAttr(context, attrId, 0, Integer.valueOf(resId));
    }

    public static String getSelectedSkin(Context context) {
        return (String) SPUtils.get(SKIN_FILE, context, KEY_SELECTED_SKIN, DEFAULT_SKIN);
    }

    /** The stored config of the skin (JSON with "path" and "openVoice"), or null. */
    public static String getSkinConfig(Context context, String skin) {
        Object config = SPUtils.get(SKIN_FILE, context, skin, null);
        return config == null ? null : config.toString();
    }

    /** The built-in default skin always is; a downloaded one when its stored path exists. */
    public static boolean isSkinAvailable(Context context, String skin) {
        if (DEFAULT_SKIN.equalsIgnoreCase(skin)) {
            return true;
        }
        String config = getSkinConfig(context, skin);
        if (TextUtils.isEmpty(config)) {
            return false;
        }
        try {
            String path = new JSONObject(config).optString("path");
            return !TextUtils.isEmpty(path) && new File(path).exists();
        } catch (JSONException e) {
            return false;
        }
    }
}
