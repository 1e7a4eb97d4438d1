/*
 * Checks the card factories the started application registers by parsing a JSON page with
 * TemplateFactory.parseTemplates against the Robolectric application. PAGE holds one card of each
 * tested type, and its app items are built from the APP format. The first test checks each card's
 * class, type, position, divider and item details. The second checks an error page, and the third
 * that items and cards survive toJson and TemplateParser.
 */
package com.game.store.modulation.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.AppDetail;
import com.product.info.base.card.AppInfo;
import com.product.info.base.card.CardBuilder1;
import com.product.info.base.card.CardBuilderAd;
import com.product.info.base.card.CommentItem;
import com.product.info.base.card.DefaultTemplateCard;
import com.product.info.base.card.ItemBuilder8;
import com.product.info.base.card.NewsItem;
import com.product.info.base.card.StarRating;
import com.product.info.base.card.TemplateCard8;
import com.product.info.base.card.TemplateCard9;
import com.product.info.base.card.TopicInfo;
import com.product.info.base.card.TypedBooleanItem;
import com.product.info.base.card.model.BaseTemplateItem;
import com.product.info.base.card.parser.TemplateParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Pages parsed through the card factories that the started app installs (AppInitializer.registerCardTypes). */
@RunWith(RobolectricTestRunner.class)
public class TemplateFactoryTest {

    /**
     * Fields for one app item; the three %s are the id, the package suffix and the name.
     * version_code 3, total 10 and extra_count 4 feed the download id and total checked below.
     */
    static final String APP = "\"soft_id\":\"%s\",\"pname\":\"com.example.%s\",\"soft_name\":\"%s\",\"logo_url\":\"http://h/i.png\","
            + "\"vote_scores\":\"4.5\",\"soft_brief\":\"b\",\"version_name\":\"1.0\",\"version_code\":\"3\",\"apk_md5\":\"0\","
            + "\"signature_md5\":\"0\",\"download_url\":\"http://h/a.apk\",\"apk_size\":\"1024\",\"style\":\"1\","
            + "\"data_key\":\"k\",\"total\":10,\"extra_count\":4";

    /**
     * For id a1 this gives soft_id a1, package com.example.a1 and name App a1.
     */
    static String app(String id) {
        return String.format(APP, id, id, "App " + id);
    }

    static final String PAGE = "{\"errno\":0,\"errmsg\":\"\",\"end_state\":0,\"templates\":["
            + "{\"card_type\":1,\"items\":[{\"item_type\":1001," + app("a1") + "},{\"item_type\":1001," + app("a2") + "}]},"
            + "{\"card_type\":8,\"path\":\"/album/1\",\"album_name\":\"Top\",\"items\":[{\"item_type\":8001," + app("a3") + "}]},"
            + "{\"card_type\":9,\"items\":[{" + app("a4") + ",\"category_name\":\"Puzzle\",\"tags\":[\"\"]}]},"
            + "{\"card_type\":12,\"items\":[{" + app("a5") + "}]},"
            + "{\"card_type\":13,\"commentid\":7,\"pname\":\"com.example.a5\",\"commenttype\":1,\"time\":1500000000,\"comment\":\"ok\",\"username\":\"u\",\"fromuid\":\"u1\"},"
            + "{\"card_type\":17,\"score\":\"4.2\",\"stars\":{\"oneStar\":1,\"twoStar\":2,\"threeStar\":3,\"fourStar\":4,\"fiveStar\":5}},"
            + "{\"card_type\":20,\"type\":5},"
            + "{\"card_type\":21,\"items\":[{" + app("a6") + ",\"tags\":[\"x\",\"y\"]}]},"
            + "{\"card_type\":22,\"id\":\"n1\",\"title\":\"News\",\"news_pic\":[\"http://h/p.png\"]},"
            + "{\"card_type\":25,\"items\":[{\"topic_id\":\"t1\",\"topic_name\":\"Topic\",\"comment_count\":\"-1\"}]}"
            + "]}";

    private static List<CardTemplate> parse(String page, TemplateData request) throws Exception {
        // The long and boolean arguments are fixed values; the page's errno, errmsg and end_state
        // are written into request.
        return TemplateFactory.parseTemplates(RuntimeEnvironment.getApplication(), 1L, 0L, false, request, new JSONObject(page));
    }

    @Test
    public void pageParsesToItsCardsWithItemsPositionsAndDivider() throws Exception {
        TemplateData request = new TemplateData();
        List<CardTemplate> cards = parse(PAGE, request);
        // Afterwards only the first card lacks a top divider, as the loop checks with i > 0.
        TemplateFactory.clearFirstFlag(cards);

        List<Class<?>> classes = Arrays.<Class<?>>asList(CardBuilder1.class, TemplateCard8.class, TemplateCard9.class,
                AppInfo.class, CommentItem.class, StarRating.class, TypedBooleanItem.class, AppDetail.class,
                NewsItem.class, TopicInfo.class);
        int[] types = {1, 8, 9, 12, 13, 17, 20, 21, 22, 25};
        assertEquals(classes.size(), cards.size());
        for (int i = 0; i < cards.size(); i++) {
            CardTemplate card = cards.get(i);
            assertEquals(classes.get(i), card.getClass());
            assertEquals(types[i], card.cardType);
            // Positions and stat indexes count from 1, so the card at list index i is at i + 1.
            assertEquals(i + 1, card.position);
            assertEquals(i + 1, card.statInfo.cardIndex);
            assertEquals(i > 0, card.showTopDivider);
        }
        // The page's end_state 0 is copied into the request data.
        assertEquals(0, request.endState);

        // card 1: its two app items, stamped with the card's position
        List<ItemTemplate> items = cards.get(0).items;
        assertEquals(2, items.size());
        DefaultTemplateCard first = (DefaultTemplateCard) items.get(0);
        assertEquals("com.example.a1", first.packageName);
        assertEquals(3, first.versionCode);
        // soft_id a1 followed by version_code 3 gives a13.
        assertEquals("a13", first.getDownloadId());
        assertEquals(1, first.statInfo.cardIndex);
        // card 8: its app item, then the trailing "more" entry
        TemplateCard8 album = (TemplateCard8) cards.get(1);
        assertEquals("Top", album.albumName);
        assertEquals(ItemBuilder8.class, album.items.get(0).getClass());
        assertEquals(8001, album.items.get(0).templateType);
        // The album's one app item is followed by a more entry, which carries the album's index 2.
        assertEquals("more", ((CardBuilderAd) album.items.get(1)).type);
        assertEquals(2, album.items.get(1).statInfo.cardIndex);
        // card 9: empty tags replaced by the category
        assertEquals("Puzzle", ((TemplateCard9) cards.get(2)).tags[0]);
        assertEquals(5, ((TypedBooleanItem) cards.get(6)).type);
        assertEquals("y", ((AppDetail) cards.get(7)).tags[1]);
        // A comment_count of -1 comes out as an empty string.
        assertEquals("", ((TopicInfo) cards.get(9)).commentCount);
    }

    @Test
    public void errorPageGivesNullAndKeepsItsState() throws Exception {
        TemplateData request = new TemplateData();
        // A nonzero errno makes the parse return null even though a card is listed, while errno,
        // errmsg and end_state are still recorded.
        assertNull(parse("{\"errno\":3,\"errmsg\":\"busy\",\"end_state\":1,\"templates\":[{\"card_type\":13}]}", request));
        assertEquals(3, request.errno);
        assertEquals("busy", request.errmsg);
        assertEquals(1, request.endState);
    }

    @Test
    public void itemsAndCardsRoundTripThroughJson() throws Exception {
        List<CardTemplate> cards = parse(PAGE, new TemplateData());
        List<ItemTemplate> saved = cards.get(0).items;

        List<ItemTemplate> restored = TemplateParser.parseItemList(TemplateParser.toJsonArray(saved));
        assertEquals(2, restored.size());
        for (int i = 0; i < saved.size(); i++) {
            BaseTemplateItem before = (BaseTemplateItem) saved.get(i);
            BaseTemplateItem after = (BaseTemplateItem) restored.get(i);
            assertEquals(DefaultTemplateCard.class, after.getClass());
            assertEquals(before.getId(), after.getId());
            assertEquals(before.packageName, after.packageName);
            assertEquals(before.getDownloadId(), after.getDownloadId());
            // total 10 plus extra_count 4.
            assertEquals(14, after.getTotal());
        }

        CommentItem comment = (CommentItem) TemplateParser.parseItem(cards.get(4).toJson().toString());
        // The page gave 1500000000 and the round trip yields 1500000000000, a factor of 1000, so
        // time holds milliseconds.
        assertEquals(1500000000000L, comment.time);
        // The comment parsed back from JSON must equal the card it was written from.
        assertTrue(comment.equals(cards.get(4)));
        TemplateCard8 album = (TemplateCard8) TemplateParser.parseItem(cards.get(1).toJson().toString());
        // The album card's path survives the round trip.
        assertEquals("/album/1", album.path);
    }
}
