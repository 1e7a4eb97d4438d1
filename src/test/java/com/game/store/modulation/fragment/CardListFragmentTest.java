/*
 * Drives MainActivity's card list against a local HTTP server that answers from pageN.json files
 * in a temporary folder. Each test writes its pages, points the list URL property at the server
 * with start(), and polls the main looper with waitFor until the adapter or the visible views
 * reach the expected state. The first test checks paging when scrolling stops; the second checks
 * the retry and no-content views as connectivity drops and returns.
 */
package com.game.store.modulation.fragment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.game.store.home.MainActivity;
import com.game.store.modulation.view.impl.ContainerCard13;
import com.norretro.R;
import com.game.store.standin.ListPageServer;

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
import java.util.function.BooleanSupplier;

/** MainActivity's list against a page server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CardListFragmentTest {

    /**
     * First page: two cards, card_type 13 then 22, and end_state 0, so the list may ask for
     * another page.
     */
    static final String PAGE_1 = "{\"errno\":0,\"end_state\":0,\"templates\":["
            + "{\"card_type\":13,\"commentid\":7,\"comment\":\"ok\",\"username\":\"u\",\"fromuid\":\"u1\"},"
            + "{\"card_type\":22,\"id\":\"n1\",\"title\":\"News\",\"source\":\"s\"}]}";
    /**
     * Second page: one card and end_state 1, so no page follows; after it the adapter holds 2 + 1
     * = 3 cards.
     */
    static final String PAGE_2 = "{\"errno\":0,\"end_state\":1,\"templates\":["
            + "{\"card_type\":16,\"username\":\"v\",\"content\":\"fine\"}]}";
    static final String EMPTY = "{\"errno\":0,\"end_state\":1,\"templates\":[]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ListPageServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the server take any free port; getPort() reports the one it got.
        server = new ListPageServer(folder.getRoot(), 0);
    }

    @After
    public void tearDown() {
        server.stop();
        // The test application sets its default list URL only when this property is absent, so
        // clearing it keeps one test's server out of the next test's start.
        System.clearProperty(CardListFragment.LIST_URL_KEY);
    }

    private void page(int n, String json) throws IOException {
        Files.write(new File(folder.getRoot(), "page" + n + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private Activity start(String name) {
        // Set before the activity is built so the list's first request goes to this server; each
        // test passes its own s value.
        System.setProperty(CardListFragment.LIST_URL_KEY,
                "http://127.0.0.1:" + server.getPort() + "/list?s=" + name);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static CardListFragment fragment(Activity activity) {
        return (CardListFragment) activity.getFragmentManager().findFragmentById(com.game.store.R.id.main_content);
    }

    private static int cards(ListView list) {
        // Counts only the wrapped adapter's cards, leaving out the list's header and footer rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            // Each round runs whatever has been posted to the main looper, checks the condition,
            // then sleeps 20 ms; after 20 s the test fails.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Test
    public void loadsPageOneThenPageTwoAtTheBottom() throws Exception {
        page(1, PAGE_1);
        page(2, PAGE_2);
        Activity activity = start("paged");
        ListView list = fragment(activity).getListView();
        // childCount > 0 also waits for rows to be laid out, so getChildAt(0) below returns a
        // view.
        waitFor(() -> cards(list) == 2 && list.getChildCount() > 0);
        assertTrue(list.isShown());
        assertTrue(list.getChildAt(0) instanceof ContainerCard13);

        // scrolled to the last row and stopped
        fragment(activity).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> cards(list) == 3);
    }

    @Test
    public void failedLoadShowsRetryThenNetworkReturnsToAnEmptyPage() throws Exception {
        // no page yet: the server answers errno -1
        Activity activity = start("retry");
        waitFor(() -> shown(activity, R.id.common_retry_layout_inflator));

        // the network goes and comes back: NetworkMonitor tells the list, which reloads
        ConnectivityManager cm = activity.getApplicationContext().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the change reports the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Written before the network returns, so the reload that follows gets an empty last page
        // and shows the no-content view.
        page(1, EMPTY);
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> shown(activity, R.id.common_not_content_inflator));
        assertTrue(!shown(activity, R.id.common_retry_layout_inflator));
    }
}
