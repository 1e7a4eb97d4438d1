/*
 * Tracks downloaded skins whose records live in the "dynamic_skin_file" preferences file, keyed by
 * names of the form base + "ver_" + number. getSkinBaseName and getSkinVersion split such a name,
 * and the checks compare it with the skin selected in ThemeHelper. A skin counts as present when
 * ThemeHelper holds a config for it or when any stored key contains its base name. setSkinPath and
 * setVoiceEnabled keep each record as a JSON object with "path" and "openVoice" fields, editing
 * one field and keeping the other.
 */
package com.zalsabex.manager;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.utils.SPUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicSkinHelper {

    /**
     * The three STATE values are the possible results of getSkinState.
     */
    public static final int STATE_ACTIVE = 0;

    public static final int STATE_INACTIVE = 1;

    public static final int STATE_MISSING = 2;

    /**
     * Returns STATE_ACTIVE when the skin is the selected one or shares its base name. Otherwise it
     * returns STATE_MISSING or STATE_INACTIVE depending on whether any record of the skin exists.
     */
    public static int getSkinState(Context context, String skin) {
        int state = STATE_ACTIVE;
        if (!isCurrentSkin(context, skin)) {
            // The built-in default skin is never reported missing, because it has no stored record
            // to look up.
            if ("skin_select_data_default_ver_0".equalsIgnoreCase(skin)) {
                if (!"skin_select_data_default_ver_0".equalsIgnoreCase(com.norretro.theme.ThemeHelper.getSelectedSkin(context))) {
                    state = STATE_INACTIVE;
                }
            } else {
                // Any non-current skin other than the default is inactive if a config or a stored
                // record of any version exists, and missing if neither exists.
                state = isSkinMissing(context, skin) ? STATE_MISSING : STATE_INACTIVE;
            }
        }
        return state;
    }

    /**
     * 判断皮肤是否缺失：没有对应的皮肤配置，并且sp文件中也没有对应的记录
     */
    private static boolean isSkinMissing(Context context, String skin) {
        return TextUtils.isEmpty(com.norretro.theme.ThemeHelper.getSkinConfig(context, skin)) && !hasSkinEntry(context, getSkinBaseName(skin));
    }

    private static boolean isCurrentSkin(Context context, String skin) {
        String curSkin = com.norretro.theme.ThemeHelper.getSelectedSkin(context);
        //忽略大小写比较
        return skin.equalsIgnoreCase(curSkin) || isSameSkinBase(skin, curSkin);
    }

    private static boolean isSameSkinBase(String skin, String skinOther) {
        String base = getSkinBaseName(skin);
        String otherBase = getSkinBaseName(skinOther);
        return base.equalsIgnoreCase(otherBase);
    }

    /**
     * Scans every stored key for baseName as a substring and stops at the first hit, so a base
     * such as "abc_" also matches a key like "xabc_ver_1".
     */
    public static boolean hasSkinEntry(Context context, String baseName) {
        boolean hasEntry = false;
        Map<String, ?> data = SPUtils.getAll(context, "dynamic_skin_file");
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            // The selected-skin id shares this file but is not a skin record, so it is skipped.
            if ("selected_skin_id".equalsIgnoreCase(entry.getKey()))
                continue;
            if (entry.getKey().contains(baseName)) {
                hasEntry = true;
                break;
            }
        }
        return hasEntry;
    }

    public static boolean isSkinVersionOutdated(Context context, String skin, int version) {
        return isSkinVersionOutdated(context, skin, version, null);
    }

    /**
     * @param context
     * @param skin    需要match的skin标志
     * @param version 需要比较的版本等级
     * @param level   输出参数，返回本地已经存储的版本等级，对应没有存储的地方，level不会被赋值
     * @return 本地已存储的版本等级低于version时返回true
     */
    public static boolean isSkinVersionOutdated(Context context, String skin, int version, String[] level) {
        boolean isOutdated = false;//只有在没有皮肤配置的时候，做下面的操作
        String baseName = getSkinBaseName(skin);
        Map<String, ?> data;
        // Stored versions are compared only when ThemeHelper has no config for the skin. With a
        // config the method returns false.
        if (TextUtils.isEmpty(com.norretro.theme.ThemeHelper.getSkinConfig(context, skin))) {

            data = SPUtils.getAll(context, "dynamic_skin_file");
            for (Map.Entry<String, ?> entry : data.entrySet()) {
                if ("selected_skin_id".equalsIgnoreCase(entry.getKey()))
                    continue;
                // Uses whichever matching key the map yields first. For example, a stored key
                // "abc_ver_2" checked against version 3 writes "2" into level[0] and returns true.
                if (entry.getKey().contains(baseName)) {
                    int l = getSkinVersion(entry.getKey());
                    // When level is non-null it must have at least one slot. It stays untouched if
                    // no key matches.
                    if (level != null)
                        level[0] = String.valueOf(l);//将已安装皮肤版本等级写入参数上
                    isOutdated = version > l;//已安装的版本低，表示需要覆盖更新了
                    break;
                }
            }
        }

        return isOutdated;
    }

    /**
     * Parses the digits after the last "ver_". "abc_ver_3" gives 3, while "abc_ver_x", a name
     * without "ver_" or an empty name gives 0.
     */
    public static int getSkinVersion(String skinName) {
        int level = 0;
        String dv = null;
        if (!TextUtils.isEmpty(skinName)) {
            int idx = skinName.lastIndexOf("ver_");
            if (idx >= 0)
                dv = skinName.substring(idx + 4);
        }
        if (!TextUtils.isEmpty(dv)) {
            try {
                level = Integer.parseInt(dv);
            } catch (NumberFormatException e) {
            }
        }
        return level;
    }

    /**
     * Keeps everything before the last "ver_", so "abc_ver_3" gives "abc_". It returns null when
     * the name is empty or has no "ver_".
     */
    public static String getSkinBaseName(String skinName) {
        String baseName = null;
        if (!TextUtils.isEmpty(skinName)) {
            int idx = skinName.lastIndexOf("ver_");
            if (idx >= 0)
                baseName = skinName.substring(0, idx);
        }
        return baseName;
    }

    private static String buildSkinConfig(String path, boolean isEnableVoice) {
        JSONObject json = new JSONObject();
        String result = null;
        try {
            json.put("path", path);
            json.put("openVoice", isEnableVoice);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Replaces only the "path" field of an existing JSON record. With no record, it creates one
     * with voice turned on.
     */
    public static void setSkinPath(Context context, String skin, String path) {
        String value = (String) SPUtils.get("dynamic_skin_file", context, skin, "");
        if (!TextUtils.isEmpty(value)) {
            // If the stored text is not valid JSON, the catch leaves value as read, and the
            // original text is written back unchanged.
            try {
                JSONObject json = new JSONObject(value);
                json.put("path", path);
                value = json.toString();
            } catch (JSONException e) {
            }
        } else {
            value = buildSkinConfig(path, true);
        }
        SPUtils.put("dynamic_skin_file", context, skin, value);
    }

    /**
     * Does nothing when the skin has no stored record, so it never creates one.
     */
    public static void setVoiceEnabled(Context context, String skin, boolean enabled) {
        String value = (String) SPUtils.get("dynamic_skin_file", context, skin, "");
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject json = new JSONObject(value);
                json.put("openVoice", enabled);
                value = json.toString();
            } catch (JSONException e) {
            }
            SPUtils.put("dynamic_skin_file", context, skin, value);
        }
    }

    public static boolean isCurrentSkinInstalled(Context context) {
        return com.norretro.theme.ThemeHelper.isSkinAvailable(context, com.norretro.theme.ThemeHelper.getSelectedSkin(context));
    }
}
