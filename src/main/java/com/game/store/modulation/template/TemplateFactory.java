/*
 * Turns a JSON reply into card templates and prepares a card list for display. parseTemplates
 * copies errno, errmsg, end_state and the history flag onto the request, then hands parsing to
 * TemplateParser only when errno is 0; any throwable goes to CrashHandler and null is returned.
 * clearFirstFlag hides the top divider where a card follows the start of the list or a null entry,
 * then assignPositions numbers the cards and stamps the number on each card's children.
 */
package com.game.store.modulation.template;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;
import com.norretro.modulation.template.data.TemplateRequest;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.parser.TemplateParser;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.crash.CrashHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 模板的生产工厂类
 */
public class TemplateFactory {
    public static final String TAG = "TemplateFactory";

    // 解析日志
    public static final boolean LOG_ENABLED = LogUtils.isEnable();

    /**
     * Returns null when the request is null, when errno is non-zero, or when anything throws,
     * including a null root or a request that is not a TemplateData. The reply fields are written
     * to obj before the errno check, so callers can read errno and errmsg even when null comes
     * back.
     */
    public static List<CardTemplate> parseTemplates(
            Context context, long curTime, final long preTime, final boolean fromHistory,
            TemplateRequest obj, JSONObject root) {

        try {
            if (obj == null) {
                throw new IllegalArgumentException("request should't be null");
            }

            obj.errno = root.optInt("errno");
            obj.errmsg = root.optString("errmsg");
            obj.endState = root.optInt("end_state");
            obj.fromHistory = fromHistory;

            if (obj.errno == 0) {
                List<CardTemplate> templates = TemplateParser.parseTemplates(context, curTime, preTime,
                        (TemplateData) obj, root);

                // Each parsed template logs its own description, only when logging is enabled.
                if (LOG_ENABLED && templates != null && templates.size() > 0) {
                    for (ItemTemplate t : templates) {
                        LogUtils.d(TAG, t.getLogInfo());
                    }
                }

                return templates;
            }

        } catch (Throwable e) {
            CrashHandler.getInstance().tryCatch(e);
        }
        return null;
    }

    /** 去除首张卡片及空项之后卡片的标记 */
    public static void clearFirstFlag(List<CardTemplate> cards) {
        if (null == cards) {
            return;
        }
        final int count = cards.size();

        Map<String, Integer> ids = new HashMap<String, Integer>();
        ItemTemplate temp = null;
        ItemTemplate previous = null;
        // previous becomes null after a null entry as well as before the first card, so in [A,
        // null, B] both A and B lose their top divider.
        for (int i = 0; i < count; i++) {
            temp = cards.get(i);
            if (temp != null && previous == null) {
                temp.showTopDivider = false;
            }
            previous = temp;
        }
        assignPositions(cards);
    }

    /** 从上到下，给每张卡片分配位置编号，标记为共享位置的卡片沿用上一个编号 */
    private static void assignPositions(List<CardTemplate> cards) {
        long startTime = System.currentTimeMillis();

        if (null == cards) {
            return;
        }

        int count = cards.size();
        int index = 0;
        CardTemplate item = null;
        for (int i = 0; i < count; i++) {
            item = cards.get(i);
            if (item == null) {
                continue;
            }

            // Numbering starts at 1 and a sharing card reuses the last number: [A, B sharing, C]
            // gives 1, 1, 2. A sharing first card gets 0.
            if (!item.sharesPosition) {
                index++;
            }
            item.position = index;
            item.statInfo.cardIndex = index;
            // Every numbered card starts with a stat offset of 0.
            item.statInfo.offset = 0;

            // Children are stamped only on the first pass over a card; if the list is numbered
            // again, the card's own position changes but its children keep the earlier index.
            if (!item.childPositionsAssigned) {
                List<ItemTemplate> items = item.items;
                int size = items.size();
                for (int j = 0; j < size; j++) {
                    ItemTemplate subItem = items.get(j);
                    subItem.statInfo.cardIndex = index;
                }
                item.childPositionsAssigned = true;
            }
        }
    }

}
