/*
 * Drives the list inside GameActivity against a local HTTP server that answers from pageN.json
 * files in a temporary folder. setUp writes three pages and points the list URL property at the
 * server. Each test then builds the activity with gameList() and polls with waitFor. Unlike a
 * plain idle, waitFor advances the main looper's clock 50 ms per round, so delayed posts also run.
 * One test pulls to refresh and then scrolls to the end. The other covers an error page, a retry
 * by tapping the footer, and an empty first page that ends the list.
 */
package com.game.store.modulation.fragment.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.game.store.game.GameActivity;
import com.game.store.modulation.fragment.CardListFragment;
import com.game.store.standin.ListPageServer;
import com.norretro.modulation.template.CardTemplate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** GameActivity's list against a page server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BaseListViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ListPageServer server;

    /** Page 1 has twenty cards (more than a screen), pages 2 and 3 one card each; page 3 is the end. */
    @Before
    public void setUp() throws IOException {
        // Page 1 is one card_type 13 card plus 19 of card_type 22 (i = 1 to 19), twenty cards in
        // all.
        StringBuilder cards = new StringBuilder("{\"card_type\":13,\"fromuid\":\"u\"}");
        for (int i = 1; i < 20; i++) {
            cards.append(",{\"card_type\":22,\"title\":\"t").append(i).append("\"}");
        }
        page(1, "{\"errno\":0,\"end_state\":0,\"templates\":[" + cards + "]}");
        page(2, "{\"errno\":0,\"end_state\":0,\"templates\":[{\"card_type\":16,\"username\":\"v\"}]}");
        page(3, "{\"errno\":0,\"end_state\":1,\"templates\":[{\"card_type\":16,\"username\":\"w\"}]}");
        server = new ListPageServer(folder.getRoot(), 0);
        // Set before any activity is built, so every test's list loads from this server.
        System.setProperty(CardListFragment.LIST_URL_KEY, "http://127.0.0.1:" + server.getPort() + "/list?s=1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(CardListFragment.LIST_URL_KEY);
    }

    private void page(int n, String json) throws IOException {
        Files.write(new File(folder.getRoot(), "page" + n + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static int cards(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static void touch(ListView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at x = 20, with down time and event time both now and no meta
        // state.
        MotionEvent event = MotionEvent.obtain(now, now, action, 20, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private static ListView gameList() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().visible().get();
        ViewGroup content = activity.findViewById(com.game.store.R.id.game_content);
        // The ListView is held by a BaseListView, the first child of game_content.
        return ((BaseListView) content.getChildAt(0)).getListView();
    }

    private static TextView footer(ListView list) {
        // The last adapter position is the footer row; HeaderViewListAdapter returns the footer
        // view itself there, so its text is the list's load status.
        return (TextView) list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    @Test
    public void loadsRefreshesWithTheNextPageOnTopAndLoadsMoreToTheEnd() throws Exception {
        ListView list = gameList();
        waitFor(() -> cards(list) == 20 && list.getChildCount() > 0);

        // pull down from the top: the next page (2), put in front, each card once
        touch(list, MotionEvent.ACTION_DOWN, 10);
        // A 390 px downward drag, from y = 10 to y = 400, then release at the same point.
        touch(list, MotionEvent.ACTION_MOVE, 400);
        touch(list, MotionEvent.ACTION_UP, 400);
        waitFor(() -> cards(list) > 20);
        // 20 + 1: page 2's single card is added exactly once.
        assertEquals(21, cards(list));
        assertEquals("UserComment", ((CardTemplate) list.getItemAtPosition(1)).getTypeName());

        // the last row shows: page 3, which is the end; the footer says so and asks for no more
        list.setSelection(cards(list));
        waitFor(() -> cards(list) > 21);
        // 21 + 1 for page 3's card; page 3's end_state 1 switches the footer to its end text.
        assertEquals(22, cards(list));
        assertEquals("No more", footer(list).getText().toString());
    }

    @Test
    public void anErrorPageOffersRetryAndAnEmptyLastPageEndsTheList() throws Exception {
        // errno is given as a string here; the list treats the page as failed and its footer
        // offers a retry.
        page(1, "{\"errno\":\"-1\"}");
        ListView list = gameList();
        waitFor(() -> footer(list).getText().toString().equals("Loading failed. Tap to retry."));

        // a tap asks again
        page(1, "{\"errno\":0,\"end_state\":0,\"templates\":[{\"card_type\":16,\"username\":\"v\"}]}");
        // Tapping the footer requests page 1 again, which is now a one-card page.
        footer(list).performClick();
        waitFor(() -> cards(list) == 1);

        page(1, "{\"errno\":0,\"end_state\":1,\"templates\":[]}");
        // A second GameActivity whose first page is empty with end_state 1, so its footer goes
        // straight to the end text.
        ListView empty = gameList();
        waitFor(() -> footer(empty).getText().toString().equals("No more"));
    }
}
